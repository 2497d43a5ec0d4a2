/*
 * Caches account, follower, following, mention and post data for this app in a local SQLite
 * database, and converts between its rows and UserDetailItem or UserTimeline objects. A single
 * writable handle opened in the constructor serves every method until destroy closes the helper.
 * Writes build ContentValues field by field, usually inside a begin, mark-successful, end
 * transaction. They either try insert and fall back to update when an isUpdate flag is set, or try
 * update and insert when no row matched. Reads rebuild objects from cursor columns by position, so
 * the index used for each field must follow the order of the matching Table*.AllColumns array.
 */
package esse.emc2.mimo.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import esse.emc2.mimo.data.dataitem.UserDetailItem;
import esse.emc2.mimo.data.dataitem.UserTimeline;
import esse.emc2.util.FileType;
import esse.emc2.util.TimeText;

import java.util.ArrayList;

/**
 * Every method works on the one connection held in db. The cursors returned by getListUser(String)
 * and getListUserFollower stay open and must be closed by the caller. Every other read closes its
 * cursor before returning.
 */
public class MimoDatabase {
	
	/**
	 * Owns the open connection. clearDB reuses its onUpgrade, and destroy closes the connection
	 * through it.
	 */
	private MimoDatabaseHelper helper;
	/**
	 * Writable handle fetched once in the constructor and shared by all methods. Reads use it too,
	 * so no separate readable handle is kept.
	 */
	private SQLiteDatabase db;
	
	/**
	 * Opening happens eagerly. getWritableDatabase creates or upgrades the file through the helper
	 * if needed, so constructing this object can touch disk.
	 */
	public MimoDatabase(Context context){
        helper = new MimoDatabaseHelper(context);
        db = helper.getWritableDatabase();
    }
	
	public void clearDB() {
        // Passes the live handle and the version pair 0 to 1 to the helper's onUpgrade, so
        // clearing does exactly what that upgrade path does to the tables.
        helper.onUpgrade(db, 0, 1);
    }
	
	/**
	 * Builds a cursor of people found in either the folowers or followings table, across every
	 * uid, for display lists. The id column is renamed _id, which Android cursor adapters require.
	 */
	public Cursor getListUser(String name) {
		// UNION drops rows whose id, name and screen_name are all identical. GROUP BY id then
		// folds rows that share an id but differ in name into one row per id. The word final is
		// only the alias of the subquery.
		String request = "Select id as _id, name, screen_name from (Select id, name, screen_name from folowers union Select id, name, screen_name from followings) "
				+ " final group by id";
		String[] args = null;
		// A non-null name turns into a prefix match on screen_name in both tables. For example,
		// "ann" is bound as "ann%" to both placeholders, and SQLite LIKE ignores ASCII case. A
		// null name lists everyone.
		if (name != null) {
			request = "Select id as _id, name, screen_name from (Select id, name, screen_name from folowers where screen_name like ?"
					+ " union Select id, name, screen_name from followings where screen_name like ?"
					+ ") " + " final group by id";
			args = new String[] { name + "%", name + "%" };
		}
		// The cursor is handed back unclosed. The caller owns it and must close it.
		Cursor c = db.rawQuery(request, args);
		return c;
	}
	
	/**
	 * Returns an open cursor over the followers cached for one uid, optionally narrowed to screen
	 * names starting with name. The caller must close it.
	 */
	public Cursor getListUserFollower(String name, int uid) {
		// uid is an int, so concatenating it yields only digits and an optional minus sign. The
		// name filter still goes through a bound argument.
		String request = "Select id as _id, name, screen_name from folowers where uid = " + uid;
		String[] args = null;
		if (name != null) {
			request = "Select id as _id, name, screen_name from folowers where screen_name like ?"
					+ " and uid = " + uid;
			args = new String[] { name + "%" };
		}
		Cursor c = db.rawQuery(request, args);
		return c;
	}
	
	/**
	 * Returns true when at least one followings row pairs person id with owner uid. The count is
	 * read before the cursor is closed.
	 */
	public boolean isFollowing(int id, int uid) {
		Cursor c = db.query("followings", new String[] { "id" }, "id"
				+ " = " + id + " and " + "uid" + "=" + uid, null, null, null, null);
		int count = c.getCount();
		c.close();
		return count > 0 ? true : false;
	}
	
	/**
	 * Same test as isFollowing, against the folowers table.
	 */
	public boolean isFollower(int id, int uid) {
		Cursor c = db.query("folowers", new String[] { "id" }, "id"
				+ " = " + id + " and " + "uid" + "=" + uid, null, null, null, null);
		int count = c.getCount();
		c.close();
		return count > 0 ? true : false;
	}
	
