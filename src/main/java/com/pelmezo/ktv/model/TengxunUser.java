/*
 * Holds a user's four string ids and names, with no methods.
 */
package com.pelmezo.ktv.model;

public class TengxunUser {

	public String uid;
	public String openId;
	public String name;
	public String nick;
}
