/*
 * Mutable list of Contact entries, empty at construction.
 */
package esse.emc2.util;

import java.util.ArrayList;
import java.util.List;

public class ContactList {
	public List<Contact> contacts = new ArrayList<Contact>();
}
