/*
 * Holds one discussion entry: a user name, an int rating and two strings.
 */
package com.pelmezo.ktv.model;

public class Discuss {
	public String userName;
	public int rating;
	public String discusses;
	public String data;

}
