/*
 * Gets one position fix and reports it to a listener: after a permission check it picks the
 * enabled providers allowed by locateMode, answers at once with the newest last known fix among
 * them, and otherwise asks every provider for a single update while a timeout runs. The first of
 * update, timeout or dialog cancel ends the attempt; finishLocated, finishError and the cancel
 * listener all check running and call stop first, so the listener gets at most one callback per
 * start. startLocate calls stop before anything else, so a new start replaces an unfinished one.
 */
package com.lorrazo.ba.util.helpers;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.lorrazo.ba.ct.UserApp;

import java.util.ArrayList;
import java.util.List;

/**
 * One location fix from the Android LocationManager: the newest last known fix of the allowed
 * providers, else a single update (with a time limit). Results come on the UI thread.
 */
public class LocateHelper {

    public interface OnLocateListener {
        void onLocated(double longitude, double latitude, String address, String addCode);

        void onLocateError(String errorMsg);

        void onLocateCanceled();
    }

    private static final int PERMISSION_REQUEST_CODE = 0x10c;

    /** Providers: 0 = network only, 1 = GPS and network, 2 = GPS only. */
    public int locateMode = 1;
    /** Accuracy wanted: 3 (fine) asks GPS first, lower levels ask the network first. */
    public int locateLevel = 1;
    /** Milliseconds to wait for a new fix. */
    public long locateTimeout = 30000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationManager locationManager;
    private OnLocateListener listener;
    private ProgressDialog progress;
    /**
     * Set only once locating really starts; the finish methods and the cancel listener ignore
     * anything that arrives after stop.
     */
    private boolean running = false;

    private final LocationListener updateListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            finishLocated(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            finishError("定位超时，请稍后重试");
        }
    };

    /**
     * Starts locating; the listener gets onLocated(lng, lat, "", ""), onLocateError or, when the
     * user cancels the progress dialog (shown when showProgress is set), onLocateCanceled.
     */
    public void startLocate(Activity act, OnLocateListener l, boolean showProgress) {
        stop();
        listener = l;
        // With both permissions missing the system dialog is opened, but this attempt fails at
        // once; the caller has to start again once the user grants access.
        if (ContextCompat.checkSelfPermission(act, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(act, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(act, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_CODE);
            listener.onLocateError("没有定位权限，请允许定位后重试");
            return;
        }
        locationManager = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = getProviders();
        // getProviders returns an empty list when the manager is null, so one message covers both
        // cases.
        if (locationManager == null || providers.isEmpty()) {
            listener.onLocateError("定位服务未开启，请打开位置服务");
            return;
        }
        // Set before the last-known check because finishLocated does nothing while running is
        // false.
        running = true;
        try {
            Location last = null;
            for (String p : providers) {
                Location loc = locationManager.getLastKnownLocation(p);
                // Keeps the fix with the largest time; for example a network fix from a minute ago
                // wins over an older GPS fix, and the age of the winner is not limited.
                if (loc != null && (last == null || loc.getTime() > last.getTime()))
                    last = loc;
            }
            if (last != null) {
                finishLocated(last);
                return;
            }
            if (showProgress)
                showProgress(act);
            for (String p : providers)
                locationManager.requestSingleUpdate(p, updateListener, Looper.getMainLooper());
            // If no fix arrives within locateTimeout milliseconds, timeoutTask reports an error.
            handler.postDelayed(timeoutTask, locateTimeout);
        } catch (SecurityException e) {
            finishError("没有定位权限，请允许定位后重试");
        }
    }

    /** Stops a running locate without a callback. */
    public void stop() {
        running = false;
        handler.removeCallbacks(timeoutTask);
        if (locationManager != null) {
            try {
                locationManager.removeUpdates(updateListener);
            } catch (SecurityException e) {
                // no permission, so nothing was requested
            }
        }
        if (progress != null) {
            try {
                if (progress.isShowing())
                    progress.dismiss();
            } catch (IllegalArgumentException e) {
                // the activity's window is already gone
            }
            progress = null;
        }
    }

    /** The enabled providers allowed by locateMode, in the order locateLevel asks for. */
    private List<String> getProviders() {
        List<String> list = new ArrayList<String>();
        if (locationManager == null)
            return list;
        // locateMode 0 excludes GPS and 2 excludes the network, and disabled providers are left
        // out as well; for example mode 1 with GPS off gives only the network provider.
        boolean gps = locateMode != 0 && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean net = locateMode != 2 && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Level 3 with both enabled gives [gps, network], lower levels give [network, gps]; the
        // order decides which last known fix wins a time tie and the order in which updates are
        // requested.
        if (locateLevel >= 3) {
            if (gps)
                list.add(LocationManager.GPS_PROVIDER);
            if (net)
                list.add(LocationManager.NETWORK_PROVIDER);
        } else {
            if (net)
                list.add(LocationManager.NETWORK_PROVIDER);
            if (gps)
                list.add(LocationManager.GPS_PROVIDER);
        }
        return list;
    }

    private void showProgress(Activity act) {
        progress = UserApp.getInstance().createLoadingDialog(act);
        progress.setMessage("正在定位...");
        progress.setCancelable(true);
        progress.setCanceledOnTouchOutside(false);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Ignores a cancel after the attempt has already ended.
                if (!running)
                    return;
                stop();
                listener.onLocateCanceled();
            }
        });
        progress.show();
    }

    private void finishLocated(Location loc) {
        if (!running)
            return;
        stop();
        listener.onLocated(loc.getLongitude(), loc.getLatitude(), "", "");
    }

    private void finishError(String msg) {
        if (!running)
            return;
        stop();
        listener.onLocateError(msg);
    }
}
