/*
 * Percent-encodes a string for OAuth by taking URLEncoder's form encoding and correcting the three
 * places where it differs from RFC 3986.
 */
package esse.emc2.client.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Percent-encoding as OAuth 1.0 asks (RFC 3986): only letters, digits and "-._~" stay as they
 * are. A null value, such as a token that is not set yet, encodes as the empty string.
 */
public class OAuthEncoder {

	public static String encode(String plain) {
		if (plain == null) {
			return "";
		}
		try {
			// URLEncoder writes a space as "+", leaves "*" bare and escapes "~"; the replaces fix
			// all three, so "a b*~" becomes "a+b*%7E" and then "a%20b%2A~".
			return URLEncoder.encode(plain, "UTF-8").replace("+", "%20")
					.replace("*", "%2A").replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
