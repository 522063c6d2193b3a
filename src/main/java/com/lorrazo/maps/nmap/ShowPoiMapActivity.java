/*
 * Shows one point of interest under its title. The point comes from the String extras "POI_X" and
 * "POI_Y", parsed with StringCodec.objToDouble and passed to NmapGeoPoint in that order. onCreate
 * builds a vertical layout in code with the title on top and the map filling the rest of the
 * height. It then gives the map one overlay holding a single item at that point and moves the map
 * there.
 */
package com.lorrazo.maps.nmap;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.ba.ct.StringCodec;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one point on the map with its title: act://showPoiMap/?title=…&POI_X=<lng>&POI_Y=<lat>
 * (all String extras). The view is built in code: the title above, the map below, centred on the
 * point.
 */
public class ShowPoiMapActivity extends NmapMapActivity {

    protected NmapMapView mapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");
        // POI_X is the first constructor argument (longitude) and POI_Y the second (latitude).
        NmapGeoPoint poi = new NmapGeoPoint(StringCodec.objToDouble(getIntent().getStringExtra("POI_X")),
                StringCodec.objToDouble(getIntent().getStringExtra("POI_Y")));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = new TextView(this);
        // 12dp becomes pixels, so the padding keeps its size on screens of any density.
        int pad = StringCodec.dipToPx(this, 12);
        titleView.setPadding(pad, pad, pad, pad);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextSize(16);
        titleView.setText(title);
        root.addView(titleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        mapView = new NmapMapView(this);
        // A height of 0 with weight 1 gives the map all of the height left under the title.
        root.addView(mapView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        NmapOverlayItem item = new NmapOverlayItem();
        item.setPoint(poi);
        item.setTitle(title);
        List<NmapOverlayItem> items = new ArrayList<NmapOverlayItem>();
        items.add(item);
        // The default marker is null, so the only marker the map can use here would come from the
        // item itself.
        mapView.addOverlay(new NmapMapView.Overlay(null, items));
        // Runs once the overlay is added, so the map opens centred on the marker.
        mapView.moveTo(poi);
    }
}
