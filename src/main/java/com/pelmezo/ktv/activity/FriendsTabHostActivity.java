/*
 * Shows a three-tab friends screen filled with generated sample entries. The two getList overloads
 * build FriendsRequest lists that feed the two adapters in the constructor. onCreate looks up the
 * views, attaches one tabClickListener per tab, and starts on tab 1 with its list bound. Clicking
 * a tab marks it selected, shows only its panel, and sets an adapter on that panel's list.
 */
package com.pelmezo.ktv.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.pelmezo.ktv.adapter.FriendsAdapter;
import com.pelmezo.ktv.adapter.FriendsRequestAdapter;
import com.pelmezo.ktv.model.FriendsRequest;

import java.util.ArrayList;
import java.util.List;

public class FriendsTabHostActivity extends Activity {

	private TextView tab1,tab2,tab3;
	private LinearLayout llMyFriends,llAddFriends,llFriendsRequest;
	private ListView lvMyFriends,lvAddFriends,lvFriendsRequest;
	private FriendsAdapter friendsAdapter;
	private FriendsRequestAdapter friendsRequestAdapter;
	private FriendsRequest friendsRequest;
	
	public FriendsTabHostActivity() {
		super();
		// The adapters come from getInstance with this activity: new ones for each opening of the
		// screen, held statically until the next.
		friendsAdapter = FriendsAdapter.getInstance(this,getList());
		friendsRequestAdapter = FriendsRequestAdapter.getInstance(this, getList(2));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.friends_tabhost);
		
		//将当前Activity放入MyApplication集合里面，便于控制所有Activity的退出
		MyApplicationExit.getInstance().addActivity(this);
				
		// initWidget must run before initListener and the two lines after it, since they read the
		// view fields it assigns.
		initWidget();
		initListener();
		
		tab1.setSelected(true);
		lvMyFriends.setAdapter(friendsAdapter);
	}

	private void initWidget() {
		
		tab1 = (TextView) findViewById(R.id.ft_tab1);
		tab2 = (TextView) findViewById(R.id.ft_tab2);
		tab3 = (TextView) findViewById(R.id.ft_tab3);
		
		llMyFriends = (LinearLayout) findViewById(R.id.FriendsLinearLayout01);
		llAddFriends = (LinearLayout) findViewById(R.id.FriendsLinearLayout02);
		llFriendsRequest = (LinearLayout) findViewById(R.id.FriendsLinearLayout03);
		
		// This starting visibility matches tab1 being selected just below.
		llMyFriends.setVisibility(View.VISIBLE);
		llAddFriends.setVisibility(View.GONE);
		llFriendsRequest.setVisibility(View.GONE);
		
		lvMyFriends = (ListView) findViewById(R.id.friends_myfriends_list);
		lvAddFriends = (ListView) findViewById(R.id.friends_addfriends_list);
		lvFriendsRequest = (ListView) findViewById(R.id.friends_requestfriends_list);
	}
	
	private void initListener() {
		tab1.setOnClickListener(new tabClickListener(tab1));
		tab2.setOnClickListener(new tabClickListener(tab2));
		tab3.setOnClickListener(new tabClickListener(tab3));
	}
	
	/**
	 * 获取好友统计条目信息
	 * @return
	 */
	private List<FriendsRequest> getList(){
		
		// Yields four entries for i from 1 to 4: levels "81" to "84" are built by string
		// concatenation, and every score is "888".
		List<FriendsRequest> list = new ArrayList<FriendsRequest>();
		
		for(int i=1;i<5;i++){
			
			// The friendsRequest field is reused as a scratch reference. A new object is made on
			// each pass, so the list entries are distinct, and the field ends up pointing at the
			// last one.
			friendsRequest = new FriendsRequest();
			
			friendsRequest.requestUserName = "测试用户" + i;
    		friendsRequest.requestUserLevel = "8"+i;
    		friendsRequest.requestUserScore = "888";

    		list.add(friendsRequest);
		}
		
		return list;
	}
	
	/**
	 * 获取请求添加好友列表信息
	 * @return
	 */
	private List<FriendsRequest> getList(int version){
		
		// Yields five entries for i from 0 to 4, each field built by appending i: for example, i =
		// 2 gives level "82", score "8882", sign count "1002" and friends count "102".
		List<FriendsRequest> list = new ArrayList<FriendsRequest>();
		
		for(int i=0;i<5;i++){
			
			friendsRequest = new FriendsRequest();
			
			friendsRequest.requestUserName = "测试用户" + i;
			friendsRequest.requestUserLevel = "8"+i;
    		friendsRequest.requestUserScore = "888"+i;
    		
    		friendsRequest.requestUserSignNum = "100"+i;
			friendsRequest.requestUserFriendsNum = "10"+i;
			friendsRequest.requestDate = "2011-6-8 00:00"; 
    		
    		list.add(friendsRequest);
		}
		
		return list;
	}
	
	@Override
	public void onResume(){
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Keeps the tab it was built for and switches on that tab's id rather than on the clicked view
	 * v. Each instance is attached only to its own tab, so the two are the same.
	 */
	class tabClickListener implements View.OnClickListener{

		private View view;
		
		public tabClickListener(View view){
			this.view = view;
		}
		
		@Override
		public void onClick(View v) {
			
			// Every case selects one tab, deselects the other two, shows one panel and hides the
			// rest. The adapter is set again on each click, not only on the first one.
			switch(view.getId()){
			case R.id.ft_tab1://my friends
				tab1.setSelected(true);
				tab2.setSelected(false);
				tab3.setSelected(false);
				
				llMyFriends.setVisibility(View.VISIBLE);
				llAddFriends.setVisibility(View.GONE);
				llFriendsRequest.setVisibility(View.GONE);
				
				lvMyFriends.setAdapter(friendsAdapter);
				break;
			case R.id.ft_tab2://add friends
				tab1.setSelected(false);
				tab2.setSelected(true);
				tab3.setSelected(false);
				
				llMyFriends.setVisibility(View.GONE);
				llAddFriends.setVisibility(View.VISIBLE);
				llFriendsRequest.setVisibility(View.GONE);
				
				// Tab 2's list is bound to the same friendsAdapter instance that tab 1 uses.
				lvAddFriends.setAdapter(friendsAdapter);
				break;
			case R.id.ft_tab3://request friends
				tab1.setSelected(false);
				tab2.setSelected(false);
				tab3.setSelected(true);

				llMyFriends.setVisibility(View.GONE);
				llAddFriends.setVisibility(View.GONE);
				llFriendsRequest.setVisibility(View.VISIBLE);
				
				lvFriendsRequest.setAdapter(friendsRequestAdapter);
				break;
			}
		}
	}
}
