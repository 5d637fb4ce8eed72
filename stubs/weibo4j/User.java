// Stand-in for the Sina weibo4j user (weibo4j.User): only the id the app reads.
package weibo4j;

public class User {

	private long id;

	public User(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}
}
