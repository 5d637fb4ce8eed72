// Stand-in for the QQ weibo SDK settings (com.tencent.weibo.utils.Configuration): the client IP.
package com.tencent.weibo.utils;

public class Configuration {

	public static String wifiIp;
}
