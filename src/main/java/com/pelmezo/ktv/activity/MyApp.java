/*
 * Holds app-wide state in a custom Application, so any activity can reach it through its
 * application object: the current coordinates, a flag saying whether the city must be switched, a
 * map of district lists keyed by string, a shared Drawable, and the KTV and KtvAndCoupon currently
 * on display.
 */
package com.pelmezo.ktv.activity;

import android.app.Application;
import android.graphics.drawable.Drawable;

import com.pelmezo.ktv.model.KTV;
import com.pelmezo.ktv.model.KtvAndCoupon;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 自定义全局变量类
 * 使用单例的模式，使所有activity均可访问它
 */
public class MyApp extends Application {

	/**
	 * Boxed Doubles, so longitude and latitude are null until a setter is called.
	 */
	private Double longitude;// 经度
	private Double latitude;// 纬度
	private boolean isNeedSwitchCity = false;
	private HashMap<String, ArrayList<HashMap<String, String>>> districtMap;

	private Drawable drawable;

	// 当前显示的ktv
	private KTV ktv;
	// CouponInfoActivity当前显示的ktv
	private KtvAndCoupon ktvAndCoupon;

	public KTV getKtv() {
		return ktv;
	}

	public void setKtv(KTV ktv) {
		this.ktv = ktv;
	}

	public KtvAndCoupon getKtvAndCoupon() {
		return ktvAndCoupon;
	}

	public void setKtvAndCoupon(KtvAndCoupon ktvAndCoupon) {
		this.ktvAndCoupon = ktvAndCoupon;
	}

	public HashMap<String, ArrayList<HashMap<String, String>>> getDistrictMap() {
		return districtMap;
	}

	public void setDistrictMap(
			HashMap<String, ArrayList<HashMap<String, String>>> districtMap) {
		this.districtMap = districtMap;
	}

	/**
	 * The district map starts empty rather than null, so getDistrictMap returns a usable map until
	 * another is set.
	 */
	public MyApp() {
		districtMap = new HashMap<String, ArrayList<HashMap<String, String>>>();
	}

	public boolean isNeedSwitchCity() {
		return isNeedSwitchCity;
	}

	public void setNeedSwitchCity(boolean isNeedSwitchCity) {
		this.isNeedSwitchCity = isNeedSwitchCity;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public Drawable getDrawable() {
		return drawable;
	}

	public void setDrawable(Drawable drawable) {
		this.drawable = drawable;
	}
}
