/*
 * Stand-in for twitter4j 4.x (Twitter sign-in service, which cannot be reached here): the built
 * configuration; the local sign-in needs nothing from it.
 */
package twitter4j.conf;

public final class Configuration {

	Configuration() {
	}
}
