/*
 * Checks sign-in. A wrong password leaves a toast and the right one opens ActHome. An all-digit
 * name must be changed on ActChangeUsername before ActHome opens. An added account changing its
 * name leaves the main account's registration progress as it was.
 */
package esse.emc2;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;

import com.welvano.mimovn.MimoApplication;
import com.welvano.mimovn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import esse.emc2.mimo.cache.CachePref;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	@Test
	public void wrongThenRightPassword() {
		String name = AppDriver.uniqueName("si");
		AppDriver.register(name, "secret1");
		AppDriver.click(AppDriver.start(), R.id.btnSignIn);
		Activity login = AppDriver.next();
		AppDriver.type(login, R.id.edtUsername, name);
		AppDriver.type(login, R.id.edtPass, "wrong1");
		AppDriver.click(login, R.id.btnLogin);
		// Waiting on the toast text makes the second attempt start only after the first has
		// failed.
		AppDriver.waitFor("login_fail", () -> login.getString(R.string.login_fail).equals(ShadowToast.getTextOfLatestToast()));
		AppDriver.type(login, R.id.edtPass, "secret1");
		AppDriver.click(login, R.id.btnLogin);
		StartTest.landsOn(ActHome.class);
		assertEquals(name, CachePref.getActiveUserScreenName(login));
	}

	@Test
	public void digitNameIsChanged() {
		// nanoTime modulo 10^9 gives a name of up to nine digits and nothing else, the kind of
		// name that leads to the change screen.
		String digits = String.valueOf(System.nanoTime() % 1000000000L), name = AppDriver.uniqueName("cu");
		String[] token = AppDriver.register(digits, "secret1");
		ActChangeUsername cu = AppDriver.signIn(digits, "secret1");
		// Progress 6 is the value StartTest maps to ActChangeUsername, and 0, checked below, is
		// the value it maps to ActHome.
		assertEquals(6, CachePref.getRegistrationProgress(cu));
		AppDriver.type(cu, R.id.edtUsername, name);
		AppDriver.click(cu, R.id.btnChange);
		StartTest.landsOn(ActHome.class);
		MimoApplication app = (MimoApplication) cu.getApplication();
		assertEquals(name, app.database.getUserById(CachePref.getActiveUserId(cu)).screen_name);
		assertEquals(0, CachePref.getRegistrationProgress(cu));
		assertTrue(AppDriver.call(token, "users/show/" + name + ".json").contains("\"screen_name\":\"" + name + "\""));
	}

	/** Changing an added account's name leaves the main account's registration progress alone. */
	@Test
	public void addedAccountKeepsProgress() {
		CachePref.changeRegistrationProgress(AppDriver.app(), 0);
		// Only the token extras set this account apart; the progress, set to 0 beforehand, must
		// stay 0.
		Robolectric.buildActivity(ActChangeUsername.class, new Intent().putExtra("oauth_token", "t").putExtra("oauth_token_secret", "s")).setup();
		assertEquals(0, CachePref.getRegistrationProgress(AppDriver.app()));
	}
}
