/*
 * Shows incoming friend requests one row each, with a fixed icon, name, level, score, sign-in
 * count, friend count and request date. Rows are reused through a Friends holder kept in the row
 * tag. getInstance holds the caller's list itself, not a copy. addSignList appends to it without
 * refreshing, so the caller must call notifyDataSetChanged afterwards.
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
 * One adapter per screen for friend requests: getInstance makes a new one for a new context (the
 * screen opened again) and returns the existing one to the same screen.
 */
public class FriendsRequestAdapter extends BaseAdapter {
	private Context context;
	private List<FriendsRequest> list = new ArrayList<FriendsRequest>();
	private Drawable icon;
	private int length;

	private AsyncImageLoader asyncImageLoader;
	private Friends friends = null;
	private static FriendsRequestAdapter instance = null;

	private FriendsRequestAdapter(Context context, List<FriendsRequest> list) {
		this.context = context;
		// Each new instance, made once per new screen, gets its own image loader.
		asyncImageLoader = new AsyncImageLoader();
		this.list = list;
	}

	public synchronized static FriendsRequestAdapter getInstance(
			Context context, List<FriendsRequest> list) {
		// The context is checked by identity: the same screen gets the old adapter back, and the
		// list passed on this call is dropped.
		if (instance == null || instance.context != context) {
			instance = new FriendsRequestAdapter(context, list);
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
		// There is no footer row, so the count is the list size.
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
		friends = new Friends();
		// Only a new row inflates its layout and looks up its seven views. A reused row takes its
		// holder from the tag, so the fresh Friends made above is dropped.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.friendsrequest_item, null);
			friends.requestUserName = (TextView) convertView
					.findViewById(R.id.friendsRequest_username);
			friends.requestUserLevel = (TextView) convertView
					.findViewById(R.id.friendsRequest_level);
			friends.requestUserScore = (TextView) convertView
					.findViewById(R.id.friendsRequest_score);
			friends.requestUserSignNum = (TextView) convertView
					.findViewById(R.id.friendsRequest_signCount);
			friends.requestUserFriendsNum = (TextView) convertView
					.findViewById(R.id.friendsRequest_friendsCount);
			friends.requestDate = (TextView) convertView
					.findViewById(R.id.friendsRequest_date);
			friends.requestUserImage = (ImageView) convertView
					.findViewById(R.id.friendsRequest_userImage);
			convertView.setTag(friends);
		} else {
			friends = (Friends) convertView.getTag();
		}
		friends.requestUserImage.setImageResource(R.drawable.icon);
		friends.requestUserName.setText(list.get(position).requestUserName);
		friends.requestUserLevel.setText(list.get(position).requestUserLevel
				+ "级");
		friends.requestUserScore.setText("积分:("
				+ list.get(position).requestUserScore + ")");
		// Numbers are joined into the labels as they are. For example, a sign count of 12 reads
		// 签到12次 and a friend count of 5 reads 密友5.
		friends.requestUserSignNum.setText("签到"
				+ list.get(position).requestUserSignNum + "次");
		friends.requestUserFriendsNum.setText("密友"
				+ list.get(position).requestUserFriendsNum);
		// The date text is shown as received, with no formatting.
		friends.requestDate.setText(list.get(position).requestDate);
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
		TextView requestUserSignNum;
		TextView requestUserFriendsNum;
		TextView requestDate;
		ImageView requestUserImage;
	}
}
