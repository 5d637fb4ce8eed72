/*
 * Shows a list of Comment entries in sign_list_item rows, followed by one footer row chosen by
 * state. The footer differs from NewCommentAdapter in state 0: it compares the footer position
 * with length, the total set through setLength, so the spinner keeps showing until every entry has
 * arrived. addList and setList keep listSize equal to the list size and call notifyDataSetChanged.
 * Each entry row is inflated fresh.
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

public class SignAdapter extends BaseAdapter {
	private List<Comment> list = new ArrayList<Comment>();
	private TextView userName_tv;
	private TextView commentDescription_tv;
	private TextView commentDate_tv;
	private Comment comment;
	private int listSize = 0;//数据源长度
	private int state;
	private Context context;
	private View errorView;
	private int length;

	public SignAdapter(Context context,View errorView) {
		this.context = context;
		this.errorView = errorView;
		// -1 never equals a position, so until setLength is called a non-empty list always shows
		// the spinner footer.
		length=-1;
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
		// One row beyond the entries is the footer, so listSize has to match list.size() or
		// getView calls list.get past the end.
		return listSize+1;
	}
	
	public void setState(int state) {
		this.state = state;
	}

	@Override
	public Object getItem(int position) {
		if(position < 0){
			position = 0;
		}
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		if(position < 0){
			return 0;
		}else{
			return position;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if(list.size() == position){
			convertView = new View(context);
			if(state==0){//列表为空或未到总长度时显示进度条，否则显示空白视图
				// With length 20 and 10 entries loaded, the footer at position 10 shows the
				// spinner; once all 20 arrive, position 20 matches and the footer becomes the
				// blank view.
				if(list.size() == 0 || position != length){
					convertView = LayoutInflater.from(context).inflate(R.layout.load_progress,null);
				}
			}else if(state == 1){//无数据显示
				convertView = LayoutInflater.from(context).inflate(R.layout.no_item, null);
			}else if(state==2){//取消加载的时候再次显示错误
				// Any state other than 0, 1 or 2 returns the blank view.
				convertView = errorView;
			}
			return convertView;
		}else{
			convertView = LayoutInflater.from(context).inflate(R.layout.sign_list_item, null);
			userName_tv = (TextView) convertView.findViewById(R.id.sign_name);
			// The level label receives the Comment's content field, and the date label its date.
			commentDescription_tv = (TextView) convertView.findViewById(R.id.sign_level);
			commentDate_tv = (TextView) convertView.findViewById(R.id.sign_date);
			
			comment = list.get(position);
			userName_tv.setText(comment.userName);
			commentDescription_tv.setText(comment.content);
			commentDate_tv.setText(comment.date);
		}
		return convertView;
	}
	
	public void addList(List<Comment> list){
		this.list.addAll(list);
		this.listSize = this.list.size();
		this.notifyDataSetChanged();
	}
	
	public void setList(List<Comment> list){
		this.list = list;
		this.listSize = this.list.size();
		this.notifyDataSetChanged();
	}
	
	public List<Comment> getList() {
		return list;
	}

}
