/*
 * Callbacks and server status codes for registering a new user; 200 means success.
 */
package esse.emc2.api;

public interface RegisterNewUserListener {
	
	public final static int CODE_OK = 200;
	public final static int CODE_AUTHENTICATION_ERRORL = 400;
	public final static int CODE_PASSWORD_TOO_SHORT = 471;
	public final static int CODE_INVALID_EMAIL = 472;
	public final static int CODE_INVALID_USERNAME = 473;
	public final static int CODE_USERNAME_NOT_AVAILABLE = 474;
	public final static int CODE_EMAIL_NOT_AVAILABLE = 475;
	public final static int CODE_COULD_NOT_REGISTER_NOW = 476;
	public final static int CODE_SOME_FIELDS_IS_BLANK = 476;
	public final static int CODE_SYSTEM_ERROR = 500;
	
	
	/**
	 * Receives the new account's numeric id and its token.
	 */
	public void onSuccess(int  mimiId,final String token);
	public void onFailure();
}
