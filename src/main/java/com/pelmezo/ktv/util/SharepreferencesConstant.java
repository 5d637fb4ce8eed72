/*
 * Names of the SharedPreferences files and the keys kept in each, grouped by one nested class per
 * file, with that file's name in NAME. Changing a key string makes values saved under the old key
 * unreadable.
 */
package com.pelmezo.ktv.util;

public class SharepreferencesConstant {
	
	public static final String APP_NAME = "thunder_ktv";
	
	/**
	 * Used by CityDao. CITY_CODE and CITY_ID are written together by setCurrentCity, and LATITUDE
	 * and LONGITUDE are read as floats.
	 */
	public static class LocationParam{
		public static final String NAME = "city_param_info";
		public static final String LONGITUDE = "longitude";
		public static final String LATITUDE = "latitude";
		public static final String CITY_CODE = "city_code";
		public static final String CITY_ID = "city_id";
	}
	
	/**
	 * Keys for the logged-in user, stored in the file named by NAME.
	 */
	public static class UserParam{
		public static final String NAME = "user_param_info";
		public static final String USERNAME = "username";
		public static final String PASSWORD = "password";
		public static final String IS_LOGIN = "islogin";
		public static final String USERID = "userId";
	}
	
	/**
	 * Application settings, service switches and sharing-account keys, kept in the file named by
	 * NAME.
	 */
	public static class AppParam{
		public static final String NAME = "app_param_info";
		public static final String SIGN_PARAMS = "sign_params";
		public static final String LAST_CHECK_UPDATE_DATE = "last_check_update_date";
		public static final String IS_START_FROM_BOOT = "is_start_from_boot";
		public static final String CURRENT_VERSION = "current_version";
		public static final String UPDATE_URL = "http://";
		public static final String SERVICE_TODAY = "service_today";
		public static final String SERVICEE_NEW_COUPON = "service_new_coupon";
		public static final String SERVICE_PUSH = "service_push";
		public static final String SERVICE_NEW_KTV = "service_new_ktv";
		public static final String IS_FIRST_OPEN = "is_first_open";
		public static final String IS_TODAY_FIRST_USE = "is_today_first_use";
		public static final String CHECK_UPDATE_URL = "";
		public static final String CHECK_SPACE = "check_space";
		
		public static final String TENGXUN_WEIBO = "tengxun";
		public static final String XINLANG_WEIBO = "xinlang";
		public static final String XINLANG_USERID = "sina_userid";
		public static final String TENGXUN_USERID = "tengxun_userid";
		public static final String TENGXUN_XINLANG = "tengxun_xinlang";
		public static final String TENGXUN_XINLANG_VALUE = "tengxun_xinlang_value";


	}

}
