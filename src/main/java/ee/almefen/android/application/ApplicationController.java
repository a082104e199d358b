/*
 * Holds the state that screens share through the application context: the Model, the signed-in
 * user and account, Mixpanel, SKU details, the current question, a question list and a channel. It
 * also owns one Volley RequestQueue, created on first use. Every field is null until some caller
 * sets it. Screens reach the object by casting getApplicationContext(), as getInstance does.
 */
package ee.almefen.android.application;

import android.app.Application;
import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import ee.almefen.android.model.Account;
import ee.almefen.android.model.Channel;
import ee.almefen.android.model.Model;
import ee.almefen.android.model.Question;
import ee.almefen.android.model.User;
import ee.almefen.android.util.billing.SkuDetails;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * The application object. It holds the state the screens share and the Volley request queue.
 */
public class ApplicationController extends Application {

	/**
	 * None of these fields are filled by this class. Each stays null until its setter is called,
	 * so readers must handle null.
	 */
	private Model mModel = null;
	private User mMyUser = null;
	private Account mMyAccount = null;
	private MixpanelAPI mMixPanel = null;
	private Map<Integer, SkuDetails> mSkuDetails = null;
	private Question mQuestion = null;
	private List<Question> mQuestions = null;
	private Channel mChannel = null;
	private RequestQueue mRequestQueue = null;

	/**
	 * Works from any Context because it always goes through the application context.
	 */
	public static ApplicationController getInstance(Context context) {
		return (ApplicationController) context.getApplicationContext();
	}

	/**
	 * Built and started on first use, with its cache on disk.
	 */
	public RequestQueue getRequestQueue() {
		// The first call builds and starts the queue. Every later call returns that same instance.
		if (mRequestQueue == null) {
			// Cached responses go to a "volley" folder under the app's cache directory. The
			// network side uses HurlStack over HttpURLConnection.
			mRequestQueue = new RequestQueue(new DiskBasedCache(new File(getCacheDir(), "volley")), new BasicNetwork(new HurlStack()));
			mRequestQueue.start();
		}
		return mRequestQueue;
	}

	/**
	 * The tag is what RequestQueue.cancelAll takes to cancel the request.
	 */
	public <T> void addToRequestQueue(Request<T> request, String tag) {
		// The tag is set before the request is queued, so cancelling by that tag also covers this
		// request.
		request.setTag(tag);
		getRequestQueue().add(request);
	}

	public Model getModel() {
		return mModel;
	}
	public void setModel(Model model) {
		this.mModel = model;
	}
	public User getMyUser() {
		return mMyUser;
	}
	public void setMyUser(User myUser) {
		this.mMyUser = myUser;
	}
	public Account getMyAccount() {
		return mMyAccount;
	}
	public void setMyAccount(Account myAccount) {
		this.mMyAccount = myAccount;
	}
	public MixpanelAPI getMixPanel() {
		return mMixPanel;
	}
	public void setMixPanel(MixpanelAPI mixPanel) {
		this.mMixPanel = mixPanel;
	}
	public Map<Integer, SkuDetails> getSkuDetails() {
		return mSkuDetails;
	}
	public void setSkuDetails(Map<Integer, SkuDetails> skuDetails) {
		this.mSkuDetails = skuDetails;
	}
	/**
	 * The current question. ShareQuestionFragment reads it for its list row, for tag saving and
	 * for the embed-code screen.
	 */
	public Question getQuestion() {
		return mQuestion;
	}
	public void setQuestion(Question question) {
		this.mQuestion = question;
	}
	public List<Question> getQuestions() {
		return mQuestions;
	}
	public void setQuestions(List<Question> questions) {
		this.mQuestions = questions;
	}
	public Channel getChannel() {
		return mChannel;
	}
	public void setChannel(Channel channel) {
		this.mChannel = channel;
	}
}
