/*
 * Loads images from URLs on background threads and keeps each result in a map, keyed by URL and
 * held through a SoftReference. loadDrawable returns a live cached drawable straight away.
 * Otherwise it starts a thread that downloads and decodes the image, caches it and posts it
 * through a Handler. The callback therefore runs on the thread that called loadDrawable. One
 * shared instance is available from getAsyncImageLoader.
 */
package com.pelmezo.ktv.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import dalvik.system.VMRuntime;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AsyncImageLoader {

	private static final String TAG = "AsyncImageLoader";
	private static AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
	private Context context;
	// Loader threads put into the cache while the UI thread reads it, so every access is synchronized.
	private Map<String, SoftReference<Drawable>> imageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Drawable>>());
	private BitmapFactory.Options options;
	private Rect rect;
	private Drawable drawable;

	public AsyncImageLoader() {
		// Sets Dalvik heap hints when the object is built: a 6 MB minimum heap and 75% target use.
		VMRuntime.getRuntime().setMinimumHeapSize(6 * 1024 * 1024);
		VMRuntime.getRuntime().setTargetHeapUtilization(0.75f);
		this.options = new BitmapFactory.Options();
		options.inTempStorage = new byte[2 * 1024 * 1024]; // 2M
		// A sample size of 2 decodes at half width and half height, so a 200x200 image becomes
		// 100x100, with a quarter of the pixels.
		options.inSampleSize = 2;
		// Passed to decodeStream as its padding output, so decoding writes into it.
		this.rect = new Rect(0, 0, 60, 60);
		Log.e("ck", "size==============>" + options.inTempStorage.length);
	}

	public static AsyncImageLoader getAsyncImageLoader() {
		return asyncImageLoader;
	}

	public Map<String, SoftReference<Drawable>> getImageCache() {
		return imageCache;
	}

	public Drawable loadDrawable(final String imageUrl, final ImageCallback callback) {
		// A Handler made here binds to the calling thread's Looper. loadDrawable must therefore be
		// called on a thread that has one.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				callback.imageLoaded((Drawable) msg.obj, imageUrl);
			}
		};

		if (imageCache.containsKey(imageUrl)) { // 缓存中存在此图
												// 有则判断 是否被回收了

			SoftReference<Drawable> softReference = imageCache.get(imageUrl);
			// The soft reference may have been cleared under memory pressure. In that case the
			// code falls through and downloads the image again.
			if (softReference.get() != null) {
				handler.sendMessage(handler.obtainMessage(0, softReference.get()));
				// On a cache hit the drawable is both returned and posted to the callback, so the
				// caller receives it twice.
				return softReference.get();
			}
		}
		// 缓存中没有的话 开启线程 加载此图片
		new Thread() {
			public void run() {
				Drawable drawable = loadImageFromUrl(imageUrl);
				// A failed load is cached as a reference to null. The next call sees get() as null
				// and retries.
				imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
				handler.sendMessage(handler.obtainMessage(0, drawable));
			}
		}.start();

		// Null means the image will arrive only through the callback.
		return null;
	}

	protected Drawable loadImageFromUrl(String imageUrl) {
		BitmapDrawable drawable = null;
		try {
			URL url = new URL(imageUrl);
			InputStream is = url.openStream();
			Bitmap bitmap;
			// options (with its scratch buffer) and rect are shared by every loader thread, so one
			// decode runs at a time.
			synchronized (options) {
				bitmap = BitmapFactory.decodeStream(is, rect, options);
			}
			is.close();
			drawable = new BitmapDrawable(bitmap);
		} catch (Exception e) {
			Log.e(TAG, "((((((((((((((((((((" + e.toString());
			// Any failure in opening, decoding or wrapping yields null, and that null is what the
			// callback receives.
			drawable = null;
		}
		return drawable;
	}

	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}
}
