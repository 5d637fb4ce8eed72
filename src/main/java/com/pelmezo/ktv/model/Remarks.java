/*
 * Holds a remark's text, star and rating strings and its user and store IDs, all as strings.
 */
package com.pelmezo.ktv.model;

public class Remarks {
	public String remarkContent;
	public String remarkStarts;
	public String remarkUserID;
	public String remarkStoreID;
	public String entironment;
	public String acoustics;
	public String service;
	public String music;
	public String remarkAverageConsumption;
}
