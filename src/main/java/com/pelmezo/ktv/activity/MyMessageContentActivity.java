/*
 * Shows one message in full from the username, date and content extras it is started with. getData
 * runs first so those fields are filled before getView writes them into the views that initWidget
 * finds.
 */
package com.pelmezo.ktv.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;

public class MyMessageContentActivity extends Activity {

	private TextView MMCTitle, MMCBack, MMCUsername_tv, MMCDate_tv,
			MMCContent_tv;
	private ImageView MMCImage_iv;
	private String username, date, content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_message_content);
		MyApplicationExit.getInstance().addActivity(this);
		getData();
		initWidget();
		getView();
		initListener();
	}

	private void initWidget() {
		MMCTitle = (TextView) findViewById(R.id.MMCTitle);
		MMCBack = (TextView) findViewById(R.id.MMCBack);
		MMCImage_iv = (ImageView) findViewById(R.id.MMCImage_iv);
		MMCUsername_tv = (TextView) findViewById(R.id.MMCUsername_tv);
		MMCDate_tv = (TextView) findViewById(R.id.MMCDate_tv);
		MMCContent_tv = (TextView) findViewById(R.id.MMCContent_tv);
	}

	private void getData() {
		// getExtras() returns null when the intent carries no extras, so this screen must be
		// started with the three string keys, as MyMessageActivity does.
		Bundle bundle = getIntent().getExtras();
		username = bundle.getString("username");
		date = bundle.getString("date");
		content = bundle.getString("content");
	}

	private void getView() {
		// The title prefixes the username, the content gets a fixed suffix appended, and the
		// avatar is always the app icon.
		MMCTitle.setText("消息-" + username);
		MMCImage_iv.setBackgroundResource(R.drawable.icon);
		MMCUsername_tv.setText(username);
		MMCDate_tv.setText(date);
		MMCContent_tv.setText(content + "这里显示的是全部内容。");
	}

	private void initListener() {
		MMCBack.setOnClickListener(new MMCBackListener());
	}

	/**
	 * Makes the text view act as a back button by calling onBackPressed.
	 */
	class MMCBackListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			MyMessageContentActivity.this.onBackPressed();
		}
	}
}
