/*
 * Shows a store's picture and lets a logged-in user supply a new photo for it. onCreate reads the
 * user id, store id, store name and image name from the launching intent's extras, loads the
 * picture through the shared async loader and wires the upload button. The button either sends the
 * user to log in or offers a choice between camera and gallery. onActivityResult turns the chosen
 * result into a Bitmap and starts UploadKtvImageActivity with that bitmap and the two ids.
 */
package com.pelmezo.ktv.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.pelmezo.ktv.util.AsyncImageLoader;
import com.pelmezo.ktv.util.Constant;

/**
 * 显示KTV的图片，登录用户可以拍照或从相册选一张图片，交给UploadKtvImageActivity上传
 */
public class ShowKTVImageActivity extends Activity {
	private ImageView gallery;
	private Button btnUploadImage;
	private String userID, storeID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		setContentView(R.layout.show_ktv_image);
		MyApplicationExit.getInstance().addActivity(this);
		Bundle bundle = getIntent().getExtras();
		userID = bundle.getString("userID");
		storeID = bundle.getString("remarkStoreID");
		setTitle(bundle.getString("remarkStoreName"));
		gallery = (ImageView) findViewById(R.id.gallery);
		btnUploadImage = (Button) findViewById(R.id.btnUploadImage);
		// A non-null return value is shown at once; otherwise the callback sets the picture when
		// loading finishes. The callback ignores a null drawable, so a failed load leaves the view
		// as it was.
		Drawable cachedImage = AsyncImageLoader.getAsyncImageLoader().loadDrawable(
				Constant.IMG_PREFIX + bundle.getString("storeImg"), new AsyncImageLoader.ImageCallback() {
					public void imageLoaded(Drawable imageDrawable, String imageUrl) {
						if (imageDrawable != null) {
							gallery.setImageDrawable(imageDrawable);
						}
					}
				});
		if (cachedImage != null) {
			gallery.setImageDrawable(cachedImage);
		}
		btnUploadImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Login state comes from the "islogin" flag in the "user_param_info" preferences,
				// which reads as false when it has never been written.
				if (!getSharedPreferences("user_param_info", MODE_PRIVATE).getBoolean("islogin", false)) {
					Toast.makeText(ShowKTVImageActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
					startActivity(new Intent(ShowKTVImageActivity.this, UserSetActivity.class));
					return;
				}
				new AlertDialog.Builder(ShowKTVImageActivity.this).setItems(R.array.uploadKtvImage,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Item 0 of R.array.uploadKtvImage opens the camera with request
								// code 0, and any other item opens an image picker with request
								// code 1. onActivityResult tells the two sources apart by these
								// codes, so they must stay in step.
								if (which == 0) {
									startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 0);
								} else {
									Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
									intent.setType("image/*");
									startActivityForResult(intent, 1);
								}
							}
						}).show();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or an empty result ends here, so no upload screen opens.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		Bitmap photo = null;
		if (requestCode == 0) {
			// For a camera result the bitmap is read from the "data" extra and is not rescaled,
			// unlike a picked image.
			photo = (Bitmap) data.getExtras().get("data");
		} else {
			try {
				photo = BitmapFactory.decodeStream(getContentResolver().openInputStream(data.getData()));
			} catch (Exception e) {
				Toast.makeText(this, "无法读取图片", Toast.LENGTH_SHORT).show();
				return;
			}
			// 图片要随Intent传递，缩小一些
			if (photo != null && photo.getWidth() > 320) {
				photo = Bitmap.createScaledBitmap(photo, 320, photo.getHeight() * 320 / photo.getWidth(), true);
			}
		}
		// decodeStream gives null when the data is not an image, and then nothing is started.
		if (photo == null) {
			return;
		}
		Intent intent = new Intent(this, UploadKtvImageActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("storeID", storeID);
		bundle.putString("userID", userID);
		intent.putExtras(bundle);
		// The bitmap travels as a Parcelable extra, next to the bundle that holds storeID and
		// userID.
		intent.putExtra("photo", photo);
		startActivity(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
