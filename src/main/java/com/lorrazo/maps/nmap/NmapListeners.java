package com.lorrazo.maps.nmap;

/**
 * Listener types of the map module.
 */
public class NmapListeners {

    public interface OnGeoPointListener {
        /** The current position has been fixed. */
        void onGeoPoint(NmapGeoPoint gp);

        /** A point was chosen on the map. */
        void onGeoPointSelected(NmapGeoPoint gp);

        /** No point came back. */
        void onCancel();
    }
}
