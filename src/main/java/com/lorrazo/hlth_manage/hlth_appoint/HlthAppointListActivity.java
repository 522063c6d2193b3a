/*
 * Map screen that finds the user's location, loads the appointment list and shows each loaded row
 * as a marker. onCreate builds the ct UI, gives the list adapter an AppointItemBinder, initializes
 * the map, binds AppointMapHelper to that map view and starts location. A valid fix is stored in
 * the intent extras, then the list is loaded and the map refreshed. The list-loaded listener
 * passes the rows to mapHelper for drawing. Map lifecycle calls are forwarded to mapObjHelper.
 */
package com.lorrazo.hlth_manage.hlth_appoint;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.util.helpers.LocateHelper;
import com.lorrazo.common.helpers.ActivityTracker;
import com.lorrazo.fragment.list.CtListFragment;
import com.lorrazo.hlth_manage.R;
import com.lorrazo.maps.nmap.NmapGeoPoint;
import com.lorrazo.maps.nmap.NmapListeners;
import com.lorrazo.maps.nmap.NmapMapActivity;
import com.lorrazo.maps.objmap.ObjMapHelper;

import java.util.List;
import java.util.Map;

public class HlthAppointListActivity extends NmapMapActivity {

    public AppointListFragment listFragment;

    /**
     * mapHelper draws the appointment markers; mapObjHelper owns the map view, its lifecycle calls
     * and its geo point callbacks.
     */
    AppointMapHelper  mapHelper = new AppointMapHelper();
    ObjMapHelper mapObjHelper = new ObjMapHelper();


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_hlth_appointlist);
        CtActEnvHelper.createCtTagUI(this,null,urlExecListener);
        // The cast needs the layout's frg_wxlist fragment to be an AppointListFragment, whose
        // initListComponents makes listAdapter an AppointListAdapter.
        listFragment = (AppointListFragment) findFragment(R.id.frg_wxlist);
        ((AppointListAdapter) listFragment.listAdapter).itemBinder = new AppointItemBinder();
        ((AppointListAdapter) listFragment.listAdapter).itemBinder.init(this,listFragment.listHelper);
        // URL events raised inside the list go to the same listener as the activity's own ct
        // views.
        listFragment.urlExecEvent = urlExecListener;
        mapObjHelper.init(this);

        // Must come after mapObjHelper.init, which supplies the mapView that bindMap stores.
        mapHelper.bindMap(this,mapObjHelper.mapView);
        // 先定位
        requestLocation();
        mapObjHelper.geoPointListener = new NmapListeners.OnGeoPointListener() {
            @Override
            public void onGeoPoint(NmapGeoPoint gp) {
                double nearLng = gp.getX();
                double nearLat = gp.getY();
                // A point is ignored only when both coordinates are below 1.0; for example, 0.0,
                // 0.0 returns early, while 116.4, 39.9 moves the map.
                if(nearLat < 1.0 && nearLng < 1.0){
                    return ;
                }else{
                    mapObjHelper.mapView.moveTo(gp);
                }
            }

            @Override
            public void onGeoPointSelected(NmapGeoPoint gp) {

            }
            @Override
            public void onCancel() {

            }
        };

        // Each completed load replaces all markers with those built from the new rows.
        listFragment.setOnListLoadedListener(new CtListFragment.OnListLoadedListener(){
            @Override
            public void onListLoaded(List<Map<String, Object>> objLst) {
                mapHelper.showAppointPoints(objLst);
            }
        });

    }
    CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity fromActivity, View fromView, String actUrl) {
            return HlthAppointListActivity.this.handleUrlExec(fromView, actUrl);
        }
    };
    /**
     * Returns false for every URL, so this screen handles none itself.
     */
    public boolean handleUrlExec(View cmdView, String actUrl){
        return false;
    }

    public void requestLocation(){
        LocateHelper locHelper = UserApp.getInstance().getLocateHelper();
        locHelper.locateMode = 1;
        locHelper.locateLevel = 3;
        locHelper.startLocate(this, new LocateHelper.OnLocateListener() {
            @Override
            public void onLocated(double longitude, double latitude, String address,String addCode) {
                // Either coordinate below 1 drops the fix without loading anything; for example,
                // longitude 116.4 with latitude 0.5 returns here, unlike the geo point listener,
                // which needs both values to be low.
                if(longitude < 1 || latitude < 1){
                    return;
                }
                // The fix is written onto this activity's intent as double extras before the list
                // loads.
                getIntent().putExtra("lat",latitude);
                getIntent().putExtra("lng",longitude);
                listFragment.setQueryParams("type=1");
                // Loads with the fixed "type=1" query, then refreshes the map; the markers come
                // later, through the list-loaded listener.
                listFragment.loadData(true);
                mapObjHelper.refreshMap(true);
            }
            @Override
            public void onLocateError(String errorMsg) {
                // 无定位
                UserApp.showMessageDialog(HlthAppointListActivity.this, "定位出错", errorMsg);
            }
            @Override
            public void onLocateCanceled() {
                UserApp.showToast("定位操作取消");
            }
        }, true);
    }

    @Override
    protected void onResume() {
        // ActivityTracker is notified before super on resume, and also before super on pause.
        ActivityTracker.onActivityResumed(this);
        super.onResume();
        mapObjHelper.onResume();
    }

    @Override
    protected void onPause() {
        ActivityTracker.onActivityPaused(this);
        mapObjHelper.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        mapObjHelper.onStop();
        super.onStop();
    }
}
