// Stand-in for Google Maps v1's com.google.android.maps.MapView: a plain view group that holds
// the views placed on the map. It draws no map.
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	private final MapController controller = new MapController(this);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MapView(Context context, String apiKey) {
		super(context);
	}

	public MapController getController() {
		return controller;
	}

	/** A child's place: a GeoPoint with an alignment, which takes Gravity values. */
	public static class LayoutParams extends FrameLayout.LayoutParams {
		public static final int MODE_MAP = 0;
		public int mode;
		public GeoPoint point;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height, alignment);
			this.point = point;
			this.mode = MODE_MAP;
		}
	}
}
