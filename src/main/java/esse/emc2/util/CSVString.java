/*
 * Holds comma-joined email and phone lists built from contacts.
 */
package esse.emc2.util;

public class CSVString {
	public String emails;
	public String phones;
}
