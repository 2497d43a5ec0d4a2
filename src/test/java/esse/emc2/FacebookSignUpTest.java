/*
 * Robolectric tests of Facebook sign-up. facebookAccount writes a JSON profile to a temp file and
 * names that file in the facebook.stub.account property. The test presses btnFacebook, checks
 * ActSignup's prefilled fields, then signs up and confirms the server has the user. The @After
 * clears the property, so failedSignInIsShown, which sets no account, sees the sign-in fail.
 */
package esse.emc2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.welvano.mimovn.MimoApplication;
import com.welvano.mimovn.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** ActWelcome's btnFacebook signs in to the Facebook stand-in and opens ActSignup filled in. */
@RunWith(RobolectricTestRunner.class)
public class FacebookSignUpTest {

	/** Makes name the Facebook stand-in's signed-in account. */
	static void facebookAccount(String name, String friends) throws Exception {
		File f = File.createTempFile("fbaccount", ".json");
		f.deleteOnExit();
		// The id derives from the name, and friends is spliced in raw, so it must be JSON array
		// content, "" for none; the birthday uses MM/dd/yyyy.
		Files.write(f.toPath(), ("{\"id\":\"" + name.hashCode() + "\",\"username\":\"" + name
				+ "\",\"name\":\"John Doe\",\"email\":\"" + name + "@fb.test\",\"birthday\":\"01/02/1990\","
				+ "\"gender\":\"male\",\"friends\":[" + friends + "]}").getBytes("UTF-8"));
		System.setProperty("facebook.stub.account", f.getPath());
	}

	@After
	public void noAccount() {
		System.clearProperty("facebook.stub.account");
	}

	static String text(Activity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	@Test
	public void signUpWithFacebook() throws Exception {
		String name = AppDriver.uniqueName("fb");
		facebookAccount(name, "");
		Activity welcome = AppDriver.start();
		AppDriver.click(welcome, R.id.btnFacebook);
		Activity signup = AppDriver.next();
		assertEquals(ActSignup.class, signup.getClass());
		assertEquals(name, text(signup, R.id.edtUsername));
		assertEquals("John Doe", text(signup, R.id.edtFullname));
		assertEquals(name + "@fb.test", text(signup, R.id.edtEmail));
		// The profile's "male" is shown on btnGender as the app's male string.
		assertEquals(signup.getString(R.string.male), text(signup, R.id.btnGender));

		AppDriver.type(signup, R.id.edtPass, "secret12");
		AppDriver.click(signup, R.id.btnSignup);
		assertEquals(ActWizardFindFriend.class, AppDriver.next().getClass());
		MimoApplication app = (MimoApplication) AppDriver.app();
		// The tokens the app now holds must read the new user's profile, which shows the sign-up
		// reached the server.
		String[] token = { app.oauth_token, app.oauth_token_secret };
		assertTrue(AppDriver.call(token, "users/show/" + name + ".json").contains("John Doe"));
	}

	@Test
	public void failedSignInIsShown() {
		Activity welcome = AppDriver.start();
		AppDriver.click(welcome, R.id.btnFacebook);
		AppDriver.waitFor("a notice", () -> ShadowToast.getLatestToast() != null);
		assertNotNull(ShadowToast.getTextOfLatestToast());
		// No activity was queued, so the failed sign-in opened no further screen.
		assertNull(shadowOf(AppDriver.app()).getNextStartedActivity());
	}
}
