/*
 * Binds Messages to my_message_item rows that show a fixed icon, the sender name, the content and
 * the date. getView reuses a recycled row through the MyMessage holder in its tag and refills
 * every field from the message at that position. addSignList appends to the same list that
 * getCount and getItem read.
 */
package com.pelmezo.ktv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmezo.ktv.activity.R;
import com.pelmezo.ktv.model.Messages;

import java.util.ArrayList;
import java.util.List;

public class MyMessageAdapter extends BaseAdapter{
	/**
	 * The constructor replaces this empty list with the caller's list, so later changes go to the
	 * caller's object.
	 */
	private List<Messages> list = new ArrayList<Messages>();
	private Context context;
	/**
	 * Holds the row being bound; it is reassigned on every getView call rather than kept per row.
	 */
	private MyMessage myMessage;
	private int length;

	public MyMessageAdapter(Context context,List<Messages> list) {
		this.context = context;
		this.list = list;
	}
	
	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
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
		// The position doubles as the id, so ids shift when messages are added in front.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView==null){
			myMessage = new MyMessage();
			convertView = LayoutInflater.from(context).inflate(R.layout.my_message_item, null);
			myMessage.image = (ImageView) convertView.findViewById(R.id.myMessageImage_iv);
			myMessage.username = (TextView) convertView.findViewById(R.id.myMessageUsername_tv);
			myMessage.date = (TextView) convertView.findViewById(R.id.myMessageDate_tv);
			myMessage.content = (TextView) convertView.findViewById(R.id.myMessageContent_tv);
			convertView.setTag(myMessage);
		}else{
			myMessage = (MyMessage) convertView.getTag();
		}
		// The icon drawable is loaded from resources again on every bind.
		myMessage.image.setImageDrawable(context.getResources().getDrawable(R.drawable.icon));
		myMessage.username.setText(list.get(position).messageUserName);
		myMessage.content.setText(list.get(position).messageContent);
		myMessage.date.setText(list.get(position).messageDate);
		return convertView;
	}
	
	public void addSignList(List<Messages> messages){
		// Appends into the caller's list and does not notify, so notifyDataSetChanged is needed
		// for new rows to appear.
		list.addAll(messages);
	}
	
	class MyMessage{
		ImageView image;
		TextView username;
		TextView date;
		TextView content;
	}

}
