/*
 * Builds the bottom navigation bar that subclass screens share. onCreate inflates the navi layout
 * once per activity and gives each tab its own touch listener. onStart moves that bar into the
 * subclass's naviBar container and highlights the tab for the running class. It also clears that
 * tab's flag, so touching the current screen's own tab does nothing. Other tabs highlight on
 * ACTION_DOWN and start their activity on ACTION_UP. Subclasses must set a content view containing
 * naviBar before onStart, or removeAllViews fails on a null view.
 */
package com.pelmezo.ktv.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mobclick.android.MobclickAgent;

/**
 * 可以被继承和派生的Activity，每个继承和派生的Activity都将拥有底部导航按钮
 */
public class BaseActivity extends Activity {

	LinearLayout navi;
	LinearLayout search;
	LinearLayout ranking;
	LinearLayout favourite;
	LinearLayout feedback;
	LinearLayout more;
	LinearLayout subNavi;

	ImageView searchIcon;
	ImageView rankingIcon;
	ImageView favouriteIcon;

	ImageView moreIcon;
	/**
	 * Set true on each flagged tab's ACTION_DOWN; only the favourite tab reads it, on ACTION_UP,
	 * before starting its screen.
	 */
	boolean isInEdge = true;

	/**
	 * One flag per tab, where true means the tab reacts to touches; e.g. in RankActivity onStart
	 * makes isRank false, so the ranking tab neither highlights nor restarts the screen there.
	 */
	boolean isSearch = true;
	boolean isRank = true;
	boolean isFavourite = true;
	boolean isMore = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		// 请参见文件navi.xml
		navi = (LinearLayout) this.getLayoutInflater().inflate(R.layout.navi,
				null);
		search = (LinearLayout) navi.findViewById(R.id.search);
		ranking = (LinearLayout) navi.findViewById(R.id.ranking);
		favourite = (LinearLayout) navi.findViewById(R.id.favourite);
		feedback = (LinearLayout) navi.findViewById(R.id.feedback);
		more = (LinearLayout) navi.findViewById(R.id.more);

		search.setOnTouchListener(new TouchListener());
		ranking.setOnTouchListener(new TouchListener());
		favourite.setOnTouchListener(new TouchListener());
		feedback.setOnTouchListener(new TouchListener());
		more.setOnTouchListener(new TouchListener());

	}

	/**
	 * 
	 * 视图生效时触发
	 * 
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// removeAllViews comes first because onStart runs again each time the screen returns, and
		// addView throws if navi still has a parent.
		subNavi = (LinearLayout) findViewById(R.id.naviBar);
		subNavi.removeAllViews();
		subNavi.addView(navi, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// A tab pressed to open another screen is let go when this one shows again.
		search.setPressed(false);
		ranking.setPressed(false);
		favourite.setPressed(false);
		feedback.setPressed(false);
		more.setPressed(false);

		// Matches on the exact class name, so a subclass of SearchActivity would not count as the
		// search screen.
		String className = this.getClass().getName();
		if (SearchActivity.class.getName().equals(className)) {
			Log.e("syso", "onstart");
			search.setPressed(true);
			isSearch = false;
		} else if (RankActivity.class.getName().equals(className)) {
			ranking.setPressed(true);
			isRank = false;

		} else if (FavouriteActivity.class.getName().equals(className)) {
			favourite.setPressed(true);
			isFavourite = false;
		} else if (SignTabHostActivity.class.getName().equals(className)) {
			more.setPressed(true);
			isMore = false;
		}

	}

	/**
	 * Returning true consumes every event, so the tab keeps getting the gesture through ACTION_UP;
	 * other actions such as ACTION_MOVE change nothing.
	 */
	class TouchListener implements View.OnTouchListener{
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (v.getId()) {
			case R.id.search:
				if (isSearch) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						search.setPressed(true);
						isInEdge = true;
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						Intent intent = new Intent();
						intent.setClass(BaseActivity.this,
								SearchActivity.class);
						startActivity(intent);
					}
				}
				break;
			case R.id.ranking:
				if (isRank) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						ranking.setPressed(true);
						isInEdge = true;
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						Intent intent = new Intent();
						intent.setClass(BaseActivity.this, RankActivity.class);
						startActivity(intent);
					}
				}
				break;
			case R.id.favourite:
				if (isFavourite) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						favourite.setPressed(true);
						isInEdge = true;
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						if (isInEdge) {
							Intent intent = new Intent();
							intent.setClass(BaseActivity.this,
									FavouriteActivity.class);
							startActivity(intent);
						}
					}
				}
				break;
			// Feedback has no flag, so it opens FeedbackActivity from every screen, including the
			// feedback screen itself.
			case R.id.feedback:

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					feedback.setPressed(true);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					startActivity(new Intent(BaseActivity.this, FeedbackActivity.class));
				}

				break;
			// This tab starts MoreActivity, while onStart ties its highlight and flag to
			// SignTabHostActivity.
			case R.id.more:
				if (isMore) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						more.setPressed(true);
						isInEdge = true;
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						Intent intent = new Intent();
						intent.setClass(BaseActivity.this, MoreActivity.class);
						startActivity(intent);
					}
				}
				break;
			default:
				break;
			}
			return true;
		}
	}
	
	
	

}
