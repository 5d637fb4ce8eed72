/*
 * Holds a city's id, code and name as plain strings.
 */
package com.pelmezo.ktv.model;

public class City {
	public String cityId;
	public String cityCode;
	public String cityName;
}
