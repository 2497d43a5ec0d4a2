/*
 * Parses a search response with Gson into a temporary SearchResult and keeps only its results
 * array on this instance, after the base class has taken the raw data.
 */
package esse.emc2.mimo.data.dataitem;

import com.google.gson.Gson;

import esse.emc2.services.ResultObject;

public class SearchResult extends ResultObject{
	
	private static final long serialVersionUID = 1L;
	
	public Search[] results;
	@Override
	public void setData(String data,boolean fromCache, Object tag) {
		super.setData(data,fromCache, tag);
		Gson gson = new Gson();
		results = gson.fromJson(data, SearchResult.class).results;
	}
	
}
