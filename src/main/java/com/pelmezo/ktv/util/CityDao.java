/*
 * Keeps city data in SQLite and the user's current city and location in SharedPreferences. The
 * two-argument constructor is needed for every method that reads or writes preferences. The
 * single-argument one leaves preferences null, and those methods would throw NullPointerException.
 * The query methods open the database through the shared sqlDb field and close it before
 * returning.
 */
package com.pelmezo.ktv.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.pelmezo.ktv.model.BusDistrict;
import com.pelmezo.ktv.model.City;

import java.util.ArrayList;

public class CityDao {
	private DataBaseHelper dbHelper;
	private SQLiteDatabase sqlDb;
	private Context context;
	private SharedPreferences preferences;

	public CityDao(Context context, SharedPreferences preferences) {
		this.context = context;
		this.preferences = preferences;
		dbHelper = new DataBaseHelper(context, DataBasesConstant.DATABASE_NAME);
	}

	public CityDao(Context context) {
		dbHelper = new DataBaseHelper(context, DataBasesConstant.DATABASE_NAME);
	}

	/**
	 * A missing preference reads as "", so any non-empty code counts as changed.
	 */
	public boolean cityIsChanged(String cityCode) {
		String current_cityCode = preferences
				.getString(SharepreferencesConstant.LocationParam.CITY_CODE, "");
		if (current_cityCode.equals(cityCode)) {
			return false;
		}
		return true;
	}

	/**
	 * Stores the code and an id taken from getCity, saving both with commit. getCity returns null
	 * on an empty bus district table, and then this line throws NullPointerException.
	 */
	public void setCurrentCity(String cityCode) {

		BusDistrict busDistrict = getCity(cityCode);
		System.out.println(busDistrict.districtCode + "   "
				+ busDistrict.districtId);
		preferences
				.edit()
				.putString(SharepreferencesConstant.LocationParam.CITY_CODE,
						cityCode)
				.putString(SharepreferencesConstant.LocationParam.CITY_ID,
						busDistrict.districtId).commit();	
	}

	public String getCurrentCity() {
		return preferences.getString(
				SharepreferencesConstant.LocationParam.CITY_CODE, null);
	}

	/**
	 * Unset coordinates default to 360, which is outside any valid latitude or longitude, so
	 * callers can tell that no location was stored. Values are kept as floats and widened to
	 * Double.
	 */
	public Double[] getLatLong() {
		Double[] latlong = new Double[2];
		latlong[0] = new Float(preferences.getFloat(SharepreferencesConstant.LocationParam.LATITUDE, 360f)).doubleValue();
		latlong[1] = new Float(preferences.getFloat(SharepreferencesConstant.LocationParam.LONGITUDE, 360f)).doubleValue();
		return latlong;
	}

	/**
	 * Prefix match: "ab" also matches a stored "abc". Only rows whose isdownload is "1", as set by
	 * setDownloaded, count.
	 */
	public boolean isExistCityData(String cityName) {

		boolean isExist = true;
		sqlDb = dbHelper.getReadableDatabase();
		String[] columns = { DataBasesConstant.CityTable.COL_CITYID,
				DataBasesConstant.CityTable.COL_ISDOWNLOAD };
		String selection = DataBasesConstant.CityTable.COL_CITYNAME
				+ " like ? and " + DataBasesConstant.CityTable.COL_ISDOWNLOAD
				+ " = ?";
		String[] selectionArgs = { cityName + "%", "1" };
		Cursor cursor = sqlDb.query(DataBasesConstant.CityTable.NAME, columns,
				selection, selectionArgs, null, null, null);	
		Log.e("syso", cursor.getCount()+"<=====count");
		if (cursor.getCount() == 0) {
			isExist = false;
		}
		cursor.close();
		sqlDb.close();

		return isExist;
	}

	/**
	 * The query has no filter, and cityName is not used to select a row. Every row is logged, and
	 * then the first row's parentid becomes districtId, with cityName copied into districtCode.
	 * Returns null when the table is empty.
	 */
	public BusDistrict getCity(String cityName) {
		BusDistrict busDistrict = null;
		sqlDb = dbHelper.getReadableDatabase();
		Cursor cursor = sqlDb.query(DataBasesConstant.BusDistrictTable.NAME,
				null, null, null, null, null, null);
		System.out.println("*************");
		while (cursor.moveToNext()) {
			System.out.println("districtName="+cursor.getString(cursor.getColumnIndexOrThrow(DataBasesConstant.BusDistrictTable.COL_DISTRICTNAME)));
			System.out.println("id="+cursor.getString(cursor.getColumnIndexOrThrow(DataBasesConstant.BusDistrictTable.COL_PARENT_DISTRICTCODE)));
			System.out.println("id="+cursor.getString(cursor.getColumnIndexOrThrow(DataBasesConstant.BusDistrictTable.COL_DISTRICTID)));
		}
		// The logging loop leaves the cursor past the end, so moveToFirst rewinds it before the
		// first row is read.
		boolean isHaveCity = cursor.moveToFirst();
		if (isHaveCity) {
			busDistrict = new BusDistrict();
			busDistrict.districtId = cursor.getString(cursor
					.getColumnIndexOrThrow(DataBasesConstant.BusDistrictTable.COL_PARENT_DISTRICTCODE));
			busDistrict.districtCode = cityName;

		}
		cursor.close();
		sqlDb.close();
		return busDistrict;
	}

	/**
	 * A row is returned when either its code or its name starts with the argument.
	 */
	public ArrayList<City> getCitys(String cityName) {
		ArrayList<City> citys = new ArrayList<City>();
		sqlDb = dbHelper.getReadableDatabase();
		String selection = DataBasesConstant.CityTable.COL_CITYCODE
				+ " like ? or " + DataBasesConstant.CityTable.COL_CITYNAME
				+ " like ?";
		String[] selectionArgs = { cityName + "%", cityName + "%" };
		Cursor cursor = sqlDb.query(DataBasesConstant.CityTable.NAME, null,
				selection, selectionArgs, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			do {
				City city = new City();
				city.cityId = cursor.getString(cursor
						.getColumnIndex(DataBasesConstant.CityTable.COL_CITYID));
				city.cityCode = cursor
						.getString(cursor
								.getColumnIndex(DataBasesConstant.CityTable.COL_CITYCODE));
				city.cityName = cursor
						.getString(cursor
								.getColumnIndex(DataBasesConstant.CityTable.COL_CITYNAME));
				citys.add(city);
			} while (cursor.moveToNext());
		}
		cursor.close();
		sqlDb.close();
		return citys;
	}

	/**
	 * Exact-name update. A name with no matching row changes nothing.
	 */
	public void setDownloaded(String cityName) {
		sqlDb = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(DataBasesConstant.CityTable.COL_ISDOWNLOAD, "1");

		String whereClause = DataBasesConstant.CityTable.COL_CITYNAME
				+ "= ?";
		String[] whereArgs = { cityName };
		sqlDb.update(DataBasesConstant.CityTable.NAME, values, whereClause,
				whereArgs);
		sqlDb.close();
	}
}
