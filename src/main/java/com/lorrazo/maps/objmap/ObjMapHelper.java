package com.lorrazo.maps.objmap;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.lorrazo.maps.nmap.NmapGeoPoint;
import com.lorrazo.maps.nmap.NmapListeners;
import com.lorrazo.maps.nmap.NmapMapView;

/**
 * Binds the map view of a screen and keeps it in step with the screen's lifecycle.
 */
public class ObjMapHelper {

    /**
     * Where the map was last left ("lngE6,latE6,zoom"), for this process only. A map opened later
     * starts there.
     */
    private static String lastMapViewInfo = "";

    public NmapMapView mapView;
    public NmapListeners.OnGeoPointListener geoPointListener;
    protected Activity activity;

    /**
     * Takes the NmapMapView of the activity's layout. A layout without one gets a map 200dp high,
     * put in a vertical LinearLayout root just before its last child (so [title, list] becomes
     * [title, map, list]), otherwise laid over the top of the content.
     */
    public void init(Activity activity) {
        this.activity = activity;
        mapView = findMapView(activity.getWindow().getDecorView());
        if (mapView == null) {
            mapView = new NmapMapView(activity);
            int h = (int) (200 * activity.getResources().getDisplayMetrics().density);
            ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
            View root = content.getChildCount() > 0 ? content.getChildAt(0) : null;
            if (root instanceof LinearLayout && ((LinearLayout) root).getOrientation() == LinearLayout.VERTICAL) {
                LinearLayout ll = (LinearLayout) root;
                ll.addView(mapView, Math.max(0, ll.getChildCount() - 1),
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h));
            } else {
                content.addView(mapView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, h));
            }
        }
        mapView.setViewInfo(lastMapViewInfo);
    }

    private static NmapMapView findMapView(View v) {
        if (v instanceof NmapMapView)
            return (NmapMapView) v;
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                NmapMapView mv = findMapView(vg.getChildAt(i));
                if (mv != null)
                    return mv;
            }
        }
        return null;
    }

    /**
     * Redraws the map. With locate true the current position, which the screen keeps as the
     * double extras "lng" and "lat" of its intent after a location fix, goes to
     * geoPointListener.onGeoPoint (without a listener the map just moves there); with no position
     * the listener gets onCancel.
     */
    public void refreshMap(boolean locate) {
        if (locate) {
            Intent intent = activity.getIntent();
            if (intent.hasExtra("lng") && intent.hasExtra("lat")) {
                NmapGeoPoint gp = new NmapGeoPoint(intent.getDoubleExtra("lng", 0), intent.getDoubleExtra("lat", 0));
                if (geoPointListener != null)
                    geoPointListener.onGeoPoint(gp);
                else
                    mapView.moveTo(gp);
            } else if (geoPointListener != null) {
                geoPointListener.onCancel();
            }
        }
        mapView.invalidate();
    }

    public void onResume() {
        mapView.invalidate();
    }

    public void onPause() {
        lastMapViewInfo = mapView.getViewInfo();
    }

    public void onStop() {
        lastMapViewInfo = mapView.getViewInfo();
    }
}
