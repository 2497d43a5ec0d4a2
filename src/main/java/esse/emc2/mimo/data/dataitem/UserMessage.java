/*
 * Models one direct message parsed from JSON. setData turns empty-string values into null, parses
 * a temporary copy with Gson and copies the server fields onto this instance. The local isDown,
 * isADown and isDeleting flags are left untouched. UserMessages later overwrites days_ago and
 * days_ago_en with text computed locally from created_at.
 */
package esse.emc2.mimo.data.dataitem;

import com.google.gson.Gson;

import esse.emc2.services.ResultObject;

public class UserMessage extends ResultObject{
	private static final long serialVersionUID = 1L;
	
	public int sender_id;
	public String recipient_id;
	public String text;
	public String sender_screen_name;
	public String recipient_screen_name;
	public String days_ago;
	public int id;
	public String days_ago_en;
	public boolean isMultipleRecipients;//is this message send to many user at the same time? 
	public String url;
	public String created_at;
	public boolean isDown = false;//is this message downloading? 
	public boolean isADown =false;
	public UserDetailItem sender;
	public UserDetailItem recipient;
	public boolean isDeleting = false;//is this message deleting? 
	
	public void setData(String data,boolean fromCache, Object tag){
		super.setData(data,fromCache, tag);
		// treat empty string values as null
		String s = data.replace(":\"\"",":null");
		Gson gson = new Gson();
		UserMessage udi = gson.fromJson(s, UserMessage.class);
		this.sender_id = udi.sender_id;
		this.recipient_id = udi.recipient_id;
		this.text = udi.text;
		this.sender_screen_name = udi.sender_screen_name;
		this.recipient_screen_name = udi.recipient_screen_name;
		this.days_ago = udi.days_ago;
		this.id = udi.id;
		this.days_ago_en = udi.days_ago_en;
		this.isMultipleRecipients = udi.isMultipleRecipients;
		this.url = udi.url;
		this.created_at = udi.created_at;
		this.sender = udi.sender;
		this.recipient = udi.recipient;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}
}
