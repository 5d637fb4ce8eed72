/*
 * Serializable record of one group-buy offer: store identity and contact details, source,
 * description, link, old and current price, and end time. A parser fills it through the setters.
 * The ids are ints and the end time is a long, while the prices stay as strings.
 */
package com.pelmezo.ktv.model;

import java.io.Serializable;

/**
 * One group-buy offer of a store. endTime is in milliseconds; storeImgUrl is a full address.
 */
public class GroupBuy implements Serializable {
	private int groupBuyID;
	/**
	 * Defaults to 0 when setStoreId is never called, as does groupBuyID.
	 */
	private int storeId;
	private String storeName;
	private String storeAddress;
	private String storePhone;
	private String storeImgUrl;
	private String tuanFrom;
	private String tuanDesc;
	private String tuanUrl;
	/**
	 * Both prices are kept as strings, so a value such as "39.00" stays text until a caller parses
	 * it.
	 */
	private String oldPrice;
	private String nowPrice;
	private long endTime;

	public void setGroupBuyID(int groupBuyID) {
		this.groupBuyID = groupBuyID;
	}

	public int getStoreId() {
		return storeId;
	}

	public void setStoreId(int storeId) {
		this.storeId = storeId;
	}

	public String getStoreName() {
		return storeName;
	}

	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}

	public void setStoreAddress(String storeAddress) {
		this.storeAddress = storeAddress;
	}

	public void setStorePhone(String storePhone) {
		this.storePhone = storePhone;
	}

	public String getStoreImgUrl() {
		return storeImgUrl;
	}

	public void setStoreImgUrl(String storeImgUrl) {
		this.storeImgUrl = storeImgUrl;
	}

	public String getTuanFrom() {
		return tuanFrom;
	}

	public void setTuanFrom(String tuanFrom) {
		this.tuanFrom = tuanFrom;
	}

	public String getTuanDesc() {
		return tuanDesc;
	}

	public void setTuanDesc(String tuanDesc) {
		this.tuanDesc = tuanDesc;
	}

	public String getTuanUrl() {
		return tuanUrl;
	}

	public void setTuanUrl(String tuanUrl) {
		this.tuanUrl = tuanUrl;
	}

	public String getOldPrice() {
		return oldPrice;
	}

	public void setOldPrice(String oldPrice) {
		this.oldPrice = oldPrice;
	}

	public String getNowPrice() {
		return nowPrice;
	}

	public void setNowPrice(String nowPrice) {
		this.nowPrice = nowPrice;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
}
