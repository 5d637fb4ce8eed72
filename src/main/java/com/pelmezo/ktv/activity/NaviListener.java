/*
 * Shared click listener for the navigation buttons: it logs an analytics event and starts the
 * activity for the tapped button, using the context given at construction.
 */
package com.pelmezo.ktv.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.mobclick.android.MobclickAgent;

// 导航按钮点击监听类
public class NaviListener implements View.OnClickListener {

	private Context context;

	public NaviListener(Context context) {
		this.context = context;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		// The more button opens SignTabHostActivity; search, ranking and favourite open their own
		// activities.
		switch (v.getId()) {
		case R.id.search:
			MobclickAgent.onEvent(context, "search_click");
			intent.setClass(context, SearchActivity.class);
			break;
		case R.id.ranking:
			MobclickAgent.onEvent(context, "rank_click");
			intent.setClass(context, RankActivity.class);
			break;
		case R.id.favourite:
			MobclickAgent.onEvent(context, "favourite_click");
			intent.setClass(context, FavouriteActivity.class);
			break;
		case R.id.more:
			MobclickAgent.onEvent(context, "more_click");
			intent.setClass(context, SignTabHostActivity.class);
			break;
		}
		// Started once after the switch, so each case only chooses the target class.
		context.startActivity(intent);
	}
}
