package com.pelmezo.ktv.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelmezo.ktv.activity.R;
import com.pelmezo.ktv.model.SignMEInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 签到信息
 */
public class SignMEInfoAdapter extends BaseAdapter {

	/**
	 * The adapter of the screen that called getInstance last; calls from that same screen get it
	 * unchanged.
	 */
	private static SignMEInfoAdapter instance = null;
	private Context context;
	private List<SignMEInfo> list = new ArrayList<SignMEInfo>();
	private SignInfo signInfo = null;
	private int length;

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public static synchronized SignMEInfoAdapter getInstance(Context context,
			List<SignMEInfo> list) {
		// A screen opened again (a new context) gets a new adapter with its own list; later calls
		// from the same screen get the existing one and their list is ignored.
		if (instance == null || instance.context != context) {
			instance = new SignMEInfoAdapter(context, list);
		}
		return instance;
	}

	private SignMEInfoAdapter(Context context, List<SignMEInfo> list) {
		Log.d("showMsg", "------>go on---SignMEInfoAdapter");
		this.context = context;
		// The caller's list is kept by reference, so addSignList and outside changes to that list
		// affect the same data.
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
		// A fresh holder is made on every call, but when a row is recycled it is replaced by the
		// tag, so only the first-inflation path uses it.
		signInfo = new SignInfo();
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.sign_me_item, null);
			signInfo.Store = (TextView) convertView.findViewById(R.id.sign_me_store);
			signInfo.SignInfo = (TextView) convertView.findViewById(R.id.sign_me_signinfodetail);
			signInfo.Time = (TextView) convertView.findViewById(R.id.sign_me_signtime);
			convertView.setTag(signInfo);
		} else {
			signInfo = (SignInfo) convertView.getTag();
		}
		signInfo.Store.setText(list.get(position).Store);
		signInfo.SignInfo.setText(list.get(position).SignInfo);
		signInfo.Time.setText(list.get(position).Time);
		return convertView;
	}

	/**
	 * Appends without notifying; the caller must call notifyDataSetChanged for the list view to
	 * update.
	 */
	public void addSignList(List<SignMEInfo> signs) {
		list.addAll(signs);
	}

	class SignInfo {
		TextView Store;
		TextView SignInfo;
		TextView Time;
	}

}
