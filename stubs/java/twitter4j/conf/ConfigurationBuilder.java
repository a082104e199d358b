/*
 * Stand-in for twitter4j 4.x (Twitter sign-in service, which cannot be reached here): takes the
 * consumer key and secret, which the local sign-in does not need.
 */
package twitter4j.conf;

public final class ConfigurationBuilder {

	public ConfigurationBuilder setOAuthConsumerKey(String oAuthConsumerKey) {
		return this;
	}

	public ConfigurationBuilder setOAuthConsumerSecret(String oAuthConsumerSecret) {
		return this;
	}

	public Configuration build() {
		return new Configuration();
	}
}
