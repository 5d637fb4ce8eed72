/*
 * Holds a user's account and profile fields as strings; SignRankingAdapter reads userName,
 * userImage, userLevel, userIntegral and userSignNum.
 */
package com.pelmezo.ktv.model;

public class UserInfo {
	public String userID;
	public String NickName;
	public String Mobile;
	public String sex;
	public String UserCity;
	public String UserEmail;
	public String Points;
	public String ProertyShow;
	public String UserType;
	public String UserAccountStatus;
	public String propertyValues;
	public String userName;
	public String userImage;
	public String userLevel;
	public String userIntegral;
	public String userSignNum;
}
