/*
 * Walks a private-message round trip through the UI for two accounts on one device. a and b follow
 * each other; c is registered but follows nobody. a writes to b and c, is refused, drops c and
 * sends. Then b is added on the device, reads the message, opens a's profile, replies and deletes
 * the message. Each step is checked on screen through texts() and on the server through
 * AppDriver.call with the relevant user's token.
 */
package esse.emc2;

import static esse.emc2.AppDriver.texts;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.welvano.mimovn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Private messages between two accounts of one device, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	@Test
	public void sendReadReplyDelete() {
		String a = AppDriver.uniqueName("pma"), b = AppDriver.uniqueName("pmb"), c = AppDriver.uniqueName("pmc");
		String[] ta = AppDriver.register(a, "secret1"), tb = AppDriver.register(b, "secret1");
		AppDriver.register(c, "secret1");
		// The follows go both ways, so either user may message the other.
		AppDriver.call(ta, "friendships/create/" + b + ".json");
		AppDriver.call(tb, "friendships/create/" + a + ".json");
		ActHome home = AppDriver.signIn(a, "secret1");
		AppDriver.click(home, R.id.tbtnMessage);
		ActPrivateMessage pm = AppDriver.tab(home);
		Activity inbox = AppDriver.tab(pm);
		AppDriver.waitFor("an empty inbox", () -> texts(inbox).contains("No messages|"));

		// a writes to b and c; c doesn't follow a, so nothing is sent until c is taken off
		AppDriver.click(home, R.id.ibtnNewUpdate);
		Activity send = AppDriver.next();
		// Typing the first four letters of b's name should suggest b alone, since b follows a.
		AppDriver.type(send, R.id.multiTextView, b.substring(0, 4));
		CursorAdapter names = (CursorAdapter) ((AutoCompleteTextView) send.findViewById(R.id.multiTextView)).getAdapter();
		// The suggestion adapter is cursor-backed, and convertToString gives the text that
		// choosing the row would put in the field.
		AppDriver.waitFor("b, a follower, suggested", () -> names.getCount() == 1 && b.equals(names.convertToString((android.database.Cursor) names.getItem(0))));
		// Recipients are separated by commas, with a trailing separator after the last one.
		AppDriver.type(send, R.id.multiTextView, b + ", " + c + ", ");
		AppDriver.type(send, R.id.edtContent, "hello b");
		// 133 characters are left after the seven characters of "hello b".
		assertTrue(texts(send).contains("|133|"));
		AppDriver.click(send, R.id.btnSend);
		// The send is refused because c doesn't follow a, and the refusal shows up as a toast.
		AppDriver.waitFor("the error", () -> ShadowToast.getLatestToast() != null);
		assertEquals(send.getString(R.string.error_sent_private_no_follow), ShadowToast.getTextOfLatestToast());
		// The field is retyped with b alone. After that the send goes through, and the screen
		// finishes only then.
		AppDriver.type(send, R.id.multiTextView, b + ", ");
		AppDriver.click(send, R.id.btnSend);
		AppDriver.waitFor("the message sent", send::isFinishing);
		// b's messages on the server must now hold the text.
		assertTrue(AppDriver.call(tb, "direct_messages.json").contains("hello b"));

		// b, added and switched to on this device, reads it in the rebuilt inbox and replies
		AccountsTest.addAndSwitch(home, b);
		// The same inbox activity is rebuilt for b, so the test polls it until a's name and the
		// message both show up.
		AppDriver.waitFor("b's inbox", () -> texts(inbox).contains("|" + a + "|") && texts(inbox).contains("hello b"));
		// The inbox's list is the first child of the content view.
		ListView list = (ListView) ((ViewGroup) inbox.findViewById(android.R.id.content)).getChildAt(0);
		// The first message sits just below the list's header views, so the click position is the
		// header count.
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		Activity detail = AppDriver.next();
		assertTrue(texts(detail).contains("@" + a + "|hello b|"));
		// Tapping the header opens the sender's profile screen.
		detail.findViewById(R.id.vHeader).performClick();
		assertEquals(ActProfileNonMaster.class.getName(),
				shadowOf(AppDriver.app()).getNextStartedActivity().getComponent().getClassName());
		AppDriver.click(detail, R.id.ibtnReply);
		Activity reply = AppDriver.next();
		AppDriver.type(reply, R.id.edtContent, "hi a");
		AppDriver.click(reply, R.id.btnSend);
		AppDriver.waitFor("the reply sent", reply::isFinishing);
		assertTrue(AppDriver.call(ta, "direct_messages.json").contains("hi a"));

		// b deletes a's message: the detail closes with the list emptied, and the server agrees
		AppDriver.click(detail, R.id.ibtnDel);
		AppDriver.waitFor("the detail closed", detail::isFinishing);
		// After the delete, the server returns an empty JSON array for b's messages.
		assertEquals("[]", AppDriver.call(tb, "direct_messages.json"));
		// a pull on the emptied inbox puts the "no messages" header back
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 400 }, { MotionEvent.ACTION_UP, 400 } })
			list.onTouchEvent(MotionEvent.obtain(0, 0, e[0], 10, e[1], 0));
		AppDriver.waitFor("the empty inbox", () -> texts(inbox).contains("No messages|"));
		// The sent tab lists b's reply to a.
		AppDriver.click(pm, R.id.tbtnSent);
		Activity sent = AppDriver.tab(pm);
		AppDriver.waitFor("b's sent list", () -> texts(sent).contains("|" + a + "|") && texts(sent).contains("hi a|"));
	}
}
