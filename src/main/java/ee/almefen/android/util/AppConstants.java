/*
 * Defines string constants that name tabs: a group of four, then a group of three whose values
 * begin with tab_question_.
 */
package ee.almefen.android.util;

public class AppConstants {
	public static final String TAB_EXPLORE = "tab_explore";
	public static final String TAB_ASK = "tab_ask";
	public static final String TAB_ACTIVITY = "tab_activity";
	public static final String TAB_PROFILE = "tab_profile";

	/**
	 * Tabs for question lists, kept apart from the first group.
	 */
	public static final String TAB_QUESTION_FRIENDS = "tab_question_friends";
	public static final String TAB_QUESTION_HOT = "tab_question_hot";
	public static final String TAB_QUESTION_NEW = "tab_question_new";
}
