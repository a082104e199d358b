package ee.almefen.android.model;

/**
 * Same auth codes as Account. AUTH_PHOTO here is the literal 53 rather than an alias of AUTH_LINK,
 * so both classes must be kept in step by hand.
 */
public class UserAuthorisation {

	public final static int AUTH_BAN = 10; /* 10-19 : may comment/ polls & non-multiple questions */
	public final static int AUTH_OPIMATCH = 31 ; /* may create polls and non-multiple questions */
	public final static int AUTH_BINARY = 43; /* may use binary options */
	public final static int AUTH_CHANNEL_1 = 45; /* 40-49 : may create questions in selected channels */
	public final static int AUTH_MULTIPLE = 46; /* 40-49 : may create multiple questions */
	public final static int AUTH_CHANNEL_2 = 48; /* 40-49 : may create questions in selected channels */
	public final static int AUTH_CHANNEL_3 = 49; /* 40-49 : may create questions in selected channels */
	public final static int AUTH_LINK = 53; /* 50-59 : may add a link */
	public final static int AUTH_PHOTO = 53; /* 50-59 : may add a photo */
	public final static int AUTH_LOCATION = 54; /* 50-59 : may add a location */
	public final static int AUTH_STAR = 55; /* 50-59 : may vote with star */
	public final static int AUTH_NUMBER = 56; /* 50-59 : may vote with number */
	public final static int AUTH_ADMIN = 90; /* 90+ : may use admin feature*/
	/**
	 * Upper bound of the 0-19 range.
	 */
	public final static int AUTH_ALL = 19; /* 0-19: character & Icon authorisation */
	
	/**
	 * 
	 * @param userlevel int of user to check
	 * @param level_check int to check if userlevel belong to.
	 * @return true is userlevel is >= to level check 
	 */
	public static boolean userCan(int userlevel, int level_check) {
		// A threshold check, unlike Account.userCan, which needs an exact match in the achieved
		// list. For example, userCan(46, AUTH_BINARY) is true since 46 >= 43, userCan(42, 43) is
		// false, and the unset auth of -1 fails every code from 0 up.
		return (userlevel >= level_check);
	}

}
