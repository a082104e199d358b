/*
 * Carries one question with its text, channel, type, choices, tags, media, location, author and
 * counters, plus a second group of m-prefixed fields: the chosen answer and choice index, repost
 * and public flags, a community list and a translated flag. It is a plain holder in which every
 * accessor reads or writes one field with no checks. Keeping related values consistent, such as
 * the comments count and the comments_preview array, is therefore up to the caller. Numbers start
 * at -1 and references at null, while the m fields have their own defaults.
 */
package ee.almefen.android.model;

import java.util.List;

public class Question {

	private int id = -1;
	private String question = null;
	private int channel = -1;
	private int featured = -1;
	private String date = null;
	private String type = null;
	/**
	 * Each Choice carries its own vote count as a float, separate from the int votes total below;
	 * nothing here keeps the two in step.
	 */
	private Choice[] choices = null;
	private Tag[] tags = null;
	private int client = -1;
	private Geo geo = null;
	private Media media = null;
	private Shares shares = null;
	private int votes = -1;
	private int reposts = -1;
	private int views = -1;
	private int comments = -1;
	/**
	 * Read and written through getCommentsPreview and setCommentsPreview. It is an array of
	 * Comment objects, whereas comments above is an int count.
	 */
	private Comment[] comments_preview = null;
	private int replies = -1;
	private int purchased = -1;
	private int pending = -1;
	private int flags = -1;
	private String lang = null;
	/**
	 * reposted (isReposted) and mRepost (isRepost) are two independent flags with near-identical
	 * accessor names; setting one leaves the other unchanged.
	 */
	private boolean reposted = false;
	private User user = null;
	/**
	 * A long, unlike the int channel_epoch and featured_epoch fields, and it reads back as -1
	 * until set.
	 */
	private long timestamp = -1;
	private int channel_epoch = -1;
	private int featured_epoch = -1;
	private Voted voted = null;
	private int coins = -1;
	
	/**
	 * Starts at 0 rather than -1 like the other int fields, so an unset answer reads as 0.
	 */
	private int mAnswer = 0;
	/**
	 * A float despite the index name. setChoiceIndex stores whatever float it gets, and -1 is
	 * returned until then.
	 */
	private float mChoiceIndex = -1;
	private boolean mRepost = false;
	/**
	 * Starts true, so isPublic() returns true for a question whose visibility was never set.
	 */
	private boolean mIsPublic = true;
	/**
	 * getMyCommunity and setMyCommunity pass the same List reference in and out, so changes a
	 * caller makes to that list are seen through this Question.
	 */
	private List<User> mMyCommunity = null;
	private boolean mIsTranslated = false;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getQuestion() {
		return question;
	}
	public void setQuestion(String question) {
		this.question = question;
	}
	public int getChannel() {
		return channel;
	}
	public void setChannel(int channel) {
		this.channel = channel;
	}
	public int getFeatured() {
		return featured;
	}
	public void setFeatured(int featured) {
		this.featured = featured;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public Choice[] getChoices() {
		return choices;
	}
	public void setChoices(Choice[] choices) {
		this.choices = choices;
	}
	public Tag[] getTags() {
		return tags;
	}
	public void setTags(Tag[] tags) {
		this.tags = tags;
	}
	public int getClient() {
		return client;
	}
	public void setClient(int client) {
		this.client = client;
	}
	public Geo getGeo() {
		return geo;
	}
	public void setGeo(Geo geo) {
		this.geo = geo;
	}
	public Media getMedia() {
		return media;
	}
	public void setMedia(Media media) {
		this.media = media;
	}
	public Shares getShares() {
		return shares;
	}
	public void setShares(Shares shares) {
		this.shares = shares;
	}
	public int getVotes() {
		return votes;
	}
	public void setVotes(int votes) {
		this.votes = votes;
	}
	public int getReposts() {
		return reposts;
	}
	public void setReposts(int reposts) {
		this.reposts = reposts;
	}
	public int getViews() {
		return views;
	}
	public void setViews(int views) {
		this.views = views;
	}
	public int getComments() {
		return comments;
	}
	public void setComments(int comments) {
		this.comments = comments;
	}
	public Comment[] getCommentsPreview() {
		return comments_preview;
	}
	public void setCommentsPreview(Comment[] comment) {
		this.comments_preview = comment;
	}
	public int getReplies() {
		return replies;
	}
	public void setReplies(int replies) {
		this.replies = replies;
	}
	public int getPurchased() {
		return purchased;
	}
	public void setPurchased(int purchased) {
		this.purchased = purchased;
	}
	public int getPending() {
		return pending;
	}
	public void setPending(int pending) {
		this.pending = pending;
	}
	public int getFlags() {
		return flags;
	}
	public void setFlags(int flags) {
		this.flags = flags;
	}
	public String getLang() {
		return lang;
	}
	public void setLang(String lang) {
		this.lang = lang;
	}
	public boolean isReposted() {
		return reposted;
	}
	public void setReposted(boolean reposted) {
		this.reposted = reposted;
	}
	public User getUser() {
		return user;
	}
	public void setUser(User user) {
		this.user = user;
	}
	public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	public int getChannel_epoch() {
		return channel_epoch;
	}
	public void setChannel_epoch(int channel_epoch) {
		this.channel_epoch = channel_epoch;
	}
	public int getFeatured_epoch() {
		return featured_epoch;
	}
	public void setFeatured_epoch(int featured_epoch) {
		this.featured_epoch = featured_epoch;
	}
	public int getAnswer() {
		return mAnswer;
	}
	public void setAnswer(int answer) {
		this.mAnswer = answer;
	}
	public Voted getVoted() {
		return voted;
	}
	public void setVoted(Voted voted) {
		this.voted = voted;
	}
	public int getCoins() {
		return coins;
	}
	public void setCoins(int coins) {
		this.coins = coins;
	}
	public float getChoiceIndex() {
		return mChoiceIndex;
	}
	public void setChoiceIndex(float mChoiceIndex) {
		this.mChoiceIndex = mChoiceIndex;
	}
	public boolean isRepost() {
		return mRepost;
	}
	public void setRepost(boolean mRepost) {
		this.mRepost = mRepost;
	}
	public boolean isPublic() {
		return mIsPublic;
	}
	public void setPublic(boolean isPublic) {
		this.mIsPublic = isPublic;
	}
	public List<User> getMyCommunity() {
		return mMyCommunity;
	}
	public void setMyCommunity(List<User> myCommunity) {
		this.mMyCommunity = myCommunity;
	}
	public boolean isTranslated() {
		return mIsTranslated;
	}
	public void setTranslated(boolean isTranslated) {
		this.mIsTranslated = isTranslated;
	}
}
