/*
 * Stand-in for twitter4j 4.x (Twitter service, which cannot be reached here): the list a
 * timeline call answers with.
 */
package twitter4j;

import java.util.ArrayList;

public class ResponseList<T> extends ArrayList<T> {
}
