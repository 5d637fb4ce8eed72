/*
 * Binds KTV venues that carry a coupon to ktv_coupon_item rows that show an image, name, type,
 * place and the coupon's title, shortened description and validity dates. It follows the same flow
 * as KTVAdapter: recycled rows come back through the ViewHolder in the view tag. Images load
 * through the shared AsyncImageLoader under Constant.IMG_PREFIX plus imageUrl, with the icon
 * drawable as placeholder. getImage reads that cache key directly without starting a download.
 */
package com.pelmezo.ktv.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmezo.ktv.activity.R;
import com.pelmezo.ktv.model.KTV;
import com.pelmezo.ktv.util.AsyncImageLoader;
import com.pelmezo.ktv.util.Constant;

import java.lang.ref.SoftReference;
import java.util.List;

public class KTVAndCouponAdapter extends BaseAdapter {
	private List<KTV> list;
	private Context context;
	private String[] ktvTypes;
	private int length;
	private AsyncImageLoader asyncImageLoader;
	private Drawable icon;
	
	public KTVAndCouponAdapter(Context context, List<KTV> list)
	{
		this.context=context;
		this.list=list;
		// length starts at -1 until a caller sets it through setLength.
		length=-1;
		ktvTypes=context.getResources().getStringArray(R.array.ktv_type);
		asyncImageLoader=AsyncImageLoader.getAsyncImageLoader();
		icon=context.getResources().getDrawable(R.drawable.icon);
	}
	
	public Drawable getImage(String imgUrl)
	{
		SoftReference<Drawable> softReference = asyncImageLoader
		.getImageCache().get(Constant.IMG_PREFIX+imgUrl);
		// Null when the prefixed URL was never cached or its soft reference has been cleared.
		return softReference != null ? softReference.get() : null;
	}
	
		
	public void setLength(int length) {
		this.length = length;
	}

	public int getLength() {
		return length;
	}
	public void setList(List<KTV> list) {
		// Replaces the reference without calling notifyDataSetChanged, so the caller triggers the
		// redraw.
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
		// The id is the position, so it does not follow an item when the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		KTV item=list.get(position);
		if(convertView==null)
		{
			holder=new ViewHolder();
			convertView=LayoutInflater.from(context).inflate(R.layout.ktv_coupon_item, null);
			holder.ktvImage=(ImageView)convertView.findViewById(R.id.ktvImage);
			holder.ktvName=(TextView)convertView.findViewById(R.id.ktvName);
			holder.ktvType=(TextView)convertView.findViewById(R.id.ktvType);
			holder.place=(TextView)convertView.findViewById(R.id.place);
			holder.coupon_title=(TextView)convertView.findViewById(R.id.coupon_title);
			holder.coupon_des=(TextView)convertView.findViewById(R.id.coupon_des);
			holder.coupon_date=(TextView)convertView.findViewById(R.id.coupon_date);
			convertView.setTag(holder);
		}else
		{
			holder=(ViewHolder)convertView.getTag();
		}
		
		final ImageView imageView = (ImageView) convertView.findViewById(R.id.ktvImage);
		if(item.imageUrl==null||"/".equals(item.imageUrl))
		{
			// Clearing the tag makes any pending callback for the row's previous URL fail its
			// equals check, so the placeholder stays.
			imageView.setTag(null);
			imageView.setImageDrawable(icon);
		}else
		{
			// The tag is set before the request so that the callback can tell whether this row
			// still wants that URL.
			imageView.setTag(Constant.IMG_PREFIX+item.imageUrl);
			Drawable cacheImage = asyncImageLoader.loadDrawable(Constant.IMG_PREFIX+item.imageUrl, new AsyncImageLoader.ImageCallback() {
				// 请参见实现：如果第一次加载url时下面的方法会执行
				public void imageLoaded(Drawable imageDrawable,
						String imageUrl) {
					// A recycled row that shows another item by now keeps that item's picture.
					if(!imageUrl.equals(imageView.getTag()))
						return;
					if(imageDrawable==null)
						imageView.setImageDrawable(icon);
					else
					imageView.setImageDrawable(imageDrawable);
				}
			});
			// A cached drawable shows at once; otherwise the placeholder stays until imageLoaded
			// runs for this URL.
			if (cacheImage != null)
				imageView.setImageDrawable(cacheImage);
			else
				imageView.setImageDrawable(icon);
		}

		holder.ktvName.setText(item.name);
		// Type codes 0 and 1 map to ktv_type entries 1 and 2; code 2 and any other show entry 3
		// (其他).
		if(item.type==0)
			holder.ktvType.setText(ktvTypes[1]);
		else if(item.type==1)
			holder.ktvType.setText(ktvTypes[2]);
		else
			holder.ktvType.setText(ktvTypes[3]);
		holder.place.setText(item.place);
		holder.coupon_title.setText(item.couponTitle);
		String strDes=item.couponDes;
		// Descriptions longer than 15 characters are cut to their first 15 plus "...", so a
		// 16-character text ends up 18 characters long; couponDes must not be null.
		if(strDes.length()>15)
		{
			strDes=strDes.substring(0, 15)+"...";
		}
		holder.coupon_des.setText(strDes);
		// Keeps the first 10 characters of each time string, so the start and end times must each
		// have at least 10 characters or substring throws.
		holder.coupon_date.setText("有效期: "+item.couponStartTime.substring(0, 10)+" 至 "+item.couponEndTime.substring(0, 10));

		return convertView;
	}
	
	public String deleteItem(int position)
	{
		KTV item=list.get(position);
		// Only reads the id at that position; nothing is removed.
		return item.id;
	}
	
	static class ViewHolder
	{
		ImageView ktvImage;
		TextView ktvName;
		TextView ktvType;
		TextView place;
		TextView coupon_title;
		TextView coupon_des;
		TextView coupon_date;
	}	
}
