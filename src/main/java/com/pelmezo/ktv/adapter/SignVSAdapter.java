package com.pelmezo.ktv.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmezo.ktv.activity.R;
import com.pelmezo.ktv.model.UserAndStore;
import com.pelmezo.ktv.util.AsyncImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 签到vs信息
 */
public class SignVSAdapter extends BaseAdapter {

	/**
	 * The adapter of the screen that called getInstance last; its context and list come from that
	 * screen's first call.
	 */
	private static SignVSAdapter instance = null;
	private Context context;
	private List<UserAndStore> list = new ArrayList<UserAndStore>();
	/**
	 * This initial holder is always replaced in getView before use.
	 */
	private SignVs signVs = new SignVs();
	private int length;
    private Drawable icon;
    private AsyncImageLoader asyncImageLoader;

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public static synchronized SignVSAdapter getInstance(Context context,
			List<UserAndStore> list) {
		// A screen opened again (a new context) gets a new adapter with its own list; later calls
		// from the same screen get the existing one and their list is ignored.
		if (instance == null || instance.context != context) {
			instance = new SignVSAdapter(context, list);
		}
		return instance;
	}

	private SignVSAdapter(Context context, List<UserAndStore> list) {
		Log.d("showMsg", "------>go on---SignVSAdapter");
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
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// each row keeps its own holder
			signVs = new SignVs();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.sign_item, null);
			signVs.signUser = (TextView) convertView.findViewById(R.id.sign_user);
			signVs.signStore = (TextView) convertView.findViewById(R.id.sign_store);
			signVs.signMessage = (TextView) convertView.findViewById(R.id.sign_message);
			signVs.signDate = (TextView) convertView.findViewById(R.id.sign_date);
			signVs.userImage = (ImageView) convertView.findViewById(R.id.userimage);
			convertView.setTag(signVs);
		} else {
			signVs = (SignVs) convertView.getTag();
		}
		// Always shows the default icon; the item's userImage is never loaded here.
		signVs.userImage.setImageResource(R.drawable.icon);
		signVs.signUser.setText(list.get(position).userName);
		signVs.signStore.setText(list.get(position).store);
		signVs.signMessage.setText(list.get(position).description);
		signVs.signDate.setText(list.get(position).date);
		return convertView;
	}

	/**
	 * Appends to the list this adapter was made with; call notifyDataSetChanged after.
	 */
	public void AddUserAndStore(List<UserAndStore> userAndStores) {
		list.addAll(userAndStores);
	}

	class SignVs {
		TextView signUser;
		TextView signStore;
		TextView signMessage;
		TextView signDate;
		ImageView userImage;
	}

}
