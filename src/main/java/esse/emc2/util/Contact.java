/*
 * Plain holder for one address-book contact's id, name, email and phone.
 */
package esse.emc2.util;

public class Contact {
	public String id;
	public String displayName;
	public String email;
	public String number;
}
