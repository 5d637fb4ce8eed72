/*
 * Shows one user's sign-in history as a list, with a back control and an add-friend button.
 * onCreate looks up the views, wires both listeners, then fills the ListView through a
 * SignUserInfoAdapter. The adapter is built from a list of seven entries generated in this class.
 */
package com.pelmezo.ktv.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.pelmezo.ktv.adapter.SignUserInfoAdapter;
import com.pelmezo.ktv.model.SignUserInfo;

import java.util.ArrayList;
import java.util.List;

public class SignUserInfoActivity extends Activity {

	private Context context;
	private ImageView signUserImage;
	private TextView signUserName;
	private TextView signUserLevel;
	private TextView signUserLevelPoint;
	private TextView signUserSignInfo;
	private TextView signUserSignNumber;
	private ListView signUserSignList;
	private Button signUserAddFriend;
	private TextView signUserInfoBack;

	private SignUserInfo signuserInfo;
	private SignUserInfoAdapter signUserInfoAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MobclickAgent.onError(this);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sign_userinfo);
		
		MyApplicationExit.getInstance().addActivity(this);

		// initData uses context and signUserSignList, both of which initWidget assigns, so
		// initWidget must run first.
		initWidget();
		initListener();
		initData();


	}

	private void initWidget() {

		context = this;
		signUserAddFriend = (Button) findViewById(R.id.sign_userinfo_addfriend);
		signUserSignList = (ListView) findViewById(R.id.sign_userinfo_signlst);
		signUserInfoBack = (TextView) findViewById(R.id.sign_userinfo_back);
	}

	private void initListener() {

		signUserInfoBack.setOnClickListener(new signUserInfoBackListener());
		signUserAddFriend.setOnClickListener(new signUserAddFriendListener());

	}

	private void initData() {

		signUserInfoAdapter = new SignUserInfoAdapter(context,
				getSignUserList());
		signUserSignList.setAdapter(signUserInfoAdapter);

	}

	/**
	 * The loop runs for i = 1 to 7, giving seven entries whose store names end in the index; for
	 * example, the third entry is "雷龙KTV3". All entries share the same time string.
	 */
	private List<SignUserInfo> getSignUserList() {
		List<SignUserInfo> list = new ArrayList<SignUserInfo>();

		for (int i = 1; i < 8; i++) {
			signuserInfo = new SignUserInfo();
			signuserInfo.Store = "雷龙KTV" + i;

			signuserInfo.Time = "2011.5.1-19:00";
			list.add(signuserInfo);
		}
		return list;
	}

	class signUserInfoBackListener implements android.view.View.OnClickListener {
		@Override
		public void onClick(View v) {

			// Behaves like the system back key, which finishes this activity by default.
			onBackPressed();
		}
	}

	class signUserAddFriendListener implements
			android.view.View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Opens RequestMessageActivity with no extras, so the target is given no information
			// about which user was viewed.
			Intent intent = new Intent();
			intent.setClass(SignUserInfoActivity.this,
					RequestMessageActivity.class);
			startActivity(intent);

		}

	}


	/**
	 * The MobclickAgent onResume and onPause calls are made as a pair in each lifecycle callback
	 * so that sessions are reported per screen.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);

	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);

	}

}
