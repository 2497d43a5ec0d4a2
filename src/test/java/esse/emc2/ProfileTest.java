/*
 * Tests another user's profile, reached by tapping the mention link in one of your own updates. It
 * checks the "follows you" label and follow/unfollow, block/unblock, the message and mention
 * actions, and the profile's update, like, following and follower lists. Each toggle is checked
 * three ways: the server's users/show JSON through show, the button's label, and the local
 * follower and following tables.
 */
package esse.emc2;

import static esse.emc2.AppDriver.*;
import static esse.emc2.OwnProfileTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.welvano.mimovn.MimoApplication;
import com.welvano.mimovn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	/** The first TextView under v whose text contains s. */
	static TextView find(View v, String s) {
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(s))
			return (TextView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView t = find(((ViewGroup) v).getChildAt(i), s);
			if (t != null)
				return t;
		}
		return null;
	}

	static String show(String[] token, String name) {
		return call(token, "users/show/" + name + ".json");
	}

	@Test
	public void othersProfile() {
		String me = uniqueName("me"), other = uniqueName("oth"), pal = uniqueName("pal");
		String[] tm = register(me, "secret1"), to = register(other, "secret1"), tp = register(pal, "secret1");
		// other follows me and pal, pal follows other, and other likes my update that mentions
		// other.
		call(to, "friendships/create/" + me + ".json");
		call(tp, "friendships/create/" + other + ".json");
		call(to, "friendships/create/" + pal + ".json");
		call(to, "favorites/create/" + post(tm, "hello @" + other) + ".json");
		post(to, "other words");

		Activity act = signInToMe(me);
		MimoApplication mApp = (MimoApplication) app();
		// Waits until other is cached as a follower, so the profile can show "follows you".
		waitFor("followers cached", () -> mApp.database.getFollowerByScreenName(other) != null);
		Activity upd = open(act, R.id.btnUpdate, "hello @" + other);
		((ListView) upd.findViewById(R.id.lstv)).performItemClick(null, 1, 0);
		TextView link = find(next().getWindow().getDecorView(), "hello @");
		((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
		Activity p = next();
		waitFor("profile", () -> text(p).contains(other + " follows you"));
		View follow = p.findViewById(R.id.ibtnFollow), spin = p.findViewById(R.id.ibtnSpin), send = p.findViewById(R.id.btnSend);
		ListView l = (ListView) p.findViewById(R.id.lstv);
		waitFor("their updates", () -> {
			l.setSelection(1); // scrolled down to them once they are there
			return text(p).contains("other words");
		});
		View likes = p.findViewById(R.id.btnLike);

		follow.performClick();
		// Each tap toggles the follow. The label, the server and the following table must all
		// agree.
		waitFor("followed", () -> show(tm, other).contains("\"following\":true") && text(follow).equals("Unfollow|")
				&& mApp.database.getFollowingByScreenName(other) != null);
		follow.performClick();
		waitFor("unfollowed", () -> show(tm, other).contains("\"following\":false") && text(follow).equals("Follow|")
				&& mApp.database.getFollowingByScreenName(other) == null);
		// Menu item 2 toggles the block, first on, then off. Both times the cached follower's
		// blocked flag must match the server, and other must not be in the following table.
		for (String blocked : new String[] { "true", "false" }) {
			spin.performClick();
			shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
			waitFor("blocked " + blocked, () -> show(tm, other).contains("\"blocked\":" + blocked)
					&& String.valueOf(mApp.database.getFollowerByScreenName(other).blocked).equals(blocked)
					&& mApp.database.getFollowingByScreenName(other) == null);
		}
		spin.performClick();
		// Menu item 1 opens a screen whose "name" extra is other's name.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		assertEquals(other, next().getIntent().getStringExtra("name"));
		send.performClick();
		// The send button opens compose with "@other " already typed.
		assertTrue(text(next()).contains("@" + other + " "));
		open(p.findViewById(R.id.btnUpdate), "other words");
		open(likes, "hello @" + other);
		open(p.findViewById(R.id.btnFollowing), "@" + pal);
		Activity fl = open(p.findViewById(R.id.btnFollowers), "@" + pal);
		// The first follower row is pal, and it opens pal's profile.
		open(((ListView) fl.findViewById(R.id.lstv)).getChildAt(0), "Full " + pal);
	}
}
