/*
 * Shows a list of ten generated sample messages and opens MyMessageContentActivity for the tapped
 * row. onCreate must run initWidget before getView and initListener, since both use the views it
 * finds. The detail screen receives username, date and content as intent extras rebuilt from the
 * row position, not read from the Messages objects.
 */
package com.pelmezo.ktv.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.pelmezo.ktv.adapter.MyMessageAdapter;
import com.pelmezo.ktv.model.Messages;

import java.util.ArrayList;
import java.util.List;

public class MyMessageActivity extends Activity {

	private TextView myMessageBack;
	private ListView myMessageList;
	private MyMessageAdapter myMessageAdapter;
	private Messages messages;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_message);
		MyApplicationExit.getInstance().addActivity(this);
		initWidget();
		getView();
		initListener();
	}

	private void initWidget() {
		myMessageBack = (TextView) findViewById(R.id.myMessageBack);
		myMessageList = (ListView) findViewById(R.id.myMessageList);
	}

	private void getView() {
		myMessageAdapter = new MyMessageAdapter(this, getMessageList());
		myMessageList.setAdapter(myMessageAdapter);
	}

	/**
	 * Entries are numbered 0 to 9, so row i shows sampleuser plus i and a preview text; the
	 * messages field only serves as a loop variable, with a new object added on each pass.
	 */
	private List<Messages> getMessageList() {
		List<Messages> listMessages = new ArrayList<Messages>();
		for (int i = 0; i < 10; i++) {
			messages = new Messages();
			messages.messageUserImage = "";
			messages.messageUserName = "sampleuser" + i;
			messages.messageDate = "2011.6.8";
			messages.messageContent = "sampleuser"
					+ i
					+ ":内容内容内容内容内容内容内容--这里显示部分内容......";
			listMessages.add(messages);
		}
		return listMessages;
	}

	private void initListener() {
		myMessageBack.setOnClickListener(new myMessageBackListener());
		myMessageList.setOnItemClickListener(new myMessageListListener());
	}

	class myMessageBackListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			MyMessageActivity.this.onBackPressed();
		}
	}

	class myMessageListListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = new Intent(MyMessageActivity.this,
					MyMessageContentActivity.class);
			// Matches the list only because position equals the index used in getMessageList:
			// tapping row 3 sends username sampleuser3.
			intent.putExtra("username", "sampleuser" + position);
			intent.putExtra("date", "2011.6.8");
			intent.putExtra("content", "sampleuser" + position
					+ ":内容内容内容内容内容内容内容内容内容内容内容内容内容内容内容内容内容内容--");
			MyMessageActivity.this.startActivity(intent);
		}
	}
}
