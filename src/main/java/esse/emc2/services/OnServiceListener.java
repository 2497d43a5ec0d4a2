/*
 * Service callbacks: one receives a result with a response code and message, the other an error
 * code and message, both with method and info.
 */
package esse.emc2.services;

import esse.emc2.mimo.services.MimoServiceConnection;

public interface OnServiceListener {

	
	public void onGetData(ResultObject result, int responseCode, String message, MimoServiceConnection.ApiMethod method, Object info);
	
	public void onDataError(int errorCode, String message, MimoServiceConnection.ApiMethod method, Object info);
	
}
