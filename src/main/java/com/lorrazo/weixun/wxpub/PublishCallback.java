package com.lorrazo.weixun.wxpub;

import android.app.Activity;

import com.lorrazo.ba.ctact.CtDataLoader;

import java.util.Map;

/**
 * What a screen supplies to PublishHelper, and what it hears back.
 */
public interface PublishCallback {
    /** The helper has been given this callback (setCallback). */
    void onPublishInit(Activity activity);

    /** false stops the publish; the screen tells the user why. */
    boolean checkPublishData();

    /** Puts the form fields into the post parameters. */
    void fillPublishParams(Map<String, Object> params);

    /** Puts attachment related fields into the post parameters (after fillPublishParams). */
    void fillAttachmentParams(Map<String, Object> params);

    /** The parsed reply of a finished post. */
    void onResultItem(Map<String, Object> item);

    /** The reply text of a finished post. */
    void onPublishResponse(String response);

    /** A finished post, before the data event's onDataLoaded. */
    void onPublishLoaded(CtDataLoader loader);

    void onPublishCanceled();

    void onPublishError(String errorText);
}
