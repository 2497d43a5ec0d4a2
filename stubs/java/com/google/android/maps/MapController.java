// Stand-in for Google Maps v1's com.google.android.maps.MapController: moves its MapView and
// keeps the zoom level; no map is drawn.
package com.google.android.maps;

public class MapController {
	private static final int MAX_ZOOM = 21;
	private final MapView mapView;
	private int zoom = 1;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/** Centres the map on point, which is then the point under any tap. */
	public void setCenter(GeoPoint point) {
		mapView.center = point;
	}

	/** Pans by pixels; the views pinned to the map move with it. */
	public void scrollBy(int x, int y) {
		mapView.scrollBy(x, y);
	}

	/** Zooms in one level; false when already at the closest level. */
	public boolean zoomInFixing(int xPixel, int yPixel) {
		// xPixel and yPixel are ignored, while the library keeps that pixel fixed on screen as it
		// zooms in.
		if (zoom >= MAX_ZOOM)
			return false;
		zoom++;
		return true;
	}
}
