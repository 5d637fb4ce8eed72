// Stand-in for the QQ weibo user API (com.tencent.weibo.api.User_API), no network:
// the user comes from the access token. Reply (read by parsehandler.TengxunUserHandler):
// <root><ret>0</ret><data><uid>..</uid><name>..</name><nick>..</nick></data></root>
package com.tencent.weibo.api;

import com.tencent.weibo.beans.OAuth;

public class User_API {

	public String info(OAuth oauth, String format) {
		String uid = Long.toString(oauth.getOauth_token().hashCode() & 0xffffffffL);
		return userXml(uid, "qq" + uid);
	}

	static String userXml(String uid, String name) {
		return "<root><ret>0</ret><data><uid>" + uid + "</uid><name>" + name + "</name><nick>"
				+ name + "</nick></data></root>";
	}
}
