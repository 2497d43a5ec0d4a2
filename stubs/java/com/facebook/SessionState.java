// Stand-in for the Facebook Android SDK 3.x's com.facebook.SessionState.
package com.facebook;

public enum SessionState {
	CREATED, OPENING, OPENED, CLOSED_LOGIN_FAILED, CLOSED;

	/**
	 * Only OPENED counts as opened here, while the SDK also has OPENED_TOKEN_UPDATED, which its
	 * isOpened accepts too.
	 */
	public boolean isOpened() {
		return this == OPENED;
	}

	public boolean isClosed() {
		return this == CLOSED_LOGIN_FAILED || this == CLOSED;
	}
}
