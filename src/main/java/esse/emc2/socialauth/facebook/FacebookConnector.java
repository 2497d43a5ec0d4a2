/*
 * Wraps a Facebook SDK Session for one activity. login opens a read session with the given
 * permissions and reports how it ends, once, to the passed listener and to SessionEvents. getMe
 * and the wall posts then run blocking Graph requests on that session. facebook_id is set by getMe
 * and cleared by logout, so it is filled only between a successful getMe and the next logout.
 */
package esse.emc2.socialauth.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.android.Facebook;
import com.facebook.model.GraphObject;

import org.json.JSONObject;

import java.util.Arrays;

/**
 * Signs in to Facebook with the given permissions and reads and posts for the signed-in user.
 * Each login's outcome reaches its listener and SessionEvents on the main thread.
 */
public class FacebookConnector {
	/** The signed-in user's Facebook id, known once getMe has read the profile. */
	public String facebook_id;
	private final Facebook facebook;
	private final Activity activity;
	private final Context context;
	private final String[] permissions;

	public FacebookConnector(String appId, Activity activity, Context context, String[] permissions) {
		this.facebook = new Facebook(appId);
		this.activity = activity;
		this.context = context;
		this.permissions = permissions;
	}

	public Facebook getFacebook() {
		return facebook;
	}

	public void login(final FacebookManager.OnSettingControllerListener listener) {
		// A fresh Session for each login is set on the Facebook object, so later requests and
		// logout use this login's session.
		Session session = new Session(context);
		facebook.setSession(session);
		session.openForRead(new Session.OpenRequest(activity).setPermissions(Arrays.asList(permissions))
				.setCallback(new Session.StatusCallback() {
					@Override
					public void call(Session session, SessionState state, Exception exception) {
						// Only the end of the opening is an outcome.
						if (!state.isOpened() && !state.isClosed()) {
							return;
						}
						// Removing the callback means a later close, such as logout, reports no
						// second outcome.
						session.removeCallback(this);
						if (state.isOpened()) {
							if (listener != null) {
								listener.onSuccess(true);
							}
							SessionEvents.onLoginSuccess();
						} else {
							// Without an exception, the state's name is reported as the error
							// text.
							String error = exception != null ? exception.getMessage() : state.toString();
							if (listener != null) {
								listener.onError(error);
							}
							SessionEvents.onLoginError(error);
						}
					}
				}));
	}

	public void logout() {
		// closeAndClearTokenInformation also clears the stored token information, not just the
		// open session.
		if (facebook.getSession() != null) {
			facebook.getSession().closeAndClearTokenInformation();
		}
		facebook_id = null;
	}

	public void logout(FacebookManager.OnSettingControllerListener listener) {
		logout();
		listener.onSuccess(true);
	}

	/**
	 * Blocks while it reads the signed-in user's profile (username, name, email, birthday as
	 * MM/dd/yyyy, gender). Returns null when there is no signed-in user or the request fails.
	 */
	public JSONObject getMe() {
		GraphObject me = Request.newGraphPathRequest(facebook.getSession(), "me", null).executeAndWait()
				.getGraphObject();
		// A failed request has no graph object, which yields the null return.
		if (me == null) {
			return null;
		}
		// optString with a null fallback leaves facebook_id null when the answer has no id.
		facebook_id = me.getInnerJSONObject().optString("id", null);
		return me.getInnerJSONObject();
	}

	public void postMessageOnWall(String msg) {
		Bundle params = new Bundle();
		params.putString("message", msg);
		post(params);
	}

	public void postMessageOnWall(String msg, String link, String img) {
		Bundle params = new Bundle();
		params.putString("message", msg);
		params.putString("link", link);
		params.putString("picture", img);
		post(params);
	}

	/** Posts to the user's wall; throws when the post fails. */
	private void post(Bundle params) {
		// The response has no graph object when the Graph API reports an error, and that is turned
		// into an exception for the caller.
		if (new Request(facebook.getSession(), "me/feed", params, HttpMethod.POST).executeAndWait()
				.getGraphObject() == null) {
			throw new IllegalStateException("Facebook post failed");
		}
	}
}
