/*
 * Local stand-in for the Umeng Social share SDK (6.x API, package com.umeng.socialize), which no
 * served repository provides. Only the members this app calls are here.
 */
package com.umeng.socialize;

/**
 * App keys of the share platforms.
 */
public class PlatformConfig {
    private static String weixinAppId;
    private static String weixinAppSecret;
    private static String qqAppId;
    private static String qqAppKey;

    public static void setWeixin(String appId, String appSecret) {
        weixinAppId = appId;
        weixinAppSecret = appSecret;
    }

    public static void setQQZone(String appId, String appKey) {
        qqAppId = appId;
        qqAppKey = appKey;
    }
}
