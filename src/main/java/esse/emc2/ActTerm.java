/*
 * Shows the terms page from the app's assets in a WebView, with a back button that finishes the
 * activity. The text size is scaled to the screen's shorter side, and a Vietnamese default locale
 * selects the Vietnamese page.
 */
package esse.emc2;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.welvano.mimovn.R;

import java.util.Locale;

public class ActTerm extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s_term);

		Button btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		WebView wv = (WebView) findViewById(R.id.wv);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		WebSettings.TextSize tx = WebSettings.TextSize.NORMAL;

		// The second check runs after the first and overrides it. Example: 720x1280 gives a short
		// side of 720, so the size is LARGEST; 600x1024 gives LARGER; 480x800 stays NORMAL.
		if (Math.min(dm.widthPixels, dm.heightPixels) >= 600)
			tx = WebSettings.TextSize.LARGER;
		if (Math.min(dm.widthPixels, dm.heightPixels) >= 700)
			tx = WebSettings.TextSize.LARGEST;
		wv.getSettings().setTextSize(tx);

		// Compares the ISO 639-2 three-letter language code of the default locale.
		boolean isVietNam = Locale.getDefault().getISO3Language().equals("vie");
		if (isVietNam)
			wv.loadUrl("file:///android_asset/term-vn.htm");
		else
			wv.loadUrl("file:///android_asset/term.htm");
	}
}
