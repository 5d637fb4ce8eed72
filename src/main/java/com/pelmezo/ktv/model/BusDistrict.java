/*
 * Holds four string fields of a district, including its parent's code, with no behavior.
 */
package com.pelmezo.ktv.model;

public class BusDistrict {
	public String districtId;
	public String districtCode;
	public String districtName;
	public String parentDistrictCode;
}
