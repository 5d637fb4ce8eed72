/*
 * Creates the app's SQLite schema and fills the city table from an asset file. The schema has
 * three tables, for cities, business districts and favourites, and every column is TEXT.
 * SQLiteOpenHelper calls onCreate the first time the database is opened. createDataBase opens it
 * for writing, which triggers onCreate if needed, then imports the cities only when the table is
 * empty, marking each one as not downloaded.
 */
package com.pelmezo.ktv.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 数据库ktvdatabase：建表，并从assets/cities.txt导入城市数据
 */
public class DataBaseHelper extends SQLiteOpenHelper {

	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade for existing databases instead of
	 * onCreate.
	 */
	private static final int DATABASE_VERSION = 1;

	// assets里的城市文件，每行：cityid,citycode,cityname
	private static final String CITY_FILE = "cities.txt";

	private Context context;

	public DataBaseHelper(Context context) {
		// Uses DataBasesConstant.DATABASE_NAME by default. The second constructor lets a caller
		// choose another file name.
		this(context, DataBasesConstant.DATABASE_NAME);
	}

	public DataBaseHelper(Context context, String name) {
		super(context, name, null, DATABASE_VERSION);
		// Kept so that createDataBase can open the assets.
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// No primary keys or unique constraints are declared, so SQLite accepts duplicate rows in
		// every table.
		db.execSQL("CREATE TABLE " + DataBasesConstant.CityTable.NAME + " ("
				+ DataBasesConstant.CityTable.COL_CITYID + " TEXT, "
				+ DataBasesConstant.CityTable.COL_CITYCODE + " TEXT, "
				+ DataBasesConstant.CityTable.COL_CITYNAME + " TEXT, "
				+ DataBasesConstant.CityTable.COL_ISDOWNLOAD + " TEXT)");
		db.execSQL("CREATE TABLE " + DataBasesConstant.BusDistrictTable.NAME + " ("
				+ DataBasesConstant.BusDistrictTable.COL_DISTRICTID + " TEXT, "
				+ DataBasesConstant.BusDistrictTable.COL_DISTRICTCODE + " TEXT, "
				+ DataBasesConstant.BusDistrictTable.COL_DISTRICTNAME + " TEXT, "
				+ DataBasesConstant.BusDistrictTable.COL_PARENT_DISTRICTCODE + " TEXT)");
		db.execSQL("CREATE TABLE " + DataBasesConstant.FavouriteTable.NAME + " ("
				+ DataBasesConstant.FavouriteTable.COL_ID + " TEXT, "
				+ DataBasesConstant.FavouriteTable.COL_DISTRICTNAME + " TEXT, "
				+ DataBasesConstant.FavouriteTable.COL_NAME + " TEXT, "
				+ DataBasesConstant.FavouriteTable.COL_TYPE + " TEXT, "
				+ DataBasesConstant.FavouriteTable.COL_PRICE + " TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * 城市表里没有数据时，从assets里的城市文件导入
	 */
	public void createDataBase() throws IOException {
		// Opening the database for writing creates the file and runs onCreate when needed, so the
		// city table exists before it is queried.
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.query(DataBasesConstant.CityTable.NAME, null, null,
				null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		// Any existing row skips the whole import, so it runs once per database. A table that was
		// only partly filled is not topped up.
		if (count > 0) {
			return;
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				context.getAssets().open(CITY_FILE), "UTF-8"));
		String line;
		while ((line = reader.readLine()) != null) {
			// A line of "7,abc,Name" gives the id "7", the code "abc" and the name "Name". split
			// drops trailing empty strings, so a line such as "7,abc," has only two parts, and
			// reading city[2] throws an unchecked exception out of the method.
			String[] city = line.split(",");
			ContentValues values = new ContentValues();
			values.put(DataBasesConstant.CityTable.COL_CITYID, city[0]);
			values.put(DataBasesConstant.CityTable.COL_CITYCODE, city[1]);
			values.put(DataBasesConstant.CityTable.COL_CITYNAME, city[2]);
			// Every imported city starts with its download flag set to "0".
			values.put(DataBasesConstant.CityTable.COL_ISDOWNLOAD, "0");
			db.insert(DataBasesConstant.CityTable.NAME, null, values);
		}
		reader.close();
	}
}
