/*
 * Stand-in for the in-app billing helper (Google Play billing service, which cannot be had
 * here): setup succeeds; the inventory lists one coin pack per SKU asked for, titled with the
 * coin count from the SKU name ("com.poutsch.voice.110q" gives "110 coins"), and owns nothing;
 * a purchase asks sStore, which by default answers unpaid. Listeners are called at once, on the
 * caller's thread.
 */
package ee.almefen.android.util.billing;

import android.app.Activity;
import android.content.Context;

import java.util.List;
import java.util.Locale;

public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

	/** Decides a purchase: answers the Purchase made, or null when it is not paid. */
	public interface Store {
		Purchase pay(Activity activity, String sku, int requestCode, String payload);
	}

	/** Hook for tests; the default store answers unpaid. */
	public static Store sStore = new Store() {
		@Override
		public Purchase pay(Activity activity, String sku, int requestCode, String payload) {
			return null;
		}
	};

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void flagEndAsync() {
		// Every operation here finishes before it returns, so none is left in progress.
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
		Inventory inventory = new Inventory();
		if (querySkuDetails) {
			for (String sku : moreSkus) {
				String coins = sku.substring(sku.lastIndexOf('.') + 1).replaceAll("[^0-9]", "");
				if (coins.length() > 0) {
					String price = String.format(Locale.US, "$%.2f", Integer.parseInt(coins) * 0.04);
					inventory.addSkuDetails(new SkuDetails(sku, coins + " coins", price));
				}
			}
		}
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		Purchase purchase = sStore.pay(act, sku, requestCode, extraData);
		if (purchase == null) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase not paid"), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		}
	}

	public void dispose() {
		// No billing service connection to release.
	}
}
