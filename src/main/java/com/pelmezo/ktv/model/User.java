/*
 * Holds a user's name, level, image and sign date as strings.
 */
package com.pelmezo.ktv.model;

/**
 * 签到信息
 */
public class User {
	public String userName;
	public String userLevel;
	public String userImage;
	public String signDate;

}
