/*
 * Binds KTV venues to ktv_item rows that show an image, name, type, price, star rating, badges,
 * place and, when enabled, a distance from a given position. getView reuses recycled rows through
 * the ViewHolder in the view tag. It loads venue images through the shared AsyncImageLoader,
 * keying each request by Constant.IMG_PREFIX plus the item's imageUrl, and getImage reads that
 * same cache key without starting a download. Distance uses the coordinates passed to the second
 * constructor and the flat approximation in getDistance.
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
import android.widget.RatingBar;
import android.widget.TextView;

import com.pelmezo.ktv.activity.R;
import com.pelmezo.ktv.model.KTV;
import com.pelmezo.ktv.util.AsyncImageLoader;
import com.pelmezo.ktv.util.Constant;

import java.lang.ref.SoftReference;
import java.util.List;

public class KTVAdapter extends BaseAdapter {
	private List<KTV> list;
	private Context context;
	private String[] ktvTypes;
	private int length;
	private AsyncImageLoader asyncImageLoader;
	private Drawable icon;
	private double latitude;
	private double longitude;
	private boolean isHasDistance;
	
	public KTVAdapter(Context context, List<KTV> list)
	{
		this.context=context;
		this.list=list;
		// length starts at -1 until a caller sets it through setLength.
		length=-1;
		ktvTypes=context.getResources().getStringArray(R.array.ktv_type);
		asyncImageLoader=AsyncImageLoader.getAsyncImageLoader();
		icon=context.getResources().getDrawable(R.drawable.icon2);
	}
	
	/**
	 * The first constructor leaves isHasDistance false, so only this constructor can turn the
	 * distance text on.
	 */
	public KTVAdapter(Context context, List<KTV> list,boolean isHasDistance,double latitude,double longitude)
	{
		this.context=context;
		this.list=list;
		length=-1;
		ktvTypes=context.getResources().getStringArray(R.array.ktv_type);
		asyncImageLoader=AsyncImageLoader.getAsyncImageLoader();
		icon=context.getResources().getDrawable(R.drawable.icon2);
		this.latitude=latitude;
		this.longitude=longitude;
		this.isHasDistance=isHasDistance;
	}
	
	public Drawable getImage(String imgUrl)
	{
		// This is the same key that getView passes to loadDrawable, so it finds images that an
		// earlier row already loaded.
		SoftReference<Drawable> softReference = asyncImageLoader
		.getImageCache().get(Constant.IMG_PREFIX+imgUrl);
		// Null when the URL was never cached or the soft reference has been cleared by the garbage
		// collector.
		return softReference != null ? softReference.get() : null;
	}
	
		
	public void setLength(int length) {
		this.length = length;
	}

	public int getLength() {
		return length;
	}
	public void setList(List<KTV> list) {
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
		final ViewHolder holder;
		KTV item=list.get(position);
		if(convertView==null)
		{
			holder=new ViewHolder();
			convertView=LayoutInflater.from(context).inflate(R.layout.ktv_item, null);
			holder.ktvImage=(ImageView)convertView.findViewById(R.id.ktvImage);
			holder.ktvName=(TextView)convertView.findViewById(R.id.ktvName);
			holder.ktvType=(TextView)convertView.findViewById(R.id.ktvType);
			holder.price=(TextView)convertView.findViewById(R.id.price);
			holder.rebate=(TextView)convertView.findViewById(R.id.rebate);
			holder.imgRebate=(TextView)convertView.findViewById(R.id.img_rebate);
			holder.imgCoupon=(TextView)convertView.findViewById(R.id.img_coupon);
			holder.event=(TextView)convertView.findViewById(R.id.event);
			holder.place=(TextView)convertView.findViewById(R.id.place);
			holder.ktvLevelRb=(RatingBar)convertView.findViewById(R.id.ktv_level_rb);
			holder.tvDistance=(TextView)convertView.findViewById(R.id.tv_ktv_item_distance);
			convertView.setTag(holder);
		}else
		{
			holder=(ViewHolder)convertView.getTag();
		}
		
		// Looked up by the same id as holder.ktvImage, and final so the anonymous callback can
		// capture it.
		final ImageView imageView = (ImageView) convertView.findViewById(R.id.ktvImage);
		if(item.imageUrl==null||"/".equals(item.imageUrl))
		{
			imageView.setTag(null);
			imageView.setImageDrawable(icon);
		}else
		{
			// The tag holds the full prefixed URL, which is the value the loader passes back as
			// imageUrl to imageLoaded.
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
			if (cacheImage != null)
				imageView.setImageDrawable(cacheImage);
			else
				imageView.setImageDrawable(icon);
		}
		holder.ktvName.setText(item.name);
		// Prefixes the U+FFE5 currency sign and cuts the price toward zero, e.g. 58.9 shows as 58.
		holder.price.setText("\uffe5"+String.valueOf((int)item.price));	
		Log.i("item.type",item.type+"");
		
		if(isHasDistance)//是否有距离显示
		{
			// Arguments go longitude first: the adapter's longitude and latitude, then the item's
			// longtitude and latitude.
			double distance=getDistance(longitude, latitude, item.longtitude, item.latitude);
			// The distance is cut to whole meters before the 米 suffix, e.g. 1113.6 shows as 1113米.
			holder.tvDistance.setText(String.valueOf((int)distance)+"米");
		}
		// Type codes 0, 1 and 2 map to ktv_type entries 1, 2 and 3; other codes set no text.
		if(item.type==0)
			holder.ktvType.setText(ktvTypes[1]);
		else if(item.type==1)
			holder.ktvType.setText(ktvTypes[2]);
		else if(item.type==2)
			holder.ktvType.setText(ktvTypes[3]);
		if(item.total==null||"".equals(item.total))
		{
			holder.ktvLevelRb.setRating(0.0f);
		}else
		{
			// total must be a whole-number string; a value such as "4.5" makes parseInt throw
			// NumberFormatException.
			holder.ktvLevelRb.setRating(Integer.parseInt(item.total));
		}
		if(item.rebate==100)
		{
			holder.rebate.setVisibility(View.INVISIBLE);
		}else
		{
			holder.rebate.setVisibility(View.INVISIBLE);
		}
		
		// The rebate badge shows only when isHasT is exactly 1, while the coupon badge below shows
		// for any ishasV other than 0.
		if(item.isHasT==1)
		{
			holder.imgRebate.setVisibility(View.VISIBLE);
		}else
		{
			holder.imgRebate.setVisibility(View.GONE);
		}
		
		if(item.ishasV==0)
		{
			holder.imgCoupon.setVisibility(View.GONE);
		}else
		{
			holder.imgCoupon.setVisibility(View.VISIBLE);
		}
		
		holder.place.setText(item.place);
		
		if(item.event!=null)
		{
			"".equals(item.event);
		}
		
		return convertView;
	}
	
	public String deleteItem(int position)
	{
		KTV item=list.get(position);
		// Only reads the id at that position; the list itself is left unchanged.
		return item.id;
	}
	
	static class ViewHolder
	{
		ImageView ktvImage;
		TextView ktvName;
		TextView ktvType;
		TextView price;
		TextView rebate;
		TextView imgRebate;
		TextView imgCoupon;
		TextView event;
		TextView place;
		RatingBar ktvLevelRb;
		TextView tvDistance;
	}
	
	//根据当前经纬度和ktv经纬度（单位为度）求两点间的近似直线距离，单位为米
	public double getDistance(double nowJD,double nowWD,double ktvJD,double ktvWD){
		// Treats the earth as a sphere and the small area between the two points as flat, so the
		// result holds only over short distances.
		double earth=40075700;//赤道周长，单位为米
		// 1296000 is the number of arc seconds in 360 degrees (360 × 3600), so p is the equatorial
		// meters per second of longitude scaled by cos(current latitude); at latitude 0 it is
		// about 30.92 m.
		double p=earth*Math.cos(3.1415926*nowWD/180)/1296000;//当前纬度上经度每秒对应的米数
		double jdDis=Math.abs((ktvJD-nowJD)*60*60*p);//经度方向的距离
		// At the equator, 0.01 degrees of longitude is 36 seconds × 30.92 ≈ 1113 m, and 0.01
		// degrees of latitude is 36 × 30.8 ≈ 1109 m; the square root of their squares gives about
		// 1571 m.
		double wdDis=Math.abs((ktvWD-nowWD)*60*60*30.8);//纬度每秒约30.8米
		//勾股定理求出直线距离
		return Math.sqrt(jdDis*jdDis+wdDis*wdDis);
	}
	
	
}
