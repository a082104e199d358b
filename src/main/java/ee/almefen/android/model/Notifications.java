/*
 * Holds eight on/off preferences, one per kind of notification. Each starts as true, so every kind
 * is on until a setter turns it off.
 */
package ee.almefen.android.model;

public class Notifications {
	private boolean comment = true;
	private boolean follower = true;
	private boolean reply = true;
	private boolean mention = true;
	private boolean repost = true;
	/**
	 * Question, Newsletter and Feed are capitalised, so their setters take lowercase parameters
	 * and assign without this. Giving a parameter the field's exact name would shadow the field,
	 * and the assignment would no longer reach it.
	 */
	private boolean Question = true;
	private boolean Newsletter = true;
	private boolean Feed = true;
	public boolean isComment() {
		return comment;
	}
	public void setComment(boolean comment) {
		this.comment = comment;
	}
	public boolean isFollower() {
		return follower;
	}
	public void setFollower(boolean follower) {
		this.follower = follower;
	}
	public boolean isReply() {
		return reply;
	}
	public void setReply(boolean reply) {
		this.reply = reply;
	}
	public boolean isMention() {
		return mention;
	}
	public void setMention(boolean mention) {
		this.mention = mention;
	}
	public boolean isRepost() {
		return repost;
	}
	public void setRepost(boolean repost) {
		this.repost = repost;
	}
	public boolean isQuestion() {
		return Question;
	}
	public void setQuestion(boolean question) {
		Question = question;
	}
	public boolean isNewsletter() {
		return Newsletter;
	}
	public void setNewsletter(boolean newsletter) {
		Newsletter = newsletter;
	}
	public boolean isFeed() {
		return Feed;
	}
	public void setFeed(boolean feed) {
		Feed = feed;
	}
	
	
}
