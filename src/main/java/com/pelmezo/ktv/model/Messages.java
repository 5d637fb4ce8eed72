/*
 * Holds one message's ids, date, content, int type and status, and the sender's profile strings,
 * with no methods.
 */
package com.pelmezo.ktv.model;

/**
 * 消息
 */
public class Messages {
	public String messageId;
	public String messageDate;
	public String messageContent;
	public String messageToUserId;
	public int messageType;
	public int messageStatus;
	public String messageUserName;
	public String messageUserLevel;
	public String messageUserImage;
	public String messageUserIntegral;

}
