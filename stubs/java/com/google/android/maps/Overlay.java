// Stand-in for Google Maps v1's com.google.android.maps.Overlay: what a MapView holds in its
// overlay list and hands its taps to. Nothing is drawn.
package com.google.android.maps;

public abstract class Overlay {

	/** A tap at point p on mapView; true when this overlay handled it. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
