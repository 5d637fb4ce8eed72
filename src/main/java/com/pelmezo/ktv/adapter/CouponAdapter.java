/*
 * Lists coupons followed by one footer row, handled the same way as the comment list. addList or
 * setList update listSize and refresh the view, getCount adds the footer, and state (0 loading, 1
 * none, 2 error) together with length picks the footer's view. Each coupon row is inflated anew.
 * It gets an icon that marks it expired when its end day lies before today, plus its title,
 * remaining count, description and validity range.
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
import com.pelmezo.ktv.model.Coupon;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CouponAdapter extends BaseAdapter {
	
	private Context context;
	private List<Coupon> list = new ArrayList<Coupon>();
	private TextView coupon_title, coupon_count, coupon_des, coupon_date;
	private ImageView coupon_ic_img ;
	private Coupon coupon;
	private View errorView;
	private int length;
	private int listSize = 0;
	private Calendar cal;
	private int state;

	public CouponAdapter(Context context, View errorView) {
		this.context = context;
		this.errorView = errorView;
		length = -1;
	}

	/**
	 * length starts at -1, which matches no footer position, so the loading spinner shows until a
	 * caller sets it.
	 */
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
		// For example, 5 coupons give 6 rows; the last is the footer, found in getView by position
		// == list.size().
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
				if (list.size() == 0 || position != length) {
					view = LayoutInflater.from(context).inflate(
							R.layout.load_progress, null);

				}
			} else if (state == 1) {
				view = LayoutInflater.from(context).inflate(R.layout.no_item,
						null);

			} else if (state == 2) {
				view = errorView;

			}
		} else {
			view = LayoutInflater.from(context).inflate(R.layout.coupon_item,
					null);
			coupon_ic_img = (ImageView) view.findViewById(R.id.ic_coupon_img);
			coupon_title = (TextView) view.findViewById(R.id.coupon_title);
			coupon_count = (TextView) view.findViewById(R.id.coupon_count);
			coupon_des = (TextView) view.findViewById(R.id.coupon_content);
			coupon_date = (TextView) view.findViewById(R.id.coupon_date);

			coupon = list.get(position);
			
		    cal = Calendar.getInstance();
			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH);
			// Calendar.MONTH counts from 0, so month 2 becomes 3 and is padded to "03" in the
			// yyyy-MM-dd string built below.
			month++;
			int day_of_month = cal.get(Calendar.DAY_OF_MONTH);
			String sDateNow = year + "-"
					+ (month < 10 ? "0" + month : month) + "-"
					+ (day_of_month < 10 ? "0" + day_of_month : day_of_month);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date dateEnd = null, dateNow = null;
			try {
				dateEnd = sdf.parse(coupon.couponEndTime);
				// Parsing today through the same pattern drops the time of day. Both dates then
				// fall at midnight and compare by day only.
				dateNow = sdf.parse(sDateNow);

			} catch (Exception e) {
				e.printStackTrace();
			}
			// A parse failure (an empty, missing or otherwise formatted end time) is only logged
			// and leaves dateEnd null; such a coupon shows as usable. couponEndTime is read as
			// "yyyy-MM-dd".
			if (dateEnd != null && dateEnd.before(dateNow)) {
				// before() is strict, so a coupon ending today still gets the usable icon.
				coupon_ic_img
				.setImageResource(R.drawable.ic_coupon_unable);
			}else{
				coupon_ic_img.setImageResource(R.drawable.ic_coupon);
			}
			coupon_title.setText(coupon.couponTitle);

			// Both counts are integer strings; e.g. total "50", used "12" gives 38 left. The count
			// is only shown when both are non-empty.
			if (coupon.couponTotalCount != null
					&& !coupon.couponTotalCount.equals("")
					&& coupon.couponUsedCount != null
					&& !coupon.couponUsedCount.equals("")) {
				// parseInt throws on non-numeric text. The label shows the total first, then what
				// is left, so the earlier numbers read 剩余数量50/38. When the check fails, the
				// freshly inflated view keeps its layout text.
				int couponLeft = Integer.parseInt(coupon.couponTotalCount)
						- Integer.parseInt(coupon.couponUsedCount);

				coupon_count.setText("剩余数量" + coupon.couponTotalCount + "/"
						+ couponLeft);
			}
			coupon_des.setText(coupon.couponDes);
			coupon_date.setText("有效期： " + coupon.couponStartTime + " 至 "
					+ coupon.couponEndTime);
		}
		return view;
	}

	/**
	 * 添加List
	 * 
	 * @param l
	 */
	public void addList(List<Coupon> l) {
		list.addAll(l);
		listSize = list.size();
		notifyDataSetChanged();
	}

	/**
	 * 设置List
	 * 
	 * @param list
	 */
	public void setList(List<Coupon> list) {
		this.list = list;
		// Keeps the caller's list itself, so later addList calls append into that same list.
		listSize = list.size();
		notifyDataSetChanged();
	}

	public List<Coupon> getList() {
		return list;
	}
}
