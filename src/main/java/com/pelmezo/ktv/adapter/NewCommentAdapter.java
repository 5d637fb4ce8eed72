/*
 * Shows comments followed by one extra footer row whose look depends on state: a loading spinner,
 * a no-data view, the error view from the constructor, or a blank view. getCount reports listSize
 * plus one. addList and setList keep listSize equal to the list size before calling
 * notifyDataSetChanged. Every comment row is inflated fresh and convertView is ignored.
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

public class NewCommentAdapter extends BaseAdapter {
	private List<Comment> list = new ArrayList<Comment>();
	private TextView userName_tv;
	private TextView commentDescription_tv;
	private TextView commentDate_tv;
	private TextView commentFrom_tv;
	/**
	 * getView treats any position other than list.size() as a comment row, so a listSize set
	 * larger than the list makes list.get throw.
	 */
	private int listSize = 0;//数据源长度
	private int state;
	private Context context;
	private View errorView;
	
	public NewCommentAdapter(Context context,View errorView) {
		this.context = context;
		this.errorView = errorView;
	}
	
	public void setListSize(int listSize) {
		this.listSize = listSize;
	}

	@Override
	public int getCount() {
		// The +1 is the footer: with 5 comments there are 6 rows, and position 5 is the footer.
		return listSize+1;
	}
	
	public void setState(int state) {
		this.state = state;
	}

	@Override
	public Object getItem(int position) {
		// A negative position is clamped to the first comment.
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
			if(state==0){//列表为空时显示进度条，否则显示空白视图
				// Inside this branch position always equals list.size(), so the spinner shows only
				// while the list is empty, and a non-empty list gets the blank view.
				if(list.size() == 0 || position != list.size()){
					convertView = LayoutInflater.from(context).inflate(R.layout.load_progress,
							null);
				}
			}else if(state == 1){//无数据显示
				convertView = LayoutInflater.from(context).inflate(
						R.layout.no_item, null);
			}else if(state==2){//取消加载的时候再次显示错误
				// Any state other than 0, 1 or 2 leaves the blank view created above.
				convertView = errorView;
			}
			return convertView;
		}else{
			convertView = LayoutInflater.from(context).inflate(R.layout.comment_item, null);
			userName_tv = (TextView) convertView.findViewById(R.id.usrName_tv);
			commentDescription_tv = (TextView) convertView.findViewById(R.id.commentDescription_tv);
			commentDate_tv = (TextView) convertView.findViewById(R.id.commentDate_tv);
			commentFrom_tv = (TextView) convertView.findViewById(R.id.commentFrom_tv);
			
			Comment comment = list.get(position);
			userName_tv.setText(comment.userName);
			commentDescription_tv.setText(comment.content);
			commentDate_tv.setText(comment.date);
			String strCommentFrom = comment.commentFrom;
			if(strCommentFrom!=null&&!"".equals(strCommentFrom))
			{
				commentFrom_tv.setText("来自 "+strCommentFrom);
			}else
			{
				// With no source, the row keeps its layout text but the label shrinks to 3 pixels
				// high.
				commentFrom_tv.setHeight(3);
			}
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
