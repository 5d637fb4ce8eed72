/*
 * Lists UserInfo entries as rows of sign_ranking_item, each showing an image, name, level and a
 * two-line score text. The list starts empty and grows only through addSignList. getView binds row
 * position by reusing the SignInfo holder kept in a recycled row's tag. It also starts an
 * AsyncImageLoader request on each bind, and that request's callback writes into the row's image
 * view only if the view's tag still matches the requested URL.
 */
package com.pelmezo.ktv.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmezo.ktv.activity.R;
import com.pelmezo.ktv.model.UserInfo;
import com.pelmezo.ktv.util.AsyncImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 签到信息
 */
public class SignRankingAdapter extends BaseAdapter {

	private Context context;
	private List<UserInfo> list = new ArrayList<UserInfo>();
    private ImageView imageView;
    private Drawable icon;
    private AsyncImageLoader asyncImageLoader;
	private SignInfo signInfo;
	private int length;

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public SignRankingAdapter(Context context) {
		this.context = context;
		// One loader serves every row, and the icon drawable, read once here, is the placeholder
		// shown whenever no image is available.
		asyncImageLoader = new AsyncImageLoader();
		icon = context.getResources().getDrawable(R.drawable.icon);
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
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			signInfo = new SignInfo();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.sign_ranking_item, null);
			signInfo.signName = (TextView) convertView.findViewById(R.id.sign_user_name);
			signInfo.signLevel = (TextView) convertView.findViewById(R.id.sign_user_level);
			signInfo.signInfo = (TextView) convertView.findViewById(R.id.sign_user_info);
			convertView.setTag(signInfo);
		} else {
			signInfo = (SignInfo) convertView.getTag();
		}
		// The image view is looked up on every bind, recycled or not, and stored in the holder
		// before use.
		signInfo.signImage = (ImageView) convertView.findViewById(R.id.sign_user_img);
		// The callback sets this row's own image view (the signInfo field moves on to the row
		// bound next), and only while the row still shows the user whose image was asked for.
		final ImageView signImage = signInfo.signImage;
		// Tagging the view with the URL lets the callback and the bind below agree on which user
		// the row shows now.
		signImage.setTag(list.get(position).userImage);
		Drawable cachedImage = asyncImageLoader.loadDrawable(list.get(position).userImage, new AsyncImageLoader.ImageCallback() {

					@Override
					public void imageLoaded(Drawable imageDrawable, String imageUrl) {
						if (!TextUtils.equals(imageUrl, (String) signImage.getTag())) {
							return;
						}
						if (imageDrawable != null) {
							signImage.setImageDrawable(imageDrawable);
						}else{
							signImage.setImageDrawable(icon);
						}
					}

				});
		// A drawable returned at once is shown directly; otherwise the icon holds the place until
		// the callback runs.
		if (cachedImage != null) {
			signInfo.signImage.setImageDrawable(cachedImage);
		}else {
			signInfo.signImage.setImageDrawable(icon);
		}
		signInfo.signName.setText(list.get(position).userName);
		// For example, userLevel "3" shows as "3级".
		signInfo.signLevel.setText(list.get(position).userLevel+"级");
		// For example, userIntegral "120" and userSignNum "5" give "本周积分:120" on one line and
		// "签到:5" on the next.
		signInfo.signInfo.setText("本周积分:"+list.get(position).userIntegral+"\n签到:"+list.get(position).userSignNum);
		return convertView;
	}

	/**
	 * New rows appear in the list view only after notifyDataSetChanged is called.
	 */
	public void addSignList(List<UserInfo> signs) {
		list.addAll(signs);
	}

	class SignInfo {
		ImageView signImage;
		TextView signName;
		TextView signInfo;
		TextView signLevel;
	}

}
