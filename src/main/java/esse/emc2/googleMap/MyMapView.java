/*
 * Map view that adds double-tap zoom: a second touch-down within 250 ms of the first zooms in
 * around the touch point, and every event still goes on to the standard map handling.
 */
package esse.emc2.googleMap;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.maps.MapView;

public class MyMapView extends MapView {

	// time of the last touch-down, -1 when no first tap is pending
	private long lastTouchTime = -1;

	public MyMapView(Context context, AttributeSet attribSet) {
		super(context, attribSet);
	}

	public MyMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyMapView(Context context, String apiKey) {
		super(context, apiKey);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			long thisTime = System.currentTimeMillis();
			// lastTouchTime starts at -1, so the first tap never falls inside the window; taps at
			// 1000 ms and 1200 ms differ by 200 ms, which counts as a double tap.
			if (thisTime - lastTouchTime < 250) {
				// Double tap
				this.getController().zoomInFixing((int) event.getX(), (int) event.getY());
				// Resetting here makes a third quick tap start a new pair instead of zooming
				// again.
				lastTouchTime = -1;
			} else {
				// Too slow
				lastTouchTime = thisTime;
			}
		}

		return super.onTouchEvent(event);
	}

}
