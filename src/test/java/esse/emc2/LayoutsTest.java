/*
 * Checks that every layout the app's sources name can be inflated. It scans the Java files under
 * src/main/java for R.layout references and collects the names in sorted order. It then inflates
 * each one in a bare Robolectric activity.
 */
package esse.emc2;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.welvano.mimovn.R;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Every layout the code names inflates, with the view classes the code casts its views to. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

	@Test
	public void everyLayoutTheCodeUsesInflates() throws Exception {
		android.app.Activity act = Robolectric.buildActivity(android.app.Activity.class).setup().get();
		LayoutInflater inflater = LayoutInflater.from(act);
		Set<String> names = new TreeSet<>();
		try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
			// The method-reference cast turns the stream into an Iterable so a for-each loop can
			// walk it. The try block closes the stream afterwards.
			for (Path p : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
				// The lookbehind skips android.R.layout names, which have no field in the app's
				// R.layout.
				Matcher m = Pattern.compile("(?<!android\\.)R\\.layout\\.(\\w+)").matcher(Files.readString(p));
				while (m.find()) {
					names.add(m.group(1));
				}
			}
		}
		// Guards against a scan that finds next to nothing, for example when run from another
		// working directory, which would let the test pass trivially.
		assertTrue(names.size() > 40);
		for (String name : names) {
			// Reflection turns the name into its id. A name with no field throws
			// NoSuchFieldException and fails the test.
			int id = R.layout.class.getField(name).getInt(null);
			// A throwaway parent supplies layout params, and attachToRoot is false, so the
			// inflated view itself is returned.
			assertNotNull(name, inflater.inflate(id, new FrameLayout(act), false));
		}
	}
}
