// Stand-in for the QQ weibo OAuth 1 client (com.tencent.weibo.utils.OAuthClient), no network:
// the request token comes from the callback URL, the access token from request token + verifier.
package com.tencent.weibo.utils;

import com.tencent.weibo.beans.OAuth;

public class OAuthClient {

	public OAuth requestToken(OAuth oauth) {
		String key = Long.toHexString(oauth.getOauth_callback().hashCode() & 0xffffffffL);
		oauth.setOauth_token("r" + key);
		oauth.setOauth_token_secret("rs" + key);
		oauth.setStatus(0);
		return oauth;
	}

	public OAuth accessToken(OAuth oauth) {
		if (oauth.getOauth_token() == null || oauth.getOauth_verifier() == null) {
			oauth.setStatus(2);
			return oauth;
		}
		String key = Long.toHexString((oauth.getOauth_token() + oauth.getOauth_verifier()).hashCode() & 0xffffffffL);
		oauth.setOauth_token("a" + key);
		oauth.setOauth_token_secret("as" + key);
		oauth.setStatus(0);
		return oauth;
	}
}
