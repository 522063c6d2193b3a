/*
 * Shows the account screen: it fills in the "layout" extra with act_mine when it is missing or
 * empty, then builds the tag UI, the age label and the portrait. It caches the JRID user-info
 * value and the MYINFO_UPDATE stamp, and onResume compares both with current values to decide
 * whether to rebuild. Commands from the tag UI arrive through urlExecEvent and are dispatched by
 * handleCtUrl. A "CHANGETX" receiver is registered in onCreate and unregistered in onDestroy, so
 * the two calls must stay paired.
 */
package com.lorrazo.hlth_account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorrazo.account.more.CommonMoreActivity;
import com.lorrazo.ba.ct.StringCodec;
import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;

public class HlthMineActivity extends CommonMoreActivity {
    /**
     * Created on the first portrait command only, and from then on also fed every activity result.
     */
    private AvatarUploader portraitHelper = null;
    /**
     * JRID at the last refresh; onResume rebuilds the screen when the current value differs.
     */
    private int jrid = 0;
    /* 等级 */
    private TextView gradeText;
    /**
     * MYINFO_UPDATE stamp at the last refresh, compared in onResume to spot profile edits.
     */
    private String lastUpdate;
    /* 采图人员 */
    View infraredLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String layout = getIntent().getStringExtra("layout");
        // The extra is set on the intent before super.onCreate runs, so an empty or absent value
        // ends up as act_mine.
        if (layout == null || layout.length() == 0)
            getIntent().putExtra("layout","act_mine");
        super.onCreate(savedInstanceState);
        jrid = StringCodec.toInt(UserApp.getInstance().getUserInfo().get("JRID"));
        registerChangeReceiver();
        initGradeView();
        loadMyInfo();
        // urlExecEvent is a field initializer, so it already exists when onCreate runs.
        CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
        infraredLayout = findViewById(R.id.layout_infrared);
    }

    private void initGradeView() {
        gradeText = (TextView) findViewById(R.id.tv_grade);
    }

    private void loadMyInfo() {
        // Seeding the stamp with the current time keeps lastUpdate non-null, since onResume calls
        // equals on it.
        if (UserApp.getInstance().getStoredValue("MYINFO_UPDATE") == null) {
            UserApp.getInstance().setStoredValue("MYINFO_UPDATE", System.currentTimeMillis());
        }
        lastUpdate = UserApp.getInstance().getStoredValue("MYINFO_UPDATE");
        showAge();
        AvatarUploader.showPortrait(this);
    }

    CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity activity, View eventView, String ctUrl) {
            return handleCtUrl(eventView, ctUrl);
        }
    };

    @SuppressLint("NewApi")
    public boolean handleCtUrl(View eventView, String ctUrl) {
        boolean retv = true;
        if (ctUrl.startsWith("cmd://doChangePortrait/")) {
            // 用户使用头像照相
            if (!UserApp.getInstance().isLoggedIn()) {
                UserApp.openUrl(this, "app://login/");
            } else {
                if (portraitHelper == null)
                    portraitHelper = new AvatarUploader(this, ctDataLoader);
                portraitHelper.showPickDialog();
            }
        } else if (ctUrl.startsWith("cmd://vipcard/")) {
            // 判断是否登陆
            if (!UserApp.getInstance().isLoggedIn()){
                retv = false;
            } else {
                /* 弹出窗口Dialog */
                VipCardDialog dialog = new VipCardDialog(HlthMineActivity.this, R.style.Comm_Dialog_Theme);
                dialog.show();
            }
        } else if(ctUrl.startsWith("cmd://event/")) {
            /* 点击去完善信息，进入个人信息页面*/
            if (!UserApp.getInstance().isLoggedIn()) {
                UserApp.openUrl(this, "app://login/");
            } else
                UserApp.openUrl(this, "act://" + MyInfoActivity.class.getName());
        }else
             retv = false;
        return retv;
    }

    public void showAge() {
        String age = StringCodec.toStr(UserApp.getInstance().getUserInfo().get("USERAGE"));

        // An age of "35" is shown as "35岁"; an empty value becomes "年龄未知".
        if (!"".equals(age)) {
            gradeText.setText(age + "岁");
        } else {
            gradeText.setText("年龄未知");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        int newJrid = StringCodec.toInt(UserApp.getInstance().getUserInfo().get("JRID"));
        // Nothing is rebuilt only when the user is logged in and both JRID and the stamp are
        // unchanged, so a logged-out user triggers a rebuild on every resume.
        if (UserApp.getInstance().isLoggedIn() && jrid == newJrid
                && lastUpdate.equals(UserApp.getInstance().getStoredValue("MYINFO_UPDATE"))) {
        } else {
            CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
            jrid = newJrid;
            lastUpdate = UserApp.getInstance().getStoredValue("MYINFO_UPDATE");
            showAge();
            AvatarUploader.showPortrait(this);
        }

        if (UserApp.getInstance().isLoggedIn()) {
            final String rolenames = StringCodec.toStr(UserApp.getInstance().getValue("ROLENAMES"));
            // This is a substring test on the combined role-name string, so either role anywhere
            // in it is enough.
            if (rolenames.contains("采图员") || rolenames.contains("采图师")) {
                infraredLayout.setVisibility(View.VISIBLE);
            } else {
                infraredLayout.setVisibility(View.GONE);
            }
        } else {
            infraredLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results arrive here only once a portrait command has created the helper.
        if (portraitHelper != null)
            portraitHelper.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    protected void onDestroy() {
        unregisterReceiver(changeReceiver);
        super.onDestroy();
    }

    //添加更换头像监听广播接收器
    public void registerChangeReceiver() {
        IntentFilter changeFilter = new IntentFilter();
        changeFilter.addAction("CHANGETX");
        // A "CHANGETX" broadcast, sent after a portrait change, rebuilds the tag UI and the portrait.
        registerReceiver(changeReceiver, changeFilter);
    }

    private BroadcastReceiver changeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("CHANGETX")) {
                CtActEnvHelper.createCtTagUI(HlthMineActivity.this, null, urlExecEvent);
                AvatarUploader.showPortrait(HlthMineActivity.this);
            }
        }
    };
}
