/*
 * Serializable holder of one string, written whole to each cache body file.
 */
package esse.emc2.services;

import java.io.Serializable;

public class CObject implements Serializable {

	private static final long serialVersionUID = 2L;
	
	public String obj;
	
}
