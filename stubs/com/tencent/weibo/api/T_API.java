// Stand-in for the QQ weibo tweet API (com.tencent.weibo.api.T_API), no network:
// getVerify answers for the name given (same XML as User_API.info), add posts nothing.
package com.tencent.weibo.api;

import com.tencent.weibo.beans.OAuth;

public class T_API {

	public String getVerify(OAuth oauth, String format, String name) {
		String uid = Long.toString(oauth.getOauth_token().hashCode() & 0xffffffffL);
		return User_API.userXml(uid, name);
	}

	public String add(OAuth oauth, String format, String content, String clientip,
			String jing, String wei) {
		return "{\"ret\":0}";
	}
}
