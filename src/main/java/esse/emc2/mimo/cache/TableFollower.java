/*
 * Names the columns of the follower cache table and holds its CREATE statement. Each row is keyed
 * by the pair id and uid, so the same id can appear once per uid. The column constants match the
 * quoted names in DATABASE_CREATE, and AllColumns is a ready projection for queries.
 */
package esse.emc2.mimo.cache;

public class TableFollower {
	/**
	 * Used by both DATABASE_CREATE and the helper's DROP statement, so editing it renames the
	 * table in both places.
	 */
	public static final String TABLE_NAME = "folowers";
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
	public static final String favourites_count = "favourites_count";
	public static final String utc_offset = "utc_offset";
	public static final String time_zone = "time_zone";

	/**
	 * Lists every created column except uid, in the order given here, so cursors read by index
	 * follow this order, with id at 0 and time_zone at 18.
	 */
	public static final String[] AllColumns = new String[] {id, name, followers_count, screen_name, 
															description, location, dob,
															profile_image_url, blocked, protect, url,
															verified, gender, created_at, friends_count,
															statuses_count, favourites_count, utc_offset, time_zone};
	
	public static final String DATABASE_CREATE = "CREATE TABLE \"main\".\"" + TABLE_NAME + "\" ( "
			+ "\"id\" INTEGER  NOT NULL , \"uid\" INTEGER NOT NULL, "
			+ "\"name\" TEXT," + "\"followers_count\" INTEGER," 
			+ "\"screen_name\" TEXT," + "\"description\" TEXT," 
			+ "\"location\" TEXT," + "\"dob\" TEXT," + "\"profile_image_url\" TEXT," 
			+ "\"blocked\" BOOL," + "\"protect\" BOOL," + "\"url\" TEXT,"
			+ "\"verified\" BOOL," + "\"gender\" INTEGER," + "\"created_at\" TEXT,"
			+ "\"friends_count\" INTEGER," + "\"statuses_count\" INTEGER,"
			+ "\"favourites_count\" INTEGER," + "\"utc_offset\" INTEGER,"
			+ "\"time_zone\" TEXT, PRIMARY KEY(\"id\", \"uid\")" 
			+ ")";
}
