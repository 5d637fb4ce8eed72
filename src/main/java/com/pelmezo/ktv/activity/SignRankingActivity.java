/*
 * Shows a sign-in ranking list filled with seven fixed sample UserInfo rows. onCreate must call
 * initWidget first to create the adapter and backing list, then setList to fill and pass the list,
 * then initData to attach the adapter. Tapping any row opens SignUserInfoActivity with no extras,
 * and the title text goes back.
 */
package com.pelmezo.ktv.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.pelmezo.ktv.adapter.SignRankingAdapter;
import com.pelmezo.ktv.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class SignRankingActivity extends Activity {
	
	//标题栏
	private TextView signRankingBack;
	//列表
	private ListView signList;
	
	private SignRankingAdapter adapter;
	
	private List<UserInfo> list;
	
	private UserInfo userInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sign_ranking);
		MyApplicationExit.getInstance().addActivity(SignRankingActivity.this);
		
		initWidget();
		
		// setList depends on list and adapter, which initWidget creates.
		setList();
		
		initData();
		initListener();
	}
	private void initWidget() {
		signRankingBack = (TextView) findViewById(R.id.signRankingBack);
		signList = (ListView) findViewById(R.id.rankring_lst);
		adapter = new SignRankingAdapter(SignRankingActivity.this);
		//测试列表项数据
		list = new ArrayList<UserInfo>();
		// This instance is replaced on each setList iteration before use.
		userInfo = new UserInfo();
	}
	private void initData(){
		signList.setAdapter(adapter);
		
	}
	private void setList() {
		// i runs 1 to 7, giving seven rows with levels "1" to "7" and otherwise identical data.
		for(int i = 1; i<8; i++){
			userInfo = new UserInfo();
			userInfo.userImage = "http://www.sample-images.example/images/ad/t1.gif";
			userInfo.userName = "demo_user";
			userInfo.userLevel = i+"";
			userInfo.userIntegral = "123";
			userInfo.userSignNum = "343";
		    list.add(userInfo);
		}
		// The adapter receives the whole list in one call.
		this.adapter.addSignList(list);
	}
	private void initListener() {
		signRankingBack.setOnClickListener(new signRankingBackListener());
		signList.setOnItemClickListener(new signListListener());
	}
	class signRankingBackListener implements android.view.View.OnClickListener{

		@Override
		public void onClick(View v) {
			// Same effect as the device back button.
			onBackPressed();
		}
		
	}
	class signListListener implements OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = new Intent();
				// Position and id are ignored, so every row opens the same screen.
				intent.setClass(SignRankingActivity.this, SignUserInfoActivity.class);
				startActivity(intent);
			
		}
		
	}
	@Override
	public void onResume(){
		super.onResume();
		// Paired with onPause for MobclickAgent session timing.
		MobclickAgent.onResume(this);  //统计时长
    }
	@Override
	public void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
