/*
 * Sets the server endpoints, the update-package addresses and the shared numeric codes. Every URL
 * takes the system property ktv.server as its base when that property is set, and falls back to a
 * fixed address otherwise.
 */
package com.pelmezo.ktv.util;

public class Constant {
	
	// 服务器地址可由系统属性ktv.server指定（如http://127.0.0.1:18765），未设置时使用下面的固定地址
	private static final String SERVER = System.getProperty("ktv.server");
	
	public static final String BASE_URL = SERVER == null ? "http://203.0.113.10:8888/wcfservice.svc" : SERVER + "/wcfservice.svc";
	public static final String IMG_PREFIX = SERVER == null ? "http://203.0.113.10" : SERVER;
	
	
	public static final String UPLOAD_KTV_URL = SERVER == null ? "http://203.0.113.10:8888/WebService.asmx" : SERVER + "/WebService.asmx";
	
	// 升级安装包的下载地址（WelActivity和MoreActivity各用各的）
	public static final String WEL_APK_URL = SERVER == null ? "http://downloads.example/client/ktv.apk" : SERVER + "/client/ktv.apk";
	/**
	 * Both package URLs collapse to the same value when ktv.server is set, and differ only in the
	 * fallback.
	 */
	public static final String MORE_APK_URL = SERVER == null ? "http://www.download-host.example/client/ktv.apk" : SERVER + "/client/ktv.apk";
	
	
	/**
	 * Status codes for the result of a request. They are compared by value, so they must stay
	 * distinct.
	 */
	public static final int REQUEST_TIMEOUT = 1;
	public static final int REQUEST_SUCCESS = 0;
	public static final int REQUEST_NULL = 2; 
	public static final int REQUEST_OVER = 3;
	
	public static final int DATA_IS_RIGHT = 0;
	public static final int DATA_IS_ERROR = 1;
	
	/**
	 * The search type values are not in declaration order. Code that uses them must go by value,
	 * not by position.
	 */
	public static final int SEARCH_TYPE_ALL = 2;
	public static final int SEARCH_TYPE_AREA = 4;
	public static final int SEARCH_TYPE_CUSTOM = 3;
	public static final int SEARCH_TYPE_NEAR = 0;
	public static final int SEARCH_TYPE_NEW= 1;
	
	/**
	 * Held as strings, so compare them with equals rather than ==.
	 */
	public static final String XINLANG = "1";
	public static final String TENGXUN = "3";
	
	//签到时间间隔设定
	public static final double SUBMIT_TIME_INTERVAL = 2.592E09; 
	
	//用户升级提示说明
	public static final String VERSION_UPDATE_CONTENTS = "1、修复了部分用户反馈问题。"
			+ "2、美化了部分UI。";
	
	
}
