/*
 * Parses a JSON array of messages, then for each one fills a blank recipient_screen_name from the
 * nested recipient and recomputes days_ago and days_ago_en from created_at through TimeText.
 */
package esse.emc2.mimo.data.dataitem;

import com.google.gson.Gson;

import esse.emc2.services.ResultObject;
import esse.emc2.util.TimeText;

/**
 * Get messages
 * */
public class UserMessages extends ResultObject{
	private static final long serialVersionUID = 1L;
	public UserMessage[] objData;
	
	public void setData(String data,boolean fromCache, Object tag){
		super.setData(data,fromCache, tag);
		// treat empty string values as null
		String s = data.replace(":\"\"",":null");
		Gson gson = new Gson();
		this.objData = gson.fromJson(s, UserMessage[].class);
		for(UserMessage utl:objData)
		{
		  if(utl.recipient_screen_name == null || utl.recipient_screen_name.length() == 0)
      {
        // This fallback needs recipient to be present whenever the flat screen name is null or
        // empty.
        utl.recipient_screen_name = utl.recipient.screen_name;
      }
			TimeText tt = new TimeText();
			tt.convertDaysAgo(utl.created_at);
			utl.days_ago = tt.days_ago;
			utl.days_ago_en= tt.days_ago_en;
		}
	}
}
