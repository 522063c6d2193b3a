/*
 * Runs the health home screen: it shows the current family member's health tags, a tab pager
 * filled from a server list, and entry points to self check, health record, appointment and a PDF
 * viewer. onCreate builds the tag UI, registers a CHANGETX receiver, records the JRID from the
 * shared user info map, wires the views and starts the tab data load. Tapping the current-user
 * view loads the family list into a popup. Picking a member fetches that member's profile, copies
 * it into the shared user info, saves it and redraws the tags and labels. currentJrId and
 * myInfoUpdateTime record what the screen was last built for, so onResume redraws only when either
 * changes or the user is logged out.
 */
package com.lorrazo.health.home;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import cn.netted.health.R;

import com.lorrazo.ba.ct.StringCodec;
import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.book.PDFViewActivity;
import com.lorrazo.common.helpers.ActivityTracker;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.hlth_account.AddJrInfoActivity;
import com.lorrazo.hlth_account.MemberPopupWindow;
import com.lorrazo.hlth_account.MyInfoActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 首页
 */
public class HlthHomeActivity extends CtFragmentActivity implements MemberPopupWindow.OnMemberSelectedListener {
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private HomePagerAdapter pagerAdapter;
    private TextView currentUserView;
    private TextView pdfEntryView;
    /**
     * JRID of the member the tags and labels were last built for. It is set in onCreate, after a
     * member switch and in onResume, and compared in onResume.
     */
    private int currentJrId;
    /**
     * Copy of the stored MYINFO_UPDATE value taken at the last build. onResume compares it with
     * the current stored value to notice profile edits made elsewhere.
     */
    private String myInfoUpdateTime;

    /**
     * Four fixed label slots, so at most the first four health tags can ever be shown.
     */
    private TextView healthLabel1;
    private TextView healthLabel2;
    private TextView healthLabel3;
    private TextView healthLabel4;

    private View selfCheckView;
    private View healthRecordView;
    private View appointView;

