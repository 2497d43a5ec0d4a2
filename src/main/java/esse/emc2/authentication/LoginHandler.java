/*
 * Logs the new user's name at error level; the password and token arguments are not used.
 */
package esse.emc2.authentication;

import android.content.Context;
import android.util.Log;

public class LoginHandler {
	public static void handleNewUser(Context context, String newUserName, String newPassword, String token, String tokenSecret) {
		Log.e(LoginHandler.class.getSimpleName(), "handle new user: " + newUserName);
	}		
}
