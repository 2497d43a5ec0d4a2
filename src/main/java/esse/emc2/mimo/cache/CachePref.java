/*
 * Static helpers that keep the signed-in user's OAuth token pair, id, screen name, name,
 * registration step and a push-registration flag in one private SharedPreferences file. Every
 * reader and writer opens the same file by name, so values written by one method are seen by the
 * others, and each writer commits before it returns. Readers return null, 0 or false when a key
 * was never written.
 */
package esse.emc2.mimo.cache;

import android.content.Context;
import android.content.SharedPreferences;

public class CachePref {
	private static final String PREF_MIMO = "mimopref_";
	private final static String KEY_OAUTH_TOKEN = "oauth_token";
	private final static String KEY_OAUTN_TOKEN_SECRET = "oauth_token_secret";
	private final static String KEY_ID = "id";
	private final static String KEY_SCREEN_NAME = "sn";
	private final static String KEY_NAME = "fn";
	private final static String KEY_REGISTRATION_PROGRESS = "rp";
	private final static String KEY_REGIS_GCM = "gcm";
	
	/**
	 * These are the steps used by changeRegistrationProgress and getRegistrationProgress; step 0
	 * equals that getter's default, so a fresh install reads as no progress.
	 */
	public final static int REGISTRATION_PROGRESS_0_NONE = 0; 
	public final static int REGISTRATION_PROGRESS_1_FIND_FRIENDS = 1;
	public final static int REGISTRATION_PROGRESS_2_FOLLOW_FRIENDS = 2;
	public final static int REGISTRATION_PROGRESS_3_PEOPLE_TO_FOLLOW = 3;
	public final static int REGISTRATION_PROGRESS_4_ADD_AVATAR = 4;
	public final static int REGISTRATION_PROGRESS_5_AUTHENTICATE_ACCOUNT = 5;
	public final static int REGISTRATION_PROGRESS_6_CHANGE_USERNAME = 6;
	
	/**
	 * Thời gian update Database: một tuần
	 */
	public final static long TIME_TO_UDATE_DATABASE = 604800000; // One week in millis
	
	/**
	 * Returns null until one of the saveUserInfo overloads has stored a token.
	 */
	public static String getOauthToken(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_MIMO, Context.MODE_PRIVATE);
		return sharedPreferences.getString(KEY_OAUTH_TOKEN, null);
	}
	
	public static String getOauthTokenScecret(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_MIMO, Context.MODE_PRIVATE);
		return sharedPreferences.getString(KEY_OAUTN_TOKEN_SECRET, null);
	}
	
	/**
	 * Writes the token, secret, id and screen name in one commit. The name key is left as it was,
	 * so a name stored by an earlier six-argument call survives.
	 */
	public static void saveUserInfo(Context context, int id, String screenName, String oauth_token, String oauth_token_secret) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_MIMO, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(KEY_OAUTH_TOKEN, oauth_token);
		editor.putString(KEY_OAUTN_TOKEN_SECRET, oauth_token_secret);
		editor.putInt(KEY_ID, id);
		editor.putString(KEY_SCREEN_NAME, screenName);
		// commit writes to storage on the calling thread and returns only when the write is done.
		editor.commit();
	}
	
	/**
	 * Same as the five-argument form, but it also writes the name, all in a single commit.
	 */
	public static void saveUserInfo(Context context, int id, String screenName, String name,
									String oauth_token, String oauth_token_secret) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_MIMO, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(KEY_OAUTH_TOKEN, oauth_token);
		editor.putString(KEY_OAUTN_TOKEN_SECRET, oauth_token_secret);
		editor.putInt(KEY_ID, id);
		editor.putString(KEY_SCREEN_NAME, screenName);
		editor.putString(KEY_NAME, name);
		editor.commit();
	}
	
	/**
	 * Only the six-argument saveUserInfo writes this key, so it stays null after the five-argument
	 * form alone.
	 */
	public static String getActiveUserName(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_MIMO, Context.MODE_PRIVATE);
		return sharedPreferences.getString(KEY_NAME, null);
	}
	
	/**
	 * Returns 0 when no id has been saved, so callers cannot tell a stored id of 0 from no user.
	 */
	public static int getActiveUserId(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_MIMO, Context.MODE_PRIVATE);
		return sharedPreferences.getInt(KEY_ID, 0);
	}
	
	/**
	 * Updates only the id and leaves the tokens and names untouched.
	 */
	public static void saveUserActiveId(Context context, int id) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_MIMO, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(KEY_ID, id);
		editor.commit();
	}
	
	public static String getActiveUserScreenName(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_MIMO, Context.MODE_PRIVATE);
		return sharedPreferences.getString(KEY_SCREEN_NAME, null);
	}
	
	public static void saveUserActiveScreenName(Context context, String screenName) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_MIMO, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(KEY_SCREEN_NAME, screenName);
		editor.commit();
	}
	
	/**
	 * The value is stored as given, with no range check, for example one of the
	 * REGISTRATION_PROGRESS constants.
	 */
	public static void changeRegistrationProgress(Context context, int progress) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_MIMO, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(KEY_REGISTRATION_PROGRESS, progress);
		editor.commit();
	}
	
	public static int getRegistrationProgress(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_MIMO, Context.MODE_PRIVATE);
		return sharedPreferences.getInt(KEY_REGISTRATION_PROGRESS, 0);
	}
	
	/**
	 * Returns false until setRegisGCM(context, true) has been committed.
	 */
	public static boolean isRegisGCM(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_MIMO, Context.MODE_PRIVATE);
		return sharedPreferences.getBoolean(KEY_REGIS_GCM, false);
	}
	
	public static void setRegisGCM(Context context, boolean hasRegis) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_MIMO, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(KEY_REGIS_GCM, hasRegis);
		editor.commit();
	}

}
