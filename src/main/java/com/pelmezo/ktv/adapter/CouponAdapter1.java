/*
 * Shows a list of coupons, one row per coupon with no footer. Each row has a picture, title, store
 * name, shortened description, remaining count and end date. Rows are reused through a ViewHolder
 * kept in each row's tag, so every bound field is set or cleared on each call. Pictures come from
 * AsyncImageLoader: the row first shows whatever loadDrawable returns, or the placeholder. The
 * callback later fills in the image only if the image view's tag still holds the same URL.
 */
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
import com.pelmezo.ktv.model.Coupon;
import com.pelmezo.ktv.util.AsyncImageLoader;
import com.pelmezo.ktv.util.Constant;

import java.util.ArrayList;

public class CouponAdapter1 extends BaseAdapter {
	private ArrayList<Coupon> couponList;
	private Context context;
	private int length;
	private Drawable icon;
	private AsyncImageLoader asyncImageLoader;


	public CouponAdapter1(ArrayList<Coupon> couponList,Context context) {
		this.couponList = couponList;
		this.context = context;
		// Placeholder shown while a picture loads, when loading yields nothing, and for coupons
		// without a picture.
		icon = context.getResources().getDrawable(R.drawable.photo);
		asyncImageLoader = AsyncImageLoader.getAsyncImageLoader();
	}
	/**
	 * Replaces the list without calling notifyDataSetChanged, so the caller must refresh the view.
	 */
	public void setCouponList(ArrayList<Coupon> couponList) {
		this.couponList = couponList;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}
	@Override
	public int getCount() {
		return couponList.size();
	}

	@Override
	public Object getItem(int position) {
		return couponList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Coupon coupon = couponList.get(position);
		final ViewHolder holder;
		// Only new rows inflate the layout and look up their views; a recycled row gets its holder
		// back from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.coupon_item1, null);
			holder.iv_groupBuy_item_img = (ImageView) convertView
					.findViewById(R.id.ic_groupbuy_img);
			holder.tv_groupBuy_item_nowprice = (TextView) convertView
					.findViewById(R.id.groupbuy_nowprice);
			holder.tv_groupBuy_item_storename = (TextView) convertView
					.findViewById(R.id.groupbuy_item_storename);
			holder.tv_groupBuy_item_descript = (TextView) convertView
					.findViewById(R.id.groupbuy_item_descript);
			holder.tv_groupBuy_item_couponesle = (TextView) convertView
					.findViewById(R.id.tv_couponelse);
			holder.tv_groupBuy_item_couponendtime = (TextView) convertView
					.findViewById(R.id.tv_couponendtime);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A null path or "/" counts as no picture.
		if(coupon.getPicURL()!=null&&!"/".equals(coupon.getPicURL())){
			// The URL is the image prefix plus the path, with a size query of 120 by 80 and zoom.
			// The same string is set as the tag that the callback checks.
			String imgUrl = Constant.IMG_PREFIX + coupon.getPicURL()+"?w=120&h=80&t=zoom";
			holder.iv_groupBuy_item_img.setTag(imgUrl);

			Drawable drawable = asyncImageLoader.loadDrawable(imgUrl,
					new AsyncImageLoader.ImageCallback() {
						public void imageLoaded(Drawable imageDrawable,
								String imageUrl) {
							// A recycled row that shows another coupon by now keeps that coupon's
							// picture.
							if (!imageUrl.equals(holder.iv_groupBuy_item_img.getTag())) {
								return;
							}
							if (imageDrawable == null) {
								holder.iv_groupBuy_item_img.setImageDrawable(icon);
							} else {
								holder.iv_groupBuy_item_img.setImageDrawable(imageDrawable);
							}
						}
					});
			if (drawable != null) {
				holder.iv_groupBuy_item_img.setImageDrawable(drawable);
			} else {
				holder.iv_groupBuy_item_img.setImageDrawable(icon);
			}
	

		}else{
			// Clearing the tag makes a late callback for this row's previous coupon fail the
			// check, so the placeholder stays.
			holder.iv_groupBuy_item_img.setTag(null);
			holder.iv_groupBuy_item_img.setImageDrawable(icon);
		}
		
		holder.tv_groupBuy_item_nowprice.setText(coupon.getCouponTitle());
		holder.tv_groupBuy_item_storename.setText(coupon.getTitle());
		holder.tv_groupBuy_item_storename.setTag(coupon.getRemarkStoreID());
		// Descriptions of 18 characters or more are cut to their first 18 plus "...". One of
		// exactly 18 keeps all its text but still gains "..."; one of 20 loses its last 2.
		if (coupon.getCouponDes().length() < 18) {
			holder.tv_groupBuy_item_descript.setText(coupon.getCouponDes());
		} else {
			holder.tv_groupBuy_item_descript.setText(coupon.getCouponDes()
					.substring(0, 18)
					+ "...");
		}
		// The remaining count is only shown when both counts are non-empty; otherwise it is
		// cleared.
		if (coupon.getCouponTotalCount() != null
				&& !coupon.getCouponTotalCount().equals("")
				&& coupon.getCouponUsedCount() != null
				&& !coupon.getCouponUsedCount().equals("")) {
			// parseInt throws on non-numeric counts. A total of 10 with 4 used shows 优惠券还剩6张.
			holder.tv_groupBuy_item_couponesle.setText("优惠券还剩"
					+ (Integer.parseInt(coupon.getCouponTotalCount()) - Integer
							.parseInt(coupon.getCouponUsedCount())) + "张");
		} else {
			holder.tv_groupBuy_item_couponesle.setText("");
		}
		holder.tv_groupBuy_item_couponendtime.setText("有效期至"
				+ coupon.getCouponEndTime() + "日");
		Log.i("afaewdfawda",coupon.getCouponEndTime()+coupon.getCouponTotalCount()+coupon.getCouponUsedCount());
		return convertView;
	}

	static class ViewHolder {
		ImageView iv_groupBuy_item_img;
		TextView tv_groupBuy_item_nowprice;
		TextView tv_groupBuy_item_storename;
		TextView tv_groupBuy_item_descript;
		TextView tv_groupBuy_item_couponesle;
		TextView tv_groupBuy_item_couponendtime;
	}

}
