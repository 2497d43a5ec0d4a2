/*
 * Defines a four-column "user_unregis" table holding an id, a screen name and an OAuth token pair,
 * with AllColumns in the same order as its CREATE TABLE statement.
 */
package esse.emc2.mimo.cache;

public class TableUserUnRegisPush {
	public final static String TABLE_NAME = "user_unregis";
	public final static String id = "id";
	public final static String screen_name = "screen_name";
	public final static String oauth_token = "oauth_token";
	public final static String oauth_token_secret = "oauth_token_secret";
	
	public final static String[] AllColumns={id,screen_name,oauth_token,oauth_token_secret};
	/**
	 * Built like the user table's statement, with id again the NOT NULL integer primary key.
	 */
	public final static String DATABASE_CREATE="CREATE  TABLE \"main\".\""+TABLE_NAME+"\" (\""
			+id+"\" INTEGER PRIMARY KEY  NOT NULL , \""
			+screen_name+"\" TEXT,\""
			+oauth_token+"\" TEXT,\""
			+oauth_token_secret+"\" TEXT)"; 
}
