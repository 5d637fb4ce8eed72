// Stand-in for the Sina weibo4j client (weibo4j.Weibo), OAuth 1 sign-in with no network:
// the request token comes from the callback URL, the user id from the access token.
package weibo4j;

import weibo4j.http.RequestToken;

public class Weibo {

	public static String CONSUMER_KEY = "ktv_consumer_key";
	public static String CONSUMER_SECRET = "ktv_consumer_secret";

	private String token;
	private String tokenSecret;

	public Weibo() {
	}

	public RequestToken getOAuthRequestToken(String callbackUrl) throws WeiboException {
		// Hashes the callback, while weibo4j fetches this token from Sina.
		String key = Long.toHexString(callbackUrl.hashCode() & 0xffffffffL);
		return new RequestToken("r" + key, "rs" + key, callbackUrl);
	}

	public void setToken(String token, String tokenSecret) {
		this.token = token;
		this.tokenSecret = tokenSecret;
	}

	public User getAuthenticatedUser() throws WeiboException {
		if (token == null) {
			throw new WeiboException("no access token");
		}
		return new User((token + tokenSecret).hashCode() & 0xffffffffL);
	}
}
