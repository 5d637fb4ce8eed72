/*
 * Holds one sign-in's user details, store, date and content, with a boolean for sharing.
 */
package com.pelmezo.ktv.model;

/**
 * 签到信息
 */
public class Sign {
	public String userId;
	public String signUserName;
	public String signUserImage;
	public String signUserLevel;
	public boolean whetherShare;
	public String signKtvName;
	public String storeId;
	public String signData;
	public String signContent;

}
