/*
 * Holds one friend request's user ids, the requester's profile strings, the contents and date, and
 * an int status, with no methods.
 */
package com.pelmezo.ktv.model;

public class FriendsRequest {
	public String userId;
	public String requestUserId;
	public String requestUserName;
	public String requestUserImage;
	public String requestUserLevel;
	public String requestUserScore;
	public String requestUserFriendsNum;
	public String requestUserSignNum;
	public String requestContents;
	public String requestDate;
	public int requestStatus;

}
