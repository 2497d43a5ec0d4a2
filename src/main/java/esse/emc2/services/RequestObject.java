/*
 * Describes one request: URL, method, name-value parameters, an OAuth token pair and an optional
 * attachment.
 */
package esse.emc2.services;

import java.io.File;
import java.util.ArrayList;

public class RequestObject {

	public ArrayList<SortableBasicNameValuePair> params;
	public String url;
	public ServiceConnection.RequestMethod method;
	public String oauth_token = "";
	public String oauth_token_secret = "";
	public Object attach;
	
	/**
	 * params starts empty, so addParam can be called right away.
	 */
	public RequestObject(String url, ServiceConnection.RequestMethod method){
		this.method = method;
		this.url = url;
		this.params = new ArrayList<SortableBasicNameValuePair>();
		method = ServiceConnection.RequestMethod.POST;
	}
	
	public void addParam(String key, String value){
		this.params.add(new SortableBasicNameValuePair(key, value));
	}
	
	/**
	 * Concatenates with no separators, and a non-File attachment adds the text null. With url "u",
	 * param a=1, no attachment and empty tokens, it gives "ua:1null".
	 */
	@Override
	public String toString(){
		String fname = null;
		if(this.attach != null && this.attach instanceof File){
			File f = (File)this.attach;
			fname = f.getAbsolutePath();
		}
		String parms = "";
		for(SortableBasicNameValuePair bp : this.params){
			parms += bp.getName() + ":" + bp.getValue();
		}
		return this.url + parms + fname + this.oauth_token + this.oauth_token_secret;
	}
	
}
