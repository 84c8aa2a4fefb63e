/*
 * String keys kept in one place, so each writer and reader of a value uses the same text.
 */
package lk.letsta.whitelabel.models;

public class Constants {
	public static final String COMING_FROM_PUSH_NOTIFICATION = "COMING_FROM_PUSH_NOTIFICATION";
	/**
	 * The stored text differs from the constant's name, so always compare through the constant.
	 */
	public static final String EXTRA_EXPIRED_SESSION = "IS_EXPIRED";
	public static final String EXTRA_DEFAULT_GREETING = "EXTRA_DEFAULT_GREETING";
	public static final String EXTRA_ORGANIZATION = "EXTRA_ORGANIZATION";
	public static final String EXTRA_URL = "EXTRA_URL";
	public static final String EXTRA_TITLE = "EXTRA_TITLE";
	public static final String EXTRA_PARENT_INQUIRY_ID = "EXTRA_PARENT_INQUIRY_ID";
	public static final String EXTRA_INQUIRY = "EXTRA_INQUIRY";
}
