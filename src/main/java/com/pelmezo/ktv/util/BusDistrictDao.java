/*
 * Reads and replaces rows of the bus district table through DataBaseHelper. Both readers query
 * rows by parent code and build either BusDistrict objects or small string maps.
 * insertBusDistricts replaces the whole table. Each method opens the database through the shared
 * sqlDb field and closes it before returning.
 */
package com.pelmezo.ktv.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.pelmezo.ktv.model.BusDistrict;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BusDistrictDao {

	private DataBaseHelper dbHelper;
	private SQLiteDatabase sqlDb;

	public BusDistrictDao(Context context) {

		dbHelper = new DataBaseHelper(context, DataBasesConstant.DATABASE_NAME);

	}

	/**
	 * Returns the children of parentcode, or an empty list when none match.
	 */
	public List<BusDistrict> getBusDistricts(String parentcode) {
		List<BusDistrict> districts = new ArrayList<BusDistrict>();
		// The parent code is bound as a ? argument, so it is matched exactly and never pasted into
		// the SQL text.
		String selection = DataBasesConstant.BusDistrictTable.COL_PARENT_DISTRICTCODE + "= ? ";
		String[] selectionArgs = { parentcode };
		sqlDb = dbHelper.getReadableDatabase();
		Cursor cursor = sqlDb.query(DataBasesConstant.BusDistrictTable.NAME,
				null, selection, selectionArgs, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			do {
				BusDistrict district = new BusDistrict();
				district.districtId = cursor.getString(cursor
						.getColumnIndex(DataBasesConstant.BusDistrictTable.COL_DISTRICTID));
				district.districtCode = cursor.getString(cursor
						.getColumnIndex(DataBasesConstant.BusDistrictTable.COL_DISTRICTCODE));
				// Names come back with four leading spaces. Code that compares them with stored
				// names has to allow for that prefix.
				district.districtName = "    "+cursor.getString(cursor
						.getColumnIndex(DataBasesConstant.BusDistrictTable.COL_DISTRICTNAME));
				district.parentDistrictCode = cursor.getString(cursor
						.getColumnIndex(DataBasesConstant.BusDistrictTable.COL_PARENT_DISTRICTCODE));
				districts.add(district);

			} while (cursor.moveToNext());
		}
		cursor.close();
		sqlDb.close();
		return districts;
	}
	/**
	 * Same query as getBusDistricts, but each row becomes a map with keys "districtid" and
	 * "districtname", with the same four-space prefix. Code and parent columns are dropped.
	 */
	public List<Map<String,String>> getBusDistrictsMap(String parentcode) {
		List<Map<String,String>> districts = new ArrayList<Map<String,String>>();
		String selection = DataBasesConstant.BusDistrictTable.COL_PARENT_DISTRICTCODE + "= ? ";
		String[] selectionArgs = { parentcode };
		sqlDb = dbHelper.getReadableDatabase();
		Cursor cursor = sqlDb.query(DataBasesConstant.BusDistrictTable.NAME,
				null, selection, selectionArgs, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			do {
				Map<String,String> district = new HashMap<String,String>();
				district.put("districtid",cursor.getString(cursor
						.getColumnIndex(DataBasesConstant.BusDistrictTable.COL_DISTRICTID)));
				district.put("districtname","    "+cursor.getString(cursor
						.getColumnIndex(DataBasesConstant.BusDistrictTable.COL_DISTRICTNAME)));
				districts.add(district);

			} while (cursor.moveToNext());
		}
		cursor.close();
		sqlDb.close();
		return districts;
	}

	/**
	 * Deletes every row first and then inserts each given district, so an empty list leaves the
	 * table empty. There is no explicit transaction, so each statement commits on its own.
	 */
	public void insertBusDistricts(ArrayList<BusDistrict> busDistricts) {

		sqlDb = dbHelper.getWritableDatabase();
		// A null where-clause in SQLiteDatabase.delete removes all rows.
		sqlDb.delete(DataBasesConstant.BusDistrictTable.NAME, null, null);
		for (BusDistrict district : busDistricts) {
			Log.e("showMsg", district.parentDistrictCode + "," + district.districtName + "," + district.districtCode + ","
					+ district.districtId);
			ContentValues values = new ContentValues();
			values.put(DataBasesConstant.BusDistrictTable.COL_DISTRICTID,
					district.districtId);
			values.put(DataBasesConstant.BusDistrictTable.COL_DISTRICTCODE,
					district.districtCode);
			values.put(DataBasesConstant.BusDistrictTable.COL_DISTRICTNAME,
					district.districtName);
			values.put(DataBasesConstant.BusDistrictTable.COL_PARENT_DISTRICTCODE,
					district.parentDistrictCode);
			sqlDb.insert(DataBasesConstant.BusDistrictTable.NAME, null, values);
		}
		sqlDb.close();
	}
}
