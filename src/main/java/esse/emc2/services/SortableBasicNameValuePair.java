/*
 * Name/value pair ordered by name alone, which lets getAuthorizationHeader sort OAuth parameters
 * with Collections.sort.
 */
package esse.emc2.services;

import org.apache.http.message.BasicNameValuePair;

public class SortableBasicNameValuePair extends BasicNameValuePair implements Comparable {
	
	public SortableBasicNameValuePair(String name, String value) {
		super(name, value);
	}

	/**
	 * Case-sensitive String order that ignores values; an argument of any other type throws
	 * ClassCastException.
	 */
	public int compareTo(Object another) {
		SortableBasicNameValuePair tmp = (SortableBasicNameValuePair) another;
		return this.getName().compareTo( tmp.getName() );
	}
}
