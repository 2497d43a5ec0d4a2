/*
 * Checks the replies tab. A mention shows up, and a pull fetches a newer one. The detail pager
 * fetches the next page of twenty when it is dragged past item 19. The list, once resumed, pages
 * on from where the detail stopped until the end marker shows.
 */
package esse.emc2;

import static esse.emc2.AppDriver.*;
import static esse.emc2.TimelineTest.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Instrumentation;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.welvano.mimovn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Replies and mentions, ActHome's second tab. */
@RunWith(RobolectricTestRunner.class)
public class RepliesTest {

	@Test
	public void repliesAndMentions() {
		String me = uniqueName("rme"), friend = uniqueName("rfr");
		register(me, "secret1");
		String[] tf = register(friend, "secret1");
		post(tf, "@" + me + " m", 41);
		ActHome home = signIn(me, "secret1");
		click(home, R.id.tbtnReplies);
		Activity rp = tab(home);
		waitFor("replies", () -> texts(rp.getWindow().getDecorView()).contains("|@" + me + " m41|"));
		ListView l = find(rp.getWindow().getDecorView());
		call(tf, "statuses/update.json", "status", "@" + me + " m42");
		pull(l);
		waitFor("newer", () -> texts(l).contains("|@" + me + " m42|"));
		// the detail pager loads the next page itself when paged near its end
		l.performItemClick(l.getChildAt(1), 1, 1);
		Activity d = next();
		ViewPager pager = (ViewPager) d.findViewById(R.id.vPager);
		assertTrue(texts(pager).contains("|@" + me + " m42|"));
		pager.setCurrentItem(19);
		pager.beginFakeDrag();
		pager.fakeDragBy(-5);
		pager.endFakeDrag();
		waitFor("detail more", () -> pager.getAdapter().getCount() == 40);
		pager.setCurrentItem(39);
		// Items run newest first, so item 39 holds m42 minus 39, which is m3.
		assertTrue(texts(pager).contains("|@" + me + " m3|"));
		// back on the list, the footer loads the page after the detail's
		d.finish();
		// Resuming the list lets it pick up the pages the detail loaded, so its footer asks for
		// the page after those.
		new Instrumentation().callActivityOnResume(rp);
		l.setSelection(l.getCount() - 1);
		waitFor("more", () -> texts(l).contains("|@" + me + " m1|"));
		// All 42 mentions, plus two rows that hold no update.
		assertEquals(42 + 2, l.getCount());
		assertEquals(View.VISIBLE, l.findViewById(R.id.imgvEnd).getVisibility());
	}
}
