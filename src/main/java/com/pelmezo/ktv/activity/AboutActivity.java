/*
 * Shows the about screen with two underlined link labels and a tell-a-friend button. Each click
 * logs an analytics event and then hands off to another app through an implicit intent: a browser
 * view for either link, or the SMS composer with a prefilled text. The activity registers itself
 * with the shared MyApplicationExit instance and reports resume and pause to the analytics agent.
 */
package com.pelmezo.ktv.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;

public class AboutActivity extends Activity {
	private TextView website;
	private TextView bbs;
	private Button tellFriend;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		// Must run before setContentView, because the platform throws if window features are
		// requested after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);
		MyApplicationExit.getInstance().addActivity(this);
		website = (TextView) findViewById(R.id.website);
		tellFriend = (Button) findViewById(R.id.tellFriend);
		// 设置下划线
		website.setText(Html.fromHtml("<u>"
				+ getResources().getString(R.string.website) + "</u>"));

		bbs = (TextView) findViewById(R.id.bbs);
		
		// 设置下划线
		bbs.setText(Html.fromHtml("<u>http://bbs.ktvapp.example</u>"));
		// 点击设置事件
		website.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				MobclickAgent.onEvent(AboutActivity.this, "myWebsite_click");
				// Opens the same string resource that the label shows, so changing
				// R.string.website updates both the text and the target.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri
						.parse(getResources().getString(R.string.website)));
				startActivity(intent);
			}

		});
		

		bbs.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				MobclickAgent.onEvent(AboutActivity.this, "bbs_click");
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri
						.parse("http://203.0.113.10:8086"));
				startActivity(intent);
			}

		});

		// tellfriend
		tellFriend.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				MobclickAgent.onEvent(AboutActivity.this, "tellFriends_click");
				// An empty smsto: recipient leaves the contact choice to the user, while the
				// sms_body extra fills in the message text.
				Uri smsToUri = Uri.parse("smsto:");
				Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
				intent.putExtra("sms_body",
						"我正在用去唱歌手机客户端，看看最近有哪些KTV有优惠活动，唱歌时还挺实用的，试试看吧！http://www.ktvapp.example");
				startActivity(intent);
			}
		});
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
