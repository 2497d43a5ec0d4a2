/*
 * A single manual Robolectric test. It launches the app as AppDriver does under native graphics,
 * draws the first screen's decor view into a bitmap saved as target/start.png, then prints the
 * server address and every non-empty visible text.
 */
package esse.emc2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (see README): MimoApplication, then MimoVN from its launcher intent, then the
 * screen it opens, against the server stand-in. Writes target/start.png and prints the screen's
 * texts. Run by name only: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Activity act = AppDriver.start();
		View root = act.getWindow().getDecorView();
		// The decor view has a size because AppDriver.next made the activity visible, and NATIVE
		// graphics mode is what makes draw produce real pixels.
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value 100 has no effect.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Started on " + act.getClass().getName() + ", server stand-in at "
				+ System.getProperty("mimo.api.root") + ", picture: " + png.getAbsolutePath());
		printTexts(root);
	}

	private static void printTexts(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Unlike AppDriver.texts, empty texts are left out and each text is printed on its own
		// line in brackets.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  [" + ((TextView) v).getText() + "]");
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				printTexts(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
