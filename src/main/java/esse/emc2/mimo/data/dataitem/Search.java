/*
 * Holds one search hit as public fields that Gson fills when SearchResult parses a response;
 * UserTimeline(Search) copies part of it into a timeline entry.
 */
package esse.emc2.mimo.data.dataitem;

import esse.emc2.services.ResultObject;

public class Search extends ResultObject{
	
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	
	private static final long serialVersionUID =1L;
	
	public String created_at;
	public int from_user_id;
	public int to_user_id;
	public int id;
	public String source;
	public String text;
	public String iso_language_code;
	public String to_user;
	public String from_user;
	
	public String FILE_ATTACHMENT;
	public boolean verified;
	public boolean favorited;
	/**
	 * Nested user object, shared by reference with any UserTimeline built from this hit.
	 */
	public UserDetailItem user;
	public String profile_image_url;
}
