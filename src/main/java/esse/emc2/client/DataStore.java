/*
 * Defines the client's local SQLite schema and lets Android's SQLiteOpenHelper build or rebuild
 * it. Each table has a public name constant and a private CREATE statement. onCreate runs all
 * fifteen statements on a new database. onUpgrade drops all fifteen tables and then calls
 * onCreate. The helper opens the file lazily, so neither callback runs until something first asks
 * for a readable or writable database.
 */
package esse.emc2.client;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DataStore extends SQLiteOpenHelper {
	/**
	 * File name the helper opens in the app's database directory; a different name means a
	 * separate, empty database.
	 */
	public static final String DATABASE_NAME = "mimo";
	/**
	 * Each name is used in one CREATE string and one DROP statement, so renaming a constant
	 * changes both, and onUpgrade will no longer drop a table still stored under the previous
	 * name.
	 */
	public static final String DATABASE_TABLE_NAME_CELEBRITIES = "celebrities";
	public static final String DATABASE_TABLE_NAME_PROFILE = "profile";
	public static final String DATABASE_TABLE_NAME_UPDATE = "updates";
	public static final String DATABASE_TABLE_NAME_USER_UPDATE = "user_updates";
	public static final String DATABASE_TABLE_NAME_USER = "user";
	public static final String DATABASE_TABLE_NAME_ANSWER = "answers";
	public static final String DATABASE_TABLE_NAME_INCOME = "incomes";
	public static final String DATABASE_TABLE_NAME_OUTGOING = "outgoings";
	public static final String DATABASE_TABLE_NAME_SEARCH = "search";
	public static final String DATABASE_TABLE_NAME_LIKE = "likes";
	public static final String DATABASE_TABLE_NAME_RECEIVER = "receiver";
	public static final String DATABASE_TABLE_NAME_RECEIVER_MESSAGE = "receiver_message";
	public static final String DATABASE_TABLE_NAME_FOLLOWER_SERVER = "follower_server";
	public static final String DATABASE_TABLE_NAME_FOLLOWING_SERVER = "following_server";
	public static final String DATABASE_TABLE_NAME_HOT_UPDATES = "hot_updates";

	/**
	 * The helper compares this with the version stored in the file. If the stored value is lower,
	 * for example 14 against 15, it calls onUpgrade, so a schema change only reaches existing
	 * installs when this number is raised.
	 */
	private static final int DATABASE_VERSION = 15;

	/**
	 * No primary key and no NOT NULL columns, so repeated inserts add duplicate rows instead of
	 * replacing one.
	 */
	private static final String DATABASE_TABLE_CREATE_PROFILE = "CREATE TABLE "
			+ DATABASE_TABLE_NAME_PROFILE
			+ " (blocked INT, active_code TEXT, following INT, follow_on_sms INT, avatar_url TEXT, full_name TEXT, nick_name TEXT, "
			+ "location TEXT, description TEXT, birthday TEXT, num_updates INT, num_followings INT, num_followers INT, id INT);";

	/**
	 * Both columns are required, and with no key the same master_name and data pair can be stored
	 * more than once.
	 */
	private static final String DATABASE_TABLE_CREATE_SEARCH = "CREATE TABLE "
			+ DATABASE_TABLE_NAME_SEARCH
			+ " (master_name TEXT NOT NULL, "
			+ "data TEXT NOT NULL);";

	/**
	 * Keyed by (id, username), so one id can appear under several usernames, but inserting an
	 * existing pair violates the key unless the insert uses a replace or ignore conflict strategy.
	 */
	private static final String DATABASE_TABLE_CREATE_UPDATE = "CREATE TABLE "
			+ DATABASE_TABLE_NAME_UPDATE
			+ " (id INTEGER, avatar TEXT, fullname TEXT NOT NULL, "
			+ "nickname TEXT NOT NULL, status TEXT NOT NULL, datetime TEXT NOT NULL, "
			+ "createdtime TEXT NOT NULL, favorited INTEGER, master INTEGER, user_id INTEGER, fileattach TEXT, "
			+ "other_username TEXT, verified INTEGER, username TEXT NOT NULL, source TEXT, reply_name TEXT, reply_status_id INTEGER, "
			+ "location TEXT, latitude TEXT, longitude TEXT,liked_by TEXT,orig_created_at TEXT,"
			+ " PRIMARY KEY (id,username));";

	/**
	 * Same columns and key as updates, except that there is no liked_by column.
	 */
	private static final String DATABASE_TABLE_CREATE_ANSWER = "CREATE TABLE "
			+ DATABASE_TABLE_NAME_ANSWER
			+ " (id INTEGER, avatar TEXT, fullname TEXT NOT NULL, "
			+ "nickname TEXT NOT NULL, status TEXT NOT NULL, datetime TEXT NOT NULL, "
			+ "createdtime TEXT NOT NULL, favorited INTEGER, master INTEGER, user_id INTEGER, fileattach TEXT, "
			+ "other_username TEXT, verified INTEGER, username TEXT NOT NULL, source TEXT, reply_name TEXT, reply_status_id INTEGER, "
			+ "location TEXT, latitude TEXT, longitude TEXT, orig_created_at TEXT,"
			+ " PRIMARY KEY (id,username));";

	/**
	 * Smaller row layout keyed by (id, username); an insert fails if any NOT NULL column is
	 * missing.
	 */
	private static final String DATABASE_TABLE_CREATE_INCOME = "CREATE TABLE "
			+ DATABASE_TABLE_NAME_INCOME
			+ " (id INTEGER, avatar TEXT, fullname TEXT NOT NULL, "
			+ "nickname TEXT NOT NULL, status TEXT NOT NULL, "
			+ "createdtime TEXT NOT NULL, master INTEGER, user_id INTEGER, "
			+ "verified INTEGER, username TEXT NOT NULL, datetime TEXT NOT NULL,avatar_url INTEGER, PRIMARY KEY (id,username));";

	/**
	 * Same columns and key as the incomes table.
	 */
	private static final String DATABASE_TABLE_CREATE_OUTGOING = "CREATE TABLE "
			+ DATABASE_TABLE_NAME_OUTGOING
			+ " (id INTEGER, avatar TEXT, fullname TEXT NOT NULL, "
			+ "nickname TEXT NOT NULL, status TEXT NOT NULL, "
			+ "createdtime TEXT NOT NULL, master INTEGER, user_id INTEGER, "
			+ " verified INTEGER, username TEXT NOT NULL, datetime TEXT NOT NULL,avatar_url INTEGER, PRIMARY KEY (id,username));";

	/**
	 * Has the updates columns plus a required mastername, but no primary key, so nothing rejects a
	 * repeated id and mastername.
	 */
	private static final String DATABASE_TABLE_CREATE_CELEBRITIES = "CREATE TABLE "
			+ DATABASE_TABLE_NAME_CELEBRITIES
			+ " (id INTEGER, avatar TEXT, fullname TEXT NOT NULL, "
			+ "nickname TEXT NOT NULL, status TEXT NOT NULL, datetime TEXT NOT NULL, "
			+ "createdtime TEXT NOT NULL, favorited INTEGER, master INTEGER, user_id INTEGER, fileattach TEXT, "
			+ "other_username TEXT, verified INTEGER, username TEXT NOT NULL, source TEXT, reply_name TEXT, reply_status_id INTEGER, "
			+ "location TEXT, latitude TEXT, longitude TEXT,liked_by TEXT,orig_created_at TEXT,"
			+ " mastername TEXT NOT NULL);";

	/**
	 * Same (id, username) key as updates, and like answers it has no liked_by column.
	 */
	private static final String DATABASE_TABLE_CREATE_LIKE = "CREATE TABLE "
			+ DATABASE_TABLE_NAME_LIKE
			+ " (id INTEGER, avatar TEXT, fullname TEXT NOT NULL, "
			+ "nickname TEXT NOT NULL, status TEXT NOT NULL, datetime TEXT NOT NULL, "
			+ "createdtime TEXT NOT NULL, favorited INTEGER, master INTEGER, user_id INTEGER, fileattach TEXT, "
			+ "other_username TEXT, verified INTEGER, username TEXT NOT NULL, source TEXT, reply_name TEXT, reply_status_id INTEGER, "
			+ "location TEXT, latitude TEXT, longitude TEXT, orig_created_at INTEGER,"
			+ " PRIMARY KEY (id,username));";

	/**
	 * Stores the avatar itself as a BLOB; because nickname is part of the key, two rows can share
	 * id and username if their nicknames differ.
	 */
	private static final String DATABASE_TABLE_CREATE_RECEIVER = "CREATE TABLE "
		+ DATABASE_TABLE_NAME_RECEIVER 
		+ " (id INTEGER, avatar BLOB, fullname TEXT NOT NULL, nickname TEXT NOT NULL, username TEXT NOT NULL, verified INTEGER,"
		+ " PRIMARY KEY (id,nickname,username));";

	/**
	 * Same columns and key as the receiver table, but holds its own separate rows.
	 */
	private static final String DATABASE_TABLE_CREATE_RECEIVER_MESSAGE = "CREATE TABLE "
		+ DATABASE_TABLE_NAME_RECEIVER_MESSAGE
		+ " (id INTEGER, avatar BLOB, fullname TEXT NOT NULL, nickname TEXT NOT NULL, username TEXT NOT NULL, verified INTEGER,"
		+ " PRIMARY KEY (id,nickname,username));";

	/**
	 * Like answers, but keyed by (id, username, nickname), so one id and username pair can appear
	 * once for each nickname.
	 */
	private static final String DATABASE_TABLE_CREATE_USER_UPDATE = "CREATE TABLE "
		+ DATABASE_TABLE_NAME_USER_UPDATE
		+ " (id INTEGER, avatar TEXT, fullname TEXT NOT NULL, "
		+ "nickname TEXT NOT NULL, status TEXT NOT NULL, datetime TEXT NOT NULL, "
		+ "createdtime TEXT NOT NULL, favorited INTEGER, master INTEGER, user_id INTEGER, fileattach TEXT, "
		+ "other_username TEXT, verified INTEGER, username TEXT NOT NULL, source TEXT, reply_name TEXT, reply_status_id INTEGER, "
		+ "location TEXT, latitude TEXT, longitude TEXT,orig_created_at TEXT,"
		+ " PRIMARY KEY (id,username,nickname));";

	/**
	 * Holds image bytes per id; the key (id, avatar_url) allows one row for each distinct
	 * avatar_url under the same id.
	 */
	private static final String DATABASE_TABLE_CREATE_USER = "CREATE TABLE "
		+ DATABASE_TABLE_NAME_USER
		+ " (id INTEGER, avatar BLOB, avatar_url TEXT,"
		+ " PRIMARY KEY (id,avatar_url));";

	/**
	 * Only master_user is required, and with no key, duplicate friend rows are not rejected.
	 */
	private static final String DATABASE_TABLE_CREATE_FOLLOWER_SERVER = "CREATE TABLE "
		+ DATABASE_TABLE_NAME_FOLLOWER_SERVER
		+ " (friend_user_name TEXT, friend_avatar TEXT, friend_full_name TEXT, master_user TEXT NOT NULL);";

	/**
	 * Same four columns as follower_server, also without a key.
	 */
	private static final String DATABASE_TABLE_CREATE_FOLLOWING_SERVER = "CREATE TABLE "
		+ DATABASE_TABLE_NAME_FOLLOWING_SERVER
		+ " (friend_user_name TEXT, friend_avatar TEXT, friend_full_name TEXT, master_user TEXT NOT NULL);";

	/**
	 * Same definition as celebrities, under its own table name.
	 */
	private static final String DATABASE_TABLE_CREATE_HOT_UPDATES = "CREATE TABLE "
		+ DATABASE_TABLE_NAME_HOT_UPDATES
		+ " (id INTEGER, avatar TEXT, fullname TEXT NOT NULL, "
		+ "nickname TEXT NOT NULL, status TEXT NOT NULL, datetime TEXT NOT NULL, "
		+ "createdtime TEXT NOT NULL, favorited INTEGER, master INTEGER, user_id INTEGER, fileattach TEXT, "
		+ "other_username TEXT, verified INTEGER, username TEXT NOT NULL, source TEXT, reply_name TEXT, reply_status_id INTEGER, "
		+ "location TEXT, latitude TEXT, longitude TEXT,liked_by TEXT,orig_created_at TEXT,"
		+ " mastername TEXT NOT NULL);";

	/**
	 * A null factory selects the default cursor factory; the constructor does not create or open
	 * the file.
	 */
	public DataStore(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// None of these statements uses IF NOT EXISTS, so this must only run on a database without
		// these tables; the helper runs it in a transaction, so a failing statement leaves no
		// partial schema.
		db.execSQL(DATABASE_TABLE_CREATE_PROFILE);
		db.execSQL(DATABASE_TABLE_CREATE_SEARCH);
		db.execSQL(DATABASE_TABLE_CREATE_UPDATE);
		db.execSQL(DATABASE_TABLE_CREATE_ANSWER);
		db.execSQL(DATABASE_TABLE_CREATE_INCOME);
		db.execSQL(DATABASE_TABLE_CREATE_OUTGOING);
		db.execSQL(DATABASE_TABLE_CREATE_LIKE);
		db.execSQL(DATABASE_TABLE_CREATE_RECEIVER);
		db.execSQL(DATABASE_TABLE_CREATE_RECEIVER_MESSAGE);
		db.execSQL(DATABASE_TABLE_CREATE_USER_UPDATE);
		db.execSQL(DATABASE_TABLE_CREATE_USER);
		db.execSQL(DATABASE_TABLE_CREATE_FOLLOWER_SERVER);
		db.execSQL(DATABASE_TABLE_CREATE_FOLLOWING_SERVER);
		db.execSQL(DATABASE_TABLE_CREATE_HOT_UPDATES);
		db.execSQL(DATABASE_TABLE_CREATE_CELEBRITIES);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.e("DataStore", "upgrade database");
		// IF EXISTS lets the drops succeed on an older file that lacks some tables; dropping
		// discards every stored row, whatever oldVersion is.
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_NAME_PROFILE);
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_NAME_SEARCH);
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_NAME_UPDATE);
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_NAME_ANSWER);
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_NAME_INCOME);
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_NAME_OUTGOING);
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_NAME_LIKE);
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_NAME_RECEIVER);
		db.execSQL("DROP TABLE IF EXISTS "
				+ DATABASE_TABLE_NAME_RECEIVER_MESSAGE);
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_NAME_USER_UPDATE);
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_NAME_USER);
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_NAME_FOLLOWER_SERVER);
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_NAME_FOLLOWING_SERVER);
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_NAME_HOT_UPDATES);
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_NAME_CELEBRITIES);
		
		// Rebuilding through onCreate makes an upgraded schema match a fresh install, so any table
		// dropped above must also be created there.
		onCreate(db);
	}
}
