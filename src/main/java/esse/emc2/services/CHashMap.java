/*
 * HashMap that is serializable, whose entries stay typed Object to Object.
 */
package esse.emc2.services;

import java.io.Serializable;
import java.util.HashMap;

public class CHashMap<T, V> extends HashMap<Object, Object> implements Serializable  {

	private static final long serialVersionUID = 2L;

}
