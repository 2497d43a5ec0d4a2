/*
 * Reports whether the device has an active, available, connected network, using
 * ConnectivityManager's active network info.
 */
package esse.emc2.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class Util {

	public static final String TAG = Util.class.getSimpleName();

	public static boolean checkInternetConnection( Context ctx ){
		boolean result = false;
		ConnectivityManager mConnectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();

		// No active network gives null, which is reported as disconnected.
		if (mNetworkInfo != null && mNetworkInfo.isAvailable() && mNetworkInfo.isConnected()) {
			result = true;
		} else {
			Log.v( TAG, "Internet connection failed" );
			result = false;
		}
		return result; 
	}
}
