/*
 * Closes the two notifications keyed by the update_sending and like_sending string ids when
 * started with isClear true, then finishes at once without showing anything.
 */
package esse.emc2;

import android.app.Activity;
import android.app.NotificationManager;
import android.os.Bundle;

import com.welvano.mimovn.R;

public class ActNotify extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean isClear = getIntent().getBooleanExtra("isClear", false);
		if(isClear){
			NotificationManager mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			// Each cancel has its own try so a failure on the first still lets the second run.
			try{
				mNM.cancel(R.string.update_sending);
			}catch (Exception e) {
			}
			try{
				mNM.cancel(R.string.like_sending);
			}catch (Exception e) {
			}
		}
		finish();
	}
}
