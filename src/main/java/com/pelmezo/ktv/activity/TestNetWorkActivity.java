/*
 * Screen shown when the device has no network connection. The retry button checks the active
 * network and, once one is available, restarts WelActivity and closes this screen. The cancel
 * button ends the whole app through the shared activity list.
 */
package com.pelmezo.ktv.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;

/**
 * 没有网络时由WelActivity打开：重试时重新检测网络，连上后重新启动WelActivity；取消则退出程序
 */
public class TestNetWorkActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.no_server);
		MyApplicationExit.getInstance().addActivity(this);

		findViewById(R.id.test_server).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ConnectivityManager manager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkinfo = manager.getActiveNetworkInfo();
				// The device counts as offline when there is no active network or when the active
				// one is not available. In that case the screen stays open so the user can try
				// again.
				if (networkinfo == null || !networkinfo.isAvailable()) {
					Toast.makeText(TestNetWorkActivity.this, "网络仍未连接", Toast.LENGTH_SHORT).show();
				} else {
					// WelActivity只在onCreate中检测网络，所以清掉旧的WelActivity重新启动
					Intent intent = new Intent(TestNetWorkActivity.this, WelActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					// Finishing here keeps the back button from returning to this screen after the
					// restart.
					finish();
				}
			}
		});
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Finishes every registered activity that is still alive, then System.exit stops
				// the process.
				MyApplicationExit.getInstance().exit();
			}
		});
	}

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
