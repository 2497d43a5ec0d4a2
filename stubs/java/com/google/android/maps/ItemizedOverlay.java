// Stand-in for Google Maps v1's com.google.android.maps.ItemizedOverlay: the list of items a
// subclass supplies, with tap dispatch. No map or marker is drawn.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final List<Item> items = new ArrayList<Item>();

	/** The marker is not kept, since nothing is drawn. */
	public ItemizedOverlay(Drawable defaultMarker) {
	}

	/** Sets the marker's bounds so that its bottom center sits on the item's point. */
	protected static Drawable boundCenterBottom(Drawable marker) {
		int w = marker.getIntrinsicWidth();
		int h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h, w - w / 2, 0);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Reads the items again from size() and createItem(). */
	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++)
			items.add(createItem(i));
	}

	/** A tap on an item's point is handed to onTap(index). */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		// A tap counts only on an item's exact point, while the library hit-tests the marker's
		// drawn bounds.
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).getPoint().equals(p))
				return onTap(i);
		return false;
	}

	protected boolean onTap(int index) {
		return false;
	}
}
