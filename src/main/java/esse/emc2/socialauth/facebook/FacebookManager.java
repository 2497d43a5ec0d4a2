/*
 * Wraps a single shared FacebookConnector that posts to the user's Facebook wall. Either
 * getInstance overload must run before any instance method, because those methods read the static
 * connector. The one-argument form builds the connector only once, while the listener form always
 * replaces it and stores the listener later handed to login. postMessage posts at once when the
 * session is valid; otherwise it registers an auth listener that posts after a successful login.
 * Each post runs on a new background thread, and the success toast comes back through a Handler
 * bound to the thread that built the manager.
 */
package esse.emc2.socialauth.facebook;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.welvano.mimovn.R;

public class FacebookManager {
	public static final String FACEBOOK_PERMISSION = "publish_stream";
	/**
	 * Shared by every FacebookManager and set only through getInstance, so the instance methods
	 * assume it is non-null.
	 */
	private static FacebookConnector facebookConnector;
	private static Activity activity;
	/**
	 * Stays null unless the two-argument getInstance was called; it is passed to login as is.
	 */
	private static OnSettingControllerListener mOnSettingListener;
	/**
	 * Bound to the looper of the thread that constructs the manager, so construction needs a
	 * thread with a looper, and the notification toast runs on that thread.
	 */
	private final Handler mFacebookHandler = new Handler();
	private static final String TAG = "FacebookManager";
	private static String FACEBOOK_APPID;

	public interface OnSettingControllerListener {
		public void onSuccess(boolean success);

		public void onError(String message);
	}

	public FacebookManager(Activity activity) {
		FacebookManager.activity = activity;
	}

	/**
	 * Get instance of FacebookConnector to control facebook authentication and
	 * sharing status, write message on user wall.
	 * 
	 * @return facebookConnector object
	 */

	public static synchronized FacebookConnector getInstance(Activity act) {
		if (facebookConnector == null) {
			activity = act;
			FACEBOOK_APPID = activity.getResources().getString(R.string.applicationId);
			facebookConnector = new FacebookConnector(FACEBOOK_APPID,
					activity,
					activity.getApplicationContext(),
					new String[] { "email", FACEBOOK_PERMISSION }
					);
		}
		return facebookConnector;
	}

	/**
	 * Always builds a fresh connector, replaces the shared one, then records the listener for
	 * later logins.
	 */
	public static synchronized FacebookConnector getInstance(Activity act,	OnSettingControllerListener onSettingListenter) {
		activity = act;
		FACEBOOK_APPID = activity.getResources().getString(R.string.applicationId);
		facebookConnector = new FacebookConnector(FACEBOOK_APPID, activity,	activity.getApplicationContext(),
				new String[] { "email", FACEBOOK_PERMISSION });

		mOnSettingListener = onSettingListenter;
		return facebookConnector;
	}

	/**
	 * Returns the current Facebook id, or "NG" when no connector exists.
	 * 
	 * @return the current Facebook id
	 */
	public String getCurrentID() {
		return facebookConnector != null ? facebookConnector.facebook_id : "NG";
	}

	/**
	 * Posting a message to user wall. Logs in first when the session is not
	 * valid.
	 * 
	 * @param msg
	 *            - Message that you want to send
	 */
	public void postMessage(final String msg) {
		if (facebookConnector.getFacebook().isSessionValid()) {
			postMessageInThread(msg);
		} else {

			// Registered before login so the post fires once authentication succeeds; a failed
			// login posts nothing.
			SessionEvents.AuthListener mSessionListener = new SessionEvents.AuthListener() {

				@Override
				public void onAuthSucceed() {
					FacebookManager.this.postMessageInThread(msg);

				}

				@Override
				public void onAuthFail(String error) {

				}
			};
			SessionEvents.addAuthListener(mSessionListener);
			facebookConnector.login(mOnSettingListener);
		}
	}

	public void postMessage(final String msg, final String link, final String img) {
		if (facebookConnector.getFacebook().isSessionValid()) {
			postMessageInThread(msg, link, img);
		} else {

			SessionEvents.AuthListener mSessionListener = new SessionEvents.AuthListener() {

				@Override
				public void onAuthSucceed() {
					FacebookManager.this.postMessageInThread(msg, link, img);

				}

				@Override
				public void onAuthFail(String error) {

				}
			};
			SessionEvents.addAuthListener(mSessionListener);
			facebookConnector.login(mOnSettingListener);
		}
	}

	private void postMessageInThread(final String msg) {
		Thread t = new Thread() {

			public void run() {
				try {
					facebookConnector.postMessageOnWall(msg);
					mFacebookHandler.post(mUpdateFacebookNotification);
				} catch (Exception ex) {
					Log.e(TAG, "Error sending msg", ex);
				}
			}
		};

		t.start();

		// Shown as soon as the thread starts, before the post completes or fails; failures reach
		// only the log.
		Toast.makeText(activity, "post sent", Toast.LENGTH_LONG).show();
	}

	private void postMessageInThread(final String msg, final String link, final String img) {
		Thread t = new Thread() {

			public void run() {
				try {
					facebookConnector.postMessageOnWall(msg, link, img);
					mFacebookHandler.post(mUpdateFacebookNotification);
				} catch (Exception ex) {
					Log.e(TAG, "Error sending msg", ex);
				}
			}
		};

		t.start();

		Toast.makeText(activity, "post sent", Toast.LENGTH_LONG).show();
	}

	final Runnable mUpdateFacebookNotification = new Runnable() {
		public void run() {
			Toast.makeText(activity, "Facebook updated !", Toast.LENGTH_LONG)
					.show();
		}
	};
}
