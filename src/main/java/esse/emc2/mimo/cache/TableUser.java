/*
 * Holds the column names of a "user" table as string constants, an array listing every one of
 * them, and a CREATE TABLE statement built from those same constants. Callers can pass AllColumns
 * as a projection and DATABASE_CREATE to create the table, so each column name is written in one
 * place.
 */
package esse.emc2.mimo.cache;

public class TableUser {
	public final static String TABLE_NAME = "user";

	/**
	 * Primary key column; the schema declares it INTEGER NOT NULL, so a second row with the same
	 * id is rejected by the table.
	 */
	public final static String id = "id";
	public final static String name = "name";
	public final static String followers_count = "followers_count";
	public final static String screen_name = "screen_name";
	public final static String description = "description";
	public final static String location = "location";
	public final static String dob = "dob";
	public final static String profile_image_url = "profile_image_url";
	public final static String blocked = "blocked";
	public final static String url = "url";
	public final static String verified = "verified";
	public final static String gender = "gender";
	public final static String created_at = "created_at";
	public final static String friends_count = "friends_count";
	public final static String statuses_count = "statuses_count";
	public final static String favourites_count = "favourites_count";
	public final static String utc_offset = "utc_offset";
	public final static String time_zone = "time_zone";
	public final static String active_code = "active_code";
	public final static String oauth_token = "oauth_token";
	public final static String oauth_token_secret = "oauth_token_secret";
	public final static String notify_status = "notify_status";
	public final static String notify_interval = "notify_interval";
	public final static String instant_photo = "instant_photo";
	public final static String time_update = "time_update";

	/**
	 * Lists all 25 column constants in the same order as DATABASE_CREATE; adding a column needs a
	 * constant, an entry here and a clause below.
	 */
	public static final String[] AllColumns={id,name,followers_count,screen_name,description,location,dob,profile_image_url,
		blocked,url,verified,gender,created_at,friends_count,statuses_count,favourites_count,
		utc_offset,time_zone,active_code,oauth_token,oauth_token_secret,
		notify_status,notify_interval,instant_photo,time_update};

	/**
	 * Each fragment ends by opening the quote for the next name, so the text begins CREATE  TABLE
	 * "main"."user" ("id" INTEGER PRIMARY KEY  NOT NULL , "name" TEXT, and the time_update clause
	 * closes the list with a parenthesis and no trailing comma.
	 */
	public static final String DATABASE_CREATE="CREATE  TABLE \"main\".\""+TABLE_NAME+"\" (\""
			+id+"\" INTEGER PRIMARY KEY  NOT NULL , \""
			+name+"\" TEXT,\""
			+followers_count+"\" INTEGER,\""
			+screen_name+"\" TEXT,\""
			+description+"\" TEXT,\""
			+location+"\" TEXT,\""
			+dob+"\" TEXT,\""
			+profile_image_url+"\" TEXT,\""
			+blocked+"\" BOOL,\""
			+url+"\" TEXT,\""
			+verified+"\" BOOL,\""
			+gender+"\" INTEGER,\""
			+created_at+"\" TEXT,\""
			+friends_count+"\" INTEGER,\""
			+statuses_count+"\" INTEGER,\""
			+favourites_count+"\" INTEGER,\""
			+utc_offset+"\" INTEGER,\""
			+time_zone+"\" TEXT,\""
			+active_code+"\" TEXT,\""
			+oauth_token+"\" TEXT,\""
			+oauth_token_secret+"\" TEXT,\""
			+notify_status+"\" INTEGER,\""
			+notify_interval+"\" INTEGER,\""
			+instant_photo+"\" BOOL,\""
			+time_update+"\" INTEGER)";
}
