/*
 * Pairs a CountersShares object with an Author; the accessors for the counters field are named
 * getCountersShares and setCountersShares.
 */
package ee.almefen.android.model;

public class Shares {

	private CountersShares counters = null;
	private Author author = null;
	
	public CountersShares getCountersShares() {
		return counters;
	}
	public void setCountersShares(CountersShares counters) {
		this.counters = counters;
	}
	public Author getAuthor() {
		return author;
	}
	public void setAuthor(Author author) {
		this.author = author;
	}
}
