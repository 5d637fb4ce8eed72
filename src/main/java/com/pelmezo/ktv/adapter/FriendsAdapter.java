/*
 * Shows friends one row each, with a fixed icon, the name, the level followed by 级, and the score
 * in brackets. Rows are reused through a Friends holder kept in the row tag. The list passed to
 * getInstance is kept itself, not copied. addSignList appends to it without refreshing, so the
 * caller must call notifyDataSetChanged after adding.
 */
package com.pelmezo.ktv.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmezo.ktv.activity.R;
import com.pelmezo.ktv.model.FriendsRequest;
import com.pelmezo.ktv.util.AsyncImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * One adapter per screen: getInstance makes a new one for a new context (the screen opened
 * again) and returns the existing one to the same screen, whose list then stays.
 */
public class FriendsAdapter extends BaseAdapter {
	private Context context;
	private List<FriendsRequest> list = new ArrayList<FriendsRequest>();
	private Drawable icon;
	private int length;

	private AsyncImageLoader asyncImageLoader;
	private Friends friends = null;
	private static FriendsAdapter instance = null;

	private FriendsAdapter(Context context, List<FriendsRequest> list) {
		this.context = context;
		this.list = list;
	}

	public synchronized static FriendsAdapter getInstance(Context context,
			List<FriendsRequest> list) {
		// Contexts are compared by identity. A call from the same screen gets the old adapter with
		// its old list, and the list passed this time is ignored.
		if (instance == null || instance.context != context) {
			instance = new FriendsAdapter(context, list);
		}
		return instance;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	@Override
	public int getCount() {
		// There is no footer row, so the count equals the list size.
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh holder is made on each call but is replaced by the tagged one on reused rows;
		// the field only keeps the last holder used.
		friends = new Friends();
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.myfriends_item, null);
			friends.requestUserName = (TextView) convertView
					.findViewById(R.id.myfriends_username);
			friends.requestUserLevel = (TextView) convertView
					.findViewById(R.id.myfriends_level);
			friends.requestUserScore = (TextView) convertView
					.findViewById(R.id.myfriends_score);
			friends.requestUserImage = (ImageView) convertView
					.findViewById(R.id.myfriends_userimage);
			convertView.setTag(friends);
		} else {
			friends = (Friends) convertView.getTag();
		}
		// Every row, new or reused, gets the same bundled icon; no picture is loaded.
		friends.requestUserImage.setImageResource(R.drawable.icon);
		friends.requestUserName.setText(list.get(position).requestUserName);
		friends.requestUserLevel.setText(list.get(position).requestUserLevel
				+ "级");
		friends.requestUserScore.setText("积分:("
				+ list.get(position).requestUserScore + ")");
		return convertView;
	}

	/**
	 * 更新列表
	 * 
	 * @param friends
	 */
	public void addSignList(List<FriendsRequest> friends) {
		list.addAll(friends);
	}

	class Friends {
		TextView requestUserName;
		TextView requestUserLevel;
		TextView requestUserScore;
		ImageView requestUserImage;
	}

}
