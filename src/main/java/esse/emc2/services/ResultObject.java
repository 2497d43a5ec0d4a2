/*
 * Serializable result holding a response string and a flag for whether it came from cache.
 */
package esse.emc2.services;

import java.io.Serializable;

public class ResultObject implements Serializable {

	private static final long serialVersionUID = 1L;

	public String response;
	public boolean isFromCache = false;
	
	public void setData(String response, boolean isFromCache, Object attach) {
		this.response = response;
	}
	
	
	
}
