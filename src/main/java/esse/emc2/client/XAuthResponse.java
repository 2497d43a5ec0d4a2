/*
 * Holds the single error value read from an xAuth sign-in answer; the getter and setter only pass
 * it through.
 */
package esse.emc2.client;

/**
 * The outcome of an xAuth sign-in: "OK" on success, otherwise the error text that Gson reads from
 * the server's JSON body.
 */
public class XAuthResponse {

	private String error;

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}
}
