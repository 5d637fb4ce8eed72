/*
 * Serializable data holder for one store voucher, which the XML handlers fill field by field. Two
 * accessors lead to each of the name and description fields: getName and getCouponTitle both read
 * couponTitle, and getDetail and getCouponDes both read couponDes. Times and counts are kept as
 * strings, not parsed.
 */
package com.pelmezo.ktv.model;

import java.io.Serializable;

/**
 * One coupon (voucher) of a store. title is the store's name; getName()/getDetail() give the
 * coupon's own name and description.
 */
public class Coupon implements Serializable {
	/**
	 * The public fields are assigned directly by parsers. Only some of them also have setters.
	 */
	public String voucherid;
	public String remarkStoreID;
	public String couponTitle;
	public String couponDes;
	public String couponStartTime;
	public String couponEndTime;
	/**
	 * Both counts are strings, so any arithmetic on them needs parsing first.
	 */
	public String couponTotalCount;
	public String couponUsedCount;
	/**
	 * title and picURL can only be reached through their getters and setters.
	 */
	private String title;
	private String picURL;

	public String getName() {
		return couponTitle;
	}

	public String getDetail() {
		return couponDes;
	}

	public String getCouponTitle() {
		return couponTitle;
	}

	public String getCouponDes() {
		return couponDes;
	}

	public String getCouponStartTime() {
		return couponStartTime;
	}

	public String getCouponEndTime() {
		return couponEndTime;
	}

	public void setCouponEndTime(String couponEndTime) {
		this.couponEndTime = couponEndTime;
	}

	public String getCouponTotalCount() {
		return couponTotalCount;
	}

	public void setCouponTotalCount(String couponTotalCount) {
		this.couponTotalCount = couponTotalCount;
	}

	public String getCouponUsedCount() {
		return couponUsedCount;
	}

	public void setCouponUsedCount(String couponUsedCount) {
		this.couponUsedCount = couponUsedCount;
	}

	public String getRemarkStoreID() {
		return remarkStoreID;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPicURL() {
		return picURL;
	}

	public void setPicURL(String picURL) {
		this.picURL = picURL;
	}
}
