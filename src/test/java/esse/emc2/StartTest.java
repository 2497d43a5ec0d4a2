/*
 * Checks how MimoVN routes at launch from the saved registration progress. Each value is set in
 * turn, and restart replays the process start. landsOn then reads which activity is asked for
 * next, without opening it.
 */
package esse.emc2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.welvano.mimovn.MimoApplication;
import com.welvano.mimovn.MimoVN;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import esse.emc2.mimo.cache.CachePref;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** The app's process starting again: MimoApplication reads the saved account, then MimoVN routes. */
	static void restart(Intent launcher) {
		((MimoApplication) AppDriver.app()).onCreate();
		Robolectric.buildActivity(MimoVN.class, launcher).setup();
	}

	/** The activity the app asks for next, left unopened (so no screen keeps loading after the test). */
	static Intent landsOn(Class<?> expected) {
		AppDriver.waitFor("an activity to start", () -> shadowOf(AppDriver.app()).peekNextStartedActivity() != null);
		Intent it = shadowOf(AppDriver.app()).getNextStartedActivity();
		assertEquals(expected.getName(), it.getComponent().getClassName());
		return it;
	}

	@Test
	public void routes() {
		assertTrue(AppDriver.start() instanceof ActWelcome);
		SignUpTest.signUp(AppDriver.uniqueName("st"));
		Class<?>[] steps = { ActHome.class, ActWizardFindFriend.class, ActWizardFollowFriend.class, ActWizardWhotoFollow.class,
				ActWizardAddAvatar.class, ActWizardAuthenticate.class, ActChangeUsername.class };
		Intent launcher = new Intent(AppDriver.app(), MimoVN.class);
		for (int i = 1; i <= steps.length; i++) {
			// i runs from 1 to 7, so progress goes from 1 through 6 and ends at 7 % 7 = 0, which
			// routes to ActHome.
			CachePref.changeRegistrationProgress(AppDriver.app(), i % steps.length);
			restart(launcher);
			landsOn(steps[i % steps.length]);
		}
		restart(launcher.putExtra("tabIdx", 2));
		// A tabIdx extra on the launch intent is passed on to ActHome.
		assertEquals(2, landsOn(ActHome.class).getIntExtra("tabIdx", -1));
	}
}
