/*
 * Drives the discover and search screens under Robolectric and checks what their lists show
 * against what the server answers directly through call. Each test creates its users and updates
 * over the API, signs in, then taps through the screens. It picks up each started activity with
 * next() and polls with waitFor until the background loads reach the views. The static helpers at
 * the end read list rows by the holder class in their tags, gather every TextView's text in a
 * window, feed fake location fixes and swipe gestures, and pull one key from each object of a JSON
 * array.
 */
package esse.emc2;

import static esse.emc2.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.welvano.mimovn.R;

import esse.emc2.mimo.data.HotAndPeopleAdapter;
import esse.emc2.mimo.data.TimeLineAdapter;
import esse.emc2.mimo.data.TimeLineHolder;
import esse.emc2.mimo.data.UserHolder;
import esse.emc2.mimo.data.dataitem.SearchResult;
import esse.emc2.mimo.data.dataitem.UserDetailItem;
import esse.emc2.mimo.data.dataitem.UserTimeline;
import esse.emc2.util.ArrayListObservable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * A very tall screen lets the lists lay out many rows at once, which matters because row() and
 * shown() only see children the ListView has actually laid out, not every adapter position.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class SearchTest {

	/** From ibtnSearch: hot updates, people to follow, autocomplete, search tabs, hot, celebrities, nearby. */
	@Test
	public void discoverAndSearch() {
		// Three users: me signs in and browses, b posts the text later searched for and is made
		// verified, and c posts with a position so that nearby search can find it.
		String me = uniqueName("me"), b = uniqueName("celeb"), c = uniqueName("near");
		String[] tm = register(me, "secret1"), tb = register(b, "secret1"), tc = register(c, "secret1");
		call(tb, "statuses/update", "status", "hot words by " + b);
		call(tc, "statuses/update", "status", "here I am", "lat", "21.03", "long", "105.85");
		server().setVerified(b);
		ActHome home = signIn(me, "secret1");
		click(home, R.id.ibtnSearch);
		ActSearch search = next();
		ListView l = search.findViewById(R.id.lstv);
		// A non-empty list of UserHolder rows is the sign that the discover list has finished its
		// loads.
		waitFor("people to follow", () -> !shown(l, UserHolder.class, R.id.txtv02).isEmpty());
		// The server's top five hot texts, in order, must be exactly the texts shown in the
		// TimeLineHolder rows.
		List<Object> hot = field(call(null, "statuses/hotonmimo", "count", "5"), "text");
		assertEquals(hot, shown(l, TimeLineHolder.class, R.id.txtv03));
		List<Object> like = field(call(tm, "users/peopleyoumaylike"), "screen_name");
		List<String> people = shown(l, UserHolder.class, R.id.txtv02);
		// The screen caps people to follow at five rows: with 8 suggestions it shows 5, and with 3
		// it shows 3.
		assertEquals(Math.min(5, like.size()), people.size());
		assertEquals("@" + like.get(0), people.get(0));
		// follow the first person; the name then completes from the database
		row(l, UserHolder.class).findViewById(R.id.btn).performClick();
		String p = people.get(0).substring(1);
		// The friendship is checked on the server first; only after that is the button's text
		// checked to have changed to "Following".
		waitFor("followed", () -> call(tm, "friendships/exists", "user_a", me, "user_b", p).equals("true"));
		waitFor("button", () -> ((TextView) row(l, UserHolder.class).findViewById(R.id.btn)).getText().toString().equals("Following"));
		AutoCompleteTextView ed = search.findViewById(R.id.edtSearch);
		// Typing the name without its last character (for "abcd", "abc") makes the completion come
		// from a prefix, and the first cursor row must convert back to the whole name.
		ed.setText(p.substring(0, p.length() - 1));
		waitFor("completion", () -> ed.getAdapter().getCount() > 0);
		CursorAdapter ca = (CursorAdapter) ed.getAdapter();
		assertEquals(p, ca.convertToString((Cursor) ca.getItem(0)));
		// search: updates tab, its detail, people tab, a profile
		ed.setText(b);
		click(search, R.id.ibtnSearch);
		// The search button opens a TabActivity; tab() gives the activity of its current tab.
		TabActivity res = next();
		Activity upd = tab(res);
		waitFor("hits", () -> texts(upd).contains("hot words by " + b));
		// Position 0 belongs to the list's header, so position 1 is the first hit.
		list(upd).performItemClick(null, 1, 0);
		assertTrue(texts(next()).contains("hot words by " + b));
		// Switching tabs changes the current tab's activity, so tab(res) is read again for the
		// people tab.
		click(res, R.id.tbtnPeople);
		Activity ppl = tab(res);
		waitFor("people hits", () -> texts(ppl).contains("@" + b));
		list(ppl).getChildAt(0).performClick();
		assertTrue(next() instanceof ActProfileNonMaster);
		// A query that matches nothing still opens the results, which show "Nothing found for "
		// followed by the query.
		ed.setText("nohit" + b);
		click(search, R.id.ibtnSearch);
		Activity none = tab(next());
		waitFor("no hits", () -> texts(none).contains("Nothing found for nohit" + b));
		// hot on Mimo and its detail
		l.performItemClick(null, 1, 0);
		Activity hotList = next();
		Object top = field(call(null, "statuses/hotonmimo", "count", "5"), "text").get(0);
		waitFor("hot on Mimo", () -> top.equals(((TextView) list(hotList).getChildAt(1).findViewById(R.id.txtv03)).getText().toString()));
		list(hotList).performItemClick(null, 1, 0);
		assertTrue(texts(next()).contains(top));
		// celebrities and detail
		click(search, R.id.btnCelebrity);
		Activity celebs = next();
		// The first text of the celebrities timeline as the server returns it is expected to
		// appear on the celebrities screen.
		Object celeb = field(call(tm, "statuses/celebs_timeline", "previous_timestamp", "-1"), "text").get(0);
		waitFor("celebrities", () -> texts(celebs).contains(celeb));
		list(celebs).performItemClick(null, 1, 0);
		assertTrue(texts(next()).contains(celeb));
		// people nearby from a location, then from none
		click(search, R.id.btnPeopleNearby);
		// The fix lies 0.01 degrees from c's post on each axis (21.04 against 21.03, 105.84
		// against 105.85).
		Activity near = locate(next(), 21.04, 105.84);
		waitFor("nearby", () -> texts(near).contains("@" + c));
		// and from none: every provider is off; this user has no place on the server either
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		// Every provider the shadow LocationManager knows is turned off, so no fix can come; with
		// no stored place for me the screen must end with a toast.
		lm.getAllProviders().forEach(pr -> shadowOf(lm).setProviderEnabled(pr, false));
		click(search, R.id.btnPeopleNearby);
		Activity none2 = next();
		waitFor("none nearby", () -> none2.isFinishing());
		assertEquals("No people nearby.", ShadowToast.getTextOfLatestToast());
		// people to follow (no key), from ActMe
		click(home, R.id.tbtnMe);
		click(tab(home), R.id.btnPeopleToFollow);
		ListView all = list(next());
		List<String> follow = new ArrayList<>();
		// The "@" prefix is added so the names match how the rows show them.
		field(call(tm, "users/peopleyoumaylike"), "screen_name").forEach(n -> follow.add("@" + n));
		waitFor("people to follow list", () -> !shown(all, UserHolder.class, R.id.txtv02).isEmpty());
		List<String> rows = shown(all, UserHolder.class, R.id.txtv02);
		// The list may lay out fewer rows than there are suggestions, so only the prefix of the
		// same length is compared.
		assertEquals(follow.subList(0, rows.size()), rows);
	}

	/** The search paging rule: the list and the detail pager each ask for the page after the last one loaded. */
	@Test
	public void searchPages() {
		String me = uniqueName("pg"), w = uniqueName("word");
		String[] tm = register(me, "secret1");
		List<String> all = new ArrayList<>();
		// Inserting each text at index 0 keeps the newest first: after the loop, all holds "w
		// number 44" down to "w number 0", the order the search lists them in.
		for (int i = 0; i < 45; i++) {
			call(tm, "statuses/update", "status", w + " number " + i);
			all.add(0, w + " number " + i);
		}
		click(signIn(me, "secret1"), R.id.ibtnSearch);
		ActSearch search = next();
		((TextView) search.findViewById(R.id.edtSearch)).setText(w);
		click(search, R.id.ibtnSearch);
		ListView l = list(tab(next()));
		waitFor("page 1", () -> l.getAdapter() != null);
		// The hits list sits behind a HeaderViewListAdapter; its wrapped adapter's data holds
		// every hit loaded so far.
		ArrayListObservable<UserTimeline> data = ((TimeLineAdapter) ((HeaderViewListAdapter) l.getAdapter()).getWrappedAdapter()).data;
		// Pages hold 20 hits: 20 after the first load, 40 after the second, and the remaining 5
		// make 45.
		assertEquals(20, data.size());
		l.setSelection(l.getCount() - 1);
		waitFor("the end in view", () -> l.getLastVisiblePosition() == l.getCount() - 1);
		// Once the last row is in view, an idle scroll state is reported to the list's own
		// listener, which then asks for page 2.
		shadowOf(l).getOnScrollListener().onScrollStateChanged(l, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor("page 2 from the list", () -> data.size() == 40);
		// With the header at position 0, position 40 is the last loaded hit, so a swipe in its
		// detail goes past the loaded data and the pager asks for page 3.
		l.performItemClick(null, 40, 0);
		swipe(next().findViewById(R.id.vPager));
		waitFor("page 3 from the detail", () -> data.size() == 45);
		List<String> got = new ArrayList<>();
		data.getAll().forEach(u -> got.add(u.text));
		// The pages joined together must keep the newest-first order, with no hit missing or
		// repeated.
		assertEquals(all, got);
	}

	/** HotAndPeopleAdapter with people but no hot updates, a follow the server refuses, a recreated ActPeopleNearby. */
	@Test
	public void discoverRules() {
		String me = uniqueName("rme"), p = uniqueName("rp");
		String[] tm = register(me, "secret1"), tp = register(p, "secret1");
		call(tp, "statuses/update", "status", "near by", "lat", "10.77", "long", "106.70");
		click(signIn(me, "secret1"), R.id.ibtnSearch);
		ActSearch search = next();
		ListView l = search.findViewById(R.id.lstv);
		waitFor("lists", () -> row(l, UserHolder.class) != null);
		// Position 0 is the header and cannot be clicked.
		assertFalse(l.getAdapter().isEnabled(0));
		// as a server with no hot updates and only p to follow would answer
		HotAndPeopleAdapter a = (HotAndPeopleAdapter) ((HeaderViewListAdapter) l.getAdapter()).getWrappedAdapter();
		UserDetailItem u = new UserDetailItem();
		u.setData(call(tm, "users/show/" + p), false, null);
		a.hotnews.clear();
		a.peoples.clear();
		a.peoples.add(u);
		a.notifyDataSetChanged();
		// With no hot items, child 1 is the "People to follow" section header, whose tag is its
		// TextView, and child 2 is p's row.
		waitFor("rows", () -> l.getChildAt(2).getTag() instanceof UserHolder);
		assertEquals("People to follow", ((TextView) l.getChildAt(1).getTag()).getText().toString());
		assertEquals("@" + p, ((TextView) l.getChildAt(2).findViewById(R.id.txtv02)).getText().toString());
		// p blocks me, so the follow fails and the button offers it again
		call(tp, "blocks/create/" + me);
		Button btn = l.getChildAt(2).findViewById(R.id.btn);
		btn.performClick();
		// The button shows "Sending…" as soon as it is clicked, before any answer comes back.
		assertEquals("Sending…", btn.getText().toString());
		// The refused follow must put the button back to "Follow" and leave it enabled, so the
		// user can try again.
		waitFor("follow refused", () -> ((Button) l.getChildAt(2).findViewById(R.id.btn)).getText().toString().equals("Follow"));
		assertTrue(l.getChildAt(2).findViewById(R.id.btn).isEnabled());
		// the people header opens the people-to-follow list
		l.performItemClick(l.getChildAt(1), 1, 0);
		assertTrue(texts(next()).contains("@" + p));
		// people nearby, then the screen made again from its intent keeps its list
		click(search, R.id.btnPeopleNearby);
		Activity near = locate(next(), 10.78, 106.69);
		waitFor("nearby", () -> texts(near).contains("@" + p));
		// No new fix is simulated for the rebuilt screen, so p can only appear without locating
		// again.
		Activity again = Robolectric.buildActivity(ActPeopleNearby.class, near.getIntent()).setup().get();
		assertTrue(texts(again).contains("@" + p));
	}

	/** A hit carrying its language code as text, as language codes are written. */
	@Test
	public void hitWithATextLanguageCode() {
		SearchResult r = new SearchResult();
		// The hit is parsed straight from JSON in which iso_language_code is a string.
		r.setData("{\"results\":[{\"id\":7,\"text\":\"xin chao\",\"iso_language_code\":\"vi\"}]}", false, null);
		assertEquals("xin chao", r.results[0].text);
	}

	/** The only update a search found, deleted from its detail: the detail closes. */
	@Test
	public void deleteTheOnlyHit() {
		String me = uniqueName("dme"), w = uniqueName("lone");
		String[] tm = register(me, "secret1");
		call(tm, "statuses/update", "status", w + " words");
		click(signIn(me, "secret1"), R.id.ibtnSearch);
		ActSearch search = next();
		((TextView) search.findViewById(R.id.edtSearch)).setText(w);
		click(search, R.id.ibtnSearch);
		Activity upd = tab(next());
		waitFor("the hit", () -> texts(upd).contains(w + " words"));
		list(upd).performItemClick(null, 1, 0);
		Activity detail = next();
		// Deleting the only hit leaves the detail nothing to show, so it must finish; the user's
		// timeline on the server is then an empty list, printed as "[]".
		click(detail, R.id.ibtnDel);
		waitFor("closed", detail::isFinishing);
		assertEquals("[]", field(call(tm, "statuses/user_timeline/" + me), "text").toString());
	}

	/** As on a device the passive provider stays on; with GPS and network off the search still ends. */
	@Test
	public void nearbyWithOnlyPassiveOn() {
		String me = uniqueName("pme");
		register(me, "secret1");
		click(signIn(me, "secret1"), R.id.ibtnSearch);
		ActSearch search = next();
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		// Only the GPS and network providers are turned off; the passive provider keeps whatever
		// state the shadow gives it.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		click(search, R.id.btnPeopleNearby);
		Activity near = next();
		waitFor("search ended", near::isFinishing);
		assertEquals("No people nearby.", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Builds a GPS-provider Location and hands it to the shadow LocationManager's
	 * simulateLocation; it returns a so the call can wrap next().
	 */
	static Activity locate(Activity a, double lat, double lon) {
		Location at = new Location(LocationManager.GPS_PROVIDER);
		at.setLatitude(lat);
		at.setLongitude(lon);
		shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(at);
		return a;
	}

	/**
	 * Presses at x=300, moves left in 20-pixel steps from 280 to 40 (14 moves, with event times
	 * from t+20 to t+260), and lifts at 20, all at y=200: a leftward drag that moves a pager to
	 * its next page.
	 */
	static void swipe(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
		for (int x = 280; x > 20; x -= 20)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 300 - x, MotionEvent.ACTION_MOVE, x, 200, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 20, 200, 0));
	}

	/**
	 * Gson parses the JSON array into a List of Maps, and the value under key is taken from each
	 * object in order, null where an object lacks it; numbers come back as Double.
	 */
	static List<Object> field(String json, String key) {
		List<Object> r = new ArrayList<>();
		for (Object o : new Gson().fromJson(json, List.class))
			r.add(((Map<?, ?>) o).get(key));
		return r;
	}

	/**
	 * Uses the activity's lstv view if it has one; otherwise the first child of the content view
	 * is taken as the list.
	 */
	static ListView list(Activity a) {
		return a.findViewById(R.id.lstv) != null ? a.findViewById(R.id.lstv)
				: (ListView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * Only laid-out children are searched, so this returns null when no row with such a tag is on
	 * screen.
	 */
	static View row(ListView l, Class<?> tag) {
		for (int i = 0; i < l.getChildCount(); i++)
			if (tag.isInstance(l.getChildAt(i).getTag()))
				return l.getChildAt(i);
		return null;
	}

	/**
	 * Collects the given TextView's text from each laid-out row whose tag is of the given class,
	 * in child order.
	 */
	static List<String> shown(ListView l, Class<?> tag, int id) {
		List<String> r = new ArrayList<>();
		for (int i = 0; i < l.getChildCount(); i++)
			if (tag.isInstance(l.getChildAt(i).getTag()))
				r.add(((TextView) l.getChildAt(i).findViewById(id)).getText().toString());
		return r;
	}

	static List<String> texts(Activity a) {
		List<String> r = new ArrayList<>();
		texts(a.getWindow().getDecorView(), r);
		return r;
	}

	/**
	 * Depth-first: a view's own text comes before its children's, and buttons and edit fields
	 * count too because they are TextViews.
	 */
	static void texts(View v, List<String> r) {
		if (v instanceof TextView)
			r.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), r);
	}
}
