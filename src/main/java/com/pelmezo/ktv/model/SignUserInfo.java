/*
 * Holds the store and time strings that SignUserInfoAdapter shows in one row.
 */
package com.pelmezo.ktv.model;

/**
 * 签到信息
 */
public class SignUserInfo {
	public String Store;
    public String Time;

}
