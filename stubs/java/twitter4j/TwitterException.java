/*
 * Stand-in for twitter4j 4.x (Twitter sign-in service, which cannot be reached here): the
 * client's checked error.
 */
package twitter4j;

public class TwitterException extends Exception {

	public TwitterException(String message) {
		super(message);
	}
}
