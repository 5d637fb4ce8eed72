/*
 * Names of the SQLite database, its tables and their columns, with one nested class per table. The
 * DAOs build queries from these names, so renaming one here renames it in every query.
 */
package com.pelmezo.ktv.util;

public class DataBasesConstant {
	
	public static final String DATABASE_NAME = "ktvdatabase";
	
	public static class  CityTable{
		
		public static final String NAME = "tbl_city" ;
		/**
		 * setDownloaded writes "1" here, and CityDao.isExistCityData counts only rows with that
		 * value.
		 */
		public static final String COL_ISDOWNLOAD = "isdownload";
		public static final String COL_CITYCODE = "citycode";
		public static final String COL_CITYID = "cityid";
		public static final String COL_CITYNAME = "cityname";
	}
	
	public static class  FavouriteTable{
		
		public static final String NAME = "tbl_favourite" ;
		public static final String COL_ID = "ktvid";
		public static final String COL_DISTRICTNAME = "districtname";
		public static final String COL_NAME = "ktvname";
		public static final String COL_TYPE = "ktvtype";
		public static final String COL_PRICE = "price";
	}
	
	public static class  BusDistrictTable{
		
		public static final String NAME = "tbl_busdistrict" ;
		public static final String COL_DISTRICTID = "districtid";
		public static final String COL_DISTRICTCODE = "districtcode";
		public static final String COL_DISTRICTNAME = "districtname";
		/**
		 * The constant name says parent code, but the column is "parentid". CityDao.getCity reads
		 * this column into districtId.
		 */
		public static final String COL_PARENT_DISTRICTCODE = "parentid";
	}
	
}
