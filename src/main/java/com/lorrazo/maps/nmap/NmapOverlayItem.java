package com.lorrazo.maps.nmap;

import android.graphics.drawable.Drawable;

/**
 * One marker of an overlay. The map draws it with its own marker drawable when it has one,
 * otherwise with the overlay's default marker.
 */
public class NmapOverlayItem {
    private int iconRes;
    private Drawable marker;
    private NmapGeoPoint point;
    private String title;
    private String snippet;
    private String objId;
    private Object extraInfo;

    /** Free slot for the caller's own object. */
    public Object tag;

    public int getIconRes() {
        return iconRes;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public Drawable getMarker() {
        return marker;
    }

    public void setMarker(Drawable marker) {
        this.marker = marker;
    }

    public NmapGeoPoint getPoint() {
        return point;
    }

    public void setPoint(NmapGeoPoint point) {
        this.point = point;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public String getObjId() {
        return objId;
    }

    public void setObjId(String objId) {
        this.objId = objId;
    }

    public Object getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(Object extraInfo) {
        this.extraInfo = extraInfo;
    }
}
