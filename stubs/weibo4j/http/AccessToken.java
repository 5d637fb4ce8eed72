// Stand-in for the Sina weibo4j access token (weibo4j.http.AccessToken): token and secret.
package weibo4j.http;

public class AccessToken {

	private String token;
	private String tokenSecret;

	public AccessToken(String token, String tokenSecret) {
		this.token = token;
		this.tokenSecret = tokenSecret;
	}

	public String getToken() {
		return token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}
}
