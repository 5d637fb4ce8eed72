/*
 * Shows a screen with a text field, a send button and a back label. The button only shows a toast
 * saying the add-close-friend feature is not available yet, and the typed text is never read. The
 * back label behaves like the system back key.
 */
package com.pelmezo.ktv.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;

public class RequestMessageActivity extends Activity {
	private EditText requestMessage_et;
	private Button requestMessage_btn;
	private TextView requestMessageBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.request_message);
		
		MyApplicationExit.getInstance().addActivity(this);

		// initWidget must run first, because initListener attaches listeners to the views it
		// finds; reversed, the buttons are still null.
		initWidget();
		initListener();

	}

	private void initWidget() {
		requestMessage_et = (EditText) findViewById(R.id.requestMessage_et);
		requestMessage_btn = (Button) findViewById(R.id.requestMessage_btn);
		requestMessageBack = (TextView) findViewById(R.id.requestMessageBack);
	}

	private void initListener() {
		requestMessage_btn.setOnClickListener(new requestMessageListener());
		requestMessageBack.setOnClickListener(new requestMessageBackListener());
	}

	class requestMessageListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The text in the field is ignored; each tap only shows this notice.
			Toast.makeText(RequestMessageActivity.this, "添加密友，暂无此功能！", Toast.LENGTH_SHORT).show();
		}
	}

	class requestMessageBackListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Uses the normal back handling, so this label closes the screen exactly as the system
			// back key does.
			onBackPressed();
		}
	}
}
