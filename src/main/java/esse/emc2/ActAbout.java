/*
 * Shows the s_about layout and closes the screen when its back button is pressed; it keeps no
 * state and returns nothing.
 */
package esse.emc2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.welvano.mimovn.R;

/**
 * The about screen: s_about shows the about_mimo, version, copyright and about_mimo_text strings
 * beside ic_about. The back button closes it.
 */
public class ActAbout extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s_about);

		// finish returns to whichever activity opened this one, with no result set.
		Button btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
