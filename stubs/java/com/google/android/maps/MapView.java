// Stand-in for Google Maps v1's com.google.android.maps.MapView: a plain view group that holds
// the views placed on the map and its overlays, and hands a tap to the overlays. It draws no map.
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	GeoPoint center = new GeoPoint(0, 0);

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

	public List<Overlay> getOverlays() {
		return overlays;
	}

	/**
	 * A tap goes to the overlays, topmost first, until one handles it. As no map is drawn, the
	 * point under any tap is the map's centre.
	 */
	@Override
	public boolean performClick() {
		for (int i = overlays.size() - 1; i >= 0; i--)
			if (overlays.get(i).onTap(center, this))
				return true;
		return super.performClick();
	}

	/** A child's place: a GeoPoint with an alignment, which takes Gravity values. */
	public static class LayoutParams extends FrameLayout.LayoutParams {
		public static final int MODE_MAP = 0;
		public int mode;
		public GeoPoint point;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			// The alignment is used as FrameLayout gravity, so the child sits at that edge of the
			// view rather than at point, where the library would place it.
			super(width, height, alignment);
			this.point = point;
			this.mode = MODE_MAP;
		}
	}
}
