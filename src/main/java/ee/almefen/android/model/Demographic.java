package ee.almefen.android.model;

/**
 * birthday is a yyyy-MM-dd text.
 */
public class Demographic {

	private String gender = null;
	private String birthday = null;

	public String getGender() {
		return gender;
	}
	public String getBirthday() {
		return birthday;
	}
}
