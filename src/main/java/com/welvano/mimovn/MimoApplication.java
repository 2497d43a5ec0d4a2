/*
 * Holds application-wide state shared by all screens: the local database, cached user name and
 * OAuth tokens, image caches, and a stack of activity entries that caps how many screens stay
 * open. Posting an update or a like goes through one lazily created service connection. Each call
 * first shows a "sending" notification; the listener built in initService turns the server reply
 * into a sent or failed notice on the main thread and forwards it to registered listeners.
 * Notification ids are string resource ids, so each result notice replaces the matching sending
 * notice. Activities call regActivity when created and onDestroyCurrentActivity with the returned
 * key when they go away.
 */
package com.welvano.mimovn;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.SparseArray;
import android.widget.Toast;

import esse.emc2.ActHome;
import esse.emc2.ActNotify;
import esse.emc2.ActWelcome;
import esse.emc2.client.RestClient;
import esse.emc2.mimo.cache.CachePref;
import esse.emc2.mimo.cache.MimoDatabase;
import esse.emc2.mimo.data.dataitem.UserDetailItem;
import esse.emc2.mimo.data.dataitem.UserTimeline;
import esse.emc2.mimo.services.MimoServiceConnection;
import esse.emc2.services.OnServiceListener;
import esse.emc2.services.ResultObject;
import esse.emc2.util.ArrayListObservable;
import esse.emc2.util.FileType;
import esse.emc2.util.ImageDataManager;
import esse.emc2.util.TimeText;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Stack;

public class MimoApplication extends Application {

	public static final int UPDATE_SENT_ID = 1001;
	private MimoServiceConnection service;


	/**
	 * Created when the application object is built, on the main thread, so the service callbacks
	 * below post their work here before touching notifications and listeners.
	 */
	private Handler mHandler = new Handler();
	
