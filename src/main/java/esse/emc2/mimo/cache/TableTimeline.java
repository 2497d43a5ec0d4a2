/*
 * Column names, query projection and CREATE statement for the cached timeline. Each row holds one
 * post's fields plus a flattened copy of its author's profile in columns prefixed us, and rows are
 * keyed by the id and uid pair. The Java constants for the author fields keep an underscore after
 * us while the column strings do not, so code must use the constants rather than retype the names.
 */
package esse.emc2.mimo.cache;

public class TableTimeline {

	public static final String TABLE_NAME = "Timeline";
	/**
	 * id together with uid identifies a row, so the same id can be stored once per uid.
	 */
	public static final String id = "id";
	public static final String uid = "uid";
	public static final String text = "text";
	public static final String truncated = "truncated";
	public static final String orig_created_at = "orig_created_at";
	public static final String created_at = "created_at";
	public static final String in_reply_to_status_id = "in_reply_to_status_id";
	public static final String source = "source";
	public static final String in_reply_to_user_id = "in_reply_to_user_id";
	public static final String in_reply_to_screen_name = "in_reply_to_screen_name";
	public static final String favorited = "favorited";
	/**
	 * The value is upper case and matches the quoted column in DATABASE_CREATE; SQLite column
	 * names are not case-sensitive in any case.
	 */
	public static final String FILE_ATTACHMENT = "FILE_ATTACHMENT";
	public static final String location = "location";
	public static final String latitude = "latitude";
	public static final String liked_by = "liked_by";
	public static final String longitude = "longitude";
	public static final String like_cnt = "like_cnt";
	public static final String comment_cnt = "comment_cnt";
	public static final String text_time = "text_time";
	public static final String time = "time";
	public static final String fileType = "fileType";
	public static final String content_embed = "content_embed";
	/**
	 * Author profile columns; for example us_screen_name maps to the column usscreen_name.
	 */
	public static final String us_id = "usid";
	public static final String us_name = "usname";
	public static final String us_followers_count = "usfollowers_count";
	public static final String us_screen_name = "usscreen_name";
	public static final String us_description = "usdescription";
	public static final String us_location = "uslocation";
	public static final String us_dob = "usdob";
	public static final String us_profile_image_url = "usprofile_image_url";
	public static final String us_blocked = "usblocked";
	public static final String us_protect = "usprotect";
	public static final String us_url = "usurl";
	public static final String us_verified = "usverified";
	public static final String us_gender = "usgender";
	public static final String us_created_at = "uscreated_at";
	public static final String us_friends_count = "usfriends_count";
	public static final String us_statuses_count = "usstatuses_count";
	public static final String us_favourites_count = "usfavourites_count";
	public static final String us_utc_offset = "usutc_offset";
	public static final String us_time_zone = "ustime_zone";
	public static final String isgap = "isgap";
	
	// not columns of the table
	public static final String days_ago = "days_ago";
	/**
	 * Neither days_ago nor days_ago_en appears in DATABASE_CREATE or AllColumns, so they can only
	 * name values that come from somewhere other than this table.
	 */
	public static final String days_ago_en = "days_ago_en";
	
	/**
	 * Forty-one names: every created column except text_time, with uid at index 19 rather than
	 * next to id, so index-based reads must follow this array and not the CREATE order.
	 */
	public static final String[] AllColumns = new String[] {id, text, truncated, orig_created_at, created_at,
															in_reply_to_status_id, source, in_reply_to_user_id,
															in_reply_to_screen_name, favorited, FILE_ATTACHMENT,
															location, latitude,liked_by, longitude, like_cnt,
															comment_cnt, time, fileType, uid, us_id,
															us_name, us_followers_count, us_screen_name,
															us_description, us_location, us_dob, us_profile_image_url,
															us_blocked, us_protect, us_url, us_verified, us_gender,
															us_created_at, us_friends_count, us_statuses_count,
															us_favourites_count, us_utc_offset, us_time_zone, isgap, content_embed};
	
	/**
	 * Forty-two columns in all. latitude, longitude and in_reply_to_user_id are declared TEXT,
	 * while in_reply_to_status_id is INTEGER, so values read back keep those storage classes. The
	 * pair id and uid must be unique.
	 */
	public static final String DATABASE_CREATE =
		    "CREATE  TABLE \"main\".\"" + TABLE_NAME+"\" (" 
		    + "\"id\" INTEGER NOT NULL, \"uid\" INTEGER NOT NULL, "
		    + "\"text\" TEXT, "
		    + "\"truncated\" BOOL, " + "\"orig_created_at\" TEXT, "
		    + "\"created_at\" TEXT, " + "\"in_reply_to_status_id\" INTEGER, "
		    + "\"source\" TEXT, "+ "\"in_reply_to_user_id\" TEXT, "
		    + "\"in_reply_to_screen_name\" TEXT, "+ "\"favorited\" BOOL, "
		    + "\"FILE_ATTACHMENT\" TEXT, "+ "\"location\" TEXT, "
		    + "\"latitude\" TEXT, "+ "\"liked_by\" TEXT, "
		    + "\"longitude\" TEXT, "+ "\"like_cnt\" INTEGER, "
		    + "\"comment_cnt\" INTEGER, "+ "\"text_time\" INTEGER, "
		    + "\"time\" INTEGER, "
		    + "\"fileType\" INTEGER, "
		    + "\"usid\" INTEGER, "
		    + "\"usname\" TEXT,"
		    + "\"usfollowers_count\" INTEGER,"
		    + "\"usscreen_name\" TEXT,"
		    + "\"usdescription\" TEXT,"
		    + "\"uslocation\" TEXT,"
		    + "\"usdob\" TEXT,"
		    + "\"usprofile_image_url\" TEXT,"
		    + "\"usblocked\" BOOL,"
		    + "\"usprotect\" BOOL," 
		    + "\"usurl\" TEXT,"
		    + "\"usverified\" BOOL,"
		    + "\"usgender\" INTEGER,"
		    + "\"uscreated_at\" TEXT,"
		    + "\"usfriends_count\" INTEGER,"
		    + "\"usstatuses_count\" INTEGER,"
		    + "\"usfavourites_count\" INTEGER,"
		    + "\"usutc_offset\" INTEGER,"
		    + "\"ustime_zone\" TEXT,"
		    + "\"isgap\" BOOL,"
		    + "\"content_embed\" TEXT,"
		    + " PRIMARY KEY(\"id\", \"uid\")"+ ")";
}
