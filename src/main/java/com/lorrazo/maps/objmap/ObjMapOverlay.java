package com.lorrazo.maps.objmap;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.lorrazo.maps.nmap.NmapMapView;
import com.lorrazo.maps.nmap.NmapOverlayItem;

import java.util.List;

/**
 * A marker layer. Items with an icon resource get that drawable as their marker; the others are
 * drawn with the default marker.
 */
public class ObjMapOverlay extends NmapMapView.Overlay {

    protected Activity activity;
    protected NmapMapView mapView;

    public ObjMapOverlay(Activity activity, NmapMapView mapView, Drawable defaultMarker, List<NmapOverlayItem> items) {
        super(defaultMarker, items);
        this.activity = activity;
        this.mapView = mapView;
        for (NmapOverlayItem item : this.items) {
            if (item.getMarker() == null && item.getIconRes() != 0)
                item.setMarker(activity.getResources().getDrawable(item.getIconRes()));
        }
    }

    public void addToMap(NmapMapView mapView) {
        this.mapView = mapView;
        mapView.addOverlay(this);
    }

    public void removeFromMap(NmapMapView mapView) {
        mapView.removeOverlay(this);
    }
}
