package ee.almefen.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the Twitter authentication page given in the "URL" extra. When the page sends the browser to
 * the callback URL, the activity finishes with RESULT_OK and the "oauth_verifier" extra taken from
 * that URL.
 */
public class TwitterWebViewActivity extends Activity {

	static final String TWITTER_CALLBACK_URL = "oauth://t4jsample";
	static final String URL_TWITTER_OAUTH_VERIFIER = "oauth_verifier";

	private WebView mWebView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_twitter_web_view);

		mWebView = (WebView) findViewById(R.id.webView);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return checkCallbackUrl(url);
			}
		});

		String url = getIntent().getStringExtra("URL");
		if (url != null && !checkCallbackUrl(url)) {
			mWebView.loadUrl(url);
		}
	}

	/**
	 * Returns false for any URL other than the callback. For the callback URL it finishes the
	 * activity with RESULT_OK and the URL's oauth_verifier parameter, and returns true.
	 */
	public boolean checkCallbackUrl(String url) {
		if (url == null || !url.startsWith(TWITTER_CALLBACK_URL)) {
			return false;
		}
		Uri uri = Uri.parse(url);
		Intent data = new Intent();
		data.putExtra(URL_TWITTER_OAUTH_VERIFIER, uri.getQueryParameter(URL_TWITTER_OAUTH_VERIFIER));
		setResult(RESULT_OK, data);
		finish();
		return true;
	}
}
