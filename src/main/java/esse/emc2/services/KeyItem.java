/*
 * Serializable pair of a string key and a long start value.
 */
package esse.emc2.services;

import java.io.Serializable;

public class KeyItem implements Serializable{

	private static final long serialVersionUID = 1L;
	
	public String key;
	public long start;
	
}
