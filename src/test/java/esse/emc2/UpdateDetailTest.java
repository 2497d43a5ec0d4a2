/*
 * Opens updates in detail from the home timeline and checks the pager's pages against the server:
 * likes, replies and their thumbnails, quoting, replying, deleting, the map of a replied-to place,
 * where a like lands after paging, and the notice of a failed like. Rows are found with
 * TimelineTest's find and row, and page() finds the pager child whose main text matches. Several
 * tests hold the server() monitor in synchronized blocks so that its answers arrive only after a
 * chosen step, and use answered() to wait until it has gone quiet. One test also reaches the
 * detail's cache by reflection to hold it locked from a second thread.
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
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ListView;

import com.google.android.maps.MapView;
import com.welvano.mimovn.R;


import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** An update in detail, opened from a timeline row. */
@RunWith(RobolectricTestRunner.class)
public class UpdateDetailTest {

	/**
	 * Writes a blank 120×90 RGB image as PNG bytes; its width of 120 is what the thumbnail test
	 * later expects, and an IOException fails the test.
	 */
	static byte[] png() {
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB), "png", b);
			return b.toByteArray();
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	/** Taps the row showing text, as a finger on the list would. */
	static void open(ListView l, String text) {
		View r = row(l, text);
		// getPositionForView gives the adapter position, header included, so the click lands where
		// a tap on that row would.
		l.performItemClick(r, l.getPositionForView(r), 0);
	}

	static String id(String json) {
		// Keeps the digits after a leading {"id": and drops the rest: {"id":42,"text":...} gives
		// "42"; (?s) lets the rest span line breaks, and a string not shaped like this comes back
		// unchanged.
		return json.replaceAll("(?s)^\\{\"id\":(\\d+).*", "$1");
	}

	@Test
	public void updateInDetail() {
		String me = uniqueName("dme"), friend = uniqueName("dfr"), fan = uniqueName("dfan");
		String[] tm = register(me, "secret1"), tf = register(friend, "secret1"), tn = register(fan, "secret1");
		call(tm, "friendships/create/" + friend + ".json");
		// Setup: the friend's parent update, liked by the fan; the friend's photo reply to it; and
		// me's own photo update.
		String p = id(call(tf, "statuses/update.json", "status", "parent words"));
		call(tn, "favorites/create/" + p + ".json");
		upload(tf, png(), "message", "photo reply", "in_reply_to_status_id", p, "in_reply_to_user_id", "0");
		upload(tm, png(), "message", "my photo");
		Activity tl = tab((ActHome) signIn(me, "secret1"));
		// the list is built again when ActHome's profile load reloads the timeline
		java.util.function.Supplier<ListView> l = () -> find(tl.getWindow().getDecorView());
		// The wait ends only once the reply row is there and its thumbnail is visible.
		waitFor("thumbnails", () -> row(l.get(), "|photo reply|") != null
				&& row(l.get(), "|photo reply|").findViewById(R.id.imgv).getVisibility() == View.VISIBLE);

		// another's update: likers, replies with thumbnails, like
		open(l.get(), "|parent words|");
		Activity d = next();
		waitFor("replies", () -> replyRow(d).findViewById(R.id.imgv).getVisibility() == View.VISIBLE);
		// The page's texts in "|"-joined order: one like from the fan, one reply, and that reply's
		// author and text.
		assertTrue(texts(page(d, "parent words")).contains("Likes|1|Replies|1|" + friend + "|photo reply|"));
		click(d, R.id.ibtnLike);
		// Me's like raises the count from 1 to 2.
		waitFor("liked", () -> texts(page(d, "parent words")).contains("Likes|2|"));
		assertTrue(call(tm, "statuses/show_fave_users/" + p + ".json").contains(me));
		page(d, "parent words").findViewById(R.id.lnlLikes01).performClick();
		Activity likers = next();
		waitFor("likers", () -> texts(likers.getWindow().getDecorView()).contains("@" + fan + "|"));
		page(d, "parent words").findViewById(R.id.lnlReplies01).performClick();
		ListView replies = find(next().getWindow().getDecorView());
		assertEquals(View.VISIBLE, replies.getChildAt(0).findViewById(R.id.imgv).getVisibility());

		// a reply in detail, and the update it replies to
		replyRow(d).performClick();
		Activity r = next();
		waitFor("reply", () -> page(r, "photo reply") != null);
		// The "in reply to" line carries a URLSpan; clicking its first span opens the update it
		// replies to.
		TextView line = (TextView) page(r, "photo reply").findViewById(R.id.txtv04);
		((Spanned) line.getText()).getSpans(0, line.length(), URLSpan.class)[0].onClick(line);
		Activity parent = next();
		waitFor("replied to", () -> texts(parent.getWindow().getDecorView()).contains("|parent words|"));

		// reply and quote
		click(d, R.id.ibtnQuote);
		// A quote starts the compose field with "[@friend text] ".
		assertEquals("[@" + friend + " parent words] ", ((TextView) next().findViewById(R.id.edt)).getText().toString());
		click(d, R.id.ibtnReply);
		Activity compose = next();
		((TextView) compose.findViewById(R.id.edt)).append("thanks");
		click(compose, R.id.btnSend);
		waitFor("replied", () -> texts(page(d, "parent words")).contains("Replies|2|" + me + "|@" + friend + " thanks|"));
		assertTrue(call(tm, "statuses/show/" + p + ".json", "show_replies", "1").contains("@" + friend + " thanks"));

		// one's own update: its photo full size, then delete it, and it leaves the timeline
		open(l.get(), "|my photo|");
		Activity own = next();
		waitFor("photo", () -> ((ImageView) page(own, "my photo").findViewById(R.id.imgv)).getDrawable() != null);
		page(own, "my photo").findViewById(R.id.imgv).performClick();
		assertNotNull(((ImageView) next().findViewById(R.id.imgv)).getDrawable());
		click(own, R.id.ibtnDel);
		waitFor("deleted", () -> !texts(l.get()).contains("my photo"));
		assertFalse(call(tm, "statuses/user_timeline/" + me + ".json").contains("my photo"));
	}

	@Test
	public void failedLikeReplacesItsSendingNotice() {
		String me = uniqueName("lme"), friend = uniqueName("lfr");
		String[] tm = register(me, "secret1"), tf = register(friend, "secret1");
		call(tm, "friendships/create/" + friend + ".json");
		String p = id(call(tf, "statuses/update.json", "status", "soon gone"));
		Activity tl = tab((ActHome) signIn(me, "secret1"));
		waitFor("timeline", () -> row(find(tl.getWindow().getDecorView()), "|soon gone|") != null);
		open(find(tl.getWindow().getDecorView()), "|soon gone|");
		Activity d = next();
		call(tf, "statuses/destroy/" + p + ".json");
		click(d, R.id.ibtnLike);
		// The update was destroyed on the server, so the like fails; the like notice must say so
		// and no update-sending notice may exist.
		waitFor("like failed", () -> "Your like could not be sent.".equals(PostUpdateTest.notice(R.string.like_sending)));
		assertNull(PostUpdateTest.notice(R.string.update_sending));
		// The like button is enabled again after the failure.
		assertTrue(d.findViewById(R.id.ibtnLike).isEnabled());
		// tapping the notice clears it
		Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.string.like_sending);
		// Starting ActNotify from the notification's saved content intent is what a tap on the
		// notice does, and it must remove the notice.
		Robolectric.buildActivity(ActNotify.class, shadowOf(n.contentIntent).getSavedIntent()).setup();
		assertNull(PostUpdateTest.notice(R.string.like_sending));
	}

	@Test
	public void mapOfTheUpdateRepliedTo() {
		String me = uniqueName("mme"), friend = uniqueName("mfr");
		String[] tm = register(me, "secret1"), tf = register(friend, "secret1");
		call(tm, "friendships/create/" + friend + ".json");
		String p = id(call(tf, "statuses/update.json", "status", "placed words", "lat", "21.027763", "long", "105.83416", "location", "Hoan Kiem"));
		String q = id(call(tf, "statuses/update.json", "status", "placeless words"));
		call(tf, "statuses/update.json", "status", "reply placed", "in_reply_to_status_id", p, "in_reply_to_user_id", "0");
		call(tf, "statuses/update.json", "status", "reply placeless", "in_reply_to_status_id", q, "in_reply_to_user_id", "0");
		Activity tl = tab((ActHome) signIn(me, "secret1"));
		waitFor("timeline", () -> row(find(tl.getWindow().getDecorView()), "|reply placeless|") != null);

		// the update replied to, with a place: tap the map, then its balloon
		MapView map = repliedTo(tl, "reply placed", "placed words").findViewById(R.id.mapview);
		map.performClick();
		// The balloon opened by tapping the map shows only the author's name and the place name.
		assertEquals(friend + "|Hoan Kiem|", texts(map));
		map.findViewById(R.id.balloon_main_layout).performClick();
		// The balloon opens a geo: URI starting with the update's coordinates.
		assertTrue(shadowOf(app()).getNextStartedActivity().getDataString().startsWith("geo:21.027763,105.83416?"));

		// without a place: no overlay
		assertTrue(((MapView) repliedTo(tl, "reply placeless", "placeless words").findViewById(R.id.mapview)).getOverlays().isEmpty());
	}

	/** Opens the reply's detail from the timeline, then its "in reply to" link; waits for the update replied to. */
	static Activity repliedTo(Activity tl, String reply, String text) {
		// Two activities start here, the reply's detail and then the replied-to update; next()
		// takes each in turn.
		open(find(tl.getWindow().getDecorView()), "|" + reply + "|");
		TextView line = (TextView) page(next(), reply).findViewById(R.id.txtv04);
		((Spanned) line.getText()).getSpans(0, line.length(), URLSpan.class)[0].onClick(line);
		Activity a = next();
		waitFor("replied to", () -> texts(a).contains("|" + text + "|"));
		return a;
	}

	@Test
	public void replyPhotoShowsOnceDownloaded() throws InterruptedException {
		String me = uniqueName("pme"), friend = uniqueName("pfr"), other = uniqueName("pot");
		String[] tm = register(me, "secret1"), tf = register(friend, "secret1"), to = register(other, "secret1");
		call(tm, "friendships/create/" + friend + ".json");
		String p = id(call(tf, "statuses/update.json", "status", "parent words"));
		// not on the timeline, so its photo is downloaded only once the detail is open
		upload(to, png(), "message", "unseen photo reply", "in_reply_to_status_id", p, "in_reply_to_user_id", "0");
		Activity tl = tab((ActHome) signIn(me, "secret1"));
		waitFor("timeline", () -> row(find(tl.getWindow().getDecorView()), "|parent words|") != null);
		settle();
		open(find(tl.getWindow().getDecorView()), "|parent words|");
		Activity d;
		synchronized (server()) { // the replies come once the detail is up
			d = next();
		}
		answered();
		synchronized (server()) { // the photo comes once the reply's row has looked for it in the cache
			waitFor("reply", () -> texts(replyRow(d)).contains("|unseen photo reply|"));
			// While the lock is still held, the main looper runs for a while so the reply row can
			// look in its cache before the photo can arrive.
			Thread.sleep(300);
			shadowOf(android.os.Looper.getMainLooper()).idle();
		}
		settle();
		assertEquals(View.VISIBLE, replyRow(d).findViewById(R.id.imgv).getVisibility());
	}

	@Test
	public void likeLandsOnTheShownUpdateOnceOlderOnesArrive() {
		likeAfterSwipe(19, 2, 3); // from u3 to u2, the last row
	}

	@Test
	public void likeOnTheLoadMorePageLandsOnTheUpdateThatArrived() {
		likeAfterSwipe(20, 1, 2); // from u2 to the load-more page, where u1 arrives
	}

	/**
	 * Of a friend's u1..u21 the timeline shows 20 (u21..u2); opens the row at list position row, swipes to the next
	 * page, which has the pager fetch u1 from the server, then likes: uLiked is liked, uNot is not.
	 */
	static void likeAfterSwipe(int row, int uLiked, int uNot) {
		// Worked example: 21 updates, so the first page shows u21 to u2 at positions 1 to 20. The
		// pager index is the row minus one, so row 19 (u3) opens at index 18 and the swipe reaches
		// index 19, u2. Row 20 opens u2 at 19, and the swipe reaches index 20, past the loaded
		// data, where u1 is fetched.
		String me = uniqueName("kme"), friend = uniqueName("kfr");
		String[] tm = register(me, "secret1"), tf = register(friend, "secret1");
		call(tm, "friendships/create/" + friend + ".json");
		// 22 slots so u[i] is update ui for i from 1 to 21; u[0] is unused.
		String[] u = new String[22];
		for (int i = 1; i <= 21; i++)
			u[i] = id(call(tf, "statuses/update.json", "status", "u" + i));
		Activity tl = tab((ActHome) signIn(me, "secret1"));
		waitFor("timeline", () -> texts(find(tl.getWindow().getDecorView())).contains("|u21|"));
		settle();
		find(tl.getWindow().getDecorView()).performItemClick(null, row, 0); // row 1 is the first, below the header
		Activity d = next();
		ViewPager pager = (ViewPager) d.findViewById(R.id.vPager);
		synchronized (server()) { // a swipe to the next page; u1 comes once it is over
			pager.beginFakeDrag();
			// Dragging left by the pager's full width, inside the lock, finishes the swipe before
			// the server can answer with u1.
			pager.fakeDragBy(-pager.getWidth());
			pager.endFakeDrag();
			waitFor("swiped", () -> pager.getCurrentItem() == row);
		}
		waitFor("u1", () -> page(d, "u1") != null);
		settle();
		click(d, R.id.ibtnLike);
		// The like must go to the update shown after the swipe, not the one opened from the
		// timeline.
		waitFor("like sent", () -> "Your like was sent.".equals(PostUpdateTest.notice(R.string.like_sending)));
		assertTrue("u" + uLiked + " liked", call(tm, "statuses/show_fave_users/" + u[uLiked] + ".json").contains(me));
		assertFalse("u" + uNot + " liked", call(tm, "statuses/show_fave_users/" + u[uNot] + ".json").contains(me));
	}

	@Test
	public void replyPhotoInTheUpdateRepliedToSizesItsOwnView() {
		String me = uniqueName("sme"), friend = uniqueName("sfr"), other = uniqueName("sot");
		String[] tm = register(me, "secret1"), tf = register(friend, "secret1"), to = register(other, "secret1");
		call(tm, "friendships/create/" + friend + ".json");
		String p = id(call(tf, "statuses/update.json", "status", "parent words"));
		upload(to, png(), "message", "unseen photo reply", "in_reply_to_status_id", p, "in_reply_to_user_id", "0");
		call(tf, "statuses/update.json", "status", "text reply", "in_reply_to_status_id", p, "in_reply_to_user_id", "0");
		Activity tl = tab((ActHome) signIn(me, "secret1"));
		waitFor("timeline", () -> row(find(tl.getWindow().getDecorView()), "|text reply|") != null);
		Activity a = repliedTo(tl, "text reply", "parent words");
		ViewGroup replies = a.findViewById(R.id.lnlReplies02);
		waitFor("reply photo", () -> replies.getChildAt(1).findViewById(R.id.imgv).getVisibility() == View.VISIBLE);
		// The reply thumbnail in the replied-to update gets its own width of 120, the PNG's width,
		// while the update's main image view stays WRAP_CONTENT.
		assertEquals(120, replies.getChildAt(1).findViewById(R.id.imgv).getLayoutParams().width);
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, a.findViewById(R.id.imgv).getLayoutParams().width);
	}

	/** My reply deleted before its likes arrive: they don't land on the reply that takes its place. */
	@Test
	public void likesOfADeletedReplyStayOffTheNextOne() throws Exception {
		String me = uniqueName("xme"), friend = uniqueName("xfr");
		String[] tm = register(me, "secret1"), tf = register(friend, "secret1");
		call(tm, "friendships/create/" + friend + ".json");
		String p = id(call(tf, "statuses/update.json", "status", "parent words"));
		call(tf, "statuses/update.json", "status", "their reply", "in_reply_to_status_id", p, "in_reply_to_user_id", "0");
		String mine = id(call(tm, "statuses/update.json", "status", "my reply", "in_reply_to_status_id", p, "in_reply_to_user_id", "0"));
		call(tf, "favorites/create/" + mine + ".json");
		Activity tl = tab((ActHome) signIn(me, "secret1"));
		waitFor("timeline", () -> row(find(tl.getWindow().getDecorView()), "|parent words|") != null);
		open(find(tl.getWindow().getDecorView()), "|parent words|");
		Activity d = next();
		waitFor("replies", () -> texts(replyRow(d)).contains("|my reply|"));
		settle();
		Activity r;
		// The second thread takes the detail's cache monitor and keeps it until go opens; held
		// makes sure the lock is taken before the server is let go.
		java.util.concurrent.CountDownLatch held = new java.util.concurrent.CountDownLatch(1), go = new java.util.concurrent.CountDownLatch(1);
		synchronized (server()) { // the likes and replies of my reply are held back until it is deleted
			replyRow(d).performClick();
			r = next();
			// Reflection follows service, then mConnection, then cache on the reply's detail; it
			// fails if any of these is not declared on the object's own class.
			Object cache = field(field(field(r, "service"), "mConnection"), "cache");
			new Thread(() -> {
				synchronized (cache) {
					held.countDown();
					try {
						go.await();
					} catch (InterruptedException e) {
					}
				}
			}).start();
			held.await();
		}
		// My reply is removed on the server and then deleted from its detail while its likes are
		// still held behind the cache lock.
		call(tm, "statuses/destroy/" + mine + ".json");
		click(r, R.id.ibtnDel);
		waitFor("deleted", () -> page(r, "my reply") == null);
		// Releasing the cache lets the late answers through after the deletion; their reply, which
		// now takes the page, must show no "Likes|".
		go.countDown();
		settle();
		waitFor("their reply", () -> page(r, "their reply") != null);
		assertFalse(texts(page(r, "their reply")).contains("Likes|"));
	}

	static Object field(Object o, String name) throws ReflectiveOperationException {
		// getDeclaredField looks only at the object's own runtime class, not its superclasses, and
		// throws if the name isn't there.
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static View replyRow(Activity d) {
		View page = page(d, "parent words");
		// Null when the parent's page isn't laid out; otherwise the first row under its replies.
		return page == null ? null : ((ViewGroup) page.findViewById(R.id.lnlReplies02)).getChildAt(0);
	}

	/** The pager page showing text. */
	static View page(Activity d, String text) {
		ViewGroup pager = (ViewGroup) d.findViewById(R.id.vPager);
		// Only pages the pager holds as children right now are searched, and the main text must
		// match exactly; null if none does.
		for (int i = 0; i < pager.getChildCount(); i++)
			if (((TextView) pager.getChildAt(i).findViewById(R.id.txtv03)).getText().toString().equals(text))
				return pager.getChildAt(i);
		return null;
	}
}
