// Stand-in for the Sina weibo4j error (weibo4j.WeiboException): a checked exception.
package weibo4j;

public class WeiboException extends Exception {

	public WeiboException(String msg) {
		super(msg);
	}
}
