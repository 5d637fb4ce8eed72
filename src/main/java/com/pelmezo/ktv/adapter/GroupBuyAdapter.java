/*
 * Binds GroupBuy deals to list rows that show a store image, the current and struck-through old
 * price, the store name and a shortened description. getView reuses a recycled row through the
 * ViewHolder kept in its tag, then refills every field from the item at that position. Images come
 * from the shared AsyncImageLoader: a cached drawable shows at once, and otherwise the photo
 * placeholder stays until the callback delivers the download. getCount and getItem read whatever
 * list was last passed in.
 */
package com.pelmezo.ktv.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmezo.ktv.activity.R;
import com.pelmezo.ktv.model.GroupBuy;
import com.pelmezo.ktv.util.AsyncImageLoader;

import java.util.ArrayList;

public class GroupBuyAdapter extends BaseAdapter {
	private ArrayList<GroupBuy> groupBuyList;
	private Context context;
	private int length;
	private AsyncImageLoader asyncImageLoader;
	private Drawable icon;
	
	public GroupBuyAdapter(ArrayList<GroupBuy> groupBuyList,Context context)
	{
		this.groupBuyList=groupBuyList;
		this.context=context;
		// Placeholder loaded once and shared by every row that has no image, is still loading, or
		// got a null drawable back.
		icon=context.getResources().getDrawable(R.drawable.photo);
		asyncImageLoader=AsyncImageLoader.getAsyncImageLoader();		
	}
	
	public void setGroupBuyList(ArrayList<GroupBuy> groupBuyList) {
		// Only swaps the reference and does not call notifyDataSetChanged, so the caller has to
		// trigger the redraw.
		this.groupBuyList = groupBuyList;
	}

	public int getLength() {
		return length;
	}
	public void setLength(int length) {
		this.length = length;
	}

	@Override
	public int getCount() {
		return groupBuyList.size();
	}
	@Override
	public Object getItem(int position) {
		return groupBuyList.get(position);
	}
	@Override
	public long getItemId(int position) {
		// The id is just the position, so it does not stay with an item when the list changes
		// order.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		GroupBuy groupBuy = groupBuyList.get(position);
		if(convertView == null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.groupbuy_item, null);
			holder.iv_groupBuy_item_img=(ImageView)convertView.findViewById(R.id.ic_groupbuy_img);
			holder.tv_groupBuy_item_nowprice=(TextView)convertView.findViewById(R.id.groupbuy_nowprice);
			holder.tv_groupBuy_item_oldprice=(TextView)convertView.findViewById(R.id.groupbuy_oldprice);
			holder.tv_groupBuy_item_storename=(TextView)convertView.findViewById(R.id.groupbuy_item_storename);
			holder.tv_groupBuy_item_descript=(TextView)convertView.findViewById(R.id.groupbuy_item_descript);
			convertView.setTag(holder);
		}else
		{
			holder = (ViewHolder)convertView.getTag();
		}		
		// A null or "/" URL clears the tag, so a download still pending for the row's previous
		// item fails the tag check in imageLoaded and cannot replace the placeholder.
		if(groupBuy.getStoreImgUrl()==null||"/".equals(groupBuy.getStoreImgUrl()))
		{
			holder.iv_groupBuy_item_img.setTag(null);
			holder.iv_groupBuy_item_img.setImageDrawable(icon);
		}else
		{
			// The tag is set before loadDrawable so that the callback can compare against the URL
			// this row currently wants.
			holder.iv_groupBuy_item_img.setTag(groupBuy.getStoreImgUrl());
			Drawable cacheImage = asyncImageLoader.loadDrawable(groupBuy.getStoreImgUrl(), new AsyncImageLoader.ImageCallback() {
				// 请参见实现：如果第一次加载url时下面的方法会执行
				public void imageLoaded(Drawable imageDrawable,
						String imageUrl) {
					// A recycled row that shows another item by now keeps that item's picture.
					if(!imageUrl.equals(holder.iv_groupBuy_item_img.getTag()))
						return;
					if(imageDrawable==null)
						holder.iv_groupBuy_item_img.setImageDrawable(icon);
					else
					holder.iv_groupBuy_item_img.setImageDrawable(imageDrawable);
				}
			});
			if (cacheImage != null)
				holder.iv_groupBuy_item_img.setImageDrawable(cacheImage);
			else
				holder.iv_groupBuy_item_img.setImageDrawable(icon);
		}
		// Drops the last two characters of each price string, e.g. "12345" becomes "123"; a price
		// shorter than two characters makes substring throw.
		holder.tv_groupBuy_item_nowprice.setText(groupBuy.getNowPrice().substring(0, groupBuy.getNowPrice().length()-2));
		holder.tv_groupBuy_item_oldprice.setText(groupBuy.getOldPrice().substring(0, groupBuy.getOldPrice().length()-2));
		holder.tv_groupBuy_item_oldprice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);//删除线
		holder.tv_groupBuy_item_storename.setText(groupBuy.getStoreName());
		// The store id is boxed and kept on the name view, so code holding the view can read it
		// back from the tag.
		holder.tv_groupBuy_item_storename.setTag(Integer.valueOf(groupBuy.getStoreId()));
		// Descriptions under 10 characters show whole; one of exactly 10, such as "abcdefghij",
		// still gets "..." after its first 10 characters.
		if(groupBuy.getTuanDesc().length() < 10)
			holder.tv_groupBuy_item_descript.setText(groupBuy.getTuanDesc());
		else
			holder.tv_groupBuy_item_descript.setText((groupBuy.getTuanDesc().substring(0, 10))+"...");		
		return convertView;
	}
	
	/**
	 * Caches the row's five child views so that findViewById runs only when a row is first
	 * inflated.
	 */
	static class ViewHolder{
		ImageView iv_groupBuy_item_img;
		TextView tv_groupBuy_item_nowprice;
		TextView tv_groupBuy_item_oldprice;
		TextView tv_groupBuy_item_storename;
		TextView tv_groupBuy_item_descript;
	}
}
