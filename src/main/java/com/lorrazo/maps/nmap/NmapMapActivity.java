package com.lorrazo.maps.nmap;

import com.lorrazo.fragment.CtFragmentActivity;

/**
 * Base of the screens that host an NmapMapView. The map view itself comes from the layout (or is
 * added by ObjMapHelper.init); the screen forwards its lifecycle to the map helper.
 */
public class NmapMapActivity extends CtFragmentActivity {
}
