/*
 * Shows a four-tab sign-in screen in which each tab label switches which of four LinearLayout
 * panels is visible. Tabs 1, 2 and 4 also attach a list adapter to their panel's ListView when
 * clicked. The three adapters are built during field initialization from lists generated locally,
 * five entries each. A shared ClickListener opens ranking, friends or message screens from four
 * ranking labels and two buttons. onCreate must call initWidget before initListener, because the
 * listeners are attached to the views that initWidget looks up.
 */
package com.pelmezo.ktv.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.pelmezo.ktv.adapter.SignMEInfoAdapter;
import com.pelmezo.ktv.adapter.SignVSAdapter;
import com.pelmezo.ktv.model.SignMEInfo;
import com.pelmezo.ktv.model.UserAndStore;

import java.util.ArrayList;
import java.util.List;

public class SignTabHostActivity extends Activity {

	/**
	 * Tab labels whose selected state marks the active tab; a tab click sets exactly one of the
	 * four to selected.
	 */
	private TextView tab1;
	private TextView tab2;
	private TextView tab3;
	private TextView tab4;

	/**
	 * One panel per tab; after any tab click exactly one is VISIBLE and the other three are GONE.
	 */
	private LinearLayout linearLayout1;
	private LinearLayout linearLayout2;
	private LinearLayout linearLayout3;
	private LinearLayout linearLayout4;
	private TextView signCrony;
	private ListView signCronyList;

	private ListView signNearList;

	private ListView signMEMysignList;
	private TextView signCronyMoonRanking;
	private TextView signCronyTotalRanking;

	private TextView signMoonRanking;
	private TextView signTotalRanking;

	private ImageView signMEImage;
	private TextView signMEName;
	private TextView signMELevel;
	private ProgressBar signMEProgressbar;
	private TextView signMEAddress;
	private Button signMEInfobutton;
	private Button signMEFriendbutton;
	private TextView signMEMysigninfo;

	private Context context;

	/**
	 * Built during field initialization, before onCreate runs, with `this` as the context. Each
	 * getList() call returns a new list, so the crony and nearby adapters hold separate lists with
	 * equal contents.
	 */
	private SignVSAdapter signVsAdapter = SignVSAdapter.getInstance(this,
			getList());
	private SignVSAdapter signNearAdapter = SignVSAdapter.getInstance(this,
			getList());

	private SignMEInfoAdapter signMEInfoAdapter = SignMEInfoAdapter.getInstance(
			this, getSignMEList());

	/**
	 * Scratch fields: each loop pass in getList and getSignMEList overwrites them, so afterwards
	 * they hold only the last entry built.
	 */
	private UserAndStore signVs;
	private SignMEInfo signmeInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MobclickAgent.onError(this);

		// requestWindowFeature has to run before setContentView, or Android throws when the
		// content view has already been set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sign_tabhost);
		
		MyApplicationExit.getInstance().addActivity(this);

		// initListener dereferences the views found here, so swapping these two calls would throw
		// a NullPointerException.
		initWidget();
		initListener();

