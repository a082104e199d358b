/*
 * Stand-in for the app's own API server: the in-memory state and the work behind each endpoint.
 * BackendServer routes the HTTP requests here. Everything starts from /backend-seed.json and then
 * changes only through what the app sends. Every method is called with the Store locked.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Store {

	/** An error reply: the code goes to "meta" and the HTTP status, the text to "error". */
	static class ApiError extends RuntimeException {
		final int code;

		ApiError(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	static class User {
		int id;
		String username, name, email, password, image, bio, gender, birthday;
		long facebookId, twitterId;
		String facebookToken, twitterToken, twitterSecret, gcmToken, lastPing;
		int coins, credits, level;
		boolean featured;
		Set<Integer> following = new LinkedHashSet<Integer>();
		List<String> contacts = new ArrayList<String>();
	}

	static class Vote {
		int user;
		float value;
		boolean pub;
		long time;
	}

	static class Question {
		int id, user, channel, coins, featured;
		String text, type, lang, mediaType, mediaLink, mediaHtml, unit;
		int mediaWidth = -1, mediaHeight = -1;
		float min, max;
		List<String> choices = new ArrayList<String>();
		List<String> tags = new ArrayList<String>();
		long time;
		boolean deleted;
		Map<Integer, Vote> votes = new LinkedHashMap<Integer, Vote>();
		Set<Integer> views = new HashSet<Integer>();
		Set<Integer> reposts = new LinkedHashSet<Integer>();
		Set<Integer> flags = new HashSet<Integer>();
	}

	static class Comment {
		int id, question, user, parent;
		String message;
		long time;
		boolean deleted;
		Set<Integer> likes = new LinkedHashSet<Integer>();
		Set<Integer> flags = new HashSet<Integer>();
	}

	static class Note {
		String type;
		int to, from, question, comment, level;
		float vote;
		long time;
	}

	static class Channel {
		int id;
		String name, description, image, color, kind;
		boolean top;
	}

	/** Coins and credits an ask costs; the app takes credits when there are 25, else coins. */
	static final int ASK_CREDITS = 25;
	static final int ASK_COINS = 2;
	/** Votes a user must have given before a cash channel offers questions that pay coins. */
	static final int CASH_QUALIFY_VOTES = 3;
	/** Votes that make a question featured. */
	static final int FEATURE_VOTES = 10;
	static final int START_CREDITS = 50;

	final String mWebUrl;
	Map<Integer, User> mUsers;
	Map<Integer, Question> mQuestions;
	Map<Integer, Comment> mComments;
	Map<Integer, Channel> mChannels;
	List<Note> mNotes;
	Map<String, Integer> mTokens;
	Map<String, Integer> mDevices;
	Integer mLastSession;
	Map<String, byte[]> mUploads;
	Set<String> mReceipts;
	List<String> mOutbox;
	/** The names of the analytics events the app sent to /mixpanel/track. */
	List<String> mEvents;
	int mNextUser, mNextQuestion, mNextComment, mNextUpload;

	Store(String webUrl) {
		mWebUrl = webUrl;
		load();
	}

	// ---------------------------------------------------------------- seed

	/** Back to the seed: every earlier change, token and upload is dropped. */
	void load() {
		mUsers = new LinkedHashMap<Integer, User>();
		mQuestions = new LinkedHashMap<Integer, Question>();
		mComments = new LinkedHashMap<Integer, Comment>();
		mChannels = new LinkedHashMap<Integer, Channel>();
		mNotes = new ArrayList<Note>();
		mTokens = new HashMap<String, Integer>();
		mDevices = new HashMap<String, Integer>();
		mLastSession = null;
		mUploads = new HashMap<String, byte[]>();
		mReceipts = new HashSet<String>();
		mOutbox = new ArrayList<String>();
		mEvents = new ArrayList<String>();
		mNextUpload = 1;
		JsonObject seed;
		try {
			Reader r = new InputStreamReader(Store.class.getResourceAsStream("/backend-seed.json"),
					StandardCharsets.UTF_8);
			seed = JsonParser.parseReader(r).getAsJsonObject();
			r.close();
		} catch (Exception e) {
			throw new IllegalStateException("cannot read /backend-seed.json from the classpath", e);
		}
		long now = now();
		for (JsonElement e : seed.getAsJsonArray("channels")) {
			JsonObject o = e.getAsJsonObject();
			Channel c = new Channel();
			c.id = o.get("id").getAsInt();
			c.name = str(o, "name");
			c.description = str(o, "description");
			c.image = str(o, "image");
			c.color = str(o, "color");
			c.kind = str(o, "kind");
			c.top = o.has("top") && o.get("top").getAsBoolean();
			mChannels.put(c.id, c);
		}
		for (JsonElement e : seed.getAsJsonArray("users")) {
			JsonObject o = e.getAsJsonObject();
			User u = new User();
			u.id = o.get("id").getAsInt();
			u.username = str(o, "username");
			u.name = str(o, "name");
			u.email = str(o, "email");
			u.password = str(o, "password");
			u.bio = str(o, "bio");
			u.gender = str(o, "gender");
			u.birthday = str(o, "birthday");
			u.coins = o.get("coins").getAsInt();
			u.credits = o.get("credits").getAsInt();
			u.featured = o.has("featured") && o.get("featured").getAsBoolean();
			if (o.has("facebook_id"))
				u.facebookId = o.get("facebook_id").getAsLong();
			if (o.has("twitter_id"))
				u.twitterId = o.get("twitter_id").getAsLong();
			mUsers.put(u.id, u);
			mNextUser = Math.max(mNextUser, u.id + 1);
		}
		for (JsonElement e : seed.getAsJsonArray("follows")) {
			JsonArray a = e.getAsJsonArray();
			mUsers.get(a.get(0).getAsInt()).following.add(a.get(1).getAsInt());
			note("follower", a.get(1).getAsInt(), a.get(0).getAsInt(), 0, 0, 0, now - 3600 * 48);
		}
		for (JsonElement e : seed.getAsJsonArray("questions")) {
			JsonObject o = e.getAsJsonObject();
			Question q = new Question();
			q.id = o.get("id").getAsInt();
			q.user = o.get("user").getAsInt();
			q.text = str(o, "question");
			q.type = str(o, "type");
			q.lang = str(o, "lang");
			q.channel = o.get("channel").getAsInt();
			q.coins = o.has("coins") ? o.get("coins").getAsInt() : 0;
			q.time = now - o.get("hours_ago").getAsLong() * 3600;
			if (o.has("choices"))
				for (JsonElement c : o.getAsJsonArray("choices"))
					q.choices.add(c.getAsString());
			if (q.type.equals("stars"))
				starChoices(q);
			if (q.type.equals("number")) {
				q.min = o.get("min").getAsFloat();
				q.max = o.get("max").getAsFloat();
				q.unit = str(o, "unit");
			}
			if (o.has("media_type"))
				setMedia(q, str(o, "media_type"), str(o, "media_link"));
			q.tags.addAll(hashTags(q.text));
			mQuestions.put(q.id, q);
			mNextQuestion = Math.max(mNextQuestion, q.id + 1);
			if (o.has("votes"))
				for (Map.Entry<String, JsonElement> v : o.getAsJsonObject("votes").entrySet()) {
					Vote vote = new Vote();
					vote.user = Integer.parseInt(v.getKey());
					vote.value = v.getValue().getAsFloat();
					vote.pub = true;
					vote.time = q.time + 600;
					q.votes.put(vote.user, vote);
					note("vote", q.user, vote.user, q.id, 0, vote.value, vote.time);
				}
			if (q.votes.size() >= FEATURE_VOTES)
				q.featured = 1;
		}
		for (JsonElement e : seed.getAsJsonArray("comments")) {
			JsonObject o = e.getAsJsonObject();
			Comment c = new Comment();
			c.id = o.get("id").getAsInt();
			c.question = o.get("question").getAsInt();
			c.user = o.get("user").getAsInt();
			c.parent = o.has("parent") ? o.get("parent").getAsInt() : 0;
			c.message = str(o, "message");
			c.time = now - o.get("hours_ago").getAsLong() * 3600;
			if (o.has("likes"))
				for (JsonElement l : o.getAsJsonArray("likes"))
					c.likes.add(l.getAsInt());
			mComments.put(c.id, c);
			mNextComment = Math.max(mNextComment, c.id + 1);
			commentNotes(c);
			for (Integer liker : c.likes)
				note("like", c.user, liker, c.question, c.id, 0, c.time + 60);
		}
		for (User u : mUsers.values())
			u.level = levelTotal(u);
	}

	// ---------------------------------------------------------------- sign-in and accounts

	/**
	 * The Connect screen signs in again with client_id "mobile" to link Facebook or Twitter to the
	 * account already signed in, but sends no token. A new identity then goes to the user this
	 * device (the "uuid" sent at log-in) last signed in as, else to the user of the latest sign-in
	 * or sign-up on this server; an "android" sign-in with a new identity creates a user.
	 */
	User linkTarget(JsonObject b) {
		if (!"mobile".equals(str(b, "client_id")))
			return null;
		Integer id = mDevices.get(str(b, "uuid"));
		if (id == null)
			id = mLastSession;
		return id == null ? null : mUsers.get(id);
	}

	User userByToken(String token) {
		Integer id = token == null ? null : mTokens.get(token);
		return id == null ? null : mUsers.get(id);
	}

	JsonObject newToken(User u) {
		String token = UUID.randomUUID().toString().replace("-", "");
		mTokens.put(token, u.id);
		mLastSession = u.id;
		JsonObject o = new JsonObject();
		o.addProperty("token", token);
		o.addProperty("user_id", u.id);
		return o;
	}

	/** POST /oauth/official_app: e-mail and password, or a Facebook or Twitter identity. */
	JsonObject login(JsonObject b) {
		JsonObject token = identify(b);
		if (str(b, "uuid") != null)
			mDevices.put(str(b, "uuid"), token.get("user_id").getAsInt());
		return token;
	}

	JsonObject identify(JsonObject b) {
		String email = str(b, "email");
		if (email != null) {
			User u = userByEmail(email);
			if (u == null || u.password == null || !u.password.equals(str(b, "password")))
				throw new ApiError(400, "Wrong email or password");
			return newToken(u);
		}
		// The tokens are kept but cannot be checked: this machine cannot reach Facebook or Twitter.
		String facebookId = str(b, "facebook_id");
		if (facebookId != null) {
			long fid = parseLong(facebookId, "facebook_id");
			User u = null;
			for (User x : mUsers.values())
				if (x.facebookId == fid)
					u = x;
			if (u == null)
				u = linkTarget(b);
			if (u == null)
				u = newUser("fb" + fid, null);
			u.facebookId = fid;
			u.facebookToken = str(b, "facebook_token");
			return newToken(u);
		}
		String twitterId = str(b, "twitter_user_id");
		if (twitterId != null) {
			long tid = parseLong(twitterId, "twitter_user_id");
			User u = null;
			for (User x : mUsers.values())
				if (x.twitterId == tid)
					u = x;
			if (u == null)
				u = linkTarget(b);
			if (u == null)
				u = newUser("tw" + tid, null);
			u.twitterId = tid;
			u.twitterToken = str(b, "twitter_oauth_token");
			u.twitterSecret = str(b, "twitter_oauth_token_secret");
			return newToken(u);
		}
		throw new ApiError(400, "Give an email and password, a Facebook id or a Twitter user id");
	}

	/** POST /account: sign-up. */
	JsonObject createAccount(JsonObject b) {
		String email = str(b, "email");
		String username = str(b, "username");
		String password = str(b, "password");
		if (email == null || !email.contains("@"))
			throw new ApiError(400, "A valid email is required");
		if (password == null || password.isEmpty())
			throw new ApiError(400, "A password is required");
		if (userByEmail(email) != null)
			throw new ApiError(409, "This email is already registered");
		checkUsername(username, null);
		User u = newUser(username, str(b, "name"));
		u.email = email;
		u.password = password;
		return newToken(u);
	}

	/** PUT /account: profile fields, and linking a Facebook or Twitter identity. */
	JsonObject updateAccount(User me, JsonObject b) {
		if (b.has("username")) {
			checkUsername(str(b, "username"), me);
			me.username = str(b, "username");
		}
		if (b.has("name"))
			me.name = str(b, "name");
		if (b.has("bio"))
			me.bio = str(b, "bio");
		// An empty demographic object changes nothing.
		if (b.has("demographic") && b.get("demographic").isJsonObject()) {
			JsonObject d = b.getAsJsonObject("demographic");
			if (d.has("gender"))
				me.gender = str(d, "gender");
			if (d.has("birthday"))
				me.birthday = str(d, "birthday");
		}
		boolean follow = b.has("autoFollow") && b.get("autoFollow").getAsBoolean();
		if (b.has("facebook_id")) {
			long fid = parseLong(str(b, "facebook_id"), "facebook_id");
			for (User x : mUsers.values())
				if (x != me && x.facebookId == fid)
					throw new ApiError(409, "This Facebook account is linked to another user");
			me.facebookId = fid;
			me.facebookToken = str(b, "facebook_token");
			if (follow)
				for (User x : contacts(me, "facebook", null))
					follow(me, x.id);
		}
		if (b.has("twitter_id")) {
			long tid = parseLong(str(b, "twitter_id"), "twitter_id");
			for (User x : mUsers.values())
				if (x != me && x.twitterId == tid)
					throw new ApiError(409, "This Twitter account is linked to another user");
			me.twitterId = tid;
			me.twitterToken = str(b, "twitter_token");
			if (follow)
				for (User x : mUsers.values())
					if (x != me && x.twitterId != 0)
						follow(me, x.id);
		}
		return accountJson(me);
	}

	/** POST /account/iap: adds the coins of the bought pack (the number in the SKU name). */
	String iap(User me, JsonObject b) {
		if (!b.has("receipt") || !b.get("receipt").isJsonObject())
			throw new ApiError(400, "No receipt");
		String data = str(b.getAsJsonObject("receipt"), "data");
		if (data == null)
			throw new ApiError(400, "The receipt has no purchase data");
		JsonObject purchase;
		try {
			purchase = JsonParser.parseString(data).getAsJsonObject();
		} catch (RuntimeException e) {
			throw new ApiError(400, "The purchase data is not JSON");
		}
		// The signature is not checked: that needs the Google Play key, which this machine lacks.
		String sku = str(purchase, "productId");
		String receiptId = str(purchase, "purchaseToken") != null ? str(purchase, "purchaseToken")
				: str(purchase, "orderId");
		if (sku == null)
			throw new ApiError(400, "The purchase data has no productId");
		Matcher m = Pattern.compile("(\\d+)").matcher(sku.substring(sku.lastIndexOf('.') + 1));
		if (!m.find())
			throw new ApiError(400, "Unknown coin pack " + sku);
		if (receiptId != null && !mReceipts.add(receiptId))
			throw new ApiError(409, "This purchase was already counted");
		int coins = Integer.parseInt(m.group(1));
		me.coins += coins;
		return coins + " coins added";
	}

	/** POST /account/contacts: keeps the e-mail addresses of the phone's contacts. */
	String saveContacts(User me, JsonObject b) {
		me.contacts.clear();
		if (b.has("contacts"))
			for (JsonElement e : b.getAsJsonArray("contacts"))
				me.contacts.add(e.getAsString());
		return me.contacts.size() + " contacts saved, " + contacts(me, "phone", null).size() + " of them use the app";
	}

	/**
	 * GET /account/contacts. "phone": users whose e-mail is in the given (or saved) contacts.
	 * "facebook": users with a linked Facebook identity (there is no Facebook friend list here).
	 * "twitter": users whose linked Twitter id is in the given ids.
	 */
	List<User> contacts(User me, String type, String contactsJson) {
		List<User> result = new ArrayList<User>();
		if ("facebook".equals(type)) {
			for (User x : mUsers.values())
				if (x != me && x.facebookId != 0)
					result.add(x);
			return result;
		}
		if ("twitter".equals(type)) {
			if (contactsJson != null)
				for (JsonElement e : JsonParser.parseString(contactsJson).getAsJsonArray())
					for (User x : mUsers.values())
						if (x != me && x.twitterId != 0 && String.valueOf(x.twitterId).equals(e.getAsString()))
							result.add(x);
			return result;
		}
		List<String> emails = me.contacts;
		if (contactsJson != null) {
			emails = new ArrayList<String>();
			for (JsonElement e : JsonParser.parseString(contactsJson).getAsJsonArray())
				emails.add(e.getAsString());
		}
		Set<String> lower = new HashSet<String>();
		for (String e : emails)
			lower.add(e.trim().toLowerCase(Locale.ROOT));
		for (User x : mUsers.values())
			if (x != me && x.email != null && lower.contains(x.email.toLowerCase(Locale.ROOT)))
				result.add(x);
		return result;
	}

	/** Multipart uploads: kept in memory and served back at the returned URL. */
	String storeUpload(String prefix, byte[] jpeg) {
		String name = prefix + (mNextUpload++) + ".jpg";
		mUploads.put(name, jpeg);
		return mWebUrl + "/uploads/" + name;
	}

	boolean usernameAvailable(String username) {
		return username != null && username.matches("[A-Za-z0-9_.]{2,30}") && userByName(username) == null;
	}

	// ---------------------------------------------------------------- users

	User user(String id) {
		User u = null;
		try {
			u = mUsers.get(Integer.valueOf(id));
		} catch (NumberFormatException e) {
			u = userByName(id);
		}
		if (u == null)
			throw new ApiError(404, "No such user");
		return u;
	}

	String follow(User me, int id) {
		User u = user(String.valueOf(id));
		if (u == me)
			throw new ApiError(400, "You cannot follow yourself");
		if (me.following.add(u.id)) {
			note("follower", u.id, me.id, 0, 0, 0, now());
			checkLevel(u);
		}
		return "Followed";
	}

	String unfollow(User me, int id) {
		User u = user(String.valueOf(id));
		me.following.remove(u.id);
		checkLevel(u);
		return "Unfollowed";
	}

	List<Question> userQuestions(User u, User me) {
		List<Question> result = new ArrayList<Question>();
		for (Question q : mQuestions.values())
			if (visible(q, me) && q.user == u.id)
				result.add(q);
		Collections.sort(result, NEWEST);
		return result;
	}

	/** Questions the user voted on, latest vote first; others see only public votes. */
	List<Question> userVotes(final User u, User me) {
		List<Question> result = new ArrayList<Question>();
		for (Question q : mQuestions.values()) {
			Vote v = q.votes.get(u.id);
			if (visible(q, me) && v != null && (v.pub || u == me))
				result.add(q);
		}
		Collections.sort(result, new Comparator<Question>() {
			public int compare(Question a, Question b) {
				return Long.compare(b.votes.get(u.id).time, a.votes.get(u.id).time);
			}
		});
		return result;
	}

	List<User> following(User u) {
		List<User> result = new ArrayList<User>();
		for (Integer id : u.following)
			result.add(mUsers.get(id));
		return result;
	}

	List<User> followers(User u) {
		List<User> result = new ArrayList<User>();
		for (User x : mUsers.values())
			if (x.following.contains(u.id))
				result.add(x);
		return result;
	}

	/** kind: "askers" (questions asked), "voters" (votes given), "commenters" (comments written). */
	List<User> top(final String kind) {
		List<User> result = new ArrayList<User>();
		for (User u : mUsers.values())
			if (score(u, kind) > 0)
				result.add(u);
		Collections.sort(result, new Comparator<User>() {
			public int compare(User a, User b) {
				return score(b, kind) - score(a, kind);
			}
		});
		return result.size() > 20 ? result.subList(0, 20) : result;
	}

	int score(User u, String kind) {
		int[] c = counters(u);
		if (kind.equals("askers"))
			return c[0];
		if (kind.equals("voters"))
			return c[1];
		return c[4];
	}

	List<User> featured() {
		List<User> result = new ArrayList<User>();
		for (User u : mUsers.values())
			if (u.featured)
				result.add(u);
		return result;
	}

	List<User> search(String text) {
		List<User> result = new ArrayList<User>();
		String t = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
		if (t.isEmpty())
			return result;
		for (User u : mUsers.values())
			if (u.username.toLowerCase(Locale.ROOT).contains(t)
					|| (u.name != null && u.name.toLowerCase(Locale.ROOT).contains(t)))
				result.add(u);
		return result;
	}

	// ---------------------------------------------------------------- questions

	Question question(String id) {
		Question q = null;
		try {
			q = mQuestions.get(Integer.valueOf(id));
		} catch (NumberFormatException e) {
			// falls through to the 404 below
		}
		if (q == null || q.deleted)
			throw new ApiError(404, "No such question");
		return q;
	}

	/** POST /questions. The ask is paid with 25 credits when the user has them, else 2 coins. */
	Question ask(User me, JsonObject b, String lang) {
		String text = str(b, "question");
		String type = str(b, "type");
		if (text == null || text.trim().isEmpty())
			throw new ApiError(400, "The question is empty");
		if (!"binary".equals(type) && !"multiple".equals(type) && !"stars".equals(type) && !"number".equals(type))
			throw new ApiError(400, "Unknown question type " + type);
		if (me.credits < ASK_CREDITS && me.coins < ASK_COINS)
			throw new ApiError(402, "Not enough credits or coins to ask");
		Question q = new Question();
		q.text = text.trim();
		q.type = type;
		for (int i = 1; b.has("choice_" + i); i++) {
			String c = str(b, "choice_" + i);
			if (c != null && !c.trim().isEmpty())
				q.choices.add(c.trim());
		}
		if (type.equals("binary") && q.choices.size() != 2)
			throw new ApiError(400, "A two-choice question needs two answers");
		if (type.equals("multiple") && (q.choices.size() < 2 || q.choices.size() > 5))
			throw new ApiError(400, "A multiple-choice question needs 2 to 5 answers");
		if (type.equals("stars"))
			starChoices(q);
		if (type.equals("number")) {
			q.choices.clear();
			q.min = parseFloat(str(b, "min"), "min");
			q.max = parseFloat(str(b, "max"), "max");
			q.unit = str(b, "unit") == null ? "" : str(b, "unit");
			if (q.min >= q.max)
				throw new ApiError(400, "The maximum must be above the minimum");
		}
		if (b.has("media_type") && b.has("media_link"))
			setMedia(q, str(b, "media_type"), str(b, "media_link"));
		if (me.credits >= ASK_CREDITS)
			me.credits -= ASK_CREDITS;
		else
			me.coins -= ASK_COINS;
		q.id = mNextQuestion++;
		q.user = me.id;
		q.lang = lang == null || lang.isEmpty() ? "en" : lang;
		q.channel = 0;
		q.time = now();
		q.tags.addAll(hashTags(q.text));
		mQuestions.put(q.id, q);
		checkLevel(me);
		return q;
	}

	/** PUT /questions/{id}: boost with the caller's coins (any question row offers it), replace the tags (the asker only). */
	Question update(User me, Question q, JsonObject b) {
		if (q.user != me.id && b.has("tag_1"))
			throw new ApiError(403, "Only the asker can change this question");
		if (b.has("coins")) {
			int coins = b.get("coins").getAsInt();
			if (coins < 0 || coins > me.coins)
				throw new ApiError(402, "Not enough coins");
			me.coins -= coins;
			q.coins += coins;
		}
		if (b.has("tag_1")) {
			q.tags.clear();
			for (int i = 1; b.has("tag_" + i); i++) {
				String t = cleanTag(str(b, "tag_" + i));
				if (!t.isEmpty() && !q.tags.contains(t))
					q.tags.add(t);
			}
		}
		// share_to_facebook / share_to_twitter are accepted and ignored: nothing here can post there.
		return q;
	}

	void delete(User me, Question q) {
		if (q.user != me.id)
			throw new ApiError(403, "Only the asker can delete this question");
		q.deleted = true;
		checkLevel(me);
	}

	/**
	 * POST /questions/{id}/vote/{value}. value: the 0-based choice for two and several choices,
	 * 1-5 for stars, the number itself for a number question. A repeat vote changes the value and
	 * the public flag; only the first one pays: 1 coin from a question holding coins, else 1 credit.
	 */
	String vote(User me, Question q, float value, boolean pub) {
		if (q.type.equals("number")) {
			if (value < q.min || value > q.max)
				throw new ApiError(400, "The value must be between " + fmt(q.min) + " and " + fmt(q.max));
		} else {
			int lo = q.type.equals("stars") ? 1 : 0;
			int hi = q.type.equals("stars") ? 5 : q.choices.size() - 1;
			if (value != Math.floor(value) || value < lo || value > hi)
				throw new ApiError(400, "No such choice");
		}
		Vote v = q.votes.get(me.id);
		User owner = mUsers.get(q.user);
		if (v != null) {
			v.value = value;
			v.pub = pub;
			return "Vote changed";
		}
		v = new Vote();
		v.user = me.id;
		v.value = value;
		v.pub = pub;
		v.time = now();
		q.votes.put(me.id, v);
		if (q.coins > 0) {
			q.coins--;
			me.coins++;
		} else {
			me.credits++;
		}
		if (pub && owner != me)
			note("vote", owner.id, me.id, q.id, 0, value, v.time);
		if (q.featured == 0 && q.votes.size() >= FEATURE_VOTES) {
			q.featured = 1;
			note("featured", owner.id, 0, q.id, 0, 0, v.time);
		}
		checkLevel(me);
		checkLevel(owner);
		return "Voted";
	}

	/** GET /questions/{id}/vote/{choice}: the public voters of one choice (0-based index). */
	List<User> voters(Question q, int choice) {
		List<User> result = new ArrayList<User>();
		for (Vote v : q.votes.values())
			if (v.pub && voteIndex(q, v.value) == choice)
				result.add(mUsers.get(v.user));
		return result;
	}

	/** The public voters, each with "vote" as stored (choice index, star value or number). */
	JsonArray community(Question q, User me, boolean onlyFollowed) {
		JsonArray a = new JsonArray();
		for (Vote v : q.votes.values()) {
			if (!v.pub || (onlyFollowed && !me.following.contains(v.user)))
				continue;
			JsonObject u = userJson(mUsers.get(v.user), me);
			u.addProperty("vote", num(v.value));
			if (onlyFollowed) {
				JsonObject wrap = new JsonObject();
				wrap.add("user", u);
				a.add(wrap);
			} else {
				a.add(u);
			}
		}
		return a;
	}

	String repost(User me, Question q, boolean on) {
		if (on && q.reposts.add(me.id) && q.user != me.id)
			note("repost", q.user, me.id, q.id, 0, 0, now());
		if (!on)
			q.reposts.remove(me.id);
		return on ? "Reposted" : "Repost removed";
	}

	/** Questions sharing words (of 4 letters or more) with the text: two, or one for a one-word text. */
	List<Question> similar(String text, User me) {
		final Set<String> words = words(text);
		List<Question> result = new ArrayList<Question>();
		if (words.isEmpty())
			return result;
		final Map<Question, Integer> shared = new HashMap<Question, Integer>();
		for (Question q : mQuestions.values()) {
			if (!visible(q, me))
				continue;
			Set<String> w = words(q.text);
			w.retainAll(words);
			if (w.size() >= Math.min(2, words.size())) {
				shared.put(q, w.size());
				result.add(q);
			}
		}
		Collections.sort(result, new Comparator<Question>() {
			public int compare(Question a, Question b) {
				int c = shared.get(b) - shared.get(a);
				return c != 0 ? c : b.votes.size() - a.votes.size();
			}
		});
		return result.size() > 10 ? result.subList(0, 10) : result;
	}

	// ---------------------------------------------------------------- comments

	Comment comment(String id) {
		Comment c = null;
		try {
			c = mComments.get(Integer.valueOf(id));
		} catch (NumberFormatException e) {
			// falls through to the 404 below
		}
		if (c == null || c.deleted || (c.parent != 0 && mComments.get(c.parent).deleted)
				|| mQuestions.get(c.question).deleted)
			throw new ApiError(404, "No such comment");
		return c;
	}

	/** sort "date": newest first; otherwise ("trending") most liked first. */
	List<Comment> comments(Question q, String sort, User me) {
		List<Comment> result = new ArrayList<Comment>();
		for (Comment c : mComments.values())
			if (c.question == q.id && c.parent == 0 && !c.deleted && (me == null || !c.flags.contains(me.id)))
				result.add(c);
		if ("date".equals(sort))
			Collections.sort(result, NEWEST_COMMENT);
		else
			Collections.sort(result, new Comparator<Comment>() {
				public int compare(Comment a, Comment b) {
					int c = b.likes.size() - a.likes.size();
					return c != 0 ? c : NEWEST_COMMENT.compare(a, b);
				}
			});
		return result;
	}

	List<Comment> replies(Comment parent, User me) {
		List<Comment> result = new ArrayList<Comment>();
		for (Comment c : mComments.values())
			if (c.parent == parent.id && !c.deleted && (me == null || !c.flags.contains(me.id)))
				result.add(c);
		return result;
	}

	/** A comment on a question (parent null) or a reply to a comment. */
	Comment postComment(User me, Question q, Comment parent, JsonObject b) {
		String message = str(b, "message");
		if (message == null || message.trim().isEmpty())
			throw new ApiError(400, "The comment is empty");
		Comment c = new Comment();
		c.id = mNextComment++;
		c.question = q.id;
		c.user = me.id;
		// A reply to a reply joins the same thread.
		c.parent = parent == null ? 0 : (parent.parent != 0 ? parent.parent : parent.id);
		c.message = message.trim();
		c.time = now();
		mComments.put(c.id, c);
		commentNotes(c);
		checkLevel(me);
		return c;
	}

	String like(User me, Comment c, boolean on) {
		if (on && c.likes.add(me.id) && c.user != me.id)
			note("like", c.user, me.id, c.question, c.id, 0, now());
		if (!on)
			c.likes.remove(me.id);
		checkLevel(mUsers.get(c.user));
		return on ? "Liked" : "Unliked";
	}

	void deleteComment(User me, Comment c) {
		if (c.user != me.id)
			throw new ApiError(403, "Only the author can delete this comment");
		c.deleted = true;
		checkLevel(me);
	}

	// ---------------------------------------------------------------- channels and tags

	Channel channel(String id) {
		Channel c = null;
		try {
			c = mChannels.get(Integer.valueOf(id));
		} catch (NumberFormatException e) {
			// falls through to the 404 below
		}
		if (c == null)
			throw new ApiError(404, "No such channel");
		return c;
	}

	/**
	 * new: every question, newest first. hot: most votes first. daily and plain: the questions
	 * placed in the channel (plain ones also take questions tagged with the channel's name), newest
	 * first. cash: questions the user has not voted on; until the user has given 3 votes these are
	 * questions without coins, after that the questions that pay coins. askers, voters, commenters:
	 * the questions of the top 5 users of that ranking.
	 */
	List<Question> channelQuestions(Channel ch, User me) {
		List<Question> result = new ArrayList<Question>();
		Set<Integer> topUsers = new HashSet<Integer>();
		if (ch.top)
			for (User u : top(ch.kind))
				if (topUsers.size() < 5)
					topUsers.add(u.id);
		boolean canEarn = me != null && canEarnCoins(me);
		String tag = cleanTag(ch.name);
		for (Question q : mQuestions.values()) {
			if (!visible(q, me))
				continue;
			boolean in;
			if (ch.kind.equals("new") || ch.kind.equals("hot"))
				in = true;
			else if (ch.kind.equals("cash"))
				in = me != null && q.user != me.id && !q.votes.containsKey(me.id) && (canEarn ? q.coins > 0 : q.coins == 0);
			else if (ch.top)
				in = topUsers.contains(q.user);
			else
				in = q.channel == ch.id || (ch.kind.equals("plain") && q.tags.contains(tag));
			if (in)
				result.add(q);
		}
		if (ch.kind.equals("hot"))
			Collections.sort(result, MOST_VOTED);
		else
			Collections.sort(result, NEWEST);
		if (ch.kind.equals("cash") && !canEarn) {
			int left = me == null ? 0 : CASH_QUALIFY_VOTES - counters(me)[1];
			if (result.size() > left)
				result = result.subList(0, Math.max(0, left));
		}
		return result;
	}

	/** Every tag in use, with its number of questions and of votes. */
	Map<String, int[]> tagCounts(User me) {
		Map<String, int[]> m = new LinkedHashMap<String, int[]>();
		for (Question q : mQuestions.values())
			if (visible(q, me))
				for (String t : q.tags) {
					int[] c = m.get(t);
					if (c == null)
						m.put(t, c = new int[2]);
					c[0]++;
					c[1] += q.votes.size();
				}
		return m;
	}

	/** sort "date": newest first; otherwise ("trending") most votes first. */
	List<Question> tagQuestions(String tag, String sort, User me) {
		List<Question> result = new ArrayList<Question>();
		String t = cleanTag(tag);
		for (Question q : mQuestions.values())
			if (visible(q, me) && q.tags.contains(t))
				result.add(q);
		Collections.sort(result, "date".equals(sort) ? NEWEST : MOST_VOTED);
		return result;
	}

	// ---------------------------------------------------------------- notifications

	List<Note> notes(User me) {
		List<Note> result = new ArrayList<Note>();
		for (Note n : mNotes)
			if (n.to == me.id && noteAlive(n))
				result.add(n);
		Collections.sort(result, new Comparator<Note>() {
			public int compare(Note a, Note b) {
				return Long.compare(b.time, a.time);
			}
		});
		return result;
	}

	boolean noteAlive(Note n) {
		if (n.question != 0 && mQuestions.get(n.question).deleted)
			return false;
		return n.comment == 0 || !mComments.get(n.comment).deleted;
	}

	void note(String type, int to, int from, int question, int comment, float vote, long time) {
		Note n = new Note();
		n.type = type;
		n.to = to;
		n.from = from;
		n.question = question;
		n.comment = comment;
		n.vote = vote;
		n.time = time;
		mNotes.add(n);
	}

	/** comment (to the asker), reply (to the comment's author) and mention (@username). */
	void commentNotes(Comment c) {
		Question q = mQuestions.get(c.question);
		Set<Integer> told = new HashSet<Integer>();
		told.add(c.user);
		if (c.parent != 0) {
			int author = mComments.get(c.parent).user;
			if (told.add(author))
				note("reply", author, c.user, q.id, c.id, 0, c.time);
		} else if (told.add(q.user)) {
			note("comment", q.user, c.user, q.id, c.id, 0, c.time);
		}
		Matcher m = Pattern.compile("@([A-Za-z0-9_.]+)").matcher(c.message);
		while (m.find()) {
			User u = userByName(m.group(1));
			if (u != null && told.add(u.id))
				note("mention", u.id, c.user, q.id, c.id, 0, c.time);
		}
	}

	/** Raises the stored level to the computed one, with a "level" notification when it goes up. */
	void checkLevel(User u) {
		int total = levelTotal(u);
		if (total > u.level) {
			Note n = new Note();
			n.type = "level";
			n.to = u.id;
			n.level = total;
			n.time = now();
			mNotes.add(n);
		}
		u.level = total;
	}

	// ---------------------------------------------------------------- counters and level

	/** questions asked, votes given, following, followers, comments written. */
	int[] counters(User u) {
		int[] c = new int[5];
		for (Question q : mQuestions.values())
			if (!q.deleted) {
				if (q.user == u.id)
					c[0]++;
				if (q.votes.containsKey(u.id))
					c[1]++;
			}
		c[2] = u.following.size();
		c[3] = followers(u).size();
		for (Comment m : mComments.values())
			if (m.user == u.id && !m.deleted)
				c[4]++;
		return c;
	}

	/**
	 * Three fractional levels: followers (square root of the follower count), expressed (of
	 * (votes + 2 comments + 3 questions) / 5) and collected (of (votes and likes received) / 5).
	 */
	double[] levels(User u) {
		int[] c = counters(u);
		int received = 0;
		for (Question q : mQuestions.values())
			if (!q.deleted && q.user == u.id)
				received += q.votes.size();
		for (Comment m : mComments.values())
			if (!m.deleted && m.user == u.id)
				received += m.likes.size();
		return new double[] { Math.sqrt(c[3]), Math.sqrt((c[1] + 2 * c[4] + 3 * c[0]) / 5.0),
				Math.sqrt(received / 5.0) };
	}

	int levelTotal(User u) {
		double[] l = levels(u);
		return 1 + (int) Math.floor(l[0]) + (int) Math.floor(l[1]) + (int) Math.floor(l[2]);
	}

	boolean canEarnCoins(User u) {
		return counters(u)[1] >= CASH_QUALIFY_VOTES;
	}

	// ---------------------------------------------------------------- JSON shapes

	JsonObject userJson(User u, User me) {
		JsonObject o = new JsonObject();
		int[] c = counters(u);
		o.addProperty("id", u.id);
		o.addProperty("username", u.username);
		o.addProperty("name", u.name);
		if (u == me)
			o.addProperty("email", u.email);
		o.addProperty("image", u.image);
		o.addProperty("bio", u.bio);
		o.addProperty("level", u.level);
		o.add("demographic", demographic(u));
		o.add("counters", countersJson(c));
		o.addProperty("following", me != null && me.following.contains(u.id));
		o.addProperty("facebook_id", u.facebookId);
		o.addProperty("twitter_id", u.twitterId);
		o.addProperty("featured", u.featured ? 1 : 0);
		o.addProperty("auth", 56);
		o.addProperty("email_verified", 1);
		return o;
	}

	JsonObject accountJson(User u) {
		JsonObject o = new JsonObject();
		o.addProperty("id", u.id);
		o.addProperty("username", u.username);
		o.addProperty("name", u.name);
		o.addProperty("email", u.email);
		o.addProperty("image", u.image);
		o.addProperty("bio", u.bio);
		double[] l = levels(u);
		JsonObject level = new JsonObject();
		level.addProperty("total", levelTotal(u));
		level.add("followers", expressed(l[0]));
		level.add("expressed", expressed(l[1]));
		level.add("collected", expressed(l[2]));
		level.add("achieved", new JsonArray());
		o.add("level", level);
		o.add("demographic", demographic(u));
		o.addProperty("client", "android");
		o.addProperty("auth", 56);
		o.add("counters", countersJson(counters(u)));
		o.addProperty("featured", u.featured ? 1 : 0);
		o.addProperty("email_verified", 1);
		o.addProperty("premium", 0);
		o.addProperty("coins", u.coins);
		o.addProperty("can_earn_coins", canEarnCoins(u) ? 1 : 0);
		o.addProperty("credits", u.credits);
		return o;
	}

	JsonObject questionJson(Question q, User me) {
		JsonObject o = new JsonObject();
		o.addProperty("id", q.id);
		o.addProperty("question", q.text);
		o.addProperty("type", q.type);
		o.addProperty("lang", q.lang);
		o.add("user", userJson(mUsers.get(q.user), me));
		JsonArray choices = new JsonArray();
		if (q.type.equals("number")) {
			float sum = 0;
			for (Vote v : q.votes.values())
				sum += v.value;
			JsonObject c = new JsonObject();
			c.addProperty("choice", "");
			c.addProperty("votes", q.votes.size());
			c.addProperty("min", q.min);
			c.addProperty("max", q.max);
			c.addProperty("unit", q.unit);
			c.addProperty("average", q.votes.isEmpty() ? 0 : sum / q.votes.size());
			choices.add(c);
		} else {
			int[] counts = new int[q.choices.size()];
			for (Vote v : q.votes.values())
				counts[voteIndex(q, v.value)]++;
			for (int i = 0; i < counts.length; i++) {
				JsonObject c = new JsonObject();
				c.addProperty("choice", q.choices.get(i));
				c.addProperty("votes", counts[i]);
				choices.add(c);
			}
		}
		o.add("choices", choices);
		o.addProperty("votes", q.votes.size());
		JsonArray tags = new JsonArray();
		for (String t : q.tags) {
			JsonObject tag = new JsonObject();
			tag.addProperty("name", t);
			tags.add(tag);
		}
		o.add("tags", tags);
		JsonObject media = new JsonObject();
		media.addProperty("type", q.mediaType == null ? "none" : q.mediaType);
		media.addProperty("link", q.mediaLink);
		media.addProperty("html", q.mediaHtml);
		media.addProperty("width", q.mediaWidth);
		media.addProperty("height", q.mediaHeight);
		o.add("media", media);
		List<Comment> top = comments(q, "date", me);
		o.addProperty("comments", top.size());
		JsonArray preview = new JsonArray();
		for (int i = 0; i < top.size() && i < 2; i++)
			preview.add(commentJson(top.get(i), me));
		o.add("comments_preview", preview);
		o.addProperty("reposted", me != null && q.reposts.contains(me.id));
		o.addProperty("reposts", q.reposts.size());
		o.addProperty("coins", q.coins);
		o.addProperty("channel", q.channel);
		o.addProperty("featured", q.featured);
		o.addProperty("date", date(q.time));
		o.addProperty("timestamp", q.time);
		o.addProperty("client", 1);
		o.addProperty("views", q.views.size());
		int replies = 0;
		for (Comment c : mComments.values())
			if (c.question == q.id && c.parent != 0 && !c.deleted)
				replies++;
		o.addProperty("replies", replies);
		o.addProperty("purchased", 0);
		o.addProperty("pending", 0);
		o.addProperty("flags", q.flags.size());
		Vote mine = me == null ? null : q.votes.get(me.id);
		if (mine != null) {
			JsonObject voted = new JsonObject();
			voted.addProperty("vote", num(mine.value));
			voted.addProperty("isPublic", mine.pub);
			o.add("voted", voted);
		}
		return o;
	}

	JsonObject commentJson(Comment c, User me) {
		JsonObject o = new JsonObject();
		o.addProperty("id", c.id);
		o.addProperty("message", c.message);
		o.add("user", userJson(mUsers.get(c.user), me));
		o.addProperty("question_id", c.question);
		o.addProperty("replies", c.parent == 0 ? replies(c, me).size() : 0);
		o.addProperty("likes", c.likes.size());
		o.addProperty("liked", me != null && c.likes.contains(me.id));
		Question q = mQuestions.get(c.question);
		Vote v = q.votes.get(c.user);
		o.addProperty("user_vote_index", v == null ? 0 : voteIndex(q, v.value));
		o.addProperty("date", date(c.time));
		o.addProperty("timestamp", c.time);
		return o;
	}

	JsonObject noteJson(Note n, User me) {
		JsonObject o = new JsonObject();
		o.addProperty("type", n.type);
		o.addProperty("date", date(n.time));
		o.addProperty("timestamp", n.time);
		Question q = n.question == 0 ? null : mQuestions.get(n.question);
		if (n.from != 0) {
			JsonObject u = userJson(mUsers.get(n.from), me);
			// The list reads user.vote as an index into question.choices.
			if (n.type.equals("vote"))
				u.addProperty("vote", voteIndex(q, n.vote));
			o.add("user", u);
		}
		if (q != null)
			o.add("question", questionJson(q, me));
		if (n.comment != 0)
			o.add("comment", commentJson(mComments.get(n.comment), me));
		if (n.type.equals("vote")) {
			JsonObject vote = new JsonObject();
			vote.addProperty("vote", num(n.vote));
			o.add("vote", vote);
		}
		if (n.type.equals("level")) {
			JsonObject level = new JsonObject();
			level.addProperty("number", n.level);
			level.addProperty("description", "You reached level " + n.level);
			o.add("level", level);
		}
		return o;
	}

	JsonObject channelJson(Channel c) {
		JsonObject o = new JsonObject();
		o.addProperty("id", c.id);
		o.addProperty("name", c.name);
		o.addProperty("description", c.description);
		o.addProperty("image", c.image);
		o.addProperty("color", c.color);
		o.addProperty("top", c.top);
		o.addProperty("cash", c.kind.equals("cash"));
		return o;
	}

	JsonObject tagJson(String name, int[] counts) {
		JsonObject o = new JsonObject();
		o.addProperty("id", name);
		o.addProperty("name", name);
		o.addProperty("questions", counts[0]);
		o.addProperty("votes", counts[1]);
		return o;
	}

	// ---------------------------------------------------------------- helpers

	static final Comparator<Question> NEWEST = new Comparator<Question>() {
		public int compare(Question a, Question b) {
			return a.time != b.time ? Long.compare(b.time, a.time) : b.id - a.id;
		}
	};

	static final Comparator<Question> MOST_VOTED = new Comparator<Question>() {
		public int compare(Question a, Question b) {
			int c = b.votes.size() - a.votes.size();
			return c != 0 ? c : NEWEST.compare(a, b);
		}
	};

	static final Comparator<Comment> NEWEST_COMMENT = new Comparator<Comment>() {
		public int compare(Comment a, Comment b) {
			return a.time != b.time ? Long.compare(b.time, a.time) : b.id - a.id;
		}
	};

	boolean visible(Question q, User me) {
		return !q.deleted && (me == null || !q.flags.contains(me.id));
	}

	/** The 0-based choice a stored vote value stands for (a number question has one choice). */
	static int voteIndex(Question q, float value) {
		if (q.type.equals("number"))
			return 0;
		if (q.type.equals("stars"))
			return (int) value - 1;
		return (int) value;
	}

	static void starChoices(Question q) {
		q.choices.clear();
		for (int i = 1; i <= 5; i++)
			q.choices.add(String.valueOf(i));
	}

	/** A YouTube link is kept as the bare video id, which the app's list turns back into a URL. */
	void setMedia(Question q, String type, String link) {
		if (type == null || link == null || link.isEmpty())
			return;
		q.mediaType = type;
		q.mediaLink = link;
		if (type.equals("video")) {
			Matcher m = Pattern.compile("(?:v=|youtu\\.be/|/embed/)([A-Za-z0-9_-]+)").matcher(link);
			if (m.find())
				q.mediaLink = m.group(1);
		}
		if (type.equals("image") && link.startsWith(mWebUrl + "/uploads/")) {
			byte[] data = mUploads.get(link.substring((mWebUrl + "/uploads/").length()));
			if (data != null) {
				try {
					java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(data));
					if (img != null) {
						q.mediaWidth = img.getWidth();
						q.mediaHeight = img.getHeight();
					}
				} catch (java.io.IOException e) {
					// size stays unknown (-1)
				}
			}
		}
	}

	static List<String> hashTags(String text) {
		List<String> tags = new ArrayList<String>();
		Matcher m = Pattern.compile("#([A-Za-z0-9_]+)").matcher(text);
		while (m.find()) {
			String t = m.group(1).toLowerCase(Locale.ROOT);
			if (!tags.contains(t))
				tags.add(t);
		}
		return tags;
	}

	/** Tag names go into URL paths unencoded, so only ASCII letters, digits and _ are kept. */
	static String cleanTag(String t) {
		return t == null ? "" : t.replaceAll("[^A-Za-z0-9_]", "").toLowerCase(Locale.ROOT);
	}

	static Set<String> words(String text) {
		Set<String> w = new HashSet<String>();
		for (String s : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
			if (s.length() >= 4)
				w.add(s);
		return w;
	}

	User newUser(String username, String name) {
		String base = username, candidate = username;
		for (int i = 2; userByName(candidate) != null; i++)
			candidate = base + i;
		User u = new User();
		u.id = mNextUser++;
		u.username = candidate;
		u.name = name == null ? candidate : name;
		u.credits = START_CREDITS;
		u.level = 1;
		mUsers.put(u.id, u);
		return u;
	}

	void checkUsername(String username, User me) {
		if (username == null || !username.matches("[A-Za-z0-9_.]{2,30}"))
			throw new ApiError(400, "A user name has 2 to 30 letters, digits, _ or .");
		User other = userByName(username);
		if (other != null && other != me)
			throw new ApiError(409, "This user name is taken");
	}

	User userByName(String username) {
		for (User u : mUsers.values())
			if (u.username.equalsIgnoreCase(username))
				return u;
		return null;
	}

	User userByEmail(String email) {
		for (User u : mUsers.values())
			if (u.email != null && u.email.equalsIgnoreCase(email.trim()))
				return u;
		return null;
	}

	static JsonObject demographic(User u) {
		JsonObject d = new JsonObject();
		d.addProperty("gender", u.gender);
		d.addProperty("birthday", u.birthday);
		return d;
	}

	static JsonObject countersJson(int[] c) {
		JsonObject o = new JsonObject();
		o.addProperty("questions", c[0]);
		o.addProperty("votes", c[1]);
		o.addProperty("following", c[2]);
		o.addProperty("followers", c[3]);
		o.addProperty("comments", c[4]);
		return o;
	}

	static JsonObject expressed(double level) {
		JsonObject o = new JsonObject();
		o.addProperty("current", Math.round(level * 100) / 100.0);
		o.addProperty("next", Math.floor(level) + 1);
		return o;
	}

	static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	static long parseLong(String s, String what) {
		try {
			return Long.parseLong(s.trim());
		} catch (RuntimeException e) {
			throw new ApiError(400, "Bad " + what);
		}
	}

	static float parseFloat(String s, String what) {
		try {
			return Float.parseFloat(s.trim());
		} catch (RuntimeException e) {
			throw new ApiError(400, "Bad " + what);
		}
	}

	/** A whole vote value goes out as an integer, so an int field on the app's side reads it too. */
	static Number num(float f) {
		return f == Math.floor(f) ? (Number) Long.valueOf((long) f) : (Number) Float.valueOf(f);
	}

	static String fmt(float f) {
		return f == Math.floor(f) ? String.valueOf((long) f) : String.valueOf(f);
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static String date(long seconds) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(seconds * 1000));
	}

	static JsonElement text(String s) {
		return new JsonPrimitive(s);
	}
}
