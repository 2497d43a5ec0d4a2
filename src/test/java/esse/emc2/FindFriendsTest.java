/*
 * Drives the find-friends screen end to end, against the server that AppDriver reaches. Each test
 * registers accounts on the server and signs in a fresh user. It opens find-friends from the home
 * menu and taps a source, then reads the names in the list that opens. The contacts test checks
 * that only registered users come back, then follows one of them and opens that user's profile.
 * The Facebook test checks that a first tap with no stubbed account opens nothing, and that a
 * second tap lists the single friend whose id the server knows.
 */
package esse.emc2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welvano.mimovn.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ActFindFriends finds, from contacts or Facebook friends, the server's matches for ActListContacts. */
@RunWith(RobolectricTestRunner.class)
public class FindFriendsTest {

	/**
	 * Clears the stubbed account after every test, so one set by a test can't carry into the next.
	 */
	@After
	public void noAccount() {
		System.clearProperty("facebook.stub.account");
	}

	/**
	 * Registers the user and signs in from the start, then clicks the find-friends menu item. It
	 * returns whatever activity that click started.
	 */
	static Activity findFriends(String me) {
		AppDriver.register(me, "secret12");
		Activity home = AppDriver.signIn(me, "secret12");
		shadowOf(home).clickMenuItem(R.id.mnFindFriends);
		return AppDriver.next();
	}

	/**
	 * Builds one fresh row view for every adapter position except the last, which the getCount() -
	 * 1 bound leaves out, and passes no recycled view.
	 */
	static List<View> rows(Activity list) {
		ListView lstv = (ListView) list.findViewById(R.id.lstv);
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < lstv.getCount() - 1; i++)
			rows.add(lstv.getAdapter().getView(i, null, lstv));
		return rows;
	}

	static String name(View row) {
		return ((TextView) row.findViewById(R.id.txtv02)).getText().toString();
	}

	@Test
	public void fromContacts() {
		String me = AppDriver.uniqueName("ff"), byPhone = AppDriver.uniqueName("ffp"), byMail = AppDriver.uniqueName("ffm");
		// A phone number made from the clock, so this run's number is unlikely to match an account
		// left by another run.
		String phone = "09" + System.nanoTime() % 100000000;
		String[] token = AppDriver.register(byPhone, "secret12");
		AppDriver.register(byMail, "secret12");
		AppDriver.server().setPhone(byPhone, phone);
		// The server knows only byPhone's number and byMail's address, so of these four contacts
		// just two rows are expected.
		AppDriver.contacts(new String[] { "Phone", null, phone }, new String[] { "Mail", byMail + "@mail.test", "1" },
				new String[] { "Stranger", null, "0100" }, new String[] { "Nothing", null, null });
		Activity find = findFriends(me);
		AppDriver.click(find, R.id.btnContacts);
		Activity list = AppDriver.next();
		List<View> rows = rows(list);
		assertEquals(2, rows.size());
		// The two rows may come in either order, so the phone row is picked by its name and the
		// next assertion compares the names as a set.
		View phoneRow = rows.get(name(rows.get(0)).equals("@" + byPhone) ? 0 : 1);
		assertEquals(new HashSet<String>(Arrays.asList("@" + byPhone, "@" + byMail)),
				new HashSet<String>(Arrays.asList(name(rows.get(0)), name(rows.get(1)))));

		phoneRow.findViewById(R.id.btn).performClick();
		// The row's button follows byPhone. The wait polls byPhone's followers on the server until
		// the signed-in user shows up.
		AppDriver.waitFor("the follow", () -> AppDriver.call(token, "statuses/followers/" + byPhone + ".json").contains(me));
		phoneRow.performClick();
		assertEquals(ActProfileNonMaster.class, AppDriver.next().getClass());
	}

	@Test
	public void fromFacebookFriends() throws Exception {
		String me = AppDriver.uniqueName("ff"), friend = AppDriver.uniqueName("fff");
		AppDriver.register(friend, "secret12");
		AppDriver.server().setFacebookId(friend, "fb" + friend);
		StringBuilder friends = new StringBuilder();
		// Thirty friends whose ids have no account. They are appended ahead of the known friend,
		// so the known friend comes last in the list.
		for (int i = 0; i < 30; i++)
			friends.append("{\"id\":\"x").append(i).append("\",\"name\":\"N\"},");
		Activity find = findFriends(me);
		// Without a Facebook account the sign-in fails; the second try signs in and fetches all pages.
		AppDriver.click(find, R.id.btnFacebook);
		// The first tap, made without an account, must start no activity.
		assertNull(shadowOf(AppDriver.app()).peekNextStartedActivity());
		FacebookSignUpTest.facebookAccount(me, friends + "{\"id\":\"fb" + friend + "\",\"name\":\"F\"}");
		AppDriver.click(find, R.id.btnFacebook);
		List<View> rows = rows(AppDriver.next());
		assertEquals(1, rows.size());
		assertEquals("@" + friend, name(rows.get(0)));
	}
}
