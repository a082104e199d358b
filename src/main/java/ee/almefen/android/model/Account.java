package ee.almefen.android.model;

/**
 * Account of the user. Fields set to -1 or null mean not yet set; coins, can_earn_coins and
 * credits have no initialiser and start at 0.
 */
public class Account {

	private int id = -1;
	private String username = null;
	private String name = null;
	private String email = null;
	private String image = null;
	private String bio = null;
	private Level level = null;
	private Demographic demographic = null;
	private String client = null;
	private int auth = -1;
	private Counters counters = null;
	private Settings settings = null;
	private int featured = -1;
	private int email_verified = -1;
	private String phone = null;
	private int premium = -1;
	private int customizer = -1;
	private int flags = -1;
	private int coins;
	private int can_earn_coins;
	private int credits;
	
	/**
	 * Auth codes. Account.userCan matches them exactly against the level's achieved list, and
	 * isAdmin and isBan compare getAuth() against them as thresholds.
	 */
	public final static int AUTH_BAN = 10; /* 10-19 : may comment/ polls & non-multiple questions */
	public final static int AUTH_OPIMATCH = 31 ; /* may create polls and non-multiple questions */
	public final static int AUTH_BINARY = 43; /* may use binary options */
	public final static int AUTH_CHANNEL_1 = 45; /* 40-49 : may create questions in selected channels */
	public final static int AUTH_MULTIPLE = 46; /* 40-49 : may create multiple questions */
	public final static int AUTH_CHANNEL_2 = 48; /* 40-49 : may create questions in selected channels */
	public final static int AUTH_CHANNEL_3 = 49; /* 40-49 : may create questions in selected channels */
	public final static int AUTH_LINK = 53; /* 50-59 : may add a link */
	/**
	 * Shares the value 53 with AUTH_LINK, so any check for a photo also passes for a link, and the
	 * other way round.
	 */
	public final static int AUTH_PHOTO = AUTH_LINK; /* 50-59 : may add a photo */
	public final static int AUTH_LOCATION = 54; /* 50-59 : may add a location */
	public final static int AUTH_STAR = 55; /* 50-59 : may vote with star */
	public final static int AUTH_NUMBER = 56; /* 50-59 : may vote with number */
	public final static int AUTH_ADMIN = 90; /* 90+ : may use admin feature*/
	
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
	public Level getLevel() {
		return level;
	}
	public void setLevel(Level level) {
		this.level = level;
	}
	public Demographic getDemographic() {
		return demographic;
	}
	public void setDemographic(Demographic demographic) {
		this.demographic = demographic;
	}
	public String getClient() {
		return client;
	}
	public void setClient(String client) {
		this.client = client;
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
	public Settings getSettings() {
		return settings;
	}
	public void setSettings(Settings settings) {
		this.settings = settings;
	}
	public int getFeatured() {
		return featured;
	}
	public void setFeatured(int featured) {
		this.featured = featured;
	}
	public int getCredits() {
		return credits;
	}
	public void setCredits(int credits) {
		this.credits = credits;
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
	public int getPremium() {
		return premium;
	}
	public void setPremium(int premium) {
		this.premium = premium;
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
	/**
	 * To be an admin it is needed to have 90+ authorisation
	 * 
	 * @return true if the user is an admin, otherwise false
	 */
	public boolean isAdmin() {
		// With auth unset (-1) this is false; any value from 90 up counts, for example 95.
		if(getAuth() >= AUTH_ADMIN)
			return true;
		else
			return false;
	}
	
	/**
	 * To be in ban need to be < 10
	 * 
	 * @return true is user is ban, otherwise false
	 */
	public boolean isBan() {
		// Any value below 10 counts as banned, including the unset default of -1, so a fresh
		// Account reports isBan() true until setAuth is called.
		if(getAuth() < AUTH_BAN)
			return true;
		else
			return false;
	}
	
	/**
	 * 
	 * @return true if user belong to auth_nb
	 */
	public boolean userCan(int auth_nb) {
		// Admins pass every code without the level being read. Anyone else passes only on an exact
		// match in the achieved list, not on a higher value. For example, with achieved {31, 53},
		// userCan(AUTH_PHOTO) is true because AUTH_PHOTO is 53, and userCan(AUTH_BINARY) is false.
		boolean belong = false;
		if(!isAdmin()) {
			// For a non-admin, the level and its achieved array must both be set, since neither is
			// checked here. An empty array gives false.
			for(int i : this.getLevel().getAchieved()) {
				if(i == auth_nb) {
					belong=true;
					break;
				}
			}
		} else
			belong = true;
		
		return belong;
	}
	public int getCoins() {
		return coins;
	}
	public void setCoins(int coins) {
		this.coins = coins;
	}
	public int getCan_earn_coins() {
		return can_earn_coins;
	}
	public void setCan_earn_coins(int can_earn_coins) {
		this.can_earn_coins = can_earn_coins;
	}	
}
