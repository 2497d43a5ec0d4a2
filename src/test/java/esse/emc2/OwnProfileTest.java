/*
 * Exercises the signed-in user's own profile tab. It checks the counters and the verified mark in
 * the accounts dialog, and opens the update, like, follower and following lists. It drives the
 * edit screen with its gender, birthday, avatar and SMS flows, then saves and compares the fields
 * on the server and in the local cache. Other tests check that lists page on to the server after
 * the cache is cleared, that a bad stored birthday shows as unset, and that two quick deletes
 * remove only those two updates. The static helpers here are reused by other test classes.
 */
package esse.emc2;

import static esse.emc2.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.welvano.mimovn.MimoApplication;
import com.welvano.mimovn.R;

import esse.emc2.mimo.cache.CachePref;
import esse.emc2.mimo.data.dataitem.UserDetailItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OwnProfileTest {

	/**
	 * Walks the view tree depth first and adds each TextView's text followed by '|'. Other views
	 * with no children add nothing. For example, a layout holding labels "A" and "B" gives "A|B|".
	 */
	static String text(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText() + "|";
		StringBuilder b = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				b.append(text(((ViewGroup) v).getChildAt(i)));
		return b.toString();
	}

	static String text(Activity a) {
		return text(a.getWindow().getDecorView());
	}

	static <T extends Activity> T open(Activity from, int button, String shows) {
		return open(from.findViewById(button), shows);
	}

	/** Clicks the button and waits for the screen it opens to show the text. */
	static <T extends Activity> T open(View button, String shows) {
		// The caller's type decides T. The wait polls the new screen until the expected text
		// appears.
		button.performClick();
		T a = next();
		waitFor(shows, () -> text(a).contains(shows));
		return a;
	}

	/** Signs in from the app's start and opens ActHome's tab 3, ActMe. */
	static Activity signInToMe(String name) {
		TabActivity home = signIn(name, "secret1");
		click(home, R.id.tbtnMe);
		return tab(home);
	}

	/** Posts an update as the token's owner; returns its id. */
	static String post(String[] token, String text) {
		// The regex keeps the digits after a leading {"id": in the response. A response that
		// doesn't start that way matches nothing and is returned whole.
		return call(token, "statuses/update.json", "status", text).replaceAll("(?s)^\\{\"id\":(\\d+).*", "$1");
	}

	@Test
	public void ownProfile() {
		String me = uniqueName("me"), fan = uniqueName("fan");
		String[] tm = register(me, "secret1"), tf = register(fan, "secret1");
		server().setVerified(me);
		call(tf, "friendships/create/" + me + ".json");
		call(tm, "friendships/create/" + fan + ".json");
		post(tm, "my own words");
		// me likes fan's post, so the likes list should show "fan words".
		call(tm, "favorites/create/" + post(tf, "fan words") + ".json");

		Activity act = signInToMe(me);
		waitFor("profile", () -> text(act).contains("Full " + me));
		// Each count is 1: one post by me, fan follows me, and me follows fan.
		assertTrue(text(act).contains("Updates\n1|Followers\n1|Following\n1"));
		click(act, R.id.btnAccounts);
		AlertDialog accounts = (AlertDialog) ShadowDialog.getLatestDialog();
		View row = accounts.getListView().getAdapter().getView(0, null, accounts.getListView());
		// The account row shows a drawable at index 2 of getCompoundDrawables, the right side. It
		// is expected here because of the setVerified call above.
		assertTrue(((TextView) row.findViewById(R.id.txtv01)).getCompoundDrawables()[2].getBounds().width() > 0);
		accounts.dismiss();

		Activity upd = open(act, R.id.btnUpdate, "my own words");
		((ListView) upd.findViewById(R.id.lstv)).performItemClick(null, 1, 0);
		Activity detail = next();
		assertTrue(text(detail).contains("my own words"));
		Activity likes = open(act, R.id.btnLike, "fan words");
		((ListView) likes.findViewById(R.id.lstv)).performItemClick(null, 1, 0);
		assertTrue(text(next()).contains("fan words"));
		open(act, R.id.btnFollowers, "@" + fan);
		open(act, R.id.btnFollowing, "@" + fan);

		Activity edit = open(act, R.id.btnEditProfile, "Full " + me);
		type(edit, R.id.edtFullname, "New Name");
		type(edit, R.id.edtBio, "about me");
		type(edit, R.id.edtLocation, "Hue");
		click(edit, R.id.btnGender);
		// Choosing gender item 1 is expected to store gender 2, as checked at the end.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		click(edit, R.id.btnBirthday);
		DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so month 4 saves as 1995-05-06.
		dp.updateDate(1995, 4, 6);
		dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		click(edit, R.id.lnlChangeAvatar);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		// The camera result carries a small bitmap in the "data" extra. It is handed back to the
		// screen as the result of the intent the avatar choice started.
		Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		shadowOf(edit).receiveResult(shadowOf(app()).getNextStartedActivity(), Activity.RESULT_OK, photo);
		MimoApplication mApp = (MimoApplication) app();
		int uid = CachePref.getActiveUserId(edit);
		// The cached user's avatar URL changes to the server's uploaded avatar path once the
		// upload finishes.
		waitFor("new avatar", () -> String.valueOf(mApp.database.getUserById(uid).profile_image_url).contains("/files/avatar-"));
		click(edit, R.id.btnActivateSMS);
		Dialog sms = ShadowDialog.getLatestDialog();
		sms.findViewById(R.id.btnActive).performClick();
		// The started intent wraps another intent in EXTRA_INTENT. That inner intent's sms_body
		// goes to the server as if texted from the number given.
		String body = shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra("sms_body");
		assertTrue(server().receiveSms("0912345678", body));
		// Back saves the edits, and the screen finishes once the save is done.
		click(edit, R.id.btnBack);
		waitFor("saved", edit::isFinishing);
		UserDetailItem u = mApp.database.getUserById(uid);
		String shown = call(tm, "users/show/" + me + ".json");
		// Each edited value, including the new avatar URL, must appear in the server's user JSON.
		for (String v : new String[] { "New Name", "about me", "Hue", "1995-05-06", u.profile_image_url })
			assertTrue(v, shown.contains(v));
		assertEquals("New Name|about me|Hue|2|1995-05-06", u.name + "|" + u.description + "|" + u.location + "|" + u.gender + "|" + u.dob);
	}

	/** A new account, its bio never set, changes only its name. */
	@Test
	public void newAccountChangesOnlyItsName() {
		String me = uniqueName("me");
		String[] tm = register(me, "secret1");
		Activity act = signInToMe(me);
		waitFor("profile", () -> text(act).contains("Full " + me));
		Activity edit = open(act, R.id.btnEditProfile, "Full " + me);
		type(edit, R.id.edtFullname, "Renamed " + me);
		click(edit, R.id.btnBack);
		// Saving a changed name while the bio was never set must show no toast.
		assertNull(ShadowToast.getTextOfLatestToast());
		waitFor("saved", edit::isFinishing);
		assertTrue(call(tm, "users/show/" + me + ".json").contains("\"name\":\"Renamed " + me + "\""));
		// Resumes ActMe by hand so that it reloads the renamed user.
		new Instrumentation().callActivityOnResume(act); // back on ActMe
		waitFor("shown", () -> text(act).contains("Renamed " + me));
	}

	/** Own followers, followings and likes page on to the server's page 2; followings land in their own table. */
	@Test
	public void listsPageToTheServer() {
		String me = uniqueName("me");
		String[] tm = register(me, "secret1");
		for (int i = 0; i < 21; i++) {
			String fan = uniqueName("fan");
			String[] tf = register(fan, "secret1");
			call(tf, "friendships/create/" + me + ".json");
			call(tm, "friendships/create/" + fan + ".json");
			call(tm, "favorites/create/" + post(tf, "fan words " + i) + ".json");
		}
		Activity act = signInToMe(me);
		MimoApplication mApp = (MimoApplication) app();
		int uid = CachePref.getActiveUserId(act);
		waitFor("lists cached", () -> mApp.database.getFollowersCount(uid) == 21 && mApp.database.getFollowingCount(uid) == 21);
		// Clears both cached lists, so rows past the first page can come only from the server.
		mApp.database.deleteFollower(uid);
		mApp.database.deleteFollowing(uid);
		for (int button : new int[] { R.id.btnFollowers, R.id.btnFollowing }) {
			Activity list = open(act, button, "@fan");
			ListView l = (ListView) list.findViewById(R.id.lstv);
			// Selecting position 20 scrolls to the end of the loaded rows. The wait passes once
			// the list holds 22 items.
			l.setSelection(20);
			waitFor("page 2", () -> l.getCount() == 22);
		}
		// Both tables are back to 21 after paging, so followings didn't land in the followers
		// table.
		assertEquals(21, mApp.database.getFollowersCount(uid));
		assertEquals(21, mApp.database.getFollowingCount(uid));

		Activity likes = open(act, R.id.btnLike, "fan words");
		((ListView) likes.findViewById(R.id.lstv)).performItemClick(null, 20, 0);
		Activity detail = next();
		ViewPager pager = (ViewPager) detail.findViewById(R.id.vPager);
		pager.beginFakeDrag();
		pager.fakeDragBy(-10);
		pager.endFakeDrag();
		waitFor("likes page 2", () -> text(detail).contains("fan words 0|"));
	}

	/** A stored birthday that doesn't parse shows as not set instead of closing the screen. */
	@Test
	public void unreadableBirthday() {
		String me = uniqueName("me");
		register(me, "secret1");
		Activity act = signInToMe(me);
		waitFor("profile", () -> text(act).contains("Full " + me));
		((MimoApplication) app()).database.updateUserDOB("someday", CachePref.getActiveUserId(act));
		assertTrue(text(open(act, R.id.btnEditProfile, "Full " + me)).contains("Set birthday"));
	}

	/** Two own updates deleted from the detail before the server answers: just those two go. */
	@Test
	public void deleteTwoUpdatesBeforeTheAnswers() {
		String me = uniqueName("me");
		String[] tm = register(me, "secret1");
		for (String w : new String[] { "w1", "w2", "w3" })
			post(tm, me + " " + w);
		Activity act = signInToMe(me);
		Activity upd = open(act, R.id.btnUpdate, me + " w3");
		((ListView) upd.findViewById(R.id.lstv)).performItemClick(null, 1, 0);
		Activity detail = next();
		// Lets pending work finish before and after the two deletes.
		settle();
		synchronized (server()) { // both deletes are sent before either is answered
			click(detail, R.id.ibtnDel);
			ViewPager pager = (ViewPager) detail.findViewById(R.id.vPager);
			pager.beginFakeDrag(); // on to w2
			// Dragging by a full page width moves exactly one page.
			pager.fakeDragBy(-pager.getWidth());
			pager.endFakeDrag();
			click(detail, R.id.ibtnDel);
		}
		settle();
		// Only w1 remains in the server's timeline. SearchTest.field pulls out the text fields.
		assertEquals("[" + me + " w1]", SearchTest.field(call(tm, "statuses/user_timeline/" + me + ".json"), "text").toString());
		waitFor("only w1 shown", () -> text(detail).contains(me + " w1|") && !text(detail).contains(me + " w2|"));
	}
}
