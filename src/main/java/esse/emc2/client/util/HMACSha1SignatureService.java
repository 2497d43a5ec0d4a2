/*
 * Computes an OAuth 1.0 HMAC-SHA1 signature: the key is built from percent-encoded secrets, the
 * base string is signed as UTF-8, and the digest comes back in Base64.
 */
package esse.emc2.client.util;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The OAuth 1.0 HMAC-SHA1 signature: the base string signed with the encoded consumer secret and
 * token secret joined by "&", in Base64.
 */
public class HMACSha1SignatureService {

	public String getSignature(String baseString, String consumerSecret) throws Exception {
		// A null token secret encodes as empty, so the key ends in a bare "&", as for a request
		// that has no token yet.
		return getSignature(baseString, consumerSecret, null);
	}

	public String getSignature(String baseString, String consumerSecret, String tokenSecret)
			throws Exception {
		String key = OAuthEncoder.encode(consumerSecret) + "&" + OAuthEncoder.encode(tokenSecret);
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
		return Base64.encodeBase64String(mac.doFinal(baseString.getBytes("UTF-8")));
	}
}
