/*
 * Column names and CREATE statement for a mention table keyed by id alone, holding a name, a
 * screen name and an integer mention value for each id; AllColumns lists all four columns.
 */
package esse.emc2.mimo.cache;

public class TableMostMetion {

	public static final String TABLE_NAME = "mention";
	public static final String id = "id";
	public static final String name = "name";
	public static final String screen_name = "screen_name";
	public static final String mention = "mention";

	public static final String[] AllColumns = new String[] {id, name, screen_name, mention};
	
	public static final String DATABASE_CREATE =
		    "CREATE TABLE \"main\".\"" + TABLE_NAME + "\" ("
		    + "\"id\" INTEGER  NOT NULL , \"name\" TEXT,"
		    + "\"screen_name\" TEXT," + "\"mention\" INTEGER, PRIMARY KEY(\"id\")"
		    + ")";
}
