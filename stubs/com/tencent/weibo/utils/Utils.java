// Stand-in for the QQ weibo SDK helpers (com.tencent.weibo.utils.Utils): IP formatting.
package com.tencent.weibo.utils;

public class Utils {

	// WifiInfo.getIpAddress() gives the address low byte first
	public static String intToIp(int i) {
		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "."
				+ ((i >> 24) & 0xFF);
	}
}
