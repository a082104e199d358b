/*
 * Stand-in for the in-app billing helper (Google Play billing service, which cannot be had
 * here): a purchase. The stand-in itself never makes one; only a test's IabHelper.Store can.
 */
package ee.almefen.android.util.billing;

public class Purchase {

	private final String mSku;
	private final String mOriginalJson;
	private final String mSignature;

	public Purchase(String sku, String originalJson, String signature) {
		mSku = sku;
		mOriginalJson = originalJson;
		mSignature = signature;
	}

	public String getSku() {
		return mSku;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}
}
