/*
 * Helpers that run the app under Robolectric as a user would. server() starts MimoServer once and
 * points the app at it; start launches MimoVN once earlier tests' traffic has stopped; next and
 * tab build whichever activity the app asked for; waitFor idles the main looper until a condition
 * holds or 20 s pass. register, call and upload reach the server directly as another client, and
 * contacts installs a provider that answers the app's contact queries.
 */
package esse.emc2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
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

	/**
	 * Created on the first server() call, then reused.
	 */
	private static MimoServer server;
	/**
	 * A counter appended by uniqueName, so two names made in quick succession still differ.
	 */
	private static final AtomicInteger names = new AtomicInteger();

	/**
	 * The server stand-in, started once on a free port of 127.0.0.1, with the app pointed at it. Each
	 * Robolectric sandbox (another @Config or @GraphicsMode) has its own, so every call points the
	 * settings read at call time (sign-in URL, call) back at this sandbox's server.
	 */
	public static synchronized MimoServer server() {
		if (server == null)
			server = MimoServer.start(0);
		server.pointAppHere();
		return server;
	}

	/** A user name no earlier call gave, so tests sharing the server don't collide. */
	public static String uniqueName(String prefix) {
		// The time part differs between runs and the counter differs within one run: prefix "aca",
		// time part 4217 and the third call give "aca42173".
		return prefix + (System.nanoTime() % 100000) + names.incrementAndGet();
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Launches MimoVN as the launcher does and returns the activity it started. */
	public static Activity start() {
		server();
		// what an earlier test left running answers first, so its callbacks don't reach this one's
		long end = System.currentTimeMillis() + 20000;
		// Loops until the server has had 200 ms without a call or 20 s pass, idling the main
		// looper so queued callbacks run before this test's activities exist.
		while (!server.quiet(200) && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			} catch (RuntimeException | InterruptedException stale) {
				// a callback for an earlier test's screens
			}
		}
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		// setup drives create, start, post-create, resume and visible, so any startActivity made
		// during them is queued by the time next reads it.
		Robolectric.buildActivity(MimoVN.class, launcher).setup();
		return next();
	}

	/** Opens, the way Android would, the activity that the app asked for last. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next() {
		// Waiting first lets background work that ends in startActivity finish;
		// getNextStartedActivity then removes the intent, so each call opens a different activity.
		waitFor("an activity to start", () -> shadowOf(app()).peekNextStartedActivity() != null);
		Intent it = shadowOf(app()).getNextStartedActivity();
		try {
			// An implicit intent (a link's VIEW) goes where the manifest's intent filters send it.
			Class<T> cls = (Class<T>) Class.forName(it.getComponent() != null ? it.getComponent().getClassName()
					: app().getPackageManager().resolveActivity(it, 0).activityInfo.name);
			// visible attaches the window so views get measured and sized, which the AppStart
			// screenshot needs.
			return Robolectric.buildActivity(cls, it).setup().visible().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * The activity of the TabActivity's current tab. Robolectric's TabHost starts no tab content, so
	 * this opens it the first time, inside its TabActivity (getParent), as LocalActivityManager would.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T tab(android.app.TabActivity group) {
		android.widget.TabHost.TabSpec spec = shadowOf(group.getTabHost()).getCurrentTabSpec();
		// Keyed by the TabActivity's identity and the tab tag, so each tab's activity is built
		// once per host and later calls return the same instance.
		String k = System.identityHashCode(group) + "/" + spec.getTag();
		if (!tabs.containsKey(k)) {
			Intent it = shadowOf(spec).getContentAsIntent();
			try {
				org.robolectric.android.controller.ActivityController<? extends Activity> c = Robolectric
						.buildActivity((Class<? extends Activity>) Class.forName(it.getComponent().getClassName()), it);
				// Setting the parent before setup makes getParent return the TabActivity already
				// during onCreate.
				shadowOf(c.get()).setParent(group);
				tabs.put(k, c.setup().get());
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(group).setCurrentActivity(tabs.get(k));
		return (T) tabs.get(k);
	}

	private static final java.util.Map<String, Activity> tabs = new java.util.HashMap<>();

	/** Waits until the server stand-in has had no call for a while, as after a screen has loaded. */
	public static void settle() {
		// Reads the server field directly, so server() or start must have run first.
		waitFor("the app to settle", () -> server.quiet(200));
	}

	/** Runs the main looper and lets background threads work until the condition holds. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Each pass idling runs posted UI work, and the 15 ms sleep gives background threads
			// time to post more.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				if (condition.getAsBoolean()) {
					return;
				}
			} catch (RuntimeException notYet) {
				// a view the condition looks at is not there yet
				if (System.currentTimeMillis() > end) {
					// After the deadline the condition's own exception is rethrown in place of the
					// timeout error, which keeps its cause.
					throw notYet;
				}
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

	/** The visible texts under v, each followed by '|'. */
	public static String texts(View v) {
		// A hidden or gone view contributes nothing, and neither does its whole subtree.
		if (v.getVisibility() != View.VISIBLE)
			return "";
		// Depth first: a view's own text comes before its children's, so a row showing "@acb" then
		// "hi" reads "@acb|hi|".
		StringBuilder b = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "|" : "");
		for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++)
			b.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
		return b.toString();
	}

	public static String texts(Activity a) {
		return texts(a.getWindow().getDecorView());
	}

	/** Types into a text field and leaves it, as a person moving to the next field would. */
	public static void type(Activity act, int id, String text) {
		TextView v = (TextView) act.findViewById(id);
		// Focus is taken before and cleared after, so focus-change listeners on the field see it
		// entered and left.
		v.requestFocus();
		v.setText(text);
		v.clearFocus();
	}

	public static void click(Activity act, int id) {
		View v = act.findViewById(id);
		v.performClick();
		// Idles the looper so that work posted by the click handler runs before the caller checks
		// the results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Signs in from the app's start through ActWelcome and ActLogin2; returns where it lands. */
	public static <T extends Activity> T signIn(String name, String password) {
		logIn(name, password);
		return next();
	}

	/** Signs in from the app's start as signIn does, leaving the screen it asks for unopened. */
	public static void logIn(String name, String password) {
		Activity welcome = start();
		click(welcome, R.id.btnSignIn);
		Activity login = next();
		type(login, R.id.edtUsername, name);
		type(login, R.id.edtPass, password);
		click(login, R.id.btnLogin);
	}

	/** Registers an account straight on the server stand-in; returns its token pair. */
	public static String[] register(String name, String password) {
		// Posts with no token, as a new client would; the body is expected to hold oauth_token=
		// and oauth_token_secret= pairs.
		String body = call(null, "account/register.json", "username", name, "email", name + "@mail.test",
				"password", password, "fullname", "Full " + name, "gender", "1", "dob", "1990-01-01",
				"location", "Hanoi");
		// Each replaceAll keeps only the captured value:
		// "oauth_token=ab12&oauth_token_secret=cd34" gives "ab12" and "cd34". If the body has no
		// such pair, the whole body comes back unchanged.
		String token = body.replaceAll("(?s).*oauth_token=([A-Za-z0-9]+).*", "$1");
		String secret = body.replaceAll("(?s).*oauth_token_secret=([A-Za-z0-9]+).*", "$1");
		return new String[] { token, secret };
	}

	/** Posts an update with a photo (image bytes) to the upload host as another user's client would; returns the body. */
	public static String upload(String[] token, byte[] image, String... params) {
		// b is the boundary line written in the body; the Content-Type header announces it without
		// its first two dashes.
		String b = "--MxHOHF2nJ1l563PQml7eF-va4AlOyy", head = "\r\nContent-Disposition: form-data; name=\"";
		try {
			server();
			// The upload root is read from the mimo.upload.root system property at call time,
			// after server() has run.
			HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("mimo.upload.root") + "upload/uploadAndPost.json").openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Authorization", "OAuth oauth_token=\"" + token[0] + "\"");
			c.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + b.substring(2));
			try (OutputStream out = c.getOutputStream()) {
				// params alternate name and value, and each pair becomes one text part, so an odd
				// count throws ArrayIndexOutOfBoundsException.
				for (int i = 0; i < params.length; i += 2)
					out.write((b + head + params[i] + "\"\r\n\r\n" + params[i + 1] + "\r\n").getBytes("UTF-8"));
				// The image goes last, as a file part named media, followed by the closing
				// boundary with its trailing "--".
				out.write((b + head + "media\"; filename=\"image.png\"\r\n\r\n").getBytes("UTF-8"));
				out.write(image);
				out.write(("\r\n" + b + "--\r\n").getBytes("UTF-8"));
			}
			try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
				// The \A delimiter makes next read the whole stream as one token.
				return s.useDelimiter("\\A").next();
			}
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	/** Calls the server stand-in as another user's client would; returns the body of a 200. */
	public static String call(String[] token, String path, String... params) {
		try {
			server();
			HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("mimo.api.root") + path)
					.openConnection();
			// Form fields go in a URL-encoded POST body; only the values are encoded, so
			// "username","a b" gives "username=a+b".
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
				// An empty body gives "" instead of a NoSuchElementException.
				return s.useDelimiter("\\A").hasNext() ? s.next() : "";
			}
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	/** Fills the phone's contacts provider as ContactListHelper reads it: rows of {name, e-mail, phone}, null where absent. */
	public static void contacts(String[]... rows) {
		// Kept in a static field because Robolectric creates the provider itself; registering it
		// under ContactsContract.AUTHORITY sends the app's contact queries here.
		Contacts.rows = rows;
		Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
	}

	public static class Contacts extends ContentProvider {
		static String[][] rows;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The contacts URI lists every row with its 1-based index as _id; the e-mail URI
			// returns column 1 and any other URI column 2, the phone.
			boolean all = uri.equals(ContactsContract.Contacts.CONTENT_URI);
			int col = uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI) ? 1 : 2;
			MatrixCursor c = new MatrixCursor(all ? new String[] { "_id", "display_name" } : new String[] { "data1" });
			for (int i = 0; i < rows.length; i++) {
				if (all)
					c.addRow(new Object[] { i + 1, rows[i][0] });
				else if (selection.endsWith(" " + (i + 1)) && rows[i][col] != null)
					c.addRow(new Object[] { rows[i][col] });
			}
			return c;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}
}