	/**
	 * Shows a like-sending notice, then asks the service to like; the result callbacks post
	 * like_sent or like_send_faill under the same like_sending id, replacing this notice.
	 */
	public void like(int tid, int userId, Object object){
		initService();
		NotificationManager _notifManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		CharSequence from = "Mimo";
		CharSequence message = getString(R.string.like_sending);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, ActNotify.class).putExtra("isClear", true), 0);
		String tickerText = getString(R.string.like_sending, message);
		Notification notif = new Notification(R.drawable.icon, tickerText,
				System.currentTimeMillis());
		setLatestEventInfo(notif, this, from, message, contentIntent);
		_notifManager.notify(R.string.like_sending, notif);
		service.like(tid, userId, object);
	}
	
	/**
	 * Builds the connection once; every later like or postUpdate reuses it and its single
	 * listener, which therefore tells update results from like results by the api value.
	 */
	private void initService(){
		if(service == null){
			service = new MimoServiceConnection(this, new OnServiceListener() {

				@SuppressWarnings("deprecation")
				@Override
				public void onGetData(ResultObject data, int responseCode,
						String responseText, MimoServiceConnection.ApiMethod api, Object userData) {

					// For a posted update, update_sent is shown under the update_sending id,
					// replacing the sending notice. The returned timeline item is then completed
					// and handed to each sent listener, and a second runnable cancels that id
					// about a second later.
					if (api == MimoServiceConnection.ApiMethod.API_POST_UPDATE) {

						mHandler.post(new Runnable() {

							@Override
							public void run() {
								NotificationManager _notifManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
								CharSequence from = "Mimo";
								CharSequence message = getString(R.string.update_sent);
								PendingIntent contentIntent = PendingIntent
										.getActivity(MimoApplication.this, 0, new Intent(MimoApplication.this,
												ActNotify.class).putExtra(
												"isClear", true), 0);
								String tickerText = getString(
										R.string.update_sent, message);
								Notification notif = new Notification(
										R.drawable.icon, tickerText,
										System.currentTimeMillis());
								notif.flags |= Notification.FLAG_AUTO_CANCEL;
								setLatestEventInfo(notif, MimoApplication.this, from,
										message, contentIntent);
								_notifManager.notify(
										R.string.update_sending, notif);

								if (mOnSentMessageListeners != null) {
									// data is cast to UserTimeline; the days-ago texts, time, file
									// type and online flag are filled in here because listeners
									// receive the item as is.
									UserTimeline utl = (UserTimeline) data;
									TimeText tt = new TimeText();
									tt.convertDaysAgo(utl.created_at);
									utl.days_ago = tt.days_ago;
									utl.days_ago_en = tt.days_ago_en;
									utl.time = tt.time;
									utl.fileType = FileType
											.getUrlFileType(utl.FILE_ATTACHMENT);
									utl.isOnline = false;
									// Null entries are removed in place and i steps back, so the
									// entry shifted into slot i is not skipped. For example, with
									// [A, null, B], index 1 is removed and B, now at index 1, is
									// still visited.
									for (int i = 0; i < mOnSentMessageListeners
											.size(); i++) {
										OnSentMessageListener li = mOnSentMessageListeners
												.get(i);
										if (li != null) {
											li.onSendComplete(utl, userData);
										} else {
											mOnSentMessageListeners.remove(i);
											i--;
										}
									}
								}

							}
						});
						// Runs about 1000 ms after the notice is posted on the same handler, so
						// the sent message shows only briefly.
						mHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								NotificationManager _notifManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
								_notifManager.cancel(R.string.update_sending);
							}
						}, 1000);

					} else if (api == MimoServiceConnection.ApiMethod.API_LIKE) {
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								NotificationManager _notifManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
								CharSequence from = "Mimo";
								CharSequence message = getString(R.string.like_sent);
								PendingIntent contentIntent = PendingIntent
										.getActivity(MimoApplication.this, 0, new Intent(MimoApplication.this,
												ActNotify.class).putExtra(
												"isClear", true), 0);
								String tickerText = getString(
										R.string.like_sent, message);
								Notification notif = new Notification(
										R.drawable.icon, tickerText,
										System.currentTimeMillis());
								notif.flags |= Notification.FLAG_AUTO_CANCEL;
								setLatestEventInfo(notif, MimoApplication.this, from,
										message, contentIntent);
								_notifManager.notify(
										R.string.like_sending, notif);
								
				
								// Only one like listener is held; it receives the raw ResultObject
								// together with userData.
								if(mOnLikeListener != null){
									mOnLikeListener.onLiked(data, userData);
								}
							}
						});
						mHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								NotificationManager _notifManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
								_notifManager.cancel(R.string.like_sending);
							}
						}, 1000);		
					}

				}

				@Override
				public void onDataError(int responseCode, String responseText,
						MimoServiceConnection.ApiMethod api, Object userData) {
					// Failure notices carry no FLAG_AUTO_CANCEL and get no delayed cancel, so they
					// stay until the user clears them or a later update reuses the id.
					if (api == MimoServiceConnection.ApiMethod.API_POST_UPDATE) {
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								NotificationManager _notifManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
								CharSequence from = "Mimo";
								CharSequence message = getString(R.string.update_send_faill);
								PendingIntent contentIntent = PendingIntent
										.getActivity(MimoApplication.this, 0, new Intent(MimoApplication.this,
												ActNotify.class).putExtra(
												"isClear", true), 0);
								String tickerText = getString(
										R.string.update_send_faill, message);
								Notification notif = new Notification(
										R.drawable.icon, tickerText,
										System.currentTimeMillis());
								setLatestEventInfo(notif, MimoApplication.this, from,
										message, contentIntent);
								_notifManager.notify(
										R.string.update_sending, notif);

								if (mOnSentMessageListeners == null) {
									return;
								}
								for (int i = 0; i < mOnSentMessageListeners.size(); i++) {
									OnSentMessageListener li = mOnSentMessageListeners.get(i);
									if(li != null){
										li.onSendFailled(responseCode, responseText, userData);
									}else{
										mOnSentMessageListeners.remove(i);
										i--;
									}
								}
							}
						});

					}else if (api == MimoServiceConnection.ApiMethod.API_LIKE) {
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								NotificationManager _notifManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
								CharSequence from = "Mimo";
								CharSequence message = getString(R.string.like_send_faill);
								PendingIntent contentIntent = PendingIntent
										.getActivity(MimoApplication.this, 0, new Intent(MimoApplication.this,
												ActNotify.class).putExtra(
												"isClear", true), 0);
								String tickerText = getString(
										R.string.like_send_faill, message);
								Notification notif = new Notification(
										R.drawable.icon, tickerText,
										System.currentTimeMillis());
								setLatestEventInfo(notif, MimoApplication.this, from,
										message, contentIntent);
								_notifManager.notify(
										R.string.like_sending, notif);
								
								if(mOnLikeListener != null){
									mOnLikeListener.onnLikeFailled(responseCode, responseText, userData);
								}
							}
						});
					}
				}
			});
		}
	}
	
	/**
	 * Shows the update_sending notice, then sends the status. A bitmap takes precedence; without
	 * one, camera_picture is sent as a file if it is not null, and with neither, a null File goes
	 * to the service.
	 */
	public void postUpdate(String status, String lat, String lon,
			String place, int replyTpyeId, int reply_user_id,
			String camera_picture, Bitmap bitmap) {

		initService();
		NotificationManager _notifManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		CharSequence from = "Mimo";
		CharSequence message = getString(R.string.update_sending);
		// Request code 1 without extras keeps this pending intent apart from the request-code-0
		// intents that carry isClear.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 1,
				new Intent(this, ActNotify.class), 0);
		String tickerText = getString(R.string.update_sending, message);
		Notification notif = new Notification(R.drawable.icon, tickerText,
				System.currentTimeMillis());
		setLatestEventInfo(notif, this, from, message, contentIntent);
		_notifManager.notify(R.string.update_sending, notif);
		if (bitmap == null) {
			File filePhoto = null;
			if (camera_picture != null) {
				filePhoto = new File(camera_picture);
			}
			service.postUpdate(status, lat, lon, place, replyTpyeId,
					reply_user_id, filePhoto, null);
		} else {
			service.postUpdate(status, lat, lon, place, replyTpyeId,
					reply_user_id, bitmap, null);
		}
	}

	SharedPreferences mySharedPreferences;

	public ArrayListObservable<UserTimeline> timelines;
	public ArrayListObservable<UserTimeline> replies;
	public Date lastTime;
	public MimoDatabase database;
	public String username;
	public String oauth_token;
	public String oauth_token_secret;

	public SparseArray<Object> subActData;

	/**
	 * Stack depth at which regActivity refuses a new screen.
	 */
	private static final int MAX_ACT_CACHE_COUNT = 30;
	/**
	 * Bounds how many entries above the bottom one keep a live activity; older entries are
	 * finished and later relaunched from their intent.
	 */
	private static final int MAX_ACT_SHOW_COUNT = 8;
	public OnLikeListener mOnLikeListener;
	private ArrayList<OnSentMessageListener> mOnSentMessageListeners;
	/**
	 * The list is created on the first add, so it stays null until some screen registers.
	 */
	public void addSentMessageListener(OnSentMessageListener listener){
		if(mOnSentMessageListeners == null){
			mOnSentMessageListeners = new ArrayList<OnSentMessageListener>();
		}
		mOnSentMessageListeners.add(listener);		
	}
	
	public void removeSentMessageListener(OnSentMessageListener listener){
		mOnSentMessageListeners.remove(listener);		
	}

	/**
	 * Stands for Notification.setLatestEventInfo, which SDK 23 removed: the title, text and tap
	 * intent go where Notification.Builder reads them when the notice is shown.
	 */
	public static void setLatestEventInfo(Notification notif, android.content.Context context,
			CharSequence title, CharSequence text, PendingIntent contentIntent) {
		notif.extras.putCharSequence(Notification.EXTRA_TITLE, title);
		notif.extras.putCharSequence(Notification.EXTRA_TEXT, text);
		notif.contentIntent = contentIntent;
	}

	public static interface OnSentMessageListener{
		public void onSendComplete(UserTimeline utl, Object userData);
		public void onSendFailled(int responseCode, String responseText, Object userData);
	}
	
	public static interface OnLikeListener{
		public void onLiked(ResultObject data, Object userData);
		public void onnLikeFailled(int responseCode, String responseText, Object userData);
	}
	
	
	
	/**
	 * All shared objects are built here, before any activity starts, so screens can read the
	 * database, tokens, image managers and stack directly. The user name and tokens are read once
	 * from CachePref and are not refreshed here afterwards.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		subActData = new SparseArray<Object>();
		idmTimelineLarge = new ImageDataManager(this, IMAGE_FOLDER,
				TIMELINELARGE_FOLDER);
		idmUser = new ImageDataManager(this, IMAGE_FOLDER, IMAGE_FOLDER_USER);
		idmTimeline = new ImageDataManager(this, IMAGE_FOLDER, TIMELINE_FOLDER);
		mStack = new Stack<ActivityStackItem>();

		database = new MimoDatabase(getApplicationContext());
		username = CachePref.getActiveUserScreenName(getApplicationContext());
		oauth_token = CachePref.getOauthToken(getApplicationContext());
		oauth_token_secret = CachePref
				.getOauthTokenScecret(getApplicationContext());

	}

	public void followUser(UserDetailItem user) {
	}

	public void unfollowUser(UserDetailItem user) {
	}

	private static final String IMAGE_FOLDER = "images";
	private static final String IMAGE_FOLDER_USER = "users";
	private static final String TIMELINE_FOLDER = "timeline";
	private static final String TIMELINELARGE_FOLDER = "timelinelarge";
	public ImageDataManager idmTimelineLarge;
	public ImageDataManager idmUser;
	public ImageDataManager idmTimeline;

	private Stack<ActivityStackItem> mStack;

	/**
	 * Empties the whole stack, finishing each live activity and dropping its intent, then starts
	 * the welcome screen. The new-task flag is needed because the start comes from the application
	 * context, not from an activity.
	 */
	public void showLogin() {
		ActivityStackItem asi;
		while (mStack.size() > 0) {
			asi = mStack.pop();
			asi.finishActivty();
			asi.destroy();
		}
		Intent it = new Intent(this, ActWelcome.class);
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(it);
	}

	/**
	 * Equals the key of the top entry, since regActivity returns the stack size right after
	 * pushing.
	 */
	public int getCurrentKey() {
		return mStack.size();
	}

	/**
	 * Pops down to the bottom entry and asks it to show the me view. If the bottom activity is not
	 * an ActHome, or was already finished and is null, the exception is swallowed and nothing
	 * shows.
	 */
	public void showMe() {
		ActivityStackItem asi;
		while (mStack.size() > 1) {
			asi = mStack.pop();
			asi.finishActivty();
			asi.destroy();
		}

		if (mStack.size() == 1) {
			try {
				asi = mStack.peek();
				((ActHome) asi.getActivity()).showMe();
			} catch (Exception e) {

			}
		}

	}

	/**
	 * Same unwinding as showMe, but the bottom screen is asked to show its home view.
	 */
	public void showHome() {
		ActivityStackItem asi;
		while (mStack.size() > 1) {
			asi = mStack.pop();
			asi.finishActivty();
			asi.destroy();
		}

		if (mStack.size() == 1) {
			try {
				asi = mStack.peek();
				((ActHome) asi.getActivity()).showHome();
			} catch (Exception e) {

			}
		}

	}

	/**
	 * Same as showLogin without starting a new screen; the stack is empty afterwards.
	 */
	public void clearAll() {
		ActivityStackItem asi;
		while (mStack.size() > 0) {
			asi = mStack.pop();
			asi.finishActivty();
			asi.destroy();
		}
	}

	/**
	 * Pushes the new screen and returns its key, the stack size after the push. With 9 entries,
	 * index 9 - 8 = 1 is finished; at 10, index 2 is finished. This leaves the bottom entry and
	 * the seven newest alive.
	 */
	public int regActivity(Activity activity, Intent intent) {
		// At 30 entries the new activity is finished at once and -1 is returned. No stack size
		// equals -1, so its later onDestroyCurrentActivity call changes nothing.
		if (mStack.size() >= MAX_ACT_CACHE_COUNT) {
			Toast.makeText(getApplicationContext(), R.string.error_form_count,
					Toast.LENGTH_SHORT).show();
			activity.finish();
			return -1;
		} else {
			ActivityStackItem asi = new ActivityStackItem(activity, intent);
			mStack.push(asi);
			if (mStack.size() - MAX_ACT_SHOW_COUNT > 0) {
				ActivityStackItem asiBelow = mStack.get(mStack.size()
						- MAX_ACT_SHOW_COUNT);
				asiBelow.finishActivty();
			}
			return mStack.size();
		}

	}

	/**
	 * Acts only when key names the top entry, so destroying an older or rejected screen is
	 * ignored. After popping that entry, the next one is popped too. If its activity had been
	 * finished, it is relaunched from its intent and stays off the stack; otherwise it is pushed
	 * back unchanged.
	 */
	public void onDestroyCurrentActivity(int key) {
		if (mStack.size() == key && !mStack.isEmpty()) {
			ActivityStackItem asi = mStack.pop();
			asi.destroy();
			if (mStack.size() != 0) {
				ActivityStackItem asiNext = mStack.pop();
				if (!asiNext.startActivity(this.getApplicationContext())) {
					mStack.push(asiNext);
				}
			}
		}
	}

	@Override
	public void onTerminate() {
		// Closes the database before the platform teardown.
		database.destroy();
		super.onTerminate();
	}

	private static RestClient clientWithoutAuthentication;
	private RestClient client;
	
	/**
	 * Static, so one client is shared across instances; it is built with two empty strings on
	 * first use.
	 */
	public RestClient getClientWithoutAuthentication() {

		if (clientWithoutAuthentication == null) {
			clientWithoutAuthentication = new RestClient("", "");
		}
		return clientWithoutAuthentication;
	}

	/**
	 * Builds a client with empty strings only if none was set, and runs prepare on every call
	 * before returning it.
	 */
	public RestClient getClient() {
		if (client == null) {
			client = new RestClient("", "");
		}
		client.prepare();
		return client;
	}
	

	/**
	 * Replaces the client that later getClient calls prepare and return.
	 */
	public void setClient(RestClient client) {
		this.client = client;
	}

}
