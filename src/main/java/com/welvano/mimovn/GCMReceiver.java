/*
 * Routes GCM broadcasts to GCMIntentService by returning its fully qualified class name, which the
 * base receiver uses to start that service.
 */
package com.welvano.mimovn;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMReceiver extends GCMBroadcastReceiver {

    @Override
    protected String getGCMIntentServiceClassName(Context context) {
    	Log.i(GCMReceiver.class.getName(), "getGCMIntentServiceClassName");
        return "com.welvano.mimovn.GCMIntentService";
	}

}
