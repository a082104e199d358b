/*
 * Stand-in for twitter4j 4.x (Twitter sign-in service, which cannot be reached here): makes the
 * local client.
 */
package twitter4j;

import twitter4j.conf.Configuration;

public class TwitterFactory {

	public TwitterFactory(Configuration configuration) {
	}

	public Twitter getInstance() {
		return new Twitter();
	}
}
