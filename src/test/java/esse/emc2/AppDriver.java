package esse.emc2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.welvano.mimovn.MimoVN;
import com.welvano.mimovn.R;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.server.MimoServer;

/**
 * Drives the app as a person and Android would: starts MimoVN from its launcher intent against the
 * server stand-in, opens each activity that the app asks for, and waits for background work.
 */
public final class AppDriver {

	private static MimoServer server;
	private static final AtomicInteger names = new AtomicInteger();

	/** The server stand-in, started once on a free port of 127.0.0.1, with the app pointed at it. */
	public static synchronized MimoServer server() {
		if (server == null) {
			server = MimoServer.start(0);
			server.pointAppHere();
		}
		return server;
	}

	/** A user name no earlier call gave, so tests sharing the server don't collide. */
	public static String uniqueName(String prefix) {
		return prefix + (System.nanoTime() % 100000) + names.incrementAndGet();
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Launches MimoVN as the launcher does and returns the activity it started. */
	public static Activity start() {
		server();
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		Robolectric.buildActivity(MimoVN.class, launcher).setup();
		return next();
	}

	/** Opens, the way Android would, the activity that the app asked for last. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next() {
		waitFor("an activity to start", () -> shadowOf(app()).peekNextStartedActivity() != null);
		Intent it = shadowOf(app()).getNextStartedActivity();
		try {
			Class<T> cls = (Class<T>) Class.forName(it.getComponent().getClassName());
			return Robolectric.buildActivity(cls, it).setup().visible().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper and lets background threads work until the condition holds. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(15);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Types into a text field and leaves it, as a person moving to the next field would. */
	public static void type(Activity act, int id, String text) {
		TextView v = (TextView) act.findViewById(id);
		v.requestFocus();
		v.setText(text);
		v.clearFocus();
	}

	public static void click(Activity act, int id) {
		View v = act.findViewById(id);
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Signs in from the app's start through ActWelcome and ActLogin2; returns where it lands. */
	public static <T extends Activity> T signIn(String name, String password) {
		Activity welcome = start();
		click(welcome, R.id.btnSignIn);
		Activity login = next();
		type(login, R.id.edtUsername, name);
		type(login, R.id.edtPass, password);
		click(login, R.id.btnLogin);
		return next();
	}

	/** Registers an account straight on the server stand-in; returns its token pair. */
	public static String[] register(String name, String password) {
		String body = call(null, "account/register.json", "username", name, "email", name + "@mail.test",
				"password", password, "fullname", "Full " + name, "gender", "1", "dob", "1990-01-01",
				"location", "Hanoi");
		String token = body.replaceAll("(?s).*oauth_token=([A-Za-z0-9]+).*", "$1");
		String secret = body.replaceAll("(?s).*oauth_token_secret=([A-Za-z0-9]+).*", "$1");
		return new String[] { token, secret };
	}

	/** Calls the server stand-in as another user's client would; returns the body of a 200. */
	public static String call(String[] token, String path, String... params) {
		try {
			server();
			HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("mimo.api.root") + path)
					.openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Authorization", "OAuth oauth_token=\"" + (token == null ? "" : token[0]) + "\"");
			StringBuilder form = new StringBuilder();
			for (int i = 0; i < params.length; i += 2) {
				form.append(i == 0 ? "" : "&").append(params[i]).append('=')
						.append(URLEncoder.encode(params[i + 1], "UTF-8"));
			}
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.toString().getBytes("UTF-8"));
			}
			if (c.getResponseCode() != 200) {
				throw new AssertionError(path + " answered " + c.getResponseCode());
			}
			try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
				return s.useDelimiter("\\A").hasNext() ? s.next() : "";
			}
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}
}
