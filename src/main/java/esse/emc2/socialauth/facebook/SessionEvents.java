/*
 * A static broadcast from FacebookConnector's login callback to any number of AuthListeners;
 * listeners are only ever added, and they are called in the order they were added.
 */
package esse.emc2.socialauth.facebook;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the registered listeners the outcome of each Facebook login. A listener stays registered,
 * so it hears every later login too.
 */
public class SessionEvents {
	/**
	 * CopyOnWriteArrayList lets a listener be added while a broadcast is looping, with no
	 * ConcurrentModificationException; the running loop keeps its snapshot.
	 */
	private static final List<AuthListener> authListeners = new CopyOnWriteArrayList<AuthListener>();

	public interface AuthListener {
		public void onAuthSucceed();

		public void onAuthFail(String error);
	}

	public static void addAuthListener(AuthListener listener) {
		authListeners.add(listener);
	}

	static void onLoginSuccess() {
		for (AuthListener listener : authListeners) {
			listener.onAuthSucceed();
		}
	}

	static void onLoginError(String error) {
		for (AuthListener listener : authListeners) {
			listener.onAuthFail(error);
		}
	}
}
