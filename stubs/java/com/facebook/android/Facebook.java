// Stand-in for the Facebook Android SDK 3.x's deprecated com.facebook.android.Facebook, which wraps
// a Session.
package com.facebook.android;

import android.content.Intent;

import com.facebook.Session;

/**
 * The constructor ignores its app id, even a null one, where the SDK throws
 * IllegalArgumentException.
 */
public class Facebook {
	private Session session;

	/** The app id names the app to Facebook; the local sign-in needs none. */
	public Facebook(String appId) {
	}

	public final Session getSession() {
		return session;
	}

	public void setSession(Session session) {
		this.session = session;
	}

	public boolean isSessionValid() {
		return session != null && session.isOpened();
	}

	/** Hands a login activity's result to the session. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		if (session != null)
			session.onActivityResult(null, requestCode, resultCode, data);
	}
}
