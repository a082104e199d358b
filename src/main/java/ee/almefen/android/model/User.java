/*
 * Holds one user's profile, ids on two social networks, counters and the values following, number
 * and vote, with a getter and setter per field and no logic. Unlike Account, level is a plain int
 * and there are no permission helpers; permission checks live in Account and UserAuthorisation.
 */
package ee.almefen.android.model;

public class User {

	private int id = -1;
	private String username = null;
	private String name = null;
	private String email = null;
	private String image = null;
	private String bio = null;
	/**
	 * An int here, whereas Account holds a Level object with an achieved array, so code moving
	 * data between the two cannot copy this field directly.
	 */
	private int level = -1;
	private Demographic demographic = null;
	/**
	 * Both social ids start at 0, not -1 like the other numeric fields, so an unset id reads as 0.
	 */
	private long facebook_id = 0;
	private int facebook_opengraph = -1;
	/**
	 * setTwitter_id takes an int that is widened to this long field, so only ids that fit in an
	 * int can be set through it; setFacebook_id takes a long.
	 */
	private long twitter_id = 0;
	private int auth = -1;
	private Counters counters = null;
	private int featured = -1;
	private int email_verified = -1;
	private String phone = null;
	private int customizer = -1;
	private int flags = -1;
	/**
	 * Has no initialiser, so it starts as false by Java's default.
	 */
	private boolean following;
	private int number = -1;
	/**
	 * A float, read back as -1f until setVote runs.
	 */
	private float vote = -1f;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getImage() {
		return image;
	}
	public void setImage(String image) {
		this.image = image;
	}
	public String getBio() {
		return bio;
	}
	public void setBio(String bio) {
		this.bio = bio;
	}
	public int getLevel() {
		return level;
	}
	public void setLevel(int level) {
		this.level = level;
	}
	public Demographic getDemographic() {
		return demographic;
	}
	public void setDemographic(Demographic demographic) {
		this.demographic = demographic;
	}
	public long getFacebook_id() {
		return facebook_id;
	}
	public void setFacebook_id(long facebook_id) {
		this.facebook_id = facebook_id;
	}
	public int getFacebook_opengraph() {
		return facebook_opengraph;
	}
	public void setFacebook_opengraph(int facebook_opengraph) {
		this.facebook_opengraph = facebook_opengraph;
	}
	public long getTwitter_id() {
		return twitter_id;
	}
	public void setTwitter_id(int twitter_id) {
		this.twitter_id = twitter_id;
	}
	public int getAuth() {
		return auth;
	}
	public void setAuth(int auth) {
		this.auth = auth;
	}
	public Counters getCounters() {
		return counters;
	}
	public void setCounters(Counters counters) {
		this.counters = counters;
	}
	public int getFeatured() {
		return featured;
	}
	public void setFeatured(int featured) {
		this.featured = featured;
	}
	public int getEmail_verified() {
		return email_verified;
	}
	public void setEmail_verified(int email_verified) {
		this.email_verified = email_verified;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public int getCustomizer() {
		return customizer;
	}
	public void setCustomizer(int customizer) {
		this.customizer = customizer;
	}
	public int getFlags() {
		return flags;
	}
	public void setFlags(int flags) {
		this.flags = flags;
	}
	public boolean isFollowing() {
		return following;
	}
	public void setFollowing(boolean following) {
		this.following = following;
	}
	public int getNumber() {
		return number;
	}
	public void setNumber(int number) {
		this.number = number;
	}
	public float getVote() {
		return vote;
	}
	public void setVote(float vote) {
		this.vote = vote;
	}
}
