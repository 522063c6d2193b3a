/*
 * Shows a health-record screen for the signed-in user or a chosen family member: a header with
 * portrait, name, age and sex above four tabbed record lists. onCreate fills the header from
 * UserApp, builds one RecordListFragment per entry in tabTitles with its index as the record type,
 * and gives that list to RecordPagerAdapter, which the ViewPager and TabLayout share. When a
 * picker activity returns with request code 1001, onActivityResult rewrites the header from the
 * returned map. It also pushes the new family member id into every fragment's jrId and updates the
 * RECORDLIST data version, which the fragments compare in refreshIfChanged when they resume.
 */
package com.lorrazo.hlth_manage.hlth_records;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.ba.ct.StringCodec;
import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.hlth_manage.R;

import java.util.ArrayList;
import java.util.Map;

public class HlthRecordsListActivity extends CtFragmentActivity {

    ViewPager viewPager;
    TabLayout tabLayout;
    RecordPagerAdapter pagerAdapter;
    private ImageView userPortrait;
    private TextView userName;
    private TextView gradeView;
    private TextView sexView;
    private String userId;
    /**
     * Order matters: each title's index becomes that fragment's type argument, 0 for the first
     * through 3 for the last, and RecordListFragment sends it to the server as addparam_type.
     */
    String[] tabTitles = new String[]{"全部", "自查档案", "红外读图", "自建档案"};
    /**
     * The same instances go to RecordPagerAdapter, so setting jrId on them here reaches the pages
     * the pager shows.
     */
    private ArrayList<RecordListFragment> fragments = new ArrayList<>();

    /**
     * Routes URL events from the CtTag UI created in onCreate to handleViewUrl.
     */
    CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity act, View v, String strUrl) {
            return handleViewUrl(v, strUrl);
        }
    };
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.act_hlth_recordslist);
        CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
        loadUserInfo();
        // Cleared so that the loop below is the only source of pages, giving exactly one fragment
        // per title.
        fragments.clear();

        for (int i = 0; i < tabTitles.length; i++) {
            RecordListFragment recordListFragment = RecordListFragment.newInstance(i + "", tabTitles[i]);
            fragments.add(recordListFragment);
        }
        tabLayout = (TabLayout) this.findViewById(R.id.tabs);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        viewPager = (ViewPager) this.findViewById(R.id.viewpager);
        // The limit counts pages on each side of the current one, so with four tabs any value of 3
        // or more keeps every fragment alive while swiping.
        viewPager.setOffscreenPageLimit(4);
        pagerAdapter = new RecordPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

    }
    private void loadUserInfo() {
        //用户头像
        userPortrait = (ImageView) this.findViewById(R.id.userPatrat);
        userName =(TextView) this.findViewById(R.id.username);
        gradeView = (TextView)this.findViewById(R.id.tv_grade);
        sexView = (TextView)this.findViewById(R.id.tv_sex);
        String userSex = StringCodec.toStr(UserApp.getInstance().getUserInfo().get("USERSEX"));
        // Only "1" maps to 女; any other value, including a missing one, shows 男.
        if ("1".equals(userSex)) {
            sexView.setText("女");
        } else {
            sexView.setText("男");
        }
        Object ageObj = UserApp.getInstance().getUserValue("USERAGE");
        String userAge = StringCodec.toTrimmedStr(ageObj);
        // A blank or whitespace-only age hides the view rather than showing a bare 岁 suffix.
        if (userAge.length() > 0) {
            gradeView.setText(userAge + "岁");
        } else {
            gradeView.setText("");
            gradeView.setVisibility(View.GONE);
        }
    }
    private boolean handleViewUrl(View view, String viewUrl) {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request code 1001 is handled; data can still be null, hence
        // the next check.
        if (resultCode == Activity.RESULT_OK && requestCode == 1001) {
            if (data != null) {
                String mapInfo = data.getStringExtra("map");
                Map<String, Object> info = StringCodec.parseMap(mapInfo);
                userId = StringCodec.toStr(info.get("家人编号"));
                userName.setText(StringCodec.toStr(info.get("真实姓名")));
                String userAge = StringCodec.toTrimmedStr(info.get("年龄"));
                if (userAge.length() > 0){
                    // Made visible explicitly because loadUserInfo or an earlier result may have
                    // hidden it.
                    gradeView.setVisibility(View.VISIBLE);
                    gradeView.setText(userAge+"岁");
                }else {
                    gradeView.setText("");
                    gradeView.setVisibility(View.GONE);
                }
                String userSex =StringCodec.toStr(info.get("性别"));
                if ("1".equals(userSex)){
                    sexView.setText("女");
                }else {
                    sexView.setText("男");
                }

                try {
                    // Android delivers onActivityResult before onResume, so the new id is in place
                    // before each fragment's refreshIfChanged rebuilds its URL.
                    for (RecordListFragment fragment :fragments) {
                        fragment.jrId = userId;
                    }
                }catch (Exception ex){
                }

                // 记录缓存信息
                UserApp.getInstance().updateDataVersion("RECORDLIST");
                // The cacheKey is built from the same sizeType value and userId as the query,
                // giving each family member a distinct key.
                String iconUrl = UserApp.getServerUrl() + "ctuser.nx?action=getUserPortrait&userId=" + userId + "&sizeType=1&loadingImgRes=wx_portrait_default&cacheKey=Portrait_" + 1 + "_" + userId;
                CtWebImageLoader.loadImageUrlToView(this, userPortrait, iconUrl);
            }

        }
    }
}
