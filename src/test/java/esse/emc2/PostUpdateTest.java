/*
 * Tests the compose screen for updates opened from the home screen. It checks the
 * remaining-character counter and the @mention popup. It also checks the place name from a
 * simulated GPS fix, resolved through the shadowed Geocoder, and a photo taken from the camera or
 * picked from the gallery. On send, the notification moves from sending to sent and then clears,
 * and the update appears at the top of the timeline and on the server. Places is registered
 * through @Config for the whole class, so every test gets the same fixed address.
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
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welvano.mimovn.MimoApplication;
import com.welvano.mimovn.R;

import esse.emc2.mimo.cache.CachePref;
import esse.emc2.mimo.data.dataitem.UserDetailItem;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Post an update from the home screen's new-update button. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostUpdateTest.Places.class)
public class PostUpdateTest {

	/** The geocoder names every place "Hang Bai". */
	@Implements(Geocoder.class)
	public static class Places {
		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			Address a = new Address(Locale.US);
			a.setThoroughfare("Hang Bai");
			return Arrays.asList(a);
		}
	}

	/** The mention popup the compose screen shows in its own window. */
	static ListView popup(Activity act) {
		// The popup is added to the window manager as its own window, so it is taken to be the
		// last view added. The list is looked up inside it.
		List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(act.getWindowManager())).getViews();
		return (ListView) views.get(views.size() - 1).findViewById(R.id.lstv);
	}

	static String notice(int id) {
		Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
		// Returns null when no notification with that id is showing. The id used is the string
		// resource id of the sending text.
		return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void postUpdate() throws Exception {
		String me = uniqueName("pme"), friend = uniqueName("pfr");
		String[] tm = register(me, "secret1");
		register(friend, "secret1");
		call(tm, "friendships/create/" + friend + ".json");
		ActHome home = signIn(me, "secret1");
		// Waits for home to finish loading before opening compose.
		waitFor("profile", () -> !home.isLoadData);
		Activity tl = tab(home);
		// The cached following is what the mention popup offers, so the test waits for it and for
		// the empty timeline.
		waitFor("followings", () -> ((MimoApplication) app()).database.getFollowingCount(CachePref.getActiveUserId(app())) == 1
				&& texts(tl.getWindow().getDecorView()).contains("No updates yet"));
		click(home, R.id.ibtnNewUpdate);
		Activity act = next();
		// text with its count, and a name from the mention popup
		((EditText) act.findViewById(R.id.edt)).append("hi @" + friend.charAt(0));
		// "hi @" plus one letter is five characters, so 135 are left.
		assertEquals("135", ((TextView) act.findViewById(R.id.txtvCount)).getText().toString());
		ListView pop = popup(act);
		// Picking the first row replaces the partial mention with the full name and a trailing
		// space.
		pop.getAdapter().getView(0, null, pop).performClick();
		assertEquals("hi @" + friend + " ", ((TextView) act.findViewById(R.id.edt)).getText().toString());
		// a place from the location, a photo from the camera
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(21.03);
		loc.setLongitude(105.85);
		shadowOf((LocationManager) act.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
		waitFor("place", () -> ((TextView) act.findViewById(R.id.txtv)).getText().toString().equals("Hang Bai"));
		File f = File.createTempFile("photo", ".png");
		Files.write(f.toPath(), UpdateDetailTest.png());
		click(act, R.id.ibtnCamera);
		shadowOf(act).receiveResult(shadowOf(app()).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		assertEquals(View.VISIBLE, act.findViewById(R.id.imgv).getVisibility());
		// With the photo attached the counter is 115 minus the text length, twenty fewer than the
		// 140 minus the length implied by the 135 above.
		assertEquals(115 - ("hi @" + friend + " ").length() + "", ((TextView) act.findViewById(R.id.txtvCount)).getText().toString());
		// send: the notices, the update on top of the timeline and on the server
		act.findViewById(R.id.btnSend).performClick();
		// The sending notice appears at once. The same id is then replaced by the sent notice,
		// which is gone after one second of main-looper time.
		assertEquals("Sending your update…", notice(R.string.update_sending));
		waitFor("on top", () -> texts(tl.getWindow().getDecorView()).contains("|" + me + "|hi @" + friend));
		assertEquals("Your update was sent.", notice(R.string.update_sending));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(notice(R.string.update_sending));
		String mine = call(tm, "statuses/user_timeline/" + me + ".json");
		// The server keeps the trailing space of the text, a thumbnail path, and the place
		// together with its coordinates.
		assertTrue(mine, mine.contains("\"text\":\"hi @" + friend + " \"") && mine.contains("thumb_65x65-")
				&& mine.contains("\"location\":\"Hang Bai\",\"latitude\":\"21.03\",\"longitude\":\"105.85\""));
	}

	@Test
	public void photoFromTheGalleryIsSent() throws Exception {
		String me = uniqueName("pgm");
		String[] tm = register(me, "secret1");
		ActHome home = signIn(me, "secret1");
		waitFor("profile", () -> !home.isLoadData);
		click(home, R.id.ibtnNewUpdate);
		Activity act = next();
		((EditText) act.findViewById(R.id.edt)).append("from the gallery");
		File f = File.createTempFile("picked", ".png");
		Files.write(f.toPath(), UpdateDetailTest.png());
		click(act, R.id.ibtnGallery);
		// The gallery pick comes back as a file URI in the result's data.
		shadowOf(act).receiveResult(shadowOf(app()).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		assertEquals(View.VISIBLE, act.findViewById(R.id.imgv).getVisibility());
		act.findViewById(R.id.btnSend).performClick();
		waitFor("sent", () -> "Your update was sent.".equals(notice(R.string.update_sending)));
		String mine = call(tm, "statuses/user_timeline/" + me + ".json");
		assertTrue(mine, mine.contains("\"text\":\"from the gallery\"") && mine.contains("thumb_65x65-"));
	}

	@Test
	public void mentionPopupListsNamesUsedBefore() {
		String me = uniqueName("pmm");
		register(me, "secret1");
		ActHome home = signIn(me, "secret1");
		UserDetailItem used = new UserDetailItem();
		used.id = 777;
		used.name = "Used Before";
		used.screen_name = "usedbefore";
		((MimoApplication) app()).database.insertMention(new UserDetailItem[] { used }, true);
		click(home, R.id.ibtnNewUpdate);
		Activity act = next();
		EditText edt = (EditText) act.findViewById(R.id.edt);
		// the names load in the background; typing '@' again once they are there opens the popup
		waitFor("popup", () -> {
			// Setting "@" again on each poll retriggers the popup once the names have loaded.
			edt.setText("@");
			return popup(act) != null;
		});
		ListView pop = popup(act);
		assertEquals(1, pop.getAdapter().getCount());
		// The row shows the full name and the @screen name.
		assertEquals("Used Before|@usedbefore|", texts(pop.getAdapter().getView(0, null, pop)));
	}
}
