/*
 * Tests PullToRefreshListView on the replies tab by feeding it synthetic touch events. A short
 * pull springs back with no refresh. A long pull shows release, then refreshing, then pull again,
 * with the last-updated stamp visible. A click on the first row after the header reaches the
 * handler as data index 0.
 */
package esse.emc2;

import static esse.emc2.AppDriver.*;
import static esse.emc2.TimelineTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welvano.mimovn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PullToRefreshListView's rules, on the replies tab that uses it. */
@RunWith(RobolectricTestRunner.class)
public class PullToRefreshTest {

	private static void drag(ListView l, int action, int y) {
		// Builds a one-pointer event at x 10 and the given y, with zero down and event times.
		l.onTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
	}

	@Test
	public void onlyAPullPastTheHeaderRefreshesAndClicksSkipTheHeader() {
		String me = uniqueName("pme"), friend = uniqueName("pfr");
		register(me, "secret1");
		String[] tf = register(friend, "secret1");
		call(tf, "statuses/update.json", "status", "@" + me + " one");
		ActHome home = signIn(me, "secret1");
		click(home, R.id.tbtnReplies);
		Activity rp = tab(home);
		waitFor("replies", () -> texts(rp.getWindow().getDecorView()).contains("|@" + me + " one|"));
		ListView l = find(rp.getWindow().getDecorView());
		TextView state = (TextView) l.findViewById(R.id.ptr_id_text);
		// The list holds one header view, the refresh header.
		assertEquals(1, l.getHeaderViewsCount());
		assertEquals(rp.getString(R.string.ptr_pull_to_refresh), state.getText().toString());

		// The second reply is posted before the pulls, so it can appear only through a refresh.
		call(tf, "statuses/update.json", "status", "@" + me + " two");
		// a short pull springs back without a refresh
		drag(l, MotionEvent.ACTION_DOWN, 10);
		// A move of only 30 px, too short to refresh.
		drag(l, MotionEvent.ACTION_MOVE, 40);
		drag(l, MotionEvent.ACTION_UP, 40);
		assertEquals(rp.getString(R.string.ptr_pull_to_refresh), state.getText().toString());
		assertFalse(texts(l).contains("|@" + me + " two|"));
		// past the header it asks to be let go, then refreshes and stamps the time
		drag(l, MotionEvent.ACTION_DOWN, 10);
		// A move of 690 px, far enough to switch the label to release.
		drag(l, MotionEvent.ACTION_MOVE, 700);
		assertEquals(rp.getString(R.string.ptr_release_to_refresh), state.getText().toString());
		drag(l, MotionEvent.ACTION_UP, 700);
		assertEquals(rp.getString(R.string.ptr_refreshing), state.getText().toString());
		waitFor("the refresh", () -> texts(l).contains("|@" + me + " two|"));
		assertEquals(rp.getString(R.string.ptr_pull_to_refresh), state.getText().toString());
		assertEquals(View.VISIBLE, l.findViewById(R.id.ptr_id_last_updated).getVisibility());

		// the first row after the header reaches the screen as data index 0
		l.performItemClick(l.getChildAt(1), 1, 1);
		assertEquals(0, shadowOf(app()).getNextStartedActivity().getIntExtra("pos", -1));
	}
}
