/*
 * Holds the three display strings that SignMEInfoAdapter reads for one row.
 */
package com.pelmezo.ktv.model;

/**
 * 签到信息
 */
public class SignMEInfo {
	public String Store;
    public String SignInfo;
    public String Time;
}