		// Only tab 1's selected flag and adapter are set at startup, so the first panel is
		// populated without a click.
		tab1.setSelected(true);
		signCronyList.setAdapter(signVsAdapter);
		// The count comes from a fresh getList() call, which always has five entries, so the
		// header reads "(共5人)", that is, five people in total.
		signCrony.setText("密友签到（共" + getList().size() + "人）");
	}

	private void initWidget() {
		tab1 = (TextView) findViewById(R.id.st_tab1);
		tab2 = (TextView) findViewById(R.id.st_tab2);
		tab3 = (TextView) findViewById(R.id.st_tab3);
		tab4 = (TextView) findViewById(R.id.st_tab4);

		linearLayout1 = (LinearLayout) findViewById(R.id.LinearLayout01);
		linearLayout2 = (LinearLayout) findViewById(R.id.LinearLayout02);
		linearLayout3 = (LinearLayout) findViewById(R.id.LinearLayout03);
		linearLayout4 = (LinearLayout) findViewById(R.id.LinearLayout04);
		signCrony = (TextView) findViewById(R.id.sign_crony_tv);
		signCronyList = (ListView) findViewById(R.id.sign_crony_lst);

		signNearList = (ListView) findViewById(R.id.sign_near_lst);

		signMEMysignList = (ListView) findViewById(R.id.sign_me_lst);
		signCronyMoonRanking = (TextView) findViewById(R.id.crony_moon_ranking);
		signCronyTotalRanking = (TextView) findViewById(R.id.crony_total_ranking);

		signMoonRanking = (TextView) findViewById(R.id.moon_ranking);
		signTotalRanking = (TextView) findViewById(R.id.total_ranking);

		signMEImage = (ImageView) findViewById(R.id.sign_me_image);
		signMEName = (TextView) findViewById(R.id.sign_me_name);
		signMELevel = (TextView) findViewById(R.id.sign_me_level);
		signMEProgressbar = (ProgressBar) findViewById(R.id.sign_me_progressbar);
		signMEAddress = (TextView) findViewById(R.id.sign_me_address);
		signMEInfobutton = (Button) findViewById(R.id.sign_me_infoButton);
		signMEFriendbutton = (Button) findViewById(R.id.sign_me_friendButton);
		signMEMysigninfo = (TextView) findViewById(R.id.sign_me_mysigninfo);

		context = this;
	}

	private void initListener() {
		// Each listener keeps the view it was created for, and onClick switches on that view's id.
		tab1.setOnClickListener(new tabClickListener(tab1));
		tab2.setOnClickListener(new tabClickListener(tab2));
		tab3.setOnClickListener(new tabClickListener(tab3));
		tab4.setOnClickListener(new tabClickListener(tab4));
		// ClickListener holds no state and tells its sources apart by view id, so a separate
		// instance per view behaves the same as a shared one.
		signCronyMoonRanking.setOnClickListener(new ClickListener());
		signCronyTotalRanking.setOnClickListener(new ClickListener());
		signMoonRanking.setOnClickListener(new ClickListener());
		signTotalRanking.setOnClickListener(new ClickListener());
		signMEFriendbutton.setOnClickListener(new ClickListener());
		signMEInfobutton.setOnClickListener(new ClickListener());
	}

	/**
	 * Builds five UserAndStore entries with identical user, store, description and date values.
	 */
	private List<UserAndStore> getList() {
		List<UserAndStore> userAndStores = new ArrayList<UserAndStore>();

		for (int i = 0; i < 5; i++) {
			signVs = new UserAndStore();
			signVs.userName = "demo_user";
			signVs.store = "雷龙KTV";
			signVs.description = "到了...";
			signVs.date = "2011-5-10";
			userAndStores.add(signVs);
		}

		return userAndStores;
	}

	/**
	 * Builds five SignMEInfo entries with identical store, sign text and time values for the "me"
	 * tab list.
	 */
	private List<SignMEInfo> getSignMEList() {
		List<SignMEInfo> list = new ArrayList<SignMEInfo>();
		for (int i = 0; i < 5; i++) {
			signmeInfo = new SignMEInfo();
			signmeInfo.Store = "云海阁KTV";
			signmeInfo.SignInfo = "我到了...";
			signmeInfo.Time = "2011.5.1-19:00";
			list.add(signmeInfo);
		}
		return list;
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

	class tabClickListener implements OnClickListener {

		private View view;

		public tabClickListener(View view) {
			this.view = view;
		}

		@Override
		public void onClick(View v) {
			// Switches on the view stored at construction rather than the argument v; these are
			// the same because each listener is registered only on its own tab.
			switch (view.getId()) {
			case R.id.st_tab1:
				tab1.setSelected(true);
				tab2.setSelected(false);
				tab3.setSelected(false);
				tab4.setSelected(false);

				linearLayout1.setVisibility(View.VISIBLE);
				linearLayout2.setVisibility(View.GONE);
				linearLayout3.setVisibility(View.GONE);
				linearLayout4.setVisibility(View.GONE);

				// The adapter is reassigned on every click of this tab, which makes the ListView
				// reload its rows from the start.
				signCronyList.setAdapter(signVsAdapter);

				break;
			case R.id.st_tab2:
				tab1.setSelected(false);
				tab2.setSelected(true);
				tab3.setSelected(false);
				tab4.setSelected(false);

				linearLayout1.setVisibility(View.GONE);
				linearLayout2.setVisibility(View.VISIBLE);
				linearLayout3.setVisibility(View.GONE);
				linearLayout4.setVisibility(View.GONE);

				signNearList.setAdapter(signNearAdapter);

				break;
			// Tab 3 only toggles visibility; its panel gets no adapter here.
			case R.id.st_tab3:
				tab1.setSelected(false);
				tab2.setSelected(false);
				tab3.setSelected(true);
				tab4.setSelected(false);

				linearLayout1.setVisibility(View.GONE);
				linearLayout2.setVisibility(View.GONE);
				linearLayout3.setVisibility(View.VISIBLE);
				linearLayout4.setVisibility(View.GONE);

				break;
			case R.id.st_tab4:
				tab1.setSelected(false);
				tab2.setSelected(false);
				tab3.setSelected(false);
				tab4.setSelected(true);

				linearLayout1.setVisibility(View.GONE);
				linearLayout2.setVisibility(View.GONE);
				linearLayout3.setVisibility(View.GONE);
				linearLayout4.setVisibility(View.VISIBLE);

				signMEMysignList.setAdapter(signMEInfoAdapter);

				break;
			}

		}
	}

	/**
	 * Routes clicks by comparing the clicked view's id against the six registered views: all four
	 * ranking labels open SignRankingActivity, the friend button opens FriendsTabHostActivity, and
	 * the info button opens MyMessageActivity.
	 */
	class ClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			// The intent has no target until one of the branches below sets its class.
			Intent intent = new Intent();
			if (signCronyMoonRanking.getId() == v.getId()) {

				intent.setClass(getApplicationContext(),
						SignRankingActivity.class);

			} else if (signCronyTotalRanking.getId() == v.getId()) {
				intent.setClass(getApplicationContext(),
						SignRankingActivity.class);

			} else if (signMoonRanking.getId() == v.getId()) {
				intent.setClass(getApplicationContext(),
						SignRankingActivity.class);

			} else if (signTotalRanking.getId() == v.getId()) {
				intent.setClass(getApplicationContext(),
						SignRankingActivity.class);

			} else if (signMEFriendbutton.getId() == v.getId()) {
				intent.setClass(getApplicationContext(),
						FriendsTabHostActivity.class);

			} else if (signMEInfobutton.getId() == v.getId()) {
				intent.setClass(getApplicationContext(),
						MyMessageActivity.class);

			}
			// Runs after the branch chain, so every click that matched a branch starts the chosen
			// activity.
			startActivity(intent);
		}
	}
}
