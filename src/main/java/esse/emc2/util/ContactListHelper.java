/*
 * Reads the device address book into a ContactList and flattens it into comma-separated strings.
 * getContacts walks every contact sorted by display name. For each contact it runs one more query
 * for an email and, if none is found, another for a phone number; a contact with neither is left
 * out. convertContacttoCsv then splits the list into one email string and one phone string.
 */
package esse.emc2.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactListHelper {
	public static ContactList getContacts(Context context) {
		ContactList contactList = new ContactList();
		Uri allContacts = ContactsContract.Contacts.CONTENT_URI;
		ContentResolver cr = context.getContentResolver();
		// COLLATE LOCALIZED sorts names by the device locale's rules.
		String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
		Cursor cur = cr.query(allContacts, null, null, null, sortOrder);
		if (cur == null)
			return contactList;
		if (cur.getCount() > 0) {
			while (cur.moveToNext()) {
				Contact c = new Contact();
				String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
				String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				
				c.id = id;
				c.displayName = name;
				boolean f = false;
				// Prefer the e-mail; fall back to the phone number.
				if (!getContactEmail(context, c)) {
					f = getContactNumber(context, c);
				}else 
					f = true;
				if (f)
					contactList.contacts.add(c);

			}
		}
		cur.close();
		return contactList;
	}

	/**
	 * Takes the first non-blank email of the contact and stores it in c; returning false leaves
	 * c.email null.
	 */
	private static boolean getContactEmail(Context context, Contact c) {
		Cursor cursor = context.getContentResolver()
				.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
						ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + c.id, null,
						null);
		
		while (cursor.moveToNext()) {
			String email = cursor.getString(cursor
					.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
			if (email != null && !email.trim().equals("")) {
				c.email = email;
				cursor.close();
				return true;
			}

		}
		cursor.close();
		return false;
	}

	private static boolean getContactNumber(Context context, Contact c) {
		Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + c.id, null,
						null);
		
		while (cursor.moveToNext()) {
			String number = cursor.getString(cursor
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

			if (number != null && !number.trim().equals("")) {
				c.number = number;
				cursor.close();
				return true;
			}
		}
		cursor.close();
		return false;
	}

	public static CSVString convertContacttoCsv(final ContactList mAllContact) {
		StringBuilder builderPhone = new StringBuilder();
		StringBuilder builderEmail = new StringBuilder();

		for (Contact contact : mAllContact.contacts) {
			if (contact.email != null) {
				// Each entry gets a leading comma, which substring(1) drops later: emails a and b
				// give ",a,b" and then "a,b".
				builderEmail.append(",");
				builderEmail.append(contact.email);

			} else {
				builderPhone.append(",");
				builderPhone.append(contact.number);
			}			

		}
		// An empty list yields null; a kind with no entries leaves its field null.
		CSVString obj = mAllContact.contacts.size() == 0 ? null : new CSVString();
		if(obj != null)
		{
			if(builderEmail.length() > 0){
				obj.emails = builderEmail.substring(1);
			}	
			if(builderPhone.length() > 0){
				obj.phones = builderPhone.substring(1);
			
			}
		}
		
		return obj;
	}

}
