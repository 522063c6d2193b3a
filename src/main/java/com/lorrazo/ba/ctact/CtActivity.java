package com.lorrazo.ba.ctact;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Activity built from the layout named by the "layout" intent extra. Tagged views' URLs go to
 * doExecUrl first, then to AppUrlManager.
 */
public class CtActivity extends Activity {

    protected CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity act, View view, String url) {
            return CtActivity.this.doExecUrl(view, url);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String layout = getIntent().getStringExtra("layout");
        if (layout != null && layout.length() > 0)
            doCreateWithLayout(layout);
    }

    /** Sets the named layout as content and builds its tag UI. */
    protected void doCreateWithLayout(String layoutName) {
        setContentView(AppUrlManager.getAndroidResourceIdOfURL("res://layout/" + layoutName));
        CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
    }

    /** Screen-specific URL handling; false lets AppUrlManager run the URL. */
    public boolean doExecUrl(View view, String url) {
        return false;
    }

    public String getViewValue(String ctName) {
        return CtActEnvHelper.getCtViewValue(this, ctName);
    }

    public void setViewValue(String ctName, String value) {
        CtActEnvHelper.setViewValue(this, ctName, value);
    }
}
