/*
 * Shows SignUserInfo entries as rows of sign_user_item, with a store text and a time text in each.
 * getView reuses the holder kept in a recycled row's tag, and addSignList appends to the same list
 * passed to the constructor.
 */
package com.pelmezo.ktv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelmezo.ktv.activity.R;
import com.pelmezo.ktv.model.SignUserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 签到信息
 */
public class SignUserInfoAdapter extends BaseAdapter {

	private Context context;
	private List<SignUserInfo> list = new ArrayList<SignUserInfo>();
	private SignInfo signInfo;
	private int length;

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	/**
	 * The list is kept by reference, so additions made here or by the caller both show as rows
	 * after notifyDataSetChanged.
	 */
	public SignUserInfoAdapter(Context context, List<SignUserInfo> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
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
	public View getView(final int position, View convertView, ViewGroup parent) {

		// Only a new row inflates and finds its views; a recycled row gets its holder back from
		// the tag.
		if (convertView == null) {
			signInfo = new SignInfo();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.sign_user_item, null);
			signInfo.Store = (TextView) convertView.findViewById(R.id.sign_user_store);
			signInfo.Time = (TextView) convertView.findViewById(R.id.sign_user_signtime);
			convertView.setTag(signInfo);
		} else {
			signInfo = (SignInfo) convertView.getTag();
		}
		signInfo.Store.setText(list.get(position).Store);
		signInfo.Time.setText(list.get(position).Time);
		return convertView;
	}

	public void addSignList(List<SignUserInfo> signs) {
		list.addAll(signs);
	}

	class SignInfo {
		TextView Store;
		TextView Time;
	}

}
