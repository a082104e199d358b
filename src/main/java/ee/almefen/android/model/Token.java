package ee.almefen.android.model;

/**
 * The reply of a login or sign-up: the API token and the id of the signed-in user.
 */
public class Token {

	private String token = null;
	private int user_id = -1;

	public String getToken() {
		return token;
	}
	public int getUser_id() {
		return user_id;
	}
}
