/*
 * Drives push messaging end to end under Robolectric. Signing in triggers GCM registration, whose
 * service runs by hand through runServices, and the test then waits for the server and the cached
 * flag to hold the registration id. Each pushed type is broadcast straight to GCMReceiver, its
 * service is run, and the notice's tap is followed through MimoVN to the ActHome tab that type
 * maps to. The second test makes a like fail by deleting its update on the server first, then
 * checks that tapping the failure notice removes it.
 */
package esse.emc2;

import static esse.emc2.AppDriver.*;
import static esse.emc2.TimelineTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.welvano.mimovn.GCMIntentService;
import com.welvano.mimovn.GCMReceiver;
import com.welvano.mimovn.MimoVN;
import com.welvano.mimovn.R;

import esse.emc2.mimo.cache.CachePref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** GCM registration reaches the server; each pushed type's notice opens ActHome on its tab. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/** Runs the services the app's receiver started, as Android would. */
	static void runServices() {
		// getNextStartedService removes what it returns, so the loop ends once every queued start
		// has run; each intent goes through create and one startCommand, as the system would
		// deliver it.
		for (Intent it; (it = shadowOf(AppDriver.app()).getNextStartedService()) != null;)
			Robolectric.buildService(GCMIntentService.class, it).create().startCommand(0, 1);
	}

	@Test
	public void registerAndNotices() throws Exception {
		String a = AppDriver.uniqueName("psa");
		AppDriver.register(a, "secret1");
		ActHome home = AppDriver.signIn(a, "secret1");
		// Sign-in starts registration asynchronously, and runServices only handles starts already
		// queued, so the test must wait for one first.
		AppDriver.waitFor("GCMIntentService started", () -> shadowOf(AppDriver.app()).peekNextStartedService() != null);
		runServices();
		String regId = GCMRegistrar.getRegistrationId(home);
		AppDriver.waitFor("the device id on the server", () -> regId.equals(AppDriver.server().deviceId(a)));
		AppDriver.waitFor("the registered flag", () -> CachePref.isRegisGCM(home));

		NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		// a push without a type opens the first tab
		String[] types = { "reply", "private", "follow", "like", null };
		// tabs[i] is the tab expected for types[i]; like and the push with no type both land on
		// tab 0.
		int[] tabs = { 1, 2, 3, 0, 0 };
		for (int i = 0; i < types.length; i++) {
			String text = "push " + types[i];
			AppDriver.app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
					.setClassName(AppDriver.app(), GCMReceiver.class.getName()).putExtra("type", types[i]).putExtra("message", text));
			AppDriver.waitFor("the service started", () -> shadowOf(AppDriver.app()).peekNextStartedService() != null);
			runServices();
			// Every push reuses notice id 1, so matching the text is what tells this round's
			// notice from the previous one.
			AppDriver.waitFor("the notice", () -> shadowOf(nm).getNotification(1) != null
					&& text.equals(String.valueOf(shadowOf(nm).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT))));
			Notification n = shadowOf(nm).getNotification(1);
			assertEquals(home.getString(R.string.mimo_message), String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
			n.contentIntent.send();
			// The tap first opens MimoVN, which then starts ActHome; the type is the assertion's
			// message so that a failure names it.
			assertEquals(MimoVN.class, AppDriver.next().getClass());
			assertEquals(types[i], tabs[i], ((ActHome) AppDriver.next()).getTabHost().getCurrentTab());
		}
	}

	@Test
	public void failedLikeNoticeGoesOnTapAfterAPost() throws Exception {
		String me = uniqueName("nme"), friend = uniqueName("nfr");
		String[] tm = register(me, "secret1"), tf = register(friend, "secret1");
		call(tm, "friendships/create/" + friend + ".json");
		String p = UpdateDetailTest.id(call(tf, "statuses/update.json", "status", "soon gone"));
		ActHome home = signIn(me, "secret1");
		Activity tl = tab(home);
		waitFor("timeline", () -> row(find(tl.getWindow().getDecorView()), "|soon gone|") != null);
		click(home, R.id.ibtnNewUpdate);
		Activity compose = next();
		((TextView) compose.findViewById(R.id.edt)).append("a first post");
		click(compose, R.id.btnSend);
		waitFor("posted", () -> texts(tl).contains("|a first post|"));
		UpdateDetailTest.open(find(tl.getWindow().getDecorView()), "|soon gone|");
		Activity d = next();
		// Deleting the update before the like makes the server refuse the like, which is what
		// produces the failure notice.
		call(tf, "statuses/destroy/" + p + ".json");
		click(d, R.id.ibtnLike);
		waitFor("like failed", () -> "Your like could not be sent.".equals(PostUpdateTest.notice(R.string.like_sending)));
		// tapping the notice clears it
		shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.string.like_sending).contentIntent.send();
		// Consumes the activity the tap started before checking that the notice is gone.
		next();
		assertNull(PostUpdateTest.notice(R.string.like_sending));
	}
}
