/*
 * Turns loaded appointment rows into markers on a map view owned by the host activity. bindMap
 * must run first to store the activity and the view. showAppointPoints converts each row map into
 * an ObjMapItem, and addMarkers turns those into overlay items under one ObjMapOverlay. Only one
 * such overlay is kept: each call detaches the previous one before adding a new one built from the
 * new list.
 */
package com.lorrazo.hlth_manage.hlth_appoint;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.lorrazo.ba.ct.StringCodec;
import com.lorrazo.hlth_manage.R;
import com.lorrazo.maps.nmap.NmapGeoPoint;
import com.lorrazo.maps.nmap.NmapMapView;
import com.lorrazo.maps.nmap.NmapOverlayItem;
import com.lorrazo.maps.objmap.ObjMapItem;
import com.lorrazo.maps.objmap.ObjMapOverlay;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppointMapHelper {

    /**
     * Both are set by bindMap; the other methods dereference them without checks.
     */
    public NmapMapView mapView;
    public HlthAppointListActivity activity;

    private ObjMapOverlay mapOverlay;

    public void bindMap(Activity activity, NmapMapView mapView) {
        // The cast throws ClassCastException if any activity other than HlthAppointListActivity is
        // passed.
        this.activity = ((HlthAppointListActivity) activity);
        this.mapView = mapView;
    }


    /**
     * Called from the list-loaded listener with the fragment's rows, giving one marker per row in
     * order; an empty list clears the map and installs an overlay with no items.
     */
    protected void showAppointPoints(List<Map<String, Object>> dataLst) {
        List<ObjMapItem> objLst = new ArrayList<ObjMapItem>();
        for (int i = 0; i < dataLst.size(); i++) {
            ObjMapItem poiMarker = new ObjMapItem();
            fillPoint(poiMarker, dataLst.get(i));
            objLst.add(poiMarker);
        }
        // Clears every overlay on the map view, not only this helper's, before the new markers are
        // added.
        mapView.clearOverlays();
        addMarkers(objLst);
    }

    private void fillPoint(ObjMapItem poiMarker, Map<String, Object> map) {
        poiMarker.setIconRes(R.drawable.logo_round_corner);
        // The "组织机构编号" value becomes the marker id, matching the htpId that MakeAppointActivity
        // posts. Coordinates stay strings here and are parsed to doubles in addMarkers.
        poiMarker.setId(StringCodec.toStr(map.get("组织机构编号")));
        poiMarker.setName(StringCodec.toStr(map.get("名称")));
        poiMarker.setAddress(StringCodec.toStr(map.get("地址")));
        poiMarker.setLng(StringCodec.toStr(map.get("经度")));
        poiMarker.setLat(StringCodec.toStr(map.get("纬度")));
        poiMarker.setStyle("SIMPLE");
    }

    public void addMarkers(List<ObjMapItem> objLst) {
        if (objLst == null) {
            mapView.clearOverlays();
            return;
        }
        List<NmapOverlayItem> items = new ArrayList<NmapOverlayItem>();
        // bounding box of the points
        double minLat = 90, minLng = 180;
        double maxLat = -90, maxLng = -180;
        for (ObjMapItem p : objLst) {
            // Null entries are skipped, so the overlay can hold fewer items than objLst.
            if (p == null)
                continue;
            double lng = StringCodec.objToDouble(p.getLng()), lat = StringCodec
                    .objToDouble(p.getLat());
            if (minLng > lng)
                minLng = lng;
            if (minLat > lat)
                minLat = lat;
            if (maxLng < lng)
                maxLng = lng;
            if (maxLat < lat)
                maxLat = lat;

            // The point takes longitude first, as x, then latitude, as y.
            NmapGeoPoint point = new NmapGeoPoint(lng, lat);
            NmapOverlayItem overlayitem = new NmapOverlayItem();
            overlayitem.setIconRes(p.getIconRes());
            overlayitem.setPoint(point);
            overlayitem.setTitle(p.getName());
            overlayitem.setSnippet(" ");
            overlayitem.setObjId(p.getId());
            overlayitem.setExtraInfo(p.getExtraInfo());

            overlayitem.tag = p.tag;
            items.add(overlayitem);
        }
        // This layer icon is given to the overlay as a whole; each item also keeps its own icon
        // resource, copied from the ObjMapItem.
        Drawable img = activity.getResources().getDrawable(R.drawable.icon_appoint_layer);

        // The first call creates and attaches the overlay; later calls detach the old overlay
        // before adding the replacement, so at most one appointment overlay is ever on the map.
        if (mapOverlay== null){
            mapOverlay= new ObjMapOverlay(activity,mapView, img, items);
            mapOverlay.addToMap(mapView);
        }
        else{
            mapOverlay.removeFromMap(mapView);
            mapOverlay = new ObjMapOverlay(activity,mapView, img, items);
            mapOverlay.addToMap(mapView);
        }
    }


}
