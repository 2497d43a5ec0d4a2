/*
 * Handles push messages from the GCM library and registration events. An incoming message becomes
 * a status-bar notification that opens MimoVN on a tab chosen from the message type. A new
 * registration id is uploaded to the server for the active user. onRegistered clears the stored
 * registration flag before the upload, and the service callbacks set it to true or false only if
 * the user they carry is still the active one.
 */
package com.welvano.mimovn;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import esse.emc2.mimo.cache.CachePref;
import esse.emc2.mimo.data.dataitem.UserDetailItem;
import esse.emc2.mimo.services.MimoServiceConnection;
import esse.emc2.services.OnServiceListener;
import esse.emc2.services.ResultObject;

public class GCMIntentService extends GCMBaseIntentService {

	public static String SENDER_ID = "64726634383";
	public GCMIntentService() {
		super(SENDER_ID);
	}
	
	@Override
	protected void onError(Context arg0, String arg1) {
		Log.i(GCMIntentService.class.getName(), "onError:" + arg1);		
	}

	@Override
	protected void onMessage(Context arg0, Intent arg1) {
		MimoApplication mApp = (MimoApplication) getApplication();
		// Messages are dropped while the database reports any unregistered user, or while the
		// stored active user id is 0.
		if(mApp.database.getUserUnregisCount() > 0 || CachePref.getActiveUserId(arg0) == 0){
			return;
		}
		String type = arg1.getStringExtra("type") != null ? arg1.getStringExtra("type") : "";
		// The type extra picks the tab, ignoring case: "reply" gives 1, "private" gives 2 and
		// "follow" gives 3. A missing or other type gives 0.
		int tabIdx = 0;
		if(type.equalsIgnoreCase("reply")){
			tabIdx = 1;
		}else if(type.equalsIgnoreCase("private")){
			tabIdx = 2;
		}else if(type.equalsIgnoreCase("follow")){
			tabIdx = 3;
		}
		Log.d(GCMIntentService.class.getName(), "onMessage:" + arg1.getStringExtra("message")+ "|" + type);
		NotificationManager notifManager = (NotificationManager)arg0.getSystemService(Context.NOTIFICATION_SERVICE);
		
		int icon = R.drawable.icon;
		CharSequence tickerText = arg1.getStringExtra("message");
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);
		Context context = arg0;
		CharSequence contentTitle = context.getString(R.string.mimo_message);
		CharSequence contentText = tickerText;
		Intent notificationIntent = new Intent(this,MimoVN.class);
		notificationIntent.putExtra("tabIdx", tabIdx);
		
		// The tab index is also the PendingIntent request code, so each tab keeps its own pending
		// intent and FLAG_UPDATE_CURRENT refreshes only that one's extras. A reply message
		// followed by a follow message leaves two distinct intents, codes 1 and 3.
		PendingIntent contentIntent = PendingIntent.getActivity(this, tabIdx, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		MimoApplication.setLatestEventInfo(notification, context, contentTitle, contentText,
				contentIntent);
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		notification.audioStreamType = -1;
		
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;

		// The fixed id 1 makes each new message replace the previous notification instead of
		// adding another.
		notifManager.notify(1, notification);
	}

	@Override
	protected void onRegistered(final Context arg0, String arg1) {
		Log.i(GCMIntentService.class.getName(), "onRegistered:" + arg1);
		MimoApplication application = (MimoApplication) getApplication();
		UserDetailItem user = null;
		int userId = CachePref.getActiveUserId(arg0);
		// Only a stored id above -1 is looked up; otherwise user stays null and nothing is
		// uploaded.
		if(userId > -1){
			user = application.database.getUserById(userId);
		}
		if(user != null){
			MimoServiceConnection _service = new MimoServiceConnection(application, new OnServiceListener() {
				
				@Override
				public void onGetData(ResultObject data, int responseCode,
						String responseText, MimoServiceConnection.ApiMethod api, Object userData) {
					// The user passed as the last argument of pushUpdate comes back here as
					// userData; a reply for a user who is no longer active leaves the flag alone.
					UserDetailItem userDetailItem = (UserDetailItem) userData;
					if(userDetailItem.id == CachePref.getActiveUserId(arg0)){
						CachePref.setRegisGCM(arg0, true);
					}
				}
				
				@Override
				public void onDataError(int responseCode, String responseText,
						MimoServiceConnection.ApiMethod api, Object userData) {
					UserDetailItem userDetailItem = (UserDetailItem) userData;
					if(userDetailItem.id == CachePref.getActiveUserId(arg0)){
						CachePref.setRegisGCM(arg0, false);
					}
				}
			});
			// Reset before the upload, so the flag reads true only after onGetData confirms the
			// registration for this same user.
			CachePref.setRegisGCM(arg0, false);
			_service.pushUpdate(arg1, user.notify_interval+"", user.notify_status + "", user.oauth_token, user.oauth_token_secret, user);
		}
	}

	@Override
	protected void onUnregistered(Context arg0, String arg1) {
		Log.i(GCMIntentService.class.getName(), "onUnregistered:" + arg1);
	}
}
