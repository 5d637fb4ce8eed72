/*
 * Holds one KTV venue's details, ratings, location and coupon fields as public values, with a
 * toString that lists them all.
 */
package com.pelmezo.ktv.model;

import java.io.Serializable;

/**
 * Every field is a String, int or double, so whole instances go through Java serialization.
 */
public class KTV implements Serializable {
	public String id;
	public String name;
	public String imageUrl;
	public String great;
	public String good;
	public String bad;
	public String total;
	public String song;
	public String environment;
	public String sound;
	public String service;
	public String selfService;
	public double price;
	public String place;
	public String address;
	public String phoneNum;
	public int type;
	public int rebate;
	public String event;
	public int isLady;
	public int ishasV;
	public int isHasT;
	public String ladyLevel;
	/**
	 * Both coordinates start at fixed values, so an instance has a location even when none is set.
	 */
	public double latitude = 39.967434;
	public double longtitude = 116.404584;
	public String couponID;
	public String couponTitle;
	public String couponDes;
	public String couponStartTime;
	public String couponEndTime;

	/**
	 * Lists all fields in declaration order inside "KTV [...]".
	 */
	@Override
	public String toString() {
		return "KTV [id=" + id + ", name=" + name + ", imageUrl=" + imageUrl
				+ ", great=" + great + ", good=" + good + ", bad=" + bad
				+ ", total=" + total + ", song=" + song + ", environment="
				+ environment + ", sound=" + sound + ", service=" + service
				+ ", selfService=" + selfService + ", price=" + price
				+ ", place=" + place + ", address=" + address + ", phoneNum="
				+ phoneNum + ", type=" + type + ", rebate=" + rebate
				+ ", event=" + event + ", isLady=" + isLady + ", ishasV="
				+ ishasV + ", isHasT=" + isHasT + ", ladyLevel=" + ladyLevel
				+ ", latitude=" + latitude + ", longtitude=" + longtitude
				+ ", couponID=" + couponID + ", couponTitle=" + couponTitle
				+ ", couponDes=" + couponDes + ", couponStartTime="
				+ couponStartTime + ", couponEndTime=" + couponEndTime + "]";
	}

}
