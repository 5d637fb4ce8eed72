/*
 * Holds the strings for one row; SignVSAdapter shows its name, store, description and date.
 */
package com.pelmezo.ktv.model;

/**
 * 签到信息
 */
public class UserAndStore {

	public String userName;
    public String store;
    public String description;
    public String date;
    public String userImage;
}
