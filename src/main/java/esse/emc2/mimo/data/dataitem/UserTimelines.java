/*
 * Parses a JSON array of statuses. Because Gson does not run each element's setData, the loop
 * repeats its derivations for every element: days_ago, days_ago_en and time from created_at, and
 * fileType from FILE_ATTACHMENT.
 */
package esse.emc2.mimo.data.dataitem;

import com.google.gson.Gson;

import esse.emc2.services.ResultObject;
import esse.emc2.util.FileType;
import esse.emc2.util.TimeText;

/**
 * List of timeline entries
 * */
public class UserTimelines extends ResultObject{
	
	private static final long serialVersionUID = 1L;

	public UserTimeline[] objData;
	
	public void setData(String data,boolean fromCache, Object tag) {

		super.setData(data,fromCache, tag);
		Gson gson = new Gson();
		objData = gson.fromJson(data, UserTimeline[].class);
		
		for(UserTimeline utl:objData)
		{
		  // Empty embed text is turned into null, so a null check alone tells whether an embed
		  // exists.
		  if(utl.content_embed != null && utl.content_embed.length() ==0)
		    utl.content_embed = null;
			TimeText tt = new TimeText();
			tt.convertDaysAgo(utl.created_at);
			utl.days_ago = tt.days_ago;
			utl.days_ago_en= tt.days_ago_en;
			utl.time= tt.time;
			utl.fileType = FileType.getUrlFileType(utl.FILE_ATTACHMENT);
		}
	}
	
}
