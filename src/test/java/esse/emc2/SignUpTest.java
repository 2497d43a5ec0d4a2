/*
 * Walks through sign-up. fill types each field and answers the gender and birthday dialogs, after
 * which the screen's checks show errors or check marks beside the fields. The test first uses a
 * taken name and e-mail with a birthday twelve years back, and sees three errors and no next
 * screen. It then opens the terms page, fills in free values, and reaches the first wizard step
 * with progress 1 and the profile stored on the server.
 */
package esse.emc2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.welvano.mimovn.R;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import esse.emc2.mimo.cache.CachePref;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

	/** Fills ActSignup as a person would: fields left one by one, then the gender and birthday dialogs. */
	static void fill(ActSignup su, String name, String email, int year) {
		AppDriver.type(su, R.id.edtUsername, name);
		AppDriver.type(su, R.id.edtEmail, email);
		AppDriver.type(su, R.id.edtFullname, "Full " + name);
		AppDriver.type(su, R.id.edtPass, "secret1");
		AppDriver.click(su, R.id.btnGender);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AppDriver.click(su, R.id.btnBirthday);
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Month 0 is January in DatePicker, so this is 1 January of year; 1990 reaches the server
		// as dob 1990-01-01.
		d.updateDate(year, 0, 1);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the clicks posted to the main looper before the caller looks at the
		// screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** From the app's start; returns the wizard's first step. */
	static ActWizardFindFriend signUp(String name) {
		Activity welcome = AppDriver.start();
		AppDriver.click(welcome, R.id.btnSignUp);
		ActSignup su = AppDriver.next();
		fill(su, name, name + "@mail.test", 1990);
		AppDriver.click(su, R.id.btnSignup);
		return AppDriver.next();
	}

	static String shown(Activity a, int id) {
		TextView v = (TextView) a.findViewById(id);
		// Hidden messages count as empty, so a waiting check passes only once the error is shown.
		return v.getVisibility() == View.VISIBLE ? v.getText().toString() : "";
	}

	@Test
	public void signUp() {
		String taken = AppDriver.uniqueName("taken"), name = AppDriver.uniqueName("su");
		AppDriver.register(taken, "secret1");
		AppDriver.click(AppDriver.start(), R.id.btnSignUp);
		ActSignup su = AppDriver.next();
		// 1 January twelve years before the current year, an age the screen rejects as too young.
		fill(su, taken, taken + "@mail.test", Calendar.getInstance().get(Calendar.YEAR) - 12);
		AppDriver.waitFor("taken name and e-mail", () -> shown(su, R.id.txtvUsername).equals(su.getString(R.string.error_username))
				&& shown(su, R.id.txtvEmail).equals(su.getString(R.string.error_email)));
		assertEquals(su.getString(R.string.error_too_young), shown(su, R.id.txtvBirthday));
		AppDriver.click(su, R.id.btnSignup);
		// While errors show, the sign-up button starts no activity.
		assertNull(shadowOf(AppDriver.app()).peekNextStartedActivity());

		AppDriver.click(su, R.id.btnTerm);
		ActTerm term = AppDriver.next();
		assertEquals("file:///android_asset/term.htm", shadowOf((WebView) term.findViewById(R.id.wv)).getLastLoadedUrl());

		fill(su, name, name + "@mail.test", 1990);
		AppDriver.waitFor("free name and e-mail", () -> su.findViewById(R.id.imgvUsername).getVisibility() == View.VISIBLE
				&& su.findViewById(R.id.imgvEmail).getVisibility() == View.VISIBLE);
		AppDriver.click(su, R.id.btnSignup);
		ActWizardFindFriend w = AppDriver.next();
		assertEquals(1, CachePref.getRegistrationProgress(w));
		String me = AppDriver.call(new String[] { CachePref.getOauthToken(w) }, "users/show/" + name + ".json");
		assertTrue(me, me.contains("\"name\":\"Full " + name + "\"") && me.contains("\"dob\":\"1990-01-01\""));
	}
}
