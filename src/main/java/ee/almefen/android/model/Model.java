/*
 * Builds one instance of each io class when constructed, handing each the same Context, and
 * exposes them as public fields so callers reach every service through one Model object.
 */
package ee.almefen.android.model;

import android.content.Context;

import ee.almefen.android.io.Accounts;
import ee.almefen.android.io.Channels;
import ee.almefen.android.io.Comments;
import ee.almefen.android.io.OAuth;
import ee.almefen.android.io.Questions;
import ee.almefen.android.io.Searchs;
import ee.almefen.android.io.Tags;
import ee.almefen.android.io.Users;
import ee.almefen.android.io.Voices;

public class Model {
	private Context mContext = null;
	
	/**
	 * Each field has the same name as its type. In an expression, a simple name such as Accounts
	 * resolves to the field rather than the type, so static members of these classes need a
	 * qualified type name inside this class.
	 */
	public OAuth OAuth = null;
	public Accounts Accounts = null;
	public Users Users = null;
	public Questions Questions = null;
	public Comments Comments = null;
	public Channels Channels = null;
	public Tags Tags = null;
	// fully qualified: this package has its own Notifications class
	public ee.almefen.android.io.Notifications Notifications = null;
	public Searchs Searchs = null;
	public Voices Voices = null;
	
	public Model(Context ctx) {
		mContext = ctx;
		OAuth = new OAuth(mContext);
		Accounts = new Accounts(mContext);
		Users = new Users(mContext);
		Questions = new Questions(mContext);
		Comments = new Comments(mContext);
		Searchs = new Searchs(mContext);
		Channels = new Channels(mContext);
		Tags = new Tags(mContext);
		Notifications = new ee.almefen.android.io.Notifications(mContext);
		Voices = new Voices(mContext);
	}

}
