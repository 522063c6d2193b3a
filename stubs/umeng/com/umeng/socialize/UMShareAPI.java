/*
 * Local stand-in for the Umeng Social share SDK (6.x API, package com.umeng.socialize), which no
 * served repository provides. Only the members this app calls are here.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * Entry point of the share SDK. doOauthVerify stands in for the platform authorization: it
 * starts nothing and reports nothing (the app gets its WeChat login code another way).
 */
public class UMShareAPI {
    private static final UMShareAPI instance = new UMShareAPI();

    public static UMShareAPI get(Context context) {
        return instance;
    }

    public void doOauthVerify(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        // No authorization service behind the stand-in: nothing to start and nothing to report.
    }
}
