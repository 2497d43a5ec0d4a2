/*
 * Robolectric tests of multiple accounts, driven through AppDriver against MimoServer. add goes
 * from ActHome's accounts dialog into ActAddAccount. addAndSwitch also hands the result back to
 * ActHome and picks the new row. settings opens an account's own settings screen, where pref taps
 * Logout. After each step the tests check the active user id, the stored tokens and
 * MimoApplication's oauth_token.
 */
package esse.emc2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import com.welvano.mimovn.MimoApplication;
import com.welvano.mimovn.R;

import esse.emc2.mimo.cache.CachePref;
import esse.emc2.mimo.data.dataitem.UserDetailItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Add an account, switch the active one, log out, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

	/** ActAddAccount from ActHome's account dialog, with the name typed and Login pressed. */
	static Activity add(ActHome home, String name) {
		// The accounts dialog's positive button starts ActAddAccount, which AppDriver.next then
		// builds.
		home.onMenuItemSelected(0, new RoboMenuItem(R.id.mnAccounts));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Activity add = AppDriver.next();
		AppDriver.type(add, R.id.edtUsername, name);
		AppDriver.type(add, R.id.edtPass, "secret1");
		AppDriver.click(add, R.id.btnLogin);
		return add;
	}

	/** Adds the account through the account dialog, then picks it there to make it active. */
	static void addAndSwitch(ActHome home, String name) {
		Activity add = add(home, name);
		AppDriver.waitFor("the account added", add::isFinishing);
		// Hands ActAddAccount's result code to home as the answer to the intent that opened it,
		// then idles so that home's result handling runs before the dialog is read.
		shadowOf(home).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), null);
		shadowOf(Looper.getMainLooper()).idle();
		ListView l = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// Rows are matched on "@name|" because texts ends each text with "|", so "@acb1" does not
		// also match a row showing "@acb12".
		for (int i = 0; i < l.getCount(); i++)
			if (AppDriver.texts(l.getAdapter().getView(i, null, l)).contains("@" + name + "|"))
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
	}

	/** Taps the preference with this title on a settings screen; returns it. */
	static Preference pref(PreferenceActivity act, String title) {
		ListView l = act.getListView();
		// The search goes through the adapter rather than child views, so every preference in the
		// list is found, not only the laid-out ones.
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			Object p = l.getAdapter().getItem(i);
			if (p instanceof Preference && title.equals(String.valueOf(((Preference) p).getTitle()))) {
				l.performItemClick(null, i, 0);
				// Idling lets the work started by the item click run before the caller goes on.
				shadowOf(Looper.getMainLooper()).idle();
				return (Preference) p;
			}
		}
		throw new AssertionError("no preference " + title);
	}

	/** ActSettingAccount of the named account, from the home menu's Settings. */
	static PreferenceActivity settings(ActHome home, String name) {
		home.onMenuItemSelected(0, new RoboMenuItem(R.id.mnSettings));
		// The settings screen lists accounts by name; tapping one starts ActSettingAccount, which
		// next returns.
		pref(AppDriver.next(), name);
		return AppDriver.next();
	}

	@Test
	public void addSwitchLogOut() {
		// Two fresh accounts are made on the server; only a signs in through the app, and b is
		// added later from ActHome.
		String a = AppDriver.uniqueName("aca"), b = AppDriver.uniqueName("acb");
		String[] ta = AppDriver.register(a, "secret1"), tb = AppDriver.register(b, "secret1");
		ActHome home = AppDriver.signIn(a, "secret1");
		AppDriver.tab(home);
		MimoApplication app = (MimoApplication) home.getApplication();

		// b typed by e-mail signs in, but no profile has that name: the form opens again
		Activity add = add(home, b + "@mail.test");
		AppDriver.waitFor("the form open again", () -> add.findViewById(R.id.edtUsername).isEnabled());
		assertTrue(add.findViewById(R.id.edtPass).isEnabled() && add.findViewById(R.id.btnLogin).isEnabled());
		add.finish();

		// by name b is kept with its own tokens and the SMS code only b's own token reads; then active
		addAndSwitch(home, b);
		// CachePref's active id now points at b's row, whose stored token must equal the one the
		// server gave b at registration.
		int idB = CachePref.getActiveUserId(home);
		UserDetailItem ub = app.database.getUserById(idB);
		assertEquals(b, ub.screen_name);
		assertEquals(tb[0], ub.oauth_token);
		// users/show read with b's own token returns b's active_code, which must match what the
		// app stored.
		assertTrue(AppDriver.call(tb, "users/show/" + b + ".json").contains("\"active_code\":\"" + ub.active_code + "\""));
		assertEquals(tb[0], app.oauth_token);
		AppDriver.click(home, R.id.tbtnMe);
		Activity me = AppDriver.tab(home);
		AppDriver.waitFor("b's profile", () -> AppDriver.texts(me).contains("@" + b));

		// b logs out in its settings: a is active again; a logs out: the welcome screen shows
		pref(settings(home, b), home.getString(R.string.pref_logout));
		AppDriver.waitFor("a active", () -> a.equals(CachePref.getActiveUserScreenName(home)));
		assertNull(app.database.getUserById(idB));
		assertEquals(ta[0], app.oauth_token);
		pref(settings(home, a), home.getString(R.string.pref_logout));
		// Logging out the last account starts a new activity; the wait ends when any activity is
		// queued, and the next line checks that it is ActWelcome.
		AppDriver.waitFor("the welcome screen", () -> shadowOf(AppDriver.app()).peekNextStartedActivity() != null);
		assertEquals(ActWelcome.class, AppDriver.next().getClass());
		assertEquals(0, app.database.getListUser(0).length);
	}

	/** An account picked in the dialog before any tab has come up becomes the active one. */
	@Test
	public void switchBeforeAnyTab() {
		String a = AppDriver.uniqueName("aca"), b = AppDriver.uniqueName("acb");
		AppDriver.register(a, "secret1");
		String[] tb = AppDriver.register(b, "secret1");
		ActHome home = AppDriver.signIn(a, "secret1");
		// No AppDriver.tab call comes before the switch here, unlike in addSwitchLogOut.
		addAndSwitch(home, b);
		assertEquals(b, CachePref.getActiveUserScreenName(home));
		assertEquals(tb[0], ((MimoApplication) home.getApplication()).oauth_token);
	}
}
