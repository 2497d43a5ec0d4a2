package esse.emc2;

import static esse.emc2.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.welvano.mimovn.MimoApplication;
import com.welvano.mimovn.R;

import esse.emc2.mimo.cache.CachePref;
import esse.emc2.mimo.data.dataitem.UserDetailItem;
import esse.emc2.mimo.data.dataitem.UserTimeline;
import esse.emc2.util.ArrayListObservable;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The home timeline, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class TimelineTest {

	static ListView find(View v) {
		if (v instanceof ListView) return (ListView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (find(((ViewGroup) v).getChildAt(i)) != null) return find(((ViewGroup) v).getChildAt(i));
		return null;
	}

	/** The list's row showing text, if on screen. */
	static View row(ListView l, String text) {
		for (int i = 0; i < l.getChildCount(); i++)
			if (texts(l.getChildAt(i)).contains(text))
				return l.getChildAt(i);
		return null;
	}

	/** Drags the list down, to its top and then past its refresh header, and lets go. */
	static void pull(ListView l) {
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 300 }, { MotionEvent.ACTION_MOVE, 310 },
				{ MotionEvent.ACTION_MOVE, 700 }, { MotionEvent.ACTION_UP, 700 } })
			l.onTouchEvent(MotionEvent.obtain(0, 0, e[0], 10, e[1], 0));
	}

	static void post(String[] token, String prefix, int n) {
		for (int i = 1; i <= n; i++)
			call(token, "statuses/update.json", "status", prefix + i);
	}

	@Test
	public void homeTimeline() {
		String me = uniqueName("tme"), friend = uniqueName("tfr");
		String[] tm = register(me, "secret1"), tf = register(friend, "secret1");
		ActHome home = signIn(me, "secret1");
		waitFor("profile", () -> !home.isLoadData);
		Activity tl = tab(home);
		// an empty timeline shows people to follow; follow the first one and open their profile
		Supplier<ListView> list = () -> find(tl.getWindow().getDecorView());
		waitFor("people", () -> row(list.get(), "Follow|") != null);
		settle(); // the timeline's second load, from ActHome's profile, rebuilds the list
		String name = ((TextView) row(list.get(), "Follow|").findViewById(R.id.txtv02)).getText().toString();
		row(list.get(), name).findViewById(R.id.btn).performClick();
		waitFor("followed", () -> row(list.get(), name + "|male, Hanoi|Following|") != null);
		assertTrue(call(tm, "users/show/" + name.substring(1) + ".json").contains("\"following\":true"));
		row(list.get(), name).performClick();
		Intent it = shadowOf(app()).getNextStartedActivity();
		assertEquals(ActProfileNonMaster.class.getName(), it.getComponent().getClassName());
		assertEquals(name, "@" + ((UserDetailItem) ((MimoApplication) app()).subActData.get(it.getIntExtra("key", -1))).screen_name);
		// once following only a friend, the friend's 25 updates come with a pull, the oldest 5 at the footer
		call(tm, "friendships/destroy/" + name.substring(1) + ".json");
		call(tm, "friendships/create/" + friend + ".json");
		post(tf, "upd", 25);
		pull(list.get());
		waitFor("timeline", () -> texts(list.get()).contains("|upd25|"));
		ListView l2 = list.get();
		assertEquals(22, l2.getCount());
		l2.setSelection(l2.getCount() - 1);
		waitFor("older", () -> texts(l2).contains("|upd1|"));
		assertEquals(27, l2.getCount());
		assertEquals(View.VISIBLE, l2.findViewById(R.id.imgvEnd).getVisibility());
		// a new start shows the cached updates, then the newer one from the server on top
		call(tf, "statuses/update.json", "status", "upd26");
		Activity tl2 = tab((ActHome) start());
		assertTrue(find(tl2.getWindow().getDecorView()).getCount() >= 22);
		waitFor("newer", () -> texts(tl2.getWindow().getDecorView()).contains("|upd26|"));
		assertTrue(texts(tl2.getWindow().getDecorView()).indexOf("upd26") < texts(tl2.getWindow().getDecorView()).indexOf("upd25"));
	}

	/**
	 * My update at the foot of a pulled page of 20, just above an older gap, deleted from its detail: the update
	 * above it takes over the mark that older ones may be missing there.
	 */
	@Test
	public void deletedGapPassesItsMarkToTheNewerUpdate() {
		String me = uniqueName("gme"), friend = uniqueName("gfr");
		String[] tm = register(me, "secret1"), tf = register(friend, "secret1");
		call(tm, "friendships/create/" + friend + ".json");
		post(tf, "o", 20);
		Activity tl = tab((ActHome) signIn(me, "secret1"));
		Supplier<ListView> list = () -> find(tl.getWindow().getDecorView());
		waitFor("timeline", () -> texts(list.get()).contains("|o20|"));
		settle();
		call(tm, "statuses/update.json", "status", "mine");
		post(tf, "f", 19);
		pull(list.get());
		waitFor("page", () -> texts(list.get()).contains("|f19|"));
		settle();
		call(tf, "statuses/update.json", "status", "newest");
		pull(list.get());
		waitFor("newest", () -> texts(list.get()).contains("|newest|"));
		settle();
		// mine is read back from the cache, below f1
		list.get().setSelection(list.get().getCount() - 1);
		settle();
		for (int p = list.get().getCount() - 1; p >= 0 && row(list.get(), "|mine|") == null; p--) {
			list.get().setSelection(p);
			shadowOf(android.os.Looper.getMainLooper()).idle();
		}
		UpdateDetailTest.open(list.get(), "|mine|");
		Activity d = next();
		waitFor("mine", () -> UpdateDetailTest.page(d, "mine") != null);
		click(d, R.id.ibtnDel);
		waitFor("deleted", () -> UpdateDetailTest.page(d, "mine") == null);
		Map<String, Boolean> gaps = new HashMap<>();
		for (UserTimeline u : ((MimoApplication) app()).database.getTimeline(0, CachePref.getActiveUserId(app()), 40))
			gaps.put(u.text, u.isGap);
		assertEquals(true, gaps.get("f1"));
	}

	/** Waits, the UI thread held, until the server stand-in has answered all the app asked. */
	static void answered() throws InterruptedException {
		Thread.sleep(100);
		while (!server().quiet(300))
			Thread.sleep(20);
	}

	@Test
	public void firstSignInBuildsHeadersOnce() throws InterruptedException {
		String me = uniqueName("fme");
		register(me, "secret1");
		logIn(me, "secret1");
		waitFor("home", () -> shadowOf(app()).peekNextStartedActivity() != null);
		ActHome home;
		synchronized (server()) { // the stand-in answers once ActHome is up
			home = next();
		}
		// the profile is in, its UI-thread part still queued, when the timeline tab resumes
		answered();
		ActivityController<ActTimeline> c = Robolectric.buildActivity(ActTimeline.class,
				shadowOf(shadowOf(home.getTabHost()).getCurrentTabSpec()).getContentAsIntent());
		shadowOf(c.get()).setParent(home);
		c.create().start().postCreate(null).resume();
		answered();
		synchronized (server()) { // the timeline loads are answered together
			c.visible();
		}
		answered();
		waitFor("header", () -> texts(c.get()).contains("No updates yet."));
		settle();
		assertEquals(texts(c.get()).indexOf("No updates yet."), texts(c.get()).lastIndexOf("No updates yet."));
	}

	@Test
	public void listChangesReachObservers() {
		ArrayListObservable<String> list = new ArrayListObservable<String>();
		int[] seen = { 0 };
		list.addObserver((o, arg) -> seen[0]++);
		list.add("a");
		list.notifyObservers();
		assertEquals(1, seen[0]);
	}
}
