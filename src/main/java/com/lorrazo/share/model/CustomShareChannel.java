/*
 * Base for popup share entries that perform the share themselves instead of the built-in platform
 * dispatch.
 */
package com.lorrazo.share.model;

import android.app.Activity;

import com.lorrazo.share.widget.ShareHelper;

public abstract class CustomShareChannel extends SharePlatform {
	protected CustomShareChannel() {
		super(null, null, 0);
	}
    public abstract void share(Activity activity, ShareContent shareContent, ShareHelper shareHelper);
}
