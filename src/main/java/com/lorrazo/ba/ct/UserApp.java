package com.lorrazo.ba.ct;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.util.CtRuntimeCancelException;
import com.lorrazo.ba.util.helpers.LocateHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The application singleton: server address and URLs, the current user and login state, the
 * persistent store, in-memory settings, data values and versions, dialogs, toasts, storage
 * directories, device/app info and logging. The app subclasses it and overrides the init hooks.
 */
public class UserApp extends Application {

    private static final String TAG = "UserApp";
    /** The persistent key-value store. */
    private static final String STORE_NAME = "CT_STORE";
    /** Where the user map and the login flag are kept. */
    private static final String USER_STORE_NAME = "CT_USER";
    private static final String KEY_USER_INFO = "USER_INFO";
    private static final String KEY_LOGGED_IN = "LOGGED_IN";
    /** Stored key of the server address chosen at run time. */
    public static final String KEY_CUR_SERVER_ADDR = "CUR_SERVER_ADDR";

    private static UserApp instance;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** cvId of the client decryption key. */
    public static int clientKeyCvId;
    /** cvId of the server decryption key. */
    public static int serverKeyCvId;
    /** Login endpoint, relative to the server URL. */
    public static String loginUrl = "ct/ctlogin.nx";
    /** Newline-separated server addresses to choose from (published by initServerAddresses). */
    public static String serverAddressList = "";

    /** Default server address, host:port/path without scheme. */
    protected String serverAddress = "";
    /** Newline-separated server addresses; set by the app before initServerAddresses. */
    protected String serverList = "";
    /** Application parameters (city, demo mode, version...). */
    protected Map<String, Object> appParams = new HashMap<String, Object>();
    /** The current-user map. */
    protected Map<String, Object> userInfo = new HashMap<String, Object>();

    private boolean loggedIn = false;
    private final Map<String, Object> appSettings = new HashMap<String, Object>();
    private final Map<String, Object> dataValues = new HashMap<String, Object>();
    private final Map<String, Integer> dataVersions = new HashMap<String, Integer>();
    private final Runnable delayedCheck = new Runnable() {
        @Override
        public void run() {
            doDelayedCheck();
        }
    };

    public UserApp() {
        instance = this;
    }

