// Stand-in for the Facebook Android SDK 3.x's com.facebook.HttpMethod.
package com.facebook;

/**
 * Only GET and POST; the SDK's enum also has DELETE.
 */
public enum HttpMethod {
	GET, POST
}
