/*
 * Opens the local SQLite cache file and builds its six tables: follower and following lists, a
 * user table, the timeline, a mention table and unregistered accounts. Four schemas come from the
 * Table classes and two are inline SQL here.
 */
package esse.emc2.mimo.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class MimoDatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "mimooffline.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade the next time an older file is
	 * opened.
	 */
	private static final int DATABASE_VERSION = 3;

	public MimoDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(TableFollower.DATABASE_CREATE);
		database.execSQL(TableFollowing.DATABASE_CREATE);
		database.execSQL("CREATE  TABLE \"main\".\"user\" (\"id\" INTEGER PRIMARY KEY  NOT NULL , \"name\" TEXT,\"followers_count\" INTEGER,\"screen_name\" TEXT,\"description\" TEXT,\"location\" TEXT,\"dob\" TEXT,\"profile_image_url\" TEXT,\"blocked\" BOOL,\"url\" TEXT,\"verified\" BOOL,\"gender\" INTEGER,\"created_at\" TEXT,\"friends_count\" INTEGER,\"statuses_count\" INTEGER,\"favourites_count\" INTEGER,\"utc_offset\" INTEGER,\"time_zone\" TEXT,\"active_code\" TEXT,\"oauth_token\" TEXT,\"oauth_token_secret\" TEXT,\"notify_status\" INTEGER,\"notify_interval\" INTEGER,\"instant_photo\" BOOL,\"time_update\" INTEGER)");
		database.execSQL(TableTimeline.DATABASE_CREATE);
		database.execSQL(TableMostMetion.DATABASE_CREATE);
		database.execSQL("CREATE  TABLE \"main\".\"user_unregis\" (\"id\" INTEGER PRIMARY KEY  NOT NULL , \"screen_name\" TEXT,\"oauth_token\" TEXT,\"oauth_token_secret\" TEXT)");
	}

	/**
	 * Any version change drops every table, including the two inline ones named literally, and
	 * then rebuilds them, so all cached rows are lost. The drop list must cover the same tables
	 * that onCreate creates.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TableFollower.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + TableFollowing.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS user");
		db.execSQL("DROP TABLE IF EXISTS " + TableTimeline.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + TableMostMetion.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS user_unregis");
		onCreate(db);
	}
}
