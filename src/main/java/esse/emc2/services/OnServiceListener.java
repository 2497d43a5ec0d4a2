package esse.emc2.services;

import esse.emc2.mimo.services.MimoServiceConnection;

/**
 * onGetData is called on success; onDataError receives an error code instead.
 */
public interface OnServiceListener {

	
	public void onGetData(ResultObject result, int reqCode, String sUrl, MimoServiceConnection.ApiMethod method, Object attach);
	
	public void onDataError(int errorCode, String sUrl, MimoServiceConnection.ApiMethod method, Object attach);
	
}
