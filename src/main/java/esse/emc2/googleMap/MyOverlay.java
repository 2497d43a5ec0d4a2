/*
 * Itemized map overlay that keeps its markers anchored at their bottom centre and, when a marker
 * is tapped, asks an optional listener for a balloon view and pins it to the map at that marker's
 * point. Items must be added through addOverlay, which calls populate so the base class re-reads
 * size and createItem. Tapping the map removes every child view of the stored map view, which
 * clears any balloons shown before.
 */
package esse.emc2.googleMap;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public class MyOverlay extends ItemizedOverlay<OverlayItem> {
    private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
    private MapView mapView;

    /**
     * Optional: when it is null, or when it returns a null view, a tap falls back to the base
     * class behaviour.
     */
    private OnBalloonListener mOnBalloonListener;

    public interface OnBalloonListener {
        View getBalloonView(final OverlayItem overlayItem, final int itemIndex);
    }

    public MyOverlay(Drawable defaultMarker, MapView mapView) {
        super(ItemizedOverlay.boundCenterBottom(defaultMarker));
        this.mapView = mapView;
    }

    public void setOnBalloonListener(final OnBalloonListener baloonListener) {
        mOnBalloonListener = baloonListener;
    }

    public int size() {
        return mOverlays.size();
    }

    public void addOverlay(OverlayItem overlay) {
        mOverlays.add(overlay);
        populate();
    }

    @Override
    protected OverlayItem createItem(int i) {
        return mOverlays.get(i);
    }

    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {

        // when map tapped... remove all balloon views!
        this.mapView.removeAllViewsInLayout();

        return super.onTap(p, mapView);
    }

    @Override
    protected boolean onTap(int i) {

        // build balloon parts from OnBalloonListener
        if (mOnBalloonListener != null) {
            final OverlayItem overlayItem = mOverlays.get(i);

            final View v = mOnBalloonListener.getBalloonView(overlayItem, i);
            if (v != null) {
                v.setVisibility(View.GONE);

                GeoPoint point = overlayItem.getPoint();

                MapView.LayoutParams params = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, 
                                 MapView.LayoutParams.WRAP_CONTENT, 
                                 point, 
                                 81);
                // MODE_MAP ties the view to the geographic point, so it moves with the map when
                // the map is panned.
                params.mode = MapView.LayoutParams.MODE_MAP;

                v.setVisibility(View.VISIBLE);
                mapView.addView(v, params);
                // Returning true marks the tap as handled, so the base class onTap is not called.
                return true;
            }
        }

        return super.onTap(i);
    }
    
}