    /**
     * Tab rows owned by this activity and handed to HomePagerAdapter. bindTabs clears and refills
     * the list only when a non-empty result arrives.
     */
    private List<Map<String, Object>> pagerItems = new ArrayList<Map<String, Object>>();
    /**
     * Family rows plus one trailing empty map. Indexes match the positions that onMemberSelected
     * receives from the popup.
     */
    private List<Map<String, Object>> familyMembers = new ArrayList<Map<String, Object>>();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_home);
        // urlExecListener is a field initializer, so it is already set when onCreate runs.
        CtActEnvHelper.createCtTagUI(this, null, urlExecListener);
        // Registered once here, which pairs with the single unregisterReceiver call in onDestroy.
        registerChangeReceiver();
        // Baseline for the JRID comparison in onResume.
        currentJrId = StringCodec.toInt(UserApp.getInstance().getUserInfo().get("JRID"));
        pdfEntryView = (TextView)findViewById(R.id.xxbg);
        pdfEntryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HlthHomeActivity.this, PDFViewActivity.class);
                startActivity(intent);
            }
        });
        // initViews must run before updateHealthLabels, because the four label fields are only
        // looked up there and would still be null otherwise.
        initViews();
        updateHealthLabels();
        loadHealthData();
    }

    /**
     * Hides all four labels first so tags from a previously shown member never remain. Only when
     * logged in with a HEALTH value other than "" or "0" are the comma-separated tags shown. For
     * example, "a,b" shows labels 1 and 2 and leaves 3 and 4 hidden.
     */
    private void updateHealthLabels() {
        healthLabel1.setVisibility(View.GONE);
        healthLabel2.setVisibility(View.GONE);
        healthLabel3.setVisibility(View.GONE);
        healthLabel4.setVisibility(View.GONE);
        if (UserApp.getInstance().isLoggedIn()) {
            String health = StringCodec.toStr(UserApp.getInstance().getUserInfo().get("HEALTH"));
            if (!health.equals("") && !health.equals("0")) {
                // String.split drops trailing empty pieces, so "a,b," yields two tags. A value
                // with five or more tags, such as "a,b,c,d,e", shows only the first four.
                String [] tags = health.split(",");
                for (int i = 0; i < tags.length; i++) {
                    if (i == 0) {
                        healthLabel1.setVisibility(View.VISIBLE);
                        healthLabel1.setText(tags[i]);
                    }
                    if (i == 1) {
                        healthLabel2.setVisibility(View.VISIBLE);
                        healthLabel2.setText(tags[i]);
                    }
                    if (i == 2) {
                        healthLabel3.setVisibility(View.VISIBLE);
                        healthLabel3.setText(tags[i]);
                    }
                    if (i == 3) {
                        healthLabel4.setVisibility(View.VISIBLE);
                        healthLabel4.setText(tags[i]);
                    }
                }
            }
        }
    }

    private void initViews() {
        healthLabel1 = (TextView) findViewById(R.id.tv_health_01);
        healthLabel2 = (TextView) findViewById(R.id.tv_health_02);
        healthLabel3 = (TextView) findViewById(R.id.tv_health_03);
        healthLabel4 = (TextView) findViewById(R.id.tv_health_04);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Scrollable mode, because the number of tabs comes from the server and is not fixed.
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        currentUserView = (TextView) findViewById(R.id.tv_currentUser);
        currentUserView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The family list is only fetched for a logged-in user. Otherwise the user only
                // gets a toast.
                if (UserApp.getInstance().isLoggedIn()) {
                    loadFamilyList();
                } else {
                    UserApp.showToast("您还没有登录！");
                }
            }
        });

        // Seeds MYINFO_UPDATE with the current time when it is absent, so a stored value exists
        // before it is read into myInfoUpdateTime and later compared in onResume.
        if (UserApp.getInstance().getStoredValue("MYINFO_UPDATE") == null) {
            UserApp.getInstance().setStoredValue("MYINFO_UPDATE", System.currentTimeMillis());
        }
        myInfoUpdateTime = UserApp.getInstance().getStoredValue("MYINFO_UPDATE");

        selfCheckView = findViewById(R.id.selfcheck);
        selfCheckView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Self check, health record and appointment share one gate. The user must be
                // logged in and have a non-empty USERIDCARDNO, otherwise a dialog offers to open
                // MyInfoActivity. isLoggedIn false leads to the login URL.
                if (UserApp.getInstance().isLoggedIn()) {
                    if (UserApp.getInstance().getUserInfo().get("USERIDCARDNO") == null || "".equals(UserApp.getInstance().getUserInfo().get("USERIDCARDNO"))) {
                        UserApp.createDialogBuilder(HlthHomeActivity.this)
                                .setTitle("完善个人信息")
                                .setMessage("您即将使用的功能需要完整的个人信息资料，请您前往个人信息主页完善")
                                .setPositiveButton("前往", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        UserApp.openUrl(HlthHomeActivity.this, "act://" + MyInfoActivity.class.getName());
                                    }
                                })
                                .setNegativeButton("取消", null)
                                .show();
                    } else {
                        UserApp.openUrl(HlthHomeActivity.this, "act://selfcheck/");
                    }
                } else {
                    UserApp.openUrl(HlthHomeActivity.this, "app://login/");
                }
            }
        });

        healthRecordView = findViewById(R.id.hlth_record);
        healthRecordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserApp.getInstance().isLoggedIn()) {
                    if (UserApp.getInstance().getUserInfo().get("USERIDCARDNO") == null || "".equals(UserApp.getInstance().getUserInfo().get("USERIDCARDNO"))) {
                        UserApp.createDialogBuilder(HlthHomeActivity.this)
                                .setTitle("完善个人信息")
                                .setMessage("您即将使用的功能需要完整的个人信息资料，请您前往个人信息主页完善")
                                .setPositiveButton("前往", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        UserApp.openUrl(HlthHomeActivity.this, "act://" + MyInfoActivity.class.getName());
                                    }
                                })
                                .setNegativeButton("取消", null)
                                .show();
                    } else {
                        UserApp.openUrl(HlthHomeActivity.this, "act://hlth_record/");
                    }
                } else {
                    UserApp.openUrl(HlthHomeActivity.this, "app://login/");
                }
            }
        });

        appointView = findViewById(R.id.appoint);
        appointView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserApp.getInstance().isLoggedIn()) {
                    if (UserApp.getInstance().getUserInfo().get("USERIDCARDNO") == null || "".equals(UserApp.getInstance().getUserInfo().get("USERIDCARDNO"))) {
                        UserApp.createDialogBuilder(HlthHomeActivity.this)
                                .setTitle("完善个人信息")
                                .setMessage("您即将使用的功能需要完整的个人信息资料，请您前往个人信息主页完善")
                                .setPositiveButton("前往", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        UserApp.openUrl(HlthHomeActivity.this, "act://" + MyInfoActivity.class.getName());
                                    }
                                })
                                .setNegativeButton("取消", null)
                                .show();
                    } else {
                        UserApp.openUrl(HlthHomeActivity.this, "act://appoint/");
                    }
                } else {
                    UserApp.openUrl(HlthHomeActivity.this, "app://login/");
                }
            }
        });
    }
    /**
     * Passed to every createCtTagUI call in this class. It forwards each URL to handleCmdUrl and
     * hands its boolean back to CtActEnvHelper unchanged.
     */
    private CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity context, View v, String url) {
            return HlthHomeActivity.this.handleCmdUrl(v, url);
        }
    };

    public boolean handleCmdUrl(View v, String url){
        return (url.contains("cmd://xxx/") && UserApp.getInstance().isLoggedIn());
    }
    /**
     * Fetches the family list on each tap, with cacheExpireTm set to 0. The popup opens only when
     * the response has colNameList and toItemList returns a list. Otherwise nothing is shown and
     * familyMembers keeps its earlier contents.
     */
    private void loadFamilyList() {
        final CtUrlDataLoader dataLoader = new CtUrlDataLoader();
        dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader dataLoader) {
                if (dataLoader.dataMap.containsKey("colNameList")) {
                    List<Map<String, Object>> itemList = StringCodec.toItemList(dataLoader.dataMap, null, "itemList", "colNameList");
                    if (itemList != null) {
                        familyMembers.clear();
                        familyMembers.addAll(itemList);
                        // trailing empty entry stands for the "add family member" item
                        familyMembers.add(new HashMap<String, Object>());
                        // A new popup is built for each load, with this activity as the listener,
                        // and dropped below currentUserView with a vertical offset of 10.
                        MemberPopupWindow memberPopup = new MemberPopupWindow(HlthHomeActivity.this, familyMembers);
                        memberPopup.setSelectionListener(HlthHomeActivity.this);
                        memberPopup.showAsDropDown(currentUserView, 0, 10);
                    }
                }
            }
            @Override
            public void onDataError(String s) {
                UserApp.showMessageDialog(HlthHomeActivity.this,"错误",s);
            }
            @Override
            public void onDataCanceled() {
                UserApp.showToast("获取数据操作中止");
            }
            @Override
            public void afterFetchData() {
            }
        });
        // All three loaders in this class set showProgress, custDataUrl and cacheExpireTm before
        // calling init and then loadData.
        dataLoader.showProgress = true;
        dataLoader.custDataUrl = UserApp.getServerUrl()+"ct/cvt.nx?isWM=1&cvtId=111690";
        dataLoader.cacheExpireTm = 0;
        dataLoader.init(this, 1);
        dataLoader.loadData();
    }

    @Override
    protected void onResume() {
        // ActivityTracker is notified before the superclass call here and in onPause.
        ActivityTracker.onActivityResumed(this);
        super.onResume();
        // Read again on every resume, because loadMemberInfo or other screens can rewrite JRID in
        // the shared user info map.
        final int jrId = StringCodec.toInt(UserApp.getInstance().getUserInfo().get("JRID"));

        // Rebuilds the tag UI and health labels when logged out, when JRID differs from the member
        // last shown here, or when MYINFO_UPDATE differs from the value remembered at the last build.
        if (!UserApp.getInstance().isLoggedIn() || currentJrId != jrId || !myInfoUpdateTime.equals(UserApp.getInstance().getStoredValue("MYINFO_UPDATE"))) {
            CtActEnvHelper.createCtTagUI(this, null, urlExecListener);
            updateHealthLabels();
            currentJrId = jrId;
            myInfoUpdateTime = UserApp.getInstance().getStoredValue("MYINFO_UPDATE");
        }
    }

    @Override
    protected void onPause() {
        ActivityTracker.onActivityPaused(this);
        super.onPause();
    }

    /**
     * Called once from onCreate, so the tab list is not reloaded on resume. A successful result
     * goes straight to bindTabs.
     */
    private void loadHealthData() {
        final CtUrlDataLoader dataLoader = new CtUrlDataLoader();
        dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader dataLoader) {
                bindTabs(dataLoader.dataMap);
            }
            @Override
            public void onDataError(String s) {
                UserApp.showMessageDialog(HlthHomeActivity.this,"错误",s);
            }
            @Override
            public void onDataCanceled() {
                UserApp.showToast("获取数据操作中止");
            }
            @Override
            public void afterFetchData() {
            }
        });
        dataLoader.showProgress = true;
        dataLoader.custDataUrl = UserApp.getServerUrl()+"ct/cvt.nx?isWM=1&cvtId=112290";
        dataLoader.cacheExpireTm = 0;
        dataLoader.init(this, 1);
        dataLoader.loadData();
    }

    /**
     * A missing colNameList, a null list or an empty list leaves the current pager and tabs
     * untouched. A successful call builds a new adapter and binds the tabs to it again.
     */
    private void bindTabs(Map<String, Object> dataMap) {
        if (dataMap.containsKey("colNameList")) {
            List<Map<String, Object>> itemList = StringCodec.toItemList(dataMap, null, "itemList", "colNameList");
            if (itemList != null && itemList.size() > 0) {
                pagerItems.clear();
                pagerItems.addAll(itemList);
                pagerAdapter = new HomePagerAdapter(getSupportFragmentManager(), pagerItems);
                viewPager.setAdapter(pagerAdapter);
                tabLayout.setupWithViewPager(viewPager);
                // Adds another listener so the selected tab follows page swipes. Each successful
                // bindTabs call adds one more.
                viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
            }
        }
    }

    @Override
    public void onMemberSelected(int position) {
        // The last index is the trailing empty entry added in loadFamilyList. For example, with
        // two members the size is 3, so position 2 opens AddJrInfoActivity and positions 0 and 1
        // load the member whose 家人编号 is in that row.
        if (position == familyMembers.size() - 1) {
            UserApp.openUrl(HlthHomeActivity.this, "act://" + AddJrInfoActivity.class.getName() + "/");
        } else {
            Map<String, Object> member = familyMembers.get(position);
            loadMemberInfo(StringCodec.toInt(member.get("家人编号")));
        }
    }

    /**
     * Loads one member's profile by passing jrId as addparam_jrId. On success it overwrites eight
     * fields of the shared user info map, persists them with saveUserInfo, and then redraws the
     * tag UI and labels. myInfoUpdateTime is left unchanged.
     */
    private void loadMemberInfo(int jrId) {
        final CtUrlDataLoader dataLoader = new CtUrlDataLoader();
        dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader dataLoader) {
                if (dataLoader.dataMap != null) {
                    Map<String, Object> jrMap = dataLoader.dataMap;
                    Map<String, Object> userMap = UserApp.getInstance().getUserInfo();
                    // JRID is stored as an int, and onResume and onCreate read it back through
                    // StringCodec.toInt.
                    userMap.put("JRID", StringCodec.toInt(jrMap.get("JRID")));
                    userMap.put("REALNAME", StringCodec.toDisplayStr(jrMap.get("REALNAME")));
                    userMap.put("USERIDCARDNO", StringCodec.toStr(jrMap.get("USERIDCARDNO")));
                    userMap.put("USERSEX", StringCodec.toStr(jrMap.get("USERSEX")));
                    userMap.put("USERPHONE", StringCodec.toStr(jrMap.get("USERPHONE")));
                    userMap.put("USERAGE", StringCodec.toStr(jrMap.get("USERAGE")));
                    userMap.put("HEAKTHINDEX", StringCodec.toStr(jrMap.get("HEAKTHINDEX")));
                    userMap.put("HEALTH", StringCodec.toStr(jrMap.get("HEALTH")));
                    UserApp.getInstance().saveUserInfo();
                    CtActEnvHelper.createCtTagUI(HlthHomeActivity.this, null, urlExecListener);
                    updateHealthLabels();
                    // Updating currentJrId here matches the new JRID in user info, so the next
                    // onResume does not rebuild the screen again for the same member.
                    currentJrId = StringCodec.toInt(jrMap.get("JRID"));
                }
            }
            @Override
            public void onDataError(String s) {
                UserApp.showMessageDialog(HlthHomeActivity.this,"错误",s);
            }
            @Override
            public void onDataCanceled() {
                UserApp.showToast("获取数据操作中止");
            }
            @Override
            public void afterFetchData() {
            }
        });
        dataLoader.showProgress = true;
        dataLoader.custDataUrl = UserApp.getServerUrl()+"ct/utf8cv.nx?isWM=1&cvId=113180&itemId=0&addparam_jrId=" + jrId;
        dataLoader.cacheExpireTm = 0;
        dataLoader.init(this, 1);
        dataLoader.loadData();
    }

    @Override
    protected void onDestroy() {
        // Removes the receiver registered in onCreate before the superclass tears the activity
        // down.
        unregisterReceiver(changeTxReceiver);
        super.onDestroy();
    }

    /**
     * Registered from onCreate and unregistered in onDestroy. Each CHANGETX broadcast rebuilds the
     * tag UI.
     */
    public void registerChangeReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("CHANGETX");
        this.registerReceiver(this.changeTxReceiver, filter);
    }

    private BroadcastReceiver changeTxReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter only lists CHANGETX. The check still guards the tag UI rebuild, which
            // uses the same urlExecListener as the other rebuilds.
            if (intent.getAction().equals("CHANGETX")) {
                CtActEnvHelper.createCtTagUI(HlthHomeActivity.this, null, urlExecListener);
            }
        }
    };
}
