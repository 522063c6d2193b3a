/*
 * Configures the health app on top of the UserApp base through its hooks: startup settings, server
 * addresses, application parameters, dialog factories, URL filtering and default user info.
 * initAppSettings points the base login and register screens at the health-specific activities and
 * records the main-activity URLs. initAppParams rebuilds appParams from the CITY_INFO preferences
 * and stored values. initUserInfo fills userInfo with fixed guest values. Both dialog factories
 * accept only an Activity context.
 */
package com.lorrazo.health.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.netted.health.R;

import com.lorrazo.account.LoginActivity;
import com.lorrazo.account.RegisterActivity;
import com.lorrazo.alert.CtAlertDialog;
import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.util.CtRuntimeException;
import com.lorrazo.common.welcome.WelcomeConfig;
import com.lorrazo.hlth_account.HlthLoginActivity;
import com.lorrazo.hlth_account.HlthRegisterActivity;

import java.util.Map;

public class HealthApp extends UserApp {
    @Override
    public void onCreate() {
        // Assigned before super.onCreate, so the value is already in place when the base startup
        // code runs.
        WelcomeConfig.welcomeImageId = 8;		//启动欢迎图片
        super.onCreate();
    }

    @Override
    public String getServerRootUrl() {
    	// The scheme and the server address are joined directly, with no separator added between
    	// them.
    	return UserApp.getInstance().getUrlScheme()+UserApp.getInstance().getServerAddress();
    }

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(newBase);
	}

	@Override
	public void initAppSettings() {
		super.initAppSettings();
		UserApp.clientKeyCvId = 112970;	//客户端解密密钥cvId
		UserApp.serverKeyCvId = 113640;	//服务端解密密钥serverId
        // Replacing these static class fields makes later lookups of the register and login
        // screens resolve to the health versions.
        RegisterActivity.activityClass = HlthRegisterActivity.class;
        LoginActivity.activityClass = HlthLoginActivity.class;
        UserApp.loginUrl = "ct/ctlogin.nx?isWM=1&isPost=1";
		setSettingValue("APP_SETTINGS.MAIN_ACT_URL", "act://"+MainActivity.class.getName());
		setSettingValue("APP_SETTINGS.MAIN_ACT_LOGIN_URL", "act://"+MainActivity.class.getName() + "/?checkLogin=6");
        // The id is stored as a string, like every other setting value here.
        setSettingValue("APP_SETTINGS.MY_MESSAGES.CVID", "10105");
		//要求必须在融合服务器上执行
		WelcomeConfig.requireFusionServer = true;
	}
	
	@Override
	protected void initServerAddresses(){
		// Set before super.initServerAddresses so the base sees both fields. The chosen address is
		// also appended as the last newline-separated entry of serverList.
		serverAddress="203.0.113.10:8484/ba_hjjk";		//交试版部署点
		serverList = "192.0.0.16:10080/ba_hjjk\n"+
			"192.0.0.84:8081/ba_hjjk\n"+
			"192.0.0.51:8081/ba_hjjk\n"+
			serverAddress;
		super.initServerAddresses();
	}

    @Override
    protected void initAppParams() {
        // super runs first, and appParams is then cleared. Anything the base added is discarded,
        // so only the keys below remain.
        super.initAppParams();
        //在这里可以对 应用设定参数进行调整
        appParams.clear();
        //城市信息
        SharedPreferences CityInfo = getSharedPreferences("CITY_INFO", MODE_PRIVATE);
        // Each city key falls back to the Beijing defaults when the CITY_INFO preferences do not
        // hold it.
        appParams.put("CUR_CITYNAME",CityInfo.getString("cur_city","北京"));
        appParams.put("CUR_CITYCODE",CityInfo.getString("cur_code","1101"));
        appParams.put("CUR_SHORTNAME",CityInfo.getString("cur_shortname","京"));
        appParams.put("CUR_PROVICENAME",CityInfo.getString("cur_provicename","北京"));
        appParams.put("CUR_PROVICECODE",CityInfo.getString("cur_provicecode","Beijing"));
        appParams.put("CUR_CITYGEOINFO", CityInfo.getString("cur_cityGeoInfo", "116397308,39916820,12"));
        appParams.put("CUR_LOCATIONCITY", getStoredValue("CUR_LOCATIONCITY", ""));
        // This value is reset to empty on every init rather than read back from storage.
        appParams.put("LAST_MAPVIEWINFO", "");
        // Demo mode is "0" unless a stored value exists.
        appParams.put("DEMO_MODE", getStoredValue("DEMO_MODE", "0"));

        appParams.put("APP_VER", getAppVersionName());
    }

    @Override
    public AlertDialog.Builder createAlertDialogBuilder(Context context) {
        return new CtAlertDialog.Builder(context);
    }

    @Override
    public ProgressDialog createProgressDialog(Context context, String dialogMsg) {
		// A null context or any non-Activity context is rejected with CtRuntimeException.
		if (context==null || !(context instanceof Activity)) {
			throw new CtRuntimeException("创建进度条的context必须是一个Activity");
		}
		ProgressDialog progress = new ProgressDialog(context);
		// The message is always the fixed loading text. dialogMsg is only checked for the
		// auto-update marker.
		progress.setMessage("正在加载...");
		if (dialogMsg!=null && dialogMsg.contains("[FOR:AUTO_UPDATE_DOWNLOAD]")) {
			// When the marker is present, progress is shown as "current/max kB".
			progress.setProgressNumberFormat("%1d/%2d kB");
		}
		return progress;    	
    }

	@Override
	public ProgressDialog createLoadingDialog(Context context) {
		if (context==null || !(context instanceof Activity)) {
			throw new CtRuntimeException("创建进度条的context必须是一个Activity");
		}
		LayoutInflater mInflater = LayoutInflater.from(context);
		final View dialogView = mInflater.inflate(R.layout.custom_progress_dialog, null);
		final TextView messageView = (TextView)dialogView.findViewById(R.id.message);
		// The anonymous subclass copies every message into the custom TextView. It also records
		// the chosen style in the view's tag so onShow can decide which layout to use.
		final ProgressDialog progress = new ProgressDialog(context, R.style.MyAppTheme_TransparentDialog){
			@Override
			public void setMessage(CharSequence message) {
				super.setMessage(message);
				messageView.setText(message);
			}

			@Override
			public void setProgressStyle(int style) {
				super.setProgressStyle(style);
				dialogView.setTag( Integer.valueOf(style));
			}
			
		};
		// This call goes through the overridden setMessage, so the custom view gets the loading
		// text too.
		progress.setMessage("正在加载...");
        progress.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
	            // the custom layout is used for every style except the horizontal bar
	            Object styleTag =  dialogView.getTag();
	            // The check runs when the dialog is shown, after any setProgressStyle call. A
	            // dialog that was never given a style has a null tag and gets the custom layout.
	            if(styleTag==null || !(styleTag instanceof Integer) || ((Integer)styleTag).intValue()!=ProgressDialog.STYLE_HORIZONTAL)
	            	progress.setContentView(dialogView);
			}
		});
        return progress;
    }

	@Override
	public String parseViewUrl(Context ctx, View ctView, String url) {
		String newUrl = super.parseViewUrl(ctx, ctView, url);
		if (newUrl==null || !newUrl.contains("cmd://xxx/") || !newUrl.contains("checkLogin=") || !UserApp.getInstance().isLoggedIn())
			return newUrl;
		return null;
	}
	//初始化本应用的初始参数值，在这里可以进行应用程序级对象初始的动作
	@Override
	public void initUserInfo() {
		super.initUserInfo();

        // These are written after super.initUserInfo, so they replace any values the base set. The
        // defaults describe a guest: fixed ids, empty profile fields, and the guest real name.
        userInfo.put("USERID", 10001);
        userInfo.put("JRID", 10001);
        userInfo.put("LOGINJRID", 10001);
        userInfo.put("USERAGE", "");
        userInfo.put("USERPHONE","");
        userInfo.put("USERSEX","0");
        userInfo.put("USERNAME","");
        userInfo.put("USERIDCARDNO","");
        userInfo.put("HEAKTHINDEX","100");
        userInfo.put("HEALTH", "");
        userInfo.put("REALNAME", "游客");

	}

	@Override
	public void onUserLogin(int userId, String userNick, Map<String, Object> loginMap) {
		super.onUserLogin(userId, userNick, loginMap);
	}
}
