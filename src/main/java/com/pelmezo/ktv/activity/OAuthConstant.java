/*
 * Holds the OAuth state that two settings screens share during the microblog login. The request
 * token is stored before the browser step and read back after the callback, and the access token
 * is kept as its token string and secret. One lazily created instance and one lazily created Weibo
 * client serve all callers.
 */
package com.pelmezo.ktv.activity;

import weibo4j.Weibo;
import weibo4j.http.AccessToken;
import weibo4j.http.RequestToken;

/**
 * 新浪微博授权信息：UserSetActivity取得的RequestToken保存在这里，浏览器回调到UserSetOtherActivity时再取出
 */
public class OAuthConstant {

	private static Weibo weibo = null;
	private static OAuthConstant instance = null;
	private RequestToken requestToken;
	private String token;
	private String tokenSecret;

	private OAuthConstant() {
	}

	public static synchronized OAuthConstant getInstance() {
		if (instance == null) {
			instance = new OAuthConstant();
		}
		return instance;
	}

	public Weibo getWeibo() {
		if (weibo == null) {
			weibo = new Weibo();
		}
		return weibo;
	}

	public RequestToken getRequestToken() {
		return requestToken;
	}

	public void setRequestToken(RequestToken requestToken) {
		this.requestToken = requestToken;
	}

	/**
	 * Only the two strings are copied out of the access token. The AccessToken object itself is
	 * not kept.
	 */
	public void setAccessToken(AccessToken accessToken) {
		this.token = accessToken.getToken();
		this.tokenSecret = accessToken.getTokenSecret();
	}

	public String getToken() {
		return token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}
}
