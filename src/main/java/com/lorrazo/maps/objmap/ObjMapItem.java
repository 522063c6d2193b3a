/*
 * Holds one place for the map: id, name, address, coordinates, a style string, an icon resource id
 * and two free slots for the caller's data. The setters store values unchanged and the getters
 * return them as stored. There are no checks, so null or empty strings pass straight through. lng
 * and lat stay unparsed text, so any code that needs numbers must convert them itself.
 */
package com.lorrazo.maps.objmap;

/**
 * A place to show on the map. Longitude and latitude are kept as text, as the rows give them.
 */
public class ObjMapItem {
    /**
     * Stays 0 until setIconRes is called.
     */
    private int iconRes;
    private String id;
    private String name;
    private String address;
    /**
     * Not validated.
     */
    private String lng;
    private String lat;
    private String style;
    /**
     * Reached only through its getter and setter, unlike the public tag field.
     */
    private Object extraInfo;

    /** Free slot for the caller's own object. */
    public Object tag;

    public int getIconRes() {
        return iconRes;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getLng() {
        return lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public Object getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(Object extraInfo) {
        this.extraInfo = extraInfo;
    }
}
