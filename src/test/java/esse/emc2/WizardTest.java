/*
 * Runs the sign-up wizard end to end against the server: finding a friend from the device
 * contacts, following, restarting the app to resume at the who-to-follow step, setting an avatar
 * from a camera result, and confirming by SMS until the home screen opens with no registration
 * step left. Each step checks the server through the user's token before moving on. Two shorter
 * tests cover a device without contacts and how the local database stores a cached update's author
 * flags.
 */
package esse.emc2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.widget.ListView;

import com.android.internal.telephony.ISms;
import com.welvano.mimovn.MimoApplication;
import com.welvano.mimovn.MimoVN;
import com.welvano.mimovn.R;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

import esse.emc2.mimo.cache.CachePref;
import esse.emc2.mimo.cache.MimoDatabase;
import esse.emc2.mimo.data.UserHolder;
import esse.emc2.mimo.data.dataitem.UserDetailItem;
import esse.emc2.mimo.data.dataitem.UserTimeline;

@RunWith(RobolectricTestRunner.class)
public class WizardTest {

	/** Clicks the follow button of the list's first user row. */
	static void followFirst(ListView l) {
		// The condition clicks as soon as it finds the first row whose tag is a UserHolder, then
		// reports true; rows with other tags are skipped.
		AppDriver.waitFor("a user row", () -> {
			for (int i = 0; i < l.getChildCount(); i++)
				if (l.getChildAt(i).getTag() instanceof UserHolder) {
					((UserHolder) l.getChildAt(i).getTag()).btn.performClick();
					return true;
				}
			return false;
		});
	}

	@Test
	public void wizard() throws Exception {
		String friend = AppDriver.uniqueName("wf"), me = AppDriver.uniqueName("wme");
		AppDriver.register(friend, "secret1");
		AppDriver.register(AppDriver.uniqueName("wo"), "secret1");
		// The contact's e-mail is built from the friend's name, so the friend search can match it.
		AppDriver.contacts(new String[] { "Friend", friend + "@mail.test", null });
		ActWizardFindFriend find = SignUpTest.signUp(me);
		// call takes the token in a one-element array.
		String[] token = { CachePref.getOauthToken(find) };
		AppDriver.click(find, R.id.btnFindFriends);
		ActWizardFollowFriend follow = AppDriver.next();
		followFirst((ListView) follow.findViewById(R.id.lstvContent));
		AppDriver.waitFor("the follow", () -> AppDriver.call(token, "statuses/friends/" + me + ".json").contains(friend));
		AppDriver.click(follow, R.id.btnNext);
		AppDriver.next();

		// A new start from MimoVN opens the who-to-follow step, so the wizard resumes where it
		// left off.
		StartTest.restart(new Intent(AppDriver.app(), MimoVN.class));
		ActWizardWhotoFollow who = AppDriver.next();
		followFirst((ListView) who.findViewById(R.id.lstv));
		// Two: the friend and the user followed here.
		AppDriver.waitFor("two follows", () -> AppDriver.call(token, "users/show/" + me + ".json").contains("\"friends_count\":2"));
		AppDriver.click(who, R.id.btnNext);

		ActWizardAddAvatar avatar = AppDriver.next();
		AppDriver.click(avatar, R.id.btnTakeaPhoto);
		Intent camera = shadowOf(avatar).getNextStartedActivityForResult().intent;
		// An 8 by 8 bitmap in the data extra, the way a camera thumbnail result carries it.
		shadowOf(avatar).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		AppDriver.waitFor("the avatar", () -> AppDriver.call(token, "users/show/" + me + ".json").contains("/files/avatar-"));
		AppDriver.click(avatar, R.id.btnNext);

		ActWizardAuthenticate auth = AppDriver.next();
		AppDriver.waitFor("the code", () -> auth.findViewById(R.id.btnSendSMS).isEnabled());
		// An ISms proxy for SmsManager to reach: methods returning int give 1, boolean ones false,
		// IBinder ones a new Binder, and all others null.
		ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ISms.class },
				(o, m, a) -> m.getReturnType() == int.class ? 1 : m.getReturnType() == boolean.class ? false : m.getReturnType() == IBinder.class ? new Binder() : null));
		AppDriver.click(auth, R.id.btnSendSMS);
		((Dialog) ShadowDialog.getLatestDialog()).findViewById(R.id.btnActive).performClick();
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("8045", sms.getDestinationAddress());
		// The server takes the SMS text as sent from this phone number and must accept it.
		assertTrue(AppDriver.server().receiveSms("0912345678", sms.getText()));
		// Firing the sent intent with RESULT_OK reports the SMS as sent.
		sms.getSentIntent().send(auth, Activity.RESULT_OK, null);
		StartTest.landsOn(ActHome.class);
		// 0 once the wizard is done.
		assertEquals(0, CachePref.getRegistrationProgress(auth));
	}

	/** Without a contacts provider the search finds nobody and the wizard goes on. */
	@Test
	public void noContactsProvider() {
		ActWizardFindFriend find = SignUpTest.signUp(AppDriver.uniqueName("wn"));
		AppDriver.click(find, R.id.btnFindFriends);
		ActWizardFollowFriend follow = AppDriver.next();
		// The search leaves no dialog showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The stored progress is 2 once the follow screen opens.
		assertEquals(2, CachePref.getRegistrationProgress(follow));
	}

	/** A cached update keeps its author's blocked and protect flags apart. */
	@Test
	public void timelineKeepsProtect() {
		// Goes straight to the database, with no activity or server involved.
		MimoDatabase db = ((MimoApplication) AppDriver.app()).database;
		UserTimeline t = new UserTimeline();
		t.created_at = "Tue Dec 15 18:32:55 +0000 2026";
		t.user = new UserDetailItem();
		t.user.protect = true;
		// The same 7 is passed to the read below, so the row written is the one read.
		db.insertTimeline(new UserTimeline[] { t }, 7, true);
		UserDetailItem u = db.getTimeline(0, 7, 1).get(0).user;
		// protect set alone must come back without blocked.
		assertTrue(u.protect && !u.blocked);
	}
}
