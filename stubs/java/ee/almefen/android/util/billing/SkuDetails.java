/*
 * Stand-in for the in-app billing helper (Google Play billing service, which cannot be had
 * here): the store listing of a coin pack.
 */
package ee.almefen.android.util.billing;

public class SkuDetails {

	private final String mSku;
	private final String mTitle;
	private final String mPrice;

	SkuDetails(String sku, String title, String price) {
		mSku = sku;
		mTitle = title;
		mPrice = price;
	}

	public String getSku() {
		return mSku;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getPrice() {
		return mPrice;
	}

	@Override
	public String toString() {
		return "SkuDetails: " + mSku + ", " + mTitle + ", " + mPrice;
	}
}
