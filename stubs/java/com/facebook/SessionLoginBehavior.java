// Stand-in for the Facebook Android SDK 3.x's com.facebook.SessionLoginBehavior.
package com.facebook;

public enum SessionLoginBehavior {
	SUPPRESS_SSO
}
