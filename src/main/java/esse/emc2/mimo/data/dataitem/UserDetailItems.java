/*
 * Parses a JSON array of users straight into objData with Gson, so each element gets its fields by
 * reflection and its own setData is never run.
 */
package esse.emc2.mimo.data.dataitem;

import com.google.gson.Gson;

import esse.emc2.services.ResultObject;

public class UserDetailItems extends ResultObject{
	
	private static final long serialVersionUID = 1L;
	public UserDetailItem[] objData;
	
	public void setData(String data,boolean fromCache, Object tag) {
		
		super.setData(data,fromCache, tag);
		Gson gson = new Gson();
		this.objData = gson.fromJson(data, UserDetailItem[].class);
	}
}
