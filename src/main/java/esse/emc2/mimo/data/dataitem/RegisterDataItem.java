/*
 * Splits a form-encoded OAuth reply into its token and secret after the base ResultObject has
 * taken the raw text.
 */
package esse.emc2.mimo.data.dataitem;

import esse.emc2.services.ResultObject;

public class RegisterDataItem extends ResultObject {
	
	private static final long serialVersionUID = 7316405372623301888L;
	
	public String oauth_token;
	public String oauth_token_secret;
	@Override
	public void setData(String json,boolean fromCache, Object tag) {
		super.setData(json,fromCache, tag);
		// response is "oauth_token=...&oauth_token_secret=..."; skip the key prefixes
		String[] arr = json.split("&");
		// 12 is the length of "oauth_token=" and 19 the length of "oauth_token_secret="; a reply
		// without "&" leaves no arr[1], so the next line throws.
		oauth_token = arr[0].substring(12);
		oauth_token_secret = arr[1].substring(19).replace("\n", "");
	}
}
