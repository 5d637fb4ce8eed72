/*
 * Plain holder of six string fields for one comment, with no methods.
 */
package com.pelmezo.ktv.model;

public class Comment {

	public String userName;
	public String userId;
	public String content;
	public String date;
	public String commentType;
	public String commentFrom;
}
