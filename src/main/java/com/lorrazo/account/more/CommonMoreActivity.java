package com.lorrazo.account.more;

import android.os.Bundle;
import android.view.View;

import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.ctact.CtActivity;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;

/**
 * Base of the "mine / more" screens. The layout comes from the "layout" intent extra (see
 * CtActivity); a subclass without that extra sets its own content view. A logout run from the
 * screen (by AppUrlManager) is reported to onCtUrlResult.
 */
public class CommonMoreActivity extends CtActivity {
    /** The screen's loader; helpers such as the avatar uploader use it for its context and values. */
    protected CtDataLoader ctDataLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ctDataLoader = new CtUrlDataLoader();
        ctDataLoader.init(this, 1);
        super.onCreate(savedInstanceState);
    }

    /**
     * Called after a URL of this screen has run, with its result ("1" = handled). After a logout
     * the cached user data of the old user is dropped.
     */
    public void onCtUrlResult(String url, String result, Object extraObject, View view) {
        if (url.startsWith("app://logout/") && "1".equals(result)) {
            UserApp.getInstance().clearCachedData("USERINFO");
            UserApp.showToast("已退出登录");
        }
    }
}
