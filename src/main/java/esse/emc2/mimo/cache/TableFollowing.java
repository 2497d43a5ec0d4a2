/*
 * Column names and CREATE statement for the following cache table. It repeats the follower layout
 * and adds profile colour, background image and tile columns, and its rows are keyed by the id and
 * uid pair.
 */
package esse.emc2.mimo.cache;

public class TableFollowing {
	public static final String TABLE_NAME = "followings";
	public static final String id = "id";
	public static final String uid = "uid";
	public static final String name = "name";
	public static final String followers_count = "followers_count";
	public static final String screen_name = "screen_name";
	public static final String description = "description";
	public static final String location = "location";
	public static final String dob = "dob";
	public static final String profile_image_url = "profile_image_url";
	public static final String blocked = "blocked";
	public static final String protect = "protect";
	public static final String url = "url";
	public static final String verified = "verified";
	public static final String gender = "gender";
	public static final String created_at = "created_at";
	public static final String friends_count = "friends_count";
	public static final String statuses_count = "statuses_count";
	/**
	 * These seven profile columns exist in the table but are not in AllColumns, so queries using
	 * that projection do not return them.
	 */
	public static final String profile_background_color = "profile_background_color";
	public static final String profile_background_image_url = "profile_background_image_url";
	public static final String profile_text_color = "profile_text_color";
	public static final String profile_link_color = "profile_link_color";
	public static final String profile_sidebar_fill_color = "profile_sidebar_fill_color";
	public static final String profile_sidebar_border_color = "profile_sidebar_border_color";
	public static final String profile_background_tile = "profile_background_tile";
	public static final String favourites_count = "favourites_count";
	public static final String utc_offset = "utc_offset";
	public static final String time_zone = "time_zone";

	/**
	 * Nineteen names in a fixed order, with neither uid nor the profile columns, so a cursor built
	 * from it has indexes 0 to 18, with id at 0 and time_zone at 18.
	 */
	public static final String[] AllColumns = new String[] {id, name, followers_count, screen_name, 
															description, location, dob,
															profile_image_url, blocked, protect, url,
															verified, gender, created_at, friends_count,
															statuses_count, favourites_count, utc_offset, time_zone};
	
	/**
	 * The composite primary key rejects a second row with the same id and uid unless the insert
	 * uses a conflict rule. The profile colours are declared TEXT and the tile flag BOOL.
	 */
	public static final String DATABASE_CREATE = "CREATE TABLE \"main\".\"" + TABLE_NAME + "\" ("
			+ "\"id\" INTEGER  NOT NULL , \"uid\" INTEGER NOT NULL, " 
			+ "\"name\" TEXT,"+ "\"followers_count\" INTEGER,"
			+ "\"screen_name\" TEXT,"+ "\"description\" TEXT,"
			+ "\"location\" TEXT,"+ "\"dob\" TEXT,"+ "\"profile_image_url\" TEXT,"
			+ "\"blocked\" BOOL,"+ "\"protect\" BOOL," + "\"url\" TEXT,"
			+ "\"verified\" BOOL,"+ "\"gender\" INTEGER,"+ "\"created_at\" TEXT,"
			+ "\"friends_count\" INTEGER,"+ "\"statuses_count\" INTEGER,"
			+ "\"profile_background_color\" TEXT,"+ "\"profile_background_image_url\" TEXT,"
			+ "\"profile_text_color\" TEXT,"+ "\"profile_link_color\" TEXT,"
			+ "\"profile_sidebar_fill_color\" TEXT,"+ "\"profile_sidebar_border_color\" TEXT,"
			+ "\"profile_background_tile\" BOOL,"+ "\"favourites_count\" INTEGER,"
			+ "\"utc_offset\" INTEGER," + "\"time_zone\" TEXT, PRIMARY KEY(\"id\", \"uid\")"
			+ ")";
}
