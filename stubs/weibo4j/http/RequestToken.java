// Stand-in for the Sina weibo4j request token (weibo4j.http.RequestToken), no network:
// its authorisation URL leads straight back to the app's callback with oauth_token/oauth_verifier.
package weibo4j.http;

import weibo4j.WeiboException;

public class RequestToken {

	private String token;
	private String tokenSecret;
	private String callbackUrl;

	public RequestToken(String token, String tokenSecret, String callbackUrl) {
		this.token = token;
		this.tokenSecret = tokenSecret;
		this.callbackUrl = callbackUrl;
	}

	public String getAuthenticationURL() {
		return callbackUrl + (callbackUrl.indexOf('?') < 0 ? "?" : "&")
				+ "oauth_token=" + token + "&oauth_verifier=v" + token;
	}

	public AccessToken getAccessToken(String oauthVerifier) throws WeiboException {
		if (oauthVerifier == null) {
			throw new WeiboException("no oauth_verifier");
		}
		// Computed locally, while weibo4j exchanges the verifier with Sina.
		String key = Long.toHexString((token + tokenSecret + oauthVerifier).hashCode() & 0xffffffffL);
		return new AccessToken("a" + key, "as" + key);
	}
}
