/*
 * Covers the notice settings of two accounts on one device, plus the settings entries that open
 * other screens. An added account that is not active has its screen register the device id under
 * that account, and its changes stay in the local database only. For the active account, each
 * change goes to the server and then to the database. The test sets the static home before stored
 * reads the database through it.
 */
package esse.emc2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.webkit.WebView;

import com.welvano.mimovn.MimoApplication;
import com.welvano.mimovn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** ActSettings, ActSettingAccount's notices for the active and another account, ActAbout, ActTerm. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	static ActHome home;

	/** Taps a preference titled by the string res, then waits until the server has answered. */
	static void tap(PreferenceActivity act, int res) {
		Preference p = AccountsTest.pref(act, act.getString(res));
		// Waiting on isEnabled relies on the preference being enabled again only once the server
		// has answered.
		AppDriver.waitFor("the server's answer", p::isEnabled);
	}

	/** Picks an entry in a list preference's dialog, then waits as tap does. */
	static void choose(PreferenceActivity act, int res, int entry) {
		Preference p = AccountsTest.pref(act, act.getString(res));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
		AppDriver.waitFor("the server's answer", p::isEnabled);
	}

	static int stored(String name) {
		MimoApplication app = (MimoApplication) home.getApplication();
		for (esse.emc2.mimo.data.dataitem.UserDetailItem u : app.database.getListUser(0))
			if (u.screen_name.equals(name)) return u.notify_status;
		// If no stored account has that name, the test fails with the name as its message.
		throw new AssertionError(name);
	}

	@Test
	public void noticesAboutTerms() {
		String a = AppDriver.uniqueName("sta"), b = AppDriver.uniqueName("stb");
		String[] ta = AppDriver.register(a, "secret1"), tb = AppDriver.register(b, "secret1");
		home = AppDriver.signIn(a, "secret1");
		Activity add = AccountsTest.add(home, b);
		AppDriver.waitFor("b added", add::isFinishing);

		// b isn't active: its screen sends the device id for b itself, and its changes stay on the device
		PreferenceActivity sb = AccountsTest.settings(home, b);
		AppDriver.waitFor("b's device id", () -> AppDriver.server().deviceId(b) != null);
		// Opening b's screen does not register a.
		assertNull(AppDriver.server().deviceId(a));
		// This is 23 before any change; choosing entry 1 and tapping the private-messages
		// preference makes it 1|8|16, that is 25.
		assertEquals(1 | 2 | 4 | 16, stored(b));
		choose(sb, R.string.pref_receive_update_from, 1);
		tap(sb, R.string.pref_private_messages);
		assertEquals(1 | 8 | 16, stored(b));

		// a is active: each change reaches the server, then the database; "everyone" replaces "followers"
		PreferenceActivity sa = AccountsTest.settings(home, a);
		choose(sa, R.string.prev_notify_every, 2);
		choose(sa, R.string.pref_receive_update_from, 1);
		tap(sa, R.string.pref_new_updates);
		String push = AppDriver.call(ta, "notifications/showpush.json");
		// 26 is 2|8|16, the same value the database holds for a.
		assertTrue(push, push.contains("\"notif_interval\":\"15\"") && push.contains("\"notif_status\":\"26\""));
		assertEquals(2 | 8 | 16, stored(a));
		// b's server value is still 23, its value from before the changes, so b's changes never
		// reached the server.
		assertTrue(AppDriver.call(tb, "notifications/showpush.json").contains("\"notif_status\":\"23\""));

		// terms and about open from settings, about from the menu too
		home.onMenuItemSelected(0, new RoboMenuItem(R.id.mnSettings));
		PreferenceActivity settings = AppDriver.next();
		AccountsTest.pref(settings, settings.getString(R.string.pref_title_terms));
		WebView wv = AppDriver.next().findViewById(R.id.wv);
		assertEquals("file:///android_asset/term.htm", shadowOf(wv).getLastLoadedUrl());
		AccountsTest.pref(settings, settings.getString(R.string.pref_title_about));
		assertEquals(ActAbout.class, AppDriver.next().getClass());
		home.onMenuItemSelected(0, new RoboMenuItem(R.id.mnAbout));
		assertEquals(ActAbout.class, AppDriver.next().getClass());
	}
}
