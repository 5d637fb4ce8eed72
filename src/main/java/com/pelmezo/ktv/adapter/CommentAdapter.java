/*
 * Feeds a list view with comment rows followed by one footer row. Callers push data through
 * addList or setList, which update listSize and refresh the view. getCount adds one row for the
 * footer, and getView recognises the footer by position == list.size(). The state (0 loading, 1
 * nothing found, 2 error), together with length, decides what the footer shows. Every row is
 * inflated anew, and convertView is never reused.
 */
package com.pelmezo.ktv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelmezo.ktv.activity.R;
import com.pelmezo.ktv.model.Comment;

import java.util.ArrayList;
import java.util.List;

public class CommentAdapter extends BaseAdapter {
	private List<Comment> list = new ArrayList<Comment>();
	private TextView userName_tv,commentDescription_tv, commentDate_tv,commentFrom_tv;
	private View errorView;
	private Context context;
	private int length;
	private int listSize = 0;
	private Comment comment;
	private int state;

	public CommentAdapter(Context context, View errorView) {
		this.context = context;
		this.errorView = errorView;
		length = -1;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getLength() {
		return length;
	}

	public void setListSize(int listSize) {
		this.listSize = listSize;
	}

	@Override
	public int getCount() {
		// There is one extra row for the footer. With 3 comments this returns 4: positions 0 to 2
		// are comments and 3 is the footer. listSize must match list.size(), since getView finds
		// the footer by list.size().
		return listSize + 1;
	}

	public void setState(int state) {
		this.state = state;
	}

	@Override
	public Object getItem(int position) {
		if (position < 0) {
			position = 0;
		}
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position < 0 ? 0 : position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if (list.size() == position) {
			// footer row: 0 = loading, 1 = no items, 2 = error
			view = new View(context);
			if (state == 0) {
				// With an empty list the spinner always shows. Otherwise it hides once length
				// equals the footer position: for example, 3 comments with length 3 give a blank
				// View. length starts at -1, which never matches, so the spinner shows until a
				// caller sets it.
				if (list.size() == 0 || position != length) {
					view = LayoutInflater.from(context).inflate(
							R.layout.load_progress, null);
				}
			} else if (state == 1) {
				view = LayoutInflater.from(context).inflate(
						R.layout.no_item, null);
			} else if (state == 2) {
				view = errorView;
			}
		} else {
			view = LayoutInflater.from(context).inflate(R.layout.comment_item,
					null);
			userName_tv = (TextView) view.findViewById(R.id.usrName_tv);
			commentDescription_tv = (TextView) view
					.findViewById(R.id.commentDescription_tv);
			commentDate_tv = (TextView) view.findViewById(R.id.commentDate_tv);
			commentFrom_tv = (TextView) view.findViewById(R.id.commentFrom_tv);
			comment = list.get(position);
			userName_tv.setText(comment.userName);
			commentDescription_tv.setText(comment.content);
			commentDate_tv.setText(comment.date);
			String strCommentFrom = comment.commentFrom;
			if (strCommentFrom != null &&! "".equals(strCommentFrom)) {
				commentFrom_tv.setText("来自 " + strCommentFrom);
			} else {
				// When there is no source, the line is shrunk to 3 pixels instead of keeping its
				// layout height.
				commentFrom_tv.setHeight(3);
			}
		}
		return view;
	}

	/**
	 * 添加List
	 * 
	 * @param l
	 */
	public void addList(List<Comment> l) {
		list.addAll(l);
		listSize = list.size();
		notifyDataSetChanged();
	}

	/**
	 * 设置List
	 * 
	 * @param list
	 */
	public void setList(List<Comment> list) {
		// Keeps the caller's list itself, so later addList calls append into that same list.
		this.list = list;
		listSize = list.size();
		notifyDataSetChanged();
	}

	public List<Comment> getList() {
		return list;
	}

}
