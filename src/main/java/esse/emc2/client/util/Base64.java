/*
 * Wraps android.util.Base64 with NO_WRAP so the output has no line breaks; encodeBase64String
 * turns those bytes into a String with the default charset.
 */
package esse.emc2.client.util;

/**
 * Base64 on one line, with no chunking, for OAuth nonces and cache keys.
 */
public class Base64 {

	public static byte[] encodeBase64(byte[] binaryData) {
		return android.util.Base64.encode(binaryData, android.util.Base64.NO_WRAP);
	}

	public static String encodeBase64String(byte[] binaryData) {
		return new String(encodeBase64(binaryData));
	}
}
