package esse.emc2.authentication;

import android.content.Context;

public class LogoutHandler {

	/**
	 * The body is empty, so calling this has no effect.
	 */
	public static void handle(Context context, String oldUser) {
		// Do custom actions before logout
	}

}