    public static UserApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        initAppSettings();
        initServerAddresses();
        initAppParams();
        userInfo = new HashMap<String, Object>();
        initUserInfo();
        restoreUserInfo();
    }

    // ---- init hooks ----

    /** Static configuration and app settings; the app overrides it and calls super first. */
    public void initAppSettings() {
    }

    /** Publishes serverList (or, without a list, serverAddress) as serverAddressList. */
    protected void initServerAddresses() {
        if (serverList != null && serverList.trim().length() > 0)
            serverAddressList = serverList.trim();
        else
            serverAddressList = serverAddress == null ? "" : serverAddress;
    }

    /** Application parameters; the app fills appParams after super. */
    protected void initAppParams() {
        appParams.put("APP_VER", getAppVersionName());
    }

    /** Guest values of the user map; the app adds its own after super. */
    public void initUserInfo() {
        userInfo.put("USERID", 0);
        userInfo.put("USERNAME", "");
        userInfo.put("REALNAME", "");
        userInfo.put("PASSWORD", "");
    }

    // ---- server address and URLs ----

    public String getUrlScheme() {
        return "http://";
    }

    /** The chosen address (stored by setCurrentServerAddr), else the default serverAddress. */
    public String getServerAddress() {
        String addr = getStoredValue(KEY_CUR_SERVER_ADDR);
        if (addr != null && addr.length() > 0)
            return addr;
        return serverAddress;
    }

    /** Scheme + address, without a trailing "/". */
    public String getServerRootUrl() {
        return getUrlScheme() + getServerAddress();
    }

    /** The server root with a trailing "/"; callers append "ct/...". */
    public static String getServerUrl() {
        return getInstance().getServerRootUrl() + "/";
    }

    /** Cell-view data URL with its query started; callers append "&cvId=...". */
    public static String getCvDataUrl() {
        return getServerUrl() + "ct/cv.nx?dataType=json";
    }

    public static String getCurrentServerAddr() {
        return getInstance().getServerAddress();
    }

    /**
     * Stores the server address used from now on ("http://" and trailing "/" are dropped);
     * empty goes back to the default address.
     */
    public static void setCurrentServerAddr(String addr) {
        if (addr == null)
            addr = "";
        if (addr.startsWith("http://"))
            addr = addr.substring("http://".length());
        while (addr.endsWith("/"))
            addr = addr.substring(0, addr.length() - 1);
        getInstance().setStoredValue(KEY_CUR_SERVER_ADDR, addr.length() > 0 ? addr : null);
    }

    // ---- URLs to open ----

    public static void openUrl(Activity act, String url) {
        AppUrlManager.gotoURL(act, null, url);
    }

    /** Pre-processes the URL of a clicked view; null drops it. */
    public String parseViewUrl(Context ctx, View ctView, String url) {
        return url;
    }

    // ---- user and login ----

    public boolean isLoggedIn() {
        return loggedIn;
    }

    /** Login success: loginMap goes into the user map, the login flag is set, both are saved. */
    public void onUserLogin(int userId, String userNick, Map<String, Object> loginMap) {
        if (loginMap != null)
            userInfo.putAll(loginMap);
        userInfo.put("USERID", userId);
        if (userNick != null && (loginMap == null || !loginMap.containsKey("REALNAME")))
            userInfo.put("REALNAME", userNick);
        loggedIn = true;
        saveUserInfo();
    }

    /** Logs out: the flag is cleared and the user map goes back to the guest values. */
    public void resetLogin() {
        loggedIn = false;
        userInfo = new HashMap<String, Object>();
        initUserInfo();
        saveUserInfo();
    }

    public Map<String, Object> getUserInfo() {
        return userInfo;
    }

    /** One user prop as text ("" when absent). */
    public String getUserValue(String key) {
        return StringCodec.toStr(userInfo.get(key));
    }

    /** One user prop as it is stored. */
    public Object getValue(String key) {
        return userInfo.get(key);
    }

    /** Persists the user map and the login flag. */
    public void saveUserInfo() {
        getSharedPreferences(USER_STORE_NAME, MODE_PRIVATE).edit()
                .putString(KEY_USER_INFO, StringCodec.toJson(userInfo))
                .putBoolean(KEY_LOGGED_IN, loggedIn)
                .apply();
    }

    /** Restores the saved user map over the guest values, and the login flag. */
    protected void restoreUserInfo() {
        SharedPreferences sp = getSharedPreferences(USER_STORE_NAME, MODE_PRIVATE);
        String json = sp.getString(KEY_USER_INFO, null);
        if (json != null) {
            try {
                StringCodec.jsonToMap(new JSONObject(json), userInfo);
            } catch (JSONException e) {
                logException(e);
            }
        }
        loggedIn = sp.getBoolean(KEY_LOGGED_IN, false);
    }

    public int getUserId() {
        return StringCodec.toInt(userInfo.get("USERID"));
    }

    public String getUserIdStr() {
        return String.valueOf(getUserId());
    }

    /** The login name: USERNAME of the user map, else the last name used to log in. */
    public String getUserName() {
        String name = StringCodec.toStr(userInfo.get("USERNAME"));
        if (name.length() == 0)
            name = getStoredValue("lastUserName", "");
        return name;
    }

    /** The real name of the member currently shown. */
    public String getCurrentUserName() {
        return StringCodec.toStr(userInfo.get("REALNAME"));
    }

    public String getBoundPhone() {
        return StringCodec.toStr(userInfo.get("USERPHONE"));
    }

    // ---- persistent store ----

    private SharedPreferences getStore() {
        return getSharedPreferences(STORE_NAME, MODE_PRIVATE);
    }

    /** A stored value as text; null when absent. */
    public String getStoredValue(String key) {
        return getStore().getString(key, null);
    }

    public String getStoredValue(String key, String def) {
        return getStore().getString(key, def);
    }

    /** Stores the value as text; null removes the key. */
    public void setStoredValue(String key, Object value) {
        SharedPreferences.Editor ed = getStore().edit();
        if (value == null)
            ed.remove(key);
        else
            ed.putString(key, value.toString());
        ed.apply();
    }

    // ---- app settings, data values, data versions (in memory) ----

    public String getSettingValue(String key) {
        synchronized (appSettings) {
            Object v = appSettings.get(key);
            return v == null ? null : v.toString();
        }
    }

    public void setSettingValue(String key, Object value) {
        synchronized (appSettings) {
            appSettings.put(key, value);
        }
    }

    public String getDataValue(String key) {
        synchronized (dataValues) {
            Object v = dataValues.get(key);
            return v == null ? null : v.toString();
        }
    }

    public void setDataValue(String key, Object value) {
        synchronized (dataValues) {
            dataValues.put(key, value);
        }
    }

    /** The version of a data set; it goes up with each updateDataVersion. */
    public int getDataVersion(String key) {
        synchronized (dataVersions) {
            Integer v = dataVersions.get(key);
            return v == null ? 0 : v;
        }
    }

    public void updateDataVersion(String key) {
        synchronized (dataVersions) {
            dataVersions.put(key, getDataVersion(key) + 1);
        }
    }

    /** Drops the cached loader replies whose data name or URL contains name. */
    public void clearCachedData(String name) {
        CtDataLoader.clearCache(name);
    }

    /**
     * Schedules the delayed check after ms (repeated calls restart the wait). It is called when
     * a list was shown from cached data.
     */
    public void delayCheck(long ms) {
        mainHandler.removeCallbacks(delayedCheck);
        mainHandler.postDelayed(delayedCheck, ms);
    }

    /** The delayed check: the cached replies are dropped, so the next loads fetch fresh data. */
    protected void doDelayedCheck() {
        CtDataLoader.clearCache(null);
    }

    public static boolean isCancelResult(Object result) {
        return result instanceof CtRuntimeCancelException;
    }

    public LocateHelper getLocateHelper() {
        return new LocateHelper();
    }

    // ---- dialogs ----

    public AlertDialog.Builder createAlertDialogBuilder(Context ctx) {
        return new AlertDialog.Builder(ctx);
    }

    public ProgressDialog createProgressDialog(Context ctx, String dialogMsg) {
        ProgressDialog progress = new ProgressDialog(ctx);
        progress.setMessage(dialogMsg != null ? dialogMsg : "正在加载...");
        return progress;
    }

    public ProgressDialog createProgressDialog(Context ctx) {
        return createProgressDialog(ctx, "正在加载...");
    }

    /** The spinner shown while data loads. */
    public ProgressDialog createLoadingDialog(Context ctx) {
        ProgressDialog progress = new ProgressDialog(ctx);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage("正在加载...");
        progress.setCancelable(true);
        return progress;
    }

    public static AlertDialog.Builder createDialogBuilder(Context ctx) {
        return getInstance().createAlertDialogBuilder(ctx);
    }

    public static void showDialog(Dialog dialog) {
        dialog.show();
    }

    public static void dismissDialog(DialogInterface dialog) {
        dialog.dismiss();
    }

    public static void showMessageDialog(Activity act, String title, String msg) {
        showMessageDialog(act, title, msg, true);
    }

    /**
     * An alert with title, message and a "确定" button; cancelable says whether back or a touch
     * outside closes it too. A finishing activity gets a toast instead.
     */
    public static void showMessageDialog(final Activity act, final String title, final String msg, final boolean cancelable) {
        if (act == null || act.isFinishing()) {
            showToast(msg);
            return;
        }
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dlg = createDialogBuilder(act)
                        .setTitle(title)
                        .setMessage(msg)
                        .setPositiveButton("确定", null)
                        .create();
                dlg.setCancelable(cancelable);
                dlg.setCanceledOnTouchOutside(cancelable);
                dlg.show();
            }
        });
    }

    // ---- toasts (any thread) ----

    private static void toast(Context ctx, final String msg, final int duration) {
        final Context c = ctx != null ? ctx.getApplicationContext() : getInstance();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(c, msg, duration).show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper())
            r.run();
        else
            mainHandler.post(r);
    }

    public static void showToast(String msg) {
        toast(null, msg, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context ctx, String msg) {
        toast(ctx, msg, Toast.LENGTH_SHORT);
    }

    public static void showLongHint(Context ctx, String msg) {
        toast(ctx, msg, Toast.LENGTH_LONG);
    }

    // ---- storage ----

    /** The app's folder on external storage. */
    public static String getAppStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/hjjk";
    }

    private static String makeDir(String path) {
        File dir = new File(path);
        if (!dir.exists())
            dir.mkdirs();
        return path;
    }

    public static String getTempDir() {
        return makeDir(getAppStoragePath() + "/temp");
    }

    public static String getPhotoDir() {
        return makeDir(getAppStoragePath() + "/photo");
    }

    public static String getDataPath() {
        return makeDir(getAppStoragePath() + "/data");
    }

    // ---- device and app info ----

    /**
     * The device's id (ANDROID_ID). Named so because Context.getDeviceId() (API 34) already
     * exists and returns the int id of a virtual device, which a String getDeviceId cannot
     * override.
     */
    public String getDeviceIdStr() {
        String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    private static PackageInfo getPackageInfo() {
        UserApp app = getInstance();
        try {
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getAppName() {
        UserApp app = getInstance();
        return app.getApplicationInfo().loadLabel(app.getPackageManager()).toString();
    }

    public static String getAppPackage() {
        return getInstance().getPackageName();
    }

    public static String getAppVersionName() {
        PackageInfo info = getPackageInfo();
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static int getAppVersionCode() {
        PackageInfo info = getPackageInfo();
        return info == null ? 0 : info.versionCode;
    }

    /** The client type sent to the server. */
    public static String getAppType() {
        return "android";
    }

    // ---- logging ----

    public static void log(String msg) {
        Log.d(TAG, msg == null ? "null" : msg);
    }

    public void logException(Exception e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