	/**
	 * Removes every follower row cached for this uid. The two-argument overload further down
	 * removes a single one.
	 */
	public void deleteFollower(int uid){
		String whereClause = "uid=?";
		String whereArgs[] = new String[] { "" + uid };
		// The begin, mark-successful, end sequence commits the delete. Without
		// setTransactionSuccessful, endTransaction would roll it back.
		db.beginTransaction();
		db.delete("folowers", whereClause, whereArgs);
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Removes every followings row cached for this uid.
	 */
	public void deleteFollowing(int uid){
		String whereClause = "uid=?";
		String whereArgs[] = new String[] { "" + uid };
		db.beginTransaction();
		db.delete("followings", whereClause, whereArgs);
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Writes each item as a follower of uid in one transaction, so the whole batch commits
	 * together at endTransaction. An empty array commits nothing.
	 */
	public void insertFollowers(UserDetailItem[] data, int uid, boolean isUpdate) {
		db.beginTransaction();
		for (UserDetailItem obj : data) {
			ContentValues value = new ContentValues();
			value.put("id", obj.id);
			value.put("uid", uid);
			value.put("name", obj.name);
			value.put("followers_count", obj.followers_count);
			value.put("screen_name", obj.screen_name);
			value.put("description", obj.description);
			value.put("location", obj.location);
			value.put("dob", obj.dob);
			value.put("profile_image_url", obj.profile_image_url);
			value.put("blocked", obj.blocked);
			value.put("protect", obj.protect);
			value.put("url", obj.url);
			value.put("verified", obj.verified);
			value.put("gender", obj.gender);
			value.put("created_at", obj.created_at);
			value.put("friends_count", obj.friends_count);
			value.put("statuses_count", obj.statuses_count);
			value.put("favourites_count", obj.favourites_count);
			value.put("utc_offset", obj.utc_offset);
			value.put("time_zone", obj.time_zone);

			
			// SQLiteDatabase.insert returns -1 when the row cannot be added, for example on a key
			// conflict. Only then, and only when isUpdate is true, the row matching both id and
			// uid is overwritten. With isUpdate false, such items are skipped.
			if (db.insert("folowers", null, value) == -1 && isUpdate) {
				String whereClause = "id= ? and uid= ?";
				String whereArgs[] = new String[] { obj.id + "", uid + "" };
				db.update("folowers", value, whereClause, whereArgs);
			}
		}
		
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	
	/**
	 * Mirror of insertFollowers for the followings table, with the same insert-then-update rule
	 * keyed on id and uid.
	 */
	public void insertFollowing(UserDetailItem[] data, int uid, boolean isUpdate) {
		db.beginTransaction();
		for (UserDetailItem obj : data) {
			ContentValues value = new ContentValues();
			value.put("id", obj.id);
			value.put("uid", uid);
			value.put("name", obj.name);
			value.put("followers_count", obj.followers_count);
			value.put("screen_name", obj.screen_name);
			value.put("description", obj.description);
			value.put("location", obj.location);
			value.put("dob", obj.dob);
			value.put("profile_image_url", obj.profile_image_url);
			value.put("blocked", obj.blocked);
			value.put("protect", obj.protect);
			value.put("url", obj.url);
			value.put("verified", obj.verified);
			value.put("gender", obj.gender);
			value.put("created_at", obj.created_at);
			value.put("friends_count", obj.friends_count);
			value.put("statuses_count", obj.statuses_count);
			value.put("favourites_count", obj.favourites_count);
			value.put("utc_offset", obj.utc_offset);
			value.put("time_zone", obj.time_zone);

			
			// A failed insert leads to an update only when isUpdate is set. Otherwise the existing
			// row stays as it was.
			if (db.insert("followings", null, value) == -1 && isUpdate) {
				String whereClause = "id=? and uid=?";
				String whereArgs[] = new String[] { obj.id + "", uid + "" };
				db.update("followings", value, whereClause, whereArgs);
			}
		}
		
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Stores full account records, including oauth_token, oauth_token_secret and notification
	 * settings, in the user table. All items are written in one transaction.
	 */
	public void insertUser(UserDetailItem[] data, boolean isUpdate) {
		db.beginTransaction();
		for (UserDetailItem obj : data) {
			ContentValues value = new ContentValues();
			value.put("id", obj.id);
			value.put("name", obj.name);
			value.put("followers_count", obj.followers_count);
			value.put("screen_name", obj.screen_name);
			value.put("description", obj.description);
			value.put("location", obj.location);
			value.put("dob", obj.dob);
			value.put("profile_image_url", obj.profile_image_url);
			value.put("blocked", obj.blocked);
			value.put("url", obj.url);
			value.put("verified", obj.verified);
			value.put("gender", obj.gender);
			value.put("created_at", obj.created_at);
			value.put("friends_count", obj.friends_count);
			value.put("statuses_count", obj.statuses_count);
			value.put("favourites_count", obj.favourites_count);
			value.put("utc_offset", obj.utc_offset);
			value.put("time_zone", obj.time_zone);
			value.put("active_code", obj.active_code);
			value.put("oauth_token", obj.oauth_token);
			value.put("oauth_token_secret", obj.oauth_token_secret);
			value.put("notify_status", obj.notify_status);
			value.put("notify_interval", obj.notify_interval);
			value.put("instant_photo", obj.instant_photo);
			
			// Unlike the follower tables, user rows are matched on id alone, so a failed insert
			// overwrites the row with that id when isUpdate is set.
			if (db.insert("user", null, value) == -1 && isUpdate) {
				String whereClause = "id=?";
				String whereArgs[] = new String[] { obj.id + "" };
				db.update("user", value, whereClause, whereArgs);
			}
		}
		
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Copies profile and settings fields into the user row whose id equals the id argument. The
	 * oauth tokens are left out, so stored credentials are kept.
	 */
	public void updateUser(UserDetailItem[] data, int id){
		db.beginTransaction();
		for (UserDetailItem obj : data) {
			ContentValues value = new ContentValues();
			// The values carry obj.id, so the matched row takes on obj.id as its id. With several
			// items, each one looks for a row still holding the id argument.
			value.put("id", obj.id);
			value.put("name", obj.name);
			value.put("followers_count", obj.followers_count);
			value.put("screen_name", obj.screen_name);
			value.put("description", obj.description);
			value.put("location", obj.location);
			value.put("dob", obj.dob);
			value.put("profile_image_url", obj.profile_image_url);
			value.put("blocked", obj.blocked);
			value.put("url", obj.url);
			value.put("verified", obj.verified);
			value.put("gender", obj.gender);
			value.put("created_at", obj.created_at);
			value.put("friends_count", obj.friends_count);
			value.put("statuses_count", obj.statuses_count);
			value.put("favourites_count", obj.favourites_count);
			value.put("utc_offset", obj.utc_offset);
			value.put("time_zone", obj.time_zone);
			value.put("active_code", obj.active_code);
			value.put("notify_status", obj.notify_status);
			value.put("notify_interval", obj.notify_interval);
			value.put("instant_photo", obj.instant_photo);
			
			// The match uses the id parameter rather than obj.id, so every item in data targets
			// the same row.
			String whereClause = "id = ?";
			String whereArgs[] = new String[] { id + "" };
			// An exception thrown by update is dropped, and the loop goes on to the next item
			// within the same transaction.
			try {
				db.update("user", value, whereClause, whereArgs);
			} catch (Exception e) {
			}
		}
		
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Upserts each item as a follower of uid. It tries an update first and inserts only when no
	 * row changed, so existing rows are refreshed rather than skipped.
	 */
	public void updateFollowers(UserDetailItem[] data, int uid) {
		db.beginTransaction();
		for (UserDetailItem obj : data) {
			ContentValues value = new ContentValues();
			value.put("uid", uid);
			value.put("id", obj.id);
			value.put("name", obj.name);
			value.put("followers_count", obj.followers_count);
			value.put("screen_name", obj.screen_name);
			value.put("description", obj.description);
			value.put("location", obj.location);
			value.put("dob", obj.dob);
			value.put("profile_image_url", obj.profile_image_url);
			value.put("blocked", obj.blocked);
			value.put("protect", obj.protect);
			value.put("url", obj.url);
			value.put("verified", obj.verified);
			value.put("gender", obj.gender);
			value.put("created_at", obj.created_at);
			value.put("friends_count", obj.friends_count);
			value.put("statuses_count", obj.statuses_count);
			value.put("favourites_count", obj.favourites_count);
			value.put("utc_offset", obj.utc_offset);
			value.put("time_zone", obj.time_zone);
			
			// The match is on id and uid, so rows with this id under other uids are left alone,
			// and insert runs only when this uid has no row with the id.
			String whereClause = "id=? and uid=?";
			String whereArgs[] = new String[] { obj.id + "", uid + "" };
			// update returns the number of rows changed. Zero means this uid has no row for obj.id
			// yet, so the same values are inserted instead.
			if (db.update("folowers", value, whereClause, whereArgs) == 0) {
				db.insert("folowers", null, value);
			}
		}
		
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Followings counterpart of updateFollowers, using the same update-first upsert.
	 */
	public void updateFollowing(UserDetailItem[] data, int uid) {
		db.beginTransaction();
		for (UserDetailItem obj : data) {
			ContentValues value = new ContentValues();
			value.put("uid", uid);
			value.put("id", obj.id);
			value.put("name", obj.name);
			value.put("followers_count", obj.followers_count);
			value.put("screen_name", obj.screen_name);
			value.put("description", obj.description);
			value.put("location", obj.location);
			value.put("dob", obj.dob);
			value.put("profile_image_url", obj.profile_image_url);
			value.put("blocked", obj.blocked);
			value.put("protect", obj.protect);
			value.put("url", obj.url);
			value.put("verified", obj.verified);
			value.put("gender", obj.gender);
			value.put("created_at", obj.created_at);
			value.put("friends_count", obj.friends_count);
			value.put("statuses_count", obj.statuses_count);
			value.put("favourites_count", obj.favourites_count);
			value.put("utc_offset", obj.utc_offset);
			value.put("time_zone", obj.time_zone);
			
			
			// As in updateFollowers, the match is on id and uid, so only this uid's followings row
			// with this id is overwritten.
			String whereClause = "id=? and uid=?";
			String whereArgs[] = new String[] { obj.id + "", uid + "" };
			
			// A zero update count means the pair is new, so the values are inserted as a fresh
			// row.
			if (db.update("followings", value, whereClause, whereArgs) == 0) {
				db.insert("followings", null, value);
			}
		}
	
		db.setTransactionSuccessful();
		db.endTransaction();
			
	}
	
	/**
	 * Upserts full account records keyed on obj.id and stamps each one with time_update.
	 */
	public void updateUser(UserDetailItem[] data) {
		db.beginTransaction();
		// One timestamp is taken before the loop, so every item in a batch gets the same
		// time_update value.
		long time = System.currentTimeMillis();
		for (UserDetailItem obj : data) {
			ContentValues value = new ContentValues();
			value.put("time_update", time);
			value.put("id", obj.id);
			value.put("name", obj.name);
			value.put("followers_count", obj.followers_count);
			value.put("screen_name", obj.screen_name);
			value.put("description", obj.description);
			value.put("location", obj.location);
			value.put("dob", obj.dob);
			value.put("profile_image_url", obj.profile_image_url);
			value.put("blocked", obj.blocked);
			value.put("url", obj.url);
			value.put("verified", obj.verified);
			value.put("gender", obj.gender);
			value.put("created_at", obj.created_at);
			value.put("friends_count", obj.friends_count);
			value.put("statuses_count", obj.statuses_count);
			value.put("favourites_count", obj.favourites_count);
			value.put("utc_offset", obj.utc_offset);
			value.put("time_zone", obj.time_zone);
			value.put("active_code", obj.active_code);
			// A null token is left out of the values. An UPDATE only touches the columns it is
			// given, so a stored token survives a refresh whose item has none.
			if (obj.oauth_token != null)
				value.put("oauth_token", obj.oauth_token);
			if (obj.oauth_token_secret != null)
				value.put("oauth_token_secret", obj.oauth_token_secret);
			value.put("notify_interval", obj.notify_interval);
			value.put("notify_status", obj.notify_status);
			value.put("instant_photo", obj.instant_photo);
			String whereClause = "id=?";
			String whereArgs[] = new String[] { obj.id + "" };
			// Update first, then insert when no row has obj.id. Either way the account ends up
			// stored.
			if (db.update("user", value, whereClause, whereArgs) == 0) {
				db.insert("user", null, value);
			}
		}
		
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Looks up a cached follower by screen name, in any uid, and returns the first match or null.
	 */
	public UserDetailItem getFollowerByScreenName(String screenName) {
		Cursor c = db.query("folowers", TableFollower.AllColumns, "screen_name"
				+ " like ?", new String[] { String.valueOf(screenName) }, null, null, null);
		UserDetailItem obj = null;
		// Only the first matching row is read. Later rows with the same screen name are ignored.
		if (c.moveToFirst()) {
			obj = new UserDetailItem();
			obj.id = c.getInt(0);
			obj.name = c.getString(1);
			obj.followers_count = c.getInt(2);
			obj.screen_name = c.getString(3);
			obj.description = c.getString(4);
			obj.location = c.getString(5);
			obj.dob = c.getString(6);
			obj.profile_image_url = c.getString(7);
			// Boolean columns come back as integers, and only 1 is read as true, matching how
			// ContentValues stores true.
			obj.blocked = c.getInt(8) == 1 ? true : false;
			obj.protect = c.getInt(9) == 1 ? true : false;
			obj.url = c.getString(10);
			obj.verified = c.getInt(11) == 1 ? true : false;
			obj.gender = c.getInt(12);
			obj.created_at = c.getString(13);
			obj.friends_count = c.getInt(14);
			obj.statuses_count =c.getInt(15);
			obj.favourites_count = c.getInt(16);
			obj.utc_offset = c.getString(17);
			obj.time_zone = c.getString(18);
			
		}
		c.close();
		return obj;
		
	}
	
	/**
	 * Same lookup as getFollowerByScreenName, against the followings table.
	 */
	public UserDetailItem getFollowingByScreenName(String screenName) {
		Cursor c = db.query("followings", TableFollowing.AllColumns, "screen_name"
				+ " like ?", new String[] { String.valueOf(screenName) }, null, null, null);
		UserDetailItem obj = null;
		if (c.moveToFirst()) {
			obj = new UserDetailItem();
			obj.id = c.getInt(0);
			obj.name = c.getString(1);
			obj.followers_count = c.getInt(2);
			obj.screen_name = c.getString(3);
			obj.description = c.getString(4);
			obj.location = c.getString(5);
			obj.dob = c.getString(6);
			obj.profile_image_url = c.getString(7);
			obj.blocked = c.getInt(8) == 1 ? true : false;
			obj.protect = c.getInt(9) == 1 ? true : false;
			obj.url = c.getString(10);
			obj.verified = c.getInt(11) == 1 ? true : false;
			obj.gender = c.getInt(12);
			obj.created_at = c.getString(13);
			obj.friends_count = c.getInt(14);
			obj.statuses_count =c.getInt(15);
			obj.favourites_count = c.getInt(16);
			obj.utc_offset = c.getString(17);
			obj.time_zone = c.getString(18);
			
		}
		c.close();
		return obj;
		
	}
	
	/**
	 * Loads one account row by id, or returns null when none exists.
	 */
	public UserDetailItem getUserById(int id) {
		Cursor c = db.query("user", TableUser.AllColumns, "id" + " = "
				+ id, null, null, null, null);

		UserDetailItem obj = null;
		if (c.moveToFirst()) {
			obj = new UserDetailItem();
			obj.id = c.getInt(0);
			obj.name = c.getString(1);
			obj.followers_count = c.getInt(2);
			obj.screen_name = c.getString(3);
			obj.description = c.getString(4);
			obj.location = c.getString(5);
			obj.dob = c.getString(6);
			obj.profile_image_url = c.getString(7);
			obj.blocked = c.getInt(8) == 1 ? true : false;
			// The user table has no protect column in this layout, so indices from here on are one
			// lower than in the follower readers. For example, url is 9 here but 10 there.
			obj.url = c.getString(9);
			obj.verified = c.getInt(10) == 1 ? true : false;
			obj.gender = c.getInt(11);
			obj.created_at = c.getString(12);
			obj.friends_count = c.getInt(13);
			obj.statuses_count = c.getInt(14);
			obj.favourites_count = c.getInt(15);
			obj.utc_offset = c.getString(16);
			obj.time_zone = c.getString(17);
			obj.active_code = c.getString(18);
			obj.oauth_token = c.getString(19);
			obj.oauth_token_secret = c.getString(20);
			obj.notify_status = c.getInt(21);
			obj.notify_interval = c.getInt(22);
			obj.instant_photo = c.getInt(23) == 1 ? true : false;
			// Index 24 holds time_update, the stamp written by updateUser(UserDetailItem[]).
			obj.time_update = c.getLong(24);
		}
		c.close();
		return obj;
	}
	
	/**
	 * Returns every stored account, sorted by screen_name A to Z, marking the one whose id is
	 * idActive. An empty table yields an empty array, not null.
	 */
	public UserDetailItem[] getListUser(int idActive) {
		Cursor c = db.query("user", TableUser.AllColumns, null, null, null, null,
				"screen_name" + " ASC");
		// The array is sized from the row count before reading, so it is filled exactly once per
		// row.
		UserDetailItem[] arrUser = new UserDetailItem[c.getCount()];
		int i = 0;
		while (c.moveToNext()) {
			UserDetailItem obj = new UserDetailItem();
			obj.id = c.getInt(0);
			// At most one account is flagged, since rows are keyed on id. If idActive matches
			// none, all are inactive.
			if (obj.id == idActive) {
				obj.is_active = true;
			} else {
				obj.is_active = false;
			}
			obj.name = c.getString(1);
			obj.followers_count = c.getInt(2);
			obj.screen_name = c.getString(3);
			obj.description = c.getString(4);
			obj.location = c.getString(5);
			obj.dob = c.getString(6);
			obj.profile_image_url = c.getString(7);
			obj.blocked = c.getInt(8) == 1 ? true : false;
			obj.url = c.getString(9);
			obj.verified = c.getInt(10) == 1 ? true : false;
			obj.gender = c.getInt(11);
			obj.created_at = c.getString(12);
			obj.friends_count = c.getInt(13);
			obj.statuses_count = c.getInt(14);
			obj.favourites_count = c.getInt(15);
			obj.utc_offset = c.getString(16);
			obj.time_zone = c.getString(17);
			obj.active_code = c.getString(18);
			obj.oauth_token = c.getString(19);
			obj.oauth_token_secret = c.getString(20);
			obj.notify_status = c.getInt(21);
			obj.notify_interval = c.getInt(22);
			obj.instant_photo = c.getInt(23) == 1 ? true : false;
			obj.time_update = c.getLong(24);

			
			arrUser[i] = obj;
			i++;
		}
		c.close();
		return arrUser;
	}
	
	/**
	 * Returns all followers cached for uid as a full array, reading the same 19 column positions
	 * as the other follower readers.
	 */
	public UserDetailItem[] getListFollowers(int uid) {
		Cursor c = db.query("folowers", TableFollowing.AllColumns, "uid"
				+ "=" + uid, null, null, null, null);
		UserDetailItem[] arrFollowers = new UserDetailItem[c.getCount()];
		int i = 0;
		while (c.moveToNext()) {
			UserDetailItem obj = new UserDetailItem();
			obj.id = c.getInt(0);
			obj.name = c.getString(1);
			obj.followers_count = c.getInt(2);
			obj.screen_name = c.getString(3);
			obj.description = c.getString(4);
			obj.location = c.getString(5);
			obj.dob = c.getString(6);
			obj.profile_image_url = c.getString(7);
			obj.blocked = c.getInt(8) == 1 ? true : false;
			obj.protect = c.getInt(9) == 1 ? true : false;
			obj.url = c.getString(10);
			obj.verified = c.getInt(11) == 1 ? true : false;
			obj.gender = c.getInt(12);
			obj.created_at = c.getString(13);
			obj.friends_count = c.getInt(14);
			obj.statuses_count = c.getInt(15);
			obj.favourites_count = c.getInt(16);
			obj.utc_offset = c.getString(17);
			obj.time_zone = c.getString(18);
			arrFollowers[i] = obj;
			i++;
		}
		c.close();
		return arrFollowers;
	}
	
	/**
	 * Suggests followers whose screen_name or name starts with screenName, returning only id, name
	 * and screen_name.
	 */
	public ArrayList<UserDetailItem> getListFollowersForMention(int uid, String screenName) {
		Cursor c = db.query("folowers", new String[] { "id", "name", "screen_name" }, "screen_name"
				+ " like ? or "+  "name"
				+ " like ?", new String[] { screenName + "%", screenName + "%" }, null, null, null);
		// An empty result returns null rather than an empty list, so callers must check for null.
		if (c.getCount() != 0) {
			ArrayList<UserDetailItem> arrFollowers = new ArrayList<UserDetailItem>();
			while (c.moveToNext()) {
				UserDetailItem obj = new UserDetailItem();
				obj.id = c.getInt(0);
				obj.name = c.getString(1);
				obj.screen_name = c.getString(2);
				arrFollowers.add(obj);
			}
			c.close();
			return arrFollowers;
		} else {
			c.close();
			return null;
		}
	}
	
	/**
	 * Followings counterpart of getListFollowersForMention, with the same prefix match and
	 * null-on-empty result.
	 */
	public ArrayList<UserDetailItem> getListFollowingsForMention(int uid, String screenName) {
		Cursor c = db.query("followings", new String[] { "id", "name", "screen_name" }, "screen_name"
				+ " like ? or "+  "name"
				+ " like ?", new String[] { screenName + "%", screenName + "%" }, null, null, null);
		if (c.getCount() != 0) {
			ArrayList<UserDetailItem> arrFollowings = new ArrayList<UserDetailItem>();
			while (c.moveToNext()) {
				UserDetailItem obj = new UserDetailItem();
				obj.id = c.getInt(0);
				obj.name = c.getString(1);
				obj.screen_name = c.getString(2);
				arrFollowings.add(obj);
			}
			c.close();
			return arrFollowings;
		} else {
			c.close();
			return null;
		}
	}
	
	/**
	 * Returns all followings cached for uid and marks each item as following.
	 */
	public UserDetailItem[] getListFollowing(int uid) {
		Cursor c = db.query("followings", TableFollowing.AllColumns, "uid"
				+ "=" + uid, null, null, null, null);
		UserDetailItem[] arrFollowing = new UserDetailItem[c.getCount()];
		int i = 0;
		while (c.moveToNext()) {
			UserDetailItem obj = new UserDetailItem();
			obj.id = c.getInt(0);
			obj.name = c.getString(1);
			obj.followers_count = c.getInt(2);
			obj.screen_name = c.getString(3);
			obj.description = c.getString(4);
			obj.location = c.getString(5);
			obj.dob = c.getString(6);
			obj.profile_image_url = c.getString(7);
			obj.blocked = c.getInt(8) == 1 ? true : false;
			obj.protect = c.getInt(9) == 1 ? true : false;
			obj.url = c.getString(10);
			obj.verified = c.getInt(11) == 1 ? true : false;
			obj.gender = c.getInt(12);
			obj.created_at = c.getString(13);
			obj.friends_count = c.getInt(14);
			obj.statuses_count = c.getInt(15);
			obj.favourites_count = c.getInt(16);
			obj.utc_offset = c.getString(17);
			obj.time_zone = c.getString(18);

			// Every row in this table is someone uid follows, so the flag is set without any
			// lookup.
			obj.following = true;
			arrFollowing[i] = obj;
			i++;
		}
		c.close();
		return arrFollowing;
	}
	
	/**
	 * Stores mention entries with their mention count, keyed on id. All items are written in one
	 * transaction.
	 */
	public void insertMention(UserDetailItem[] data, boolean isUpdate) {
		db.beginTransaction();
		for (UserDetailItem obj : data) {
			ContentValues value = new ContentValues();
			value.put("id", obj.id);
			value.put("name", obj.name);
			value.put("screen_name", obj.screen_name);
			value.put("mention", obj.mention);
			// When insert fails and isUpdate is set, the row with this id gets the new name,
			// screen_name and count.
			if (db.insert("mention", null, value) == -1 && isUpdate) {

				String whereClause = "id=?";
				String whereArgs[] = new String[] { obj.id + "" };
				db.update("mention", value, whereClause, whereArgs);
			}
		}
		
		db.setTransactionSuccessful();
		db.endTransaction();
		
	}
	
	/**
	 * Reads back every mention row in table order, four columns per item.
	 */
	public UserDetailItem[] getListMention() {
		Cursor c = db.query("mention", TableMostMetion.AllColumns, null, null, null, null, null);
		UserDetailItem[] arrMention = new UserDetailItem[c.getCount()];
		int i = 0;
		while (c.moveToNext()) {
			UserDetailItem obj = new UserDetailItem();
			obj.id = c.getInt(0);
			obj.name = c.getString(1);
			obj.screen_name = c.getString(2);
			obj.mention = c.getInt(3);
			arrMention[i] = obj;
			i++;
		}
		c.close();
		return arrMention;
	}
	
	/**
	 * Counts cached followers for uid by fetching the matching rows and reading the cursor's row
	 * count.
	 */
	public int getFollowersCount(int uid) {
		Cursor c = db.query("folowers", null, "uid"
				+ "=" + uid, null, null, null, null);

		int count = c.getCount();
		c.close();
		return count;
	}
	
	/**
	 * Counts cached followings for uid in the same way.
	 */
	public int getFollowingCount(int uid) {
		Cursor c = db.query("followings", null, "uid"
				+ "=" + uid, null, null, null, null);

		int count = c.getCount();
		c.close();
		return count;
	}
	
	/**
	 * Stores posts in the Timeline table for owner uid, flattening each post's author into the
	 * us-prefixed columns.
	 */
	public void insertTimeline(UserTimeline[] data, int uid, boolean isUpdated) {

		// The clause is built once and reused for every item. Only its arguments change per post.
		String whereClause = "id" + "=? and " + "uid" + " =?";

		for (UserTimeline utl : data) {
			// Each post gets its own transaction, so a batch commits one post at a time rather
			// than all at once.
			db.beginTransaction();
			ContentValues value = new ContentValues();
			value.put("id", utl.id);
			value.put("uid", uid);
			value.put("text", utl.text);
			value.put("truncated", utl.truncated);
			value.put("orig_created_at", utl.orig_created_at);
			value.put("created_at", utl.created_at);
			value.put("in_reply_to_status_id", utl.in_reply_to_status_id);
			value.put("source", utl.source);
			value.put("in_reply_to_user_id", utl.in_reply_to_user_id);
			value.put("in_reply_to_screen_name", utl.in_reply_to_screen_name);
			
			value.put("favorited", utl.favorited);
			value.put("FILE_ATTACHMENT", utl.FILE_ATTACHMENT);
			value.put("location", utl.location);
			value.put("latitude", utl.latitude);
			value.put("liked_by", utl.liked_by);
			value.put("longitude", utl.longitude);
			value.put("like_cnt", utl.like_cnt);
			value.put("comment_cnt", utl.comment_cnt);
			value.put("time", utl.time);
			value.put("fileType", utl.fileType);

			// Each post's user must be set. Its fields are dereferenced right away to fill the
			// author columns.
			UserDetailItem udi = utl.user;

			value.put("usid", udi.id);
			value.put("usname", udi.name);
			value.put("usfollowers_count", udi.followers_count);
			value.put("usscreen_name", udi.screen_name);
			value.put("usdescription", udi.description);
			value.put("uslocation", udi.location);
			value.put("usdob", udi.dob);
			value.put("usprofile_image_url", udi.profile_image_url);
			value.put("usblocked", udi.blocked);
			value.put("usprotect", udi.protect);
			value.put("usurl", udi.url);
			value.put("usverified", udi.verified);
			value.put("usgender", udi.gender);
			value.put("uscreated_at", udi.created_at);
			value.put("usfriends_count", udi.friends_count);
			value.put("usstatuses_count", udi.statuses_count);
			value.put("usfavourites_count", udi.favourites_count);
			value.put("usutc_offset", udi.utc_offset);
			value.put("ustime_zone", udi.time_zone);

			// isgap marks a post as the edge of a gap in the cached timeline. getTimeline reads it
			// back to decide where to stop.
			value.put("isgap", utl.isGap);
			value.put("content_embed", utl.content_embed);

			// A failed insert is turned into an update of the row matching both the post id and
			// uid, but only when isUpdated is true.
			if (db.insert("Timeline", null, value) == -1 && isUpdated) {

				String whereArg[] = new String[] { utl.id + "", uid + "" };
				db.update("Timeline", value, whereClause, whereArg);
			}

			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}
	
	/**
	 * Sets the blocked flag on every cached post whose author id equals the argument, across all
	 * owners.
	 */
	public void updateTimeline(int uid, boolean isBlock) {
		db.beginTransaction();
		ContentValues val = new ContentValues();
		val.put("usblocked", isBlock);
		// The argument is matched against usid, the author column, not the owner uid column.
		String whereClause = "usid" + "=?";
		String whereArg[] = new String[] { uid + "" };
		db.update("Timeline", val, whereClause, whereArg);
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Pages through uid's cached posts from newest to oldest, starting strictly before fromTime. A
	 * fromTime of 0 starts from the newest. The page holds at most limit posts.
	 */
	public ArrayList<UserTimeline> getTimeline(long fromTime, int uid, int limit) {
		String where;
		// Zero is the signal for no lower bound, so the first page starts from the newest post.
		if (fromTime == 0)
			where = "uid" + "=" + uid;
		else
			where = "time" + "<" + fromTime + " and " + "uid" + "=" + uid;
		Cursor c = db.query("Timeline", TableTimeline.AllColumns,
				where, null, null, null, "time" + " DESC");
		ArrayList<UserTimeline> arr = new ArrayList<UserTimeline>();
		int count = 0;
		int max = limit;
		// tmp keeps the position of the first gap row seen, and st counts how many gap rows have
		// been read back to back from there.
		int tmp = -1;
		int st = 0;
		// stop after the limit or once two consecutive gap rows are read
		while (c.moveToNext() && count < max && st < 2) {
			UserTimeline utl = new UserTimeline();
			utl.id = c.getInt(0);
			utl.text = c.getString(1);
			utl.truncated = c.getInt(2) == 1 ? true : false;
			utl.orig_created_at = c.getString(3);
			utl.created_at = c.getString(4);
			utl.in_reply_to_status_id = c.getInt(5);
			utl.source = c.getString(6);
			utl.in_reply_to_user_id = c.getString(7);
			utl.in_reply_to_screen_name = c.getString(8);
			utl.favorited = c.getInt(9) == 1 ? true : false;
			utl.FILE_ATTACHMENT = c.getString(10);
			utl.location = c.getString(11);
			utl.latitude = c.getString(12);
			utl.liked_by = c.getString(13);
			utl.longitude = c.getString(14);
			utl.like_cnt = c.getInt(15);
			utl.comment_cnt = c.getInt(16);
			utl.time = c.getLong(17);
			utl.fileType = c.getInt(18);

			UserDetailItem udi = new UserDetailItem();
			udi.id = c.getInt(20);
			udi.name = c.getString(21);
			udi.followers_count = c.getInt(22);
			udi.screen_name = c.getString(23);
			udi.description = c.getString(24);
			udi.location = c.getString(25);
			udi.dob = c.getString(26);
			udi.profile_image_url = c.getString(27);
			udi.blocked = c.getInt(28) == 1 ? true : false;
			udi.protect = c.getInt(29) == 1 ? true : false;
			udi.url = c.getString(30);
			udi.verified = c.getInt(31) == 1 ? true : false;
			udi.gender = c.getInt(32);
			udi.created_at = c.getString(33);
			udi.friends_count = c.getInt(34);
			udi.statuses_count = c.getInt(35);
			udi.favourites_count = c.getInt(36);
			udi.utc_offset = c.getString(37);
			udi.time_zone = c.getString(38);

			utl.isGap = c.getInt(39) == 1 ? true : false;
			utl.content_embed = c.getString(40);
			// A first gap at position 3 sets tmp to 3 and st to 1. A gap at 4 then raises st to 2,
			// and the loop ends after adding it. A gap at 7 instead resets st to 1, since tmp
			// stays at 3.
			if (utl.isGap) {
				if (tmp == -1) {
					tmp = count;
					if (count == max) max++;
					st++;
				} else {
					if (tmp == (count - 1)) {
						st++;
					} else {
						st = 1;
					}
				}
			}
			utl.user = udi;
			// The time read from the row is replaced by the value TimeText derives from
			// created_at, along with the two days-ago texts.
			TimeText tt = new TimeText();
			tt.convertDaysAgo(utl.created_at);
			utl.days_ago = tt.days_ago;
			utl.days_ago_en = tt.days_ago_en;
			utl.time = tt.time;

			// fileType is recomputed from the attachment URL, replacing the stored value read
			// above.
			utl.fileType = FileType.getUrlFileType(utl.FILE_ATTACHMENT);
			arr.add(utl);
			count++;
		}
		c.close();

		if (limit == max - 1) {
			if (!arr.get(limit).isGap) arr.remove(limit);
		}

		return arr;
	}
	
	/**
	 * Returns the oldest post of uid at or after fromTime, or the newest overall when fromTime is
	 * 0. Returns null when there is none.
	 */
	public UserTimeline getTimelineAfterTime(long fromTime, int uid) {
		// The time bound is inclusive here, so a post stamped exactly at fromTime can be returned.
		String where;
		String where2 = "time" + ">=" + fromTime;
		if (fromTime == 0)
			where = "uid" + "=" + uid;
		else
			where = where2 + " and " + "uid" + "=" + uid;
		Cursor c = db.query("Timeline", TableTimeline.AllColumns,
				where, null, null, null, "time" + (fromTime == 0 ? " DESC" : " ASC"));
		UserTimeline utl = null;

		if (c.moveToFirst()) {
			utl = new UserTimeline();
			utl.id = c.getInt(0);
			utl.text = c.getString(1);
			utl.truncated = c.getInt(2) == 1 ? true : false;
			utl.orig_created_at = c.getString(3);
			utl.created_at = c.getString(4);
			utl.in_reply_to_status_id = c.getInt(5);
			utl.source = c.getString(6);
			utl.in_reply_to_user_id = c.getString(7);
			utl.in_reply_to_screen_name = c.getString(8);
			utl.favorited = c.getInt(9) == 1 ? true : false;
			utl.FILE_ATTACHMENT = c.getString(10);
			utl.location = c.getString(11);
			utl.latitude = c.getString(12);
			utl.liked_by = c.getString(13);
			utl.longitude = c.getString(14);
			utl.like_cnt = c.getInt(15);
			utl.comment_cnt = c.getInt(16);
			utl.time = c.getLong(17);
			utl.fileType = c.getInt(18);

			UserDetailItem udi = new UserDetailItem();
			udi.id = c.getInt(20);
			udi.name = c.getString(21);
			udi.followers_count = c.getInt(22);
			udi.screen_name = c.getString(23);
			udi.description = c.getString(24);
			udi.location = c.getString(25);
			udi.dob = c.getString(26);
			udi.profile_image_url = c.getString(27);
			udi.blocked = c.getInt(28) == 1 ? true : false;
			udi.protect = c.getInt(29) == 1 ? true : false;
			udi.url = c.getString(30);
			udi.verified = c.getInt(31) == 1 ? true : false;
			udi.gender = c.getInt(32);
			udi.created_at = c.getString(33);
			udi.friends_count = c.getInt(34);
			udi.statuses_count = c.getInt(35);
			udi.favourites_count = c.getInt(36);
			udi.utc_offset = c.getString(37);
			udi.time_zone = c.getString(38);

			utl.isGap = c.getInt(39) == 1 ? true : false;
			utl.content_embed = c.getString(40);
			utl.user = udi;

		}
		c.close();

		return utl;
	}
	
	/**
	 * Returns uid's newest post stamped strictly before beforeTime, or the newest overall when
	 * beforeTime is 0. It returns null when there is none.
	 */
	public UserTimeline getTimelineBeforeTime(long beforeTime, int uid) {
		String where;
		String where2 = "time" + "<" + beforeTime;
		if (beforeTime == 0)
			where = "uid" + "=" + uid;
		else
			where = "time" + "<" + beforeTime + " and " + "uid" + "=" + uid;
		Cursor c = db.query("Timeline", TableTimeline.AllColumns,
				where, null, null, null, "time" + " DESC");
		UserTimeline utl = null;
	
		if (c.moveToFirst()) {
			utl = new UserTimeline();
			utl.id = c.getInt(0);
			utl.text = c.getString(1);
			utl.truncated = c.getInt(2) == 1 ? true : false;
			utl.orig_created_at = c.getString(3);
			utl.created_at = c.getString(4);
			utl.in_reply_to_status_id = c.getInt(5);
			utl.source = c.getString(6);
			utl.in_reply_to_user_id = c.getString(7);
			utl.in_reply_to_screen_name = c.getString(8);
			utl.favorited = c.getInt(9) == 1 ? true : false;
			utl.FILE_ATTACHMENT = c.getString(10);
			utl.location = c.getString(11);
			utl.latitude = c.getString(12);
			utl.liked_by = c.getString(13);
			utl.longitude = c.getString(14);
			utl.like_cnt = c.getInt(15);
			utl.comment_cnt = c.getInt(16);
			utl.time = c.getLong(17);
			utl.fileType = c.getInt(18);

			UserDetailItem udi = new UserDetailItem();
			udi.id = c.getInt(20);
			udi.name = c.getString(21);
			udi.followers_count = c.getInt(22);
			udi.screen_name = c.getString(23);
			udi.description = c.getString(24);
			udi.location = c.getString(25);
			udi.dob = c.getString(26);
			udi.profile_image_url = c.getString(27);
			udi.blocked = c.getInt(28) == 1 ? true : false;
			udi.protect = c.getInt(29) == 1 ? true : false;
			udi.url = c.getString(30);
			udi.verified = c.getInt(31) == 1 ? true : false;
			udi.gender = c.getInt(32);
			udi.created_at = c.getString(33);
			udi.friends_count = c.getInt(34);
			udi.statuses_count = c.getInt(35);
			udi.favourites_count = c.getInt(36);
			udi.utc_offset = c.getString(37);
			udi.time_zone = c.getString(38);

			utl.isGap = c.getInt(39) == 1 ? true : false;
			utl.content_embed = c.getString(40);
			utl.user = udi;
		}
		c.close();
	
		return utl;
	}
	
	/**
	 * Sets one account's location, inserting a row built from val alone when no row has this id.
	 */
	public void updateUserLocation(String value, int id) {
		db.beginTransaction();
		ContentValues val = new ContentValues();
		val.put("location", value);
		String whereClause = "id" + "=?";
		String whereArg[] = new String[] { id + "" };
		// An update count of zero triggers the insert. The inserted values hold only the location
		// column.
		if (db.update("user", val, whereClause, whereArg) == 0) {
			db.insert("user", null, val);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Same update-or-insert pattern as updateUserLocation, for the gender code.
	 */
	public void updateUserGender(int value, int id) {
		db.beginTransaction();
		
		ContentValues val = new ContentValues();
		val.put("gender", value);
		String whereClause = "id" + "=?";
		String whereArg[] = new String[] { id + "" };
		if (db.update("user", val, whereClause, whereArg) == 0) {
			db.insert("user", null, val);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Unlike its sibling setters, this one only updates. When no row has the id, nothing is
	 * written.
	 */
	public void updateUserFullname(String value, int id) {
		db.beginTransaction();
		
		ContentValues val = new ContentValues();
		val.put("name", value);
		String whereClause = "id" + "=?";
		String whereArg[] = new String[] { id + "" };
		db.update("user", val, whereClause, whereArg);
		
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Same update-or-insert pattern, for the dob column.
	 */
	public void updateUserDOB(String value, int id) {
		db.beginTransaction();
		
		ContentValues val = new ContentValues();
		val.put("dob", value);
		String whereClause = "id" + "=?";
		String whereArg[] = new String[] { id + "" };
		if (db.update("user", val, whereClause, whereArg) == 0) {
			db.insert("user", null, val);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Same update-or-insert pattern, storing the text in the description column.
	 */
	public void updateUserBio(String value, int id) {
		db.beginTransaction();
		
		ContentValues val = new ContentValues();
		val.put("description", value);
		String whereClause = "id" + "=?";
		String whereArg[] = new String[] { id + "" };
		if (db.update("user", val, whereClause, whereArg) == 0) {
			db.insert("user", null, val);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Generic setter that writes value into the column named by key. key must name an existing
	 * user column, or update fails.
	 */
	public void updateUserbyKeyValue(String key, String value, int id) {
		db.beginTransaction();
		
		ContentValues val = new ContentValues();
		// key goes in as a column name, not a bound value, so it is part of the SQL that SQLite
		// checks.
		val.put(key, value);
		String whereClause = "id" + "=?";
		String whereArg[] = new String[] { id + "" };
		if (db.update("user", val, whereClause, whereArg) == 0) {
			db.insert("user", null, val);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Boolean variant. ContentValues stores true as 1 and false as 0, matching the == 1 reads
	 * elsewhere.
	 */
	public void updateUserbyKeyValue(String key, boolean value, int id) {
		db.beginTransaction();
		
		ContentValues val = new ContentValues();
		val.put(key, value);
		String whereClause = "id" + "=?";
		String whereArg[] = new String[] { id + "" };
		if (db.update("user", val, whereClause, whereArg) == 0) {
			db.insert("user", null, val);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Integer variant of the same update-or-insert setter.
	 */
	public void updateUserbyKeyValue(String key, int value, int id) {
		db.beginTransaction();
		
		ContentValues val = new ContentValues();
		val.put(key, value);
		String whereClause = "id" + "=?";
		String whereArg[] = new String[] { id + "" };
		if (db.update("user", val, whereClause, whereArg) == 0) {
			db.insert("user", null, val);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Returns the latest time stamp among uid's cached posts.
	 */
	public long getMaxTime(int uid) {
		String where = "uid" + "=" + uid;
		// max() is an aggregate, so the cursor always has exactly one row and moveToFirst
		// succeeds. For a uid with no posts, that row's value is NULL.
		Cursor c = db.query("Timeline", new String[] { "max(" + "time" + ")" }, where, null, null,
				null, null);
		c.moveToFirst();
		long time = c.getLong(0);
		c.close();
		return time;
	}
	
	/**
	 * Sets or clears the gap flag on one post of uid and returns the number of rows changed, 0 or
	 * more. No transaction is opened here.
	 */
	public int setGap(int id, int uid, boolean gap) {
		String whereClause = "uid" + "=" + uid + " and " + "id" + " = " + id;
		ContentValues val = new ContentValues();
		val.put("isgap", gap);
		return db.update("Timeline", val, whereClause, null);
	}
	
	/**
	 * Returns true when the user table has a row with this id.
	 */
	public boolean isUserExist(int id){
		Cursor c = db.query("user", new String[] { "id" }, "id"
				+ " = " + id, null, null, null, null);
		int count = c.getCount();
		c.close();
		return count > 0 ? true : false;
	}
	
	/**
	 * Stores minimal account records. The counts are forced to 0 and description to an empty
	 * string, while name, location and tokens come from each item.
	 */
	public void insertUserLite(UserDetailItem[] data, boolean isUpdate) {
		db.beginTransaction();
		for (UserDetailItem obj : data) {
			ContentValues value = new ContentValues();
			value.put("id", obj.id);
			value.put("name", obj.name);
			value.put("followers_count", 0);
			value.put("screen_name", obj.screen_name);
			value.put("description", "");
			value.put("location", obj.location);
			value.put("dob", obj.dob);
			value.put("blocked", obj.blocked);
			value.put("verified", obj.verified);
			value.put("gender", obj.gender);
			value.put("friends_count", 0);
			value.put("statuses_count", 0);
			value.put("favourites_count", 0);
			value.put("oauth_token", obj.oauth_token);
			value.put("oauth_token_secret", obj.oauth_token_secret);
			value.put("notify_status", obj.notify_status);
			value.put("notify_interval", obj.notify_interval);
			value.put("instant_photo", obj.instant_photo);
			
			// Same rule as insertUser: only a failed insert with isUpdate set rewrites the
			// existing row.
			if (db.insert("user", null, value) == -1 && isUpdate) {
				String whereClause = "id" + "=?";
				String whereArgs[] = new String[] { obj.id + "" };
				db.update("user", value, whereClause, whereArgs);
			}
		}
		
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Picks the first free negative id by counting down from -1. For example, if -1 and -2 exist,
	 * it returns -3. Each step runs one isUserExist query.
	 */
	public int getUserIdAvailable() {
		int id = -1;
		while (isUserExist(id)) {
			id--;
		}
		return id;
	}
	
	/**
	 * Queues one account, with its screen name and tokens, in user_unregis. There is no update
	 * fallback, unlike insertUser.
	 */
	public void insertUserUnregis(UserDetailItem data) {
		db.beginTransaction();
		
		ContentValues value = new ContentValues();
		value.put("id", data.id);
		value.put("screen_name", data.screen_name);
		value.put("oauth_token", data.oauth_token);
		value.put("oauth_token_secret", data.oauth_token_secret);
		db.insert("user_unregis", null, value);
			
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Returns every queued unregistered account, with id, screen name and both tokens, in table
	 * order.
	 */
	public UserDetailItem[] getListUserUnregis() {
		Cursor c = db.query("user_unregis", TableUserUnRegisPush.AllColumns, null, null, null, null, null);
		UserDetailItem[] arrMention = new UserDetailItem[c.getCount()];
		int i = 0;
		while (c.moveToNext()) {
			UserDetailItem obj = new UserDetailItem();
			obj.id = c.getInt(0);
			obj.screen_name = c.getString(1);
			obj.oauth_token = c.getString(2);
			obj.oauth_token_secret = c.getString(3);
			arrMention[i] = obj;
			i++;
		}
		c.close();
		return arrMention;
	}
	
	/**
	 * Counts queued unregistered accounts by fetching all their rows.
	 */
	public int getUserUnregisCount() {
		Cursor c = db.query("user_unregis", TableUserUnRegisPush.AllColumns, null, null, null, null, null);
		int count = c.getCount();
		c.close();
		return count;
	}
	
	/**
	 * Removes the queued unregistered account with this id.
	 */
	public void deleteUserUnregis(int id){
		String whereClause = "id" + "=?";
		String whereArgs[] = new String[] { "" + id };
		db.beginTransaction();
		db.delete("user_unregis", whereClause, whereArgs);
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Clears all cached posts belonging to owner uid.
	 */
	public void deleteTimelineByUID(int uid) {
		String whereClause = "uid" + "=?";
		String whereArgs[] = new String[] { uid + "" };
		db.beginTransaction();
		db.delete("Timeline", whereClause, whereArgs);
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Removes posts in uid's timeline whose author id (usid) equals tid. Posts by that author in
	 * other timelines stay.
	 */
	public void deleteTimelineByID_UID(int tid, int uid) {
		// The argument order follows the placeholders, with uid first and then tid.
		String whereClause = "uid" + "=? and " + "usid" + "=?";
		String whereArgs[] = new String[] { uid + "" , tid + ""};
		db.beginTransaction();
		db.delete("Timeline", whereClause, whereArgs);
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Removes the post with this id from every owner's timeline.
	 */
	public void deleteTimelineByID(int tid) {
		String whereClause = "id" + "=?";
		String whereArgs[] = new String[] {tid + ""};
		db.beginTransaction();
		db.delete("Timeline", whereClause, whereArgs);
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Removes the account row with this id. Its followers, followings and posts are left in their
	 * tables.
	 */
	public void deleteUserbyId(int id) {
		String whereClause = "id" + "=?";
		String whereArgs[] = new String[] { id + "" };
		db.beginTransaction();
		db.delete("user", whereClause, whereArgs);
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Removes one follower, idFollower, from uid's cached list.
	 */
	public void deleteFollower(int idFollower, int uid){
		String whereClause = "uid" + "=? and " + "id" + "=?";
		String whereArgs[] = new String[] { "" + uid, "" + idFollower};
		db.beginTransaction();
		db.delete("folowers", whereClause, whereArgs);
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Removes one followed person, idFollowing, from uid's cached list.
	 */
	public void deleteFollowing(int idFollowing, int uid){
		String whereClause = "uid" + "=? and " + "id" + "=?";
		String whereArgs[] = new String[] { "" + uid, "" + idFollowing};
		db.beginTransaction();
		db.delete("followings", whereClause, whereArgs);
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Closes the connection through the helper. This object must not be used afterwards, since db
	 * refers to the closed handle.
	 */
	public void destroy() {
		helper.close();
	}
	
}
