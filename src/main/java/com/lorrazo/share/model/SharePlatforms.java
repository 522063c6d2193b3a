/*
 * Shared constants for sharing. The two keys tell ShareHelper to take a screenshot or to use the
 * app icon as the image. The five platforms are each built once with a name, a label and a
 * drawable, and the helper dispatches on them.
 */
package com.lorrazo.share.model;

import com.lorrazo.common.R;

public class SharePlatforms {
    public static String SCREENSHOT_KEY = "SCREENSHOT";
	public static String APP_ICON_KEY = "APP_ICON";
    public final static SharePlatform WECHAT = new SharePlatform("WeChat", "微信", R.drawable.umeng_socialize_wechat);
    public final static SharePlatform WECHAT_CIRCLE = new SharePlatform("WeChatCircle", "朋友圈", R.drawable.umeng_socialize_wxcircle);
    public final static SharePlatform QQ = new SharePlatform("QQ", "QQ", R.drawable.umeng_socialize_qq);
    public final static SharePlatform QZONE = new SharePlatform("QZone", "QQ空间", R.drawable.umeng_socialize_qzone);
    public final static SharePlatform OTHER = new SharePlatform("Other", "其他方式", R.drawable.umeng_socialize_gmail);
}
