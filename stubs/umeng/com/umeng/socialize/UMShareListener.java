/*
 * Local stand-in for the Umeng Social share SDK (6.x API, package com.umeng.socialize), which no
 * served repository provides. Only the members this app calls are here.
 */
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * Outcome of a share, reported on the main thread.
 */
public interface UMShareListener {
    void onResult(SHARE_MEDIA platform);

    void onError(SHARE_MEDIA platform, Throwable t);

    void onCancel(SHARE_MEDIA platform);
}
