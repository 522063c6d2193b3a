/*
 * Holds what to share: an optional item id, link, title and image, plus the mutable list of
 * platforms shown in the share popup. The no-arg constructor seeds that list with WECHAT,
 * WECHAT_CIRCLE, QQ and QZONE. ShareHelper reads the fields and adds or removes list entries
 * depending on which credentials are set.
 */
package com.lorrazo.share.model;

import java.util.ArrayList;

public class ShareContent {
    private String itemId, url, title;
    private Object image;
    private SharePlatform platform;
    private boolean direct = false;
    public String getItemId() {
        return itemId;
    }

    private ArrayList<SharePlatform> platforms = new ArrayList<>();
    public ShareContent() {
        super();

        //默认显示微信、微信朋友圈、QQ，QQ空间
        platforms.add(SharePlatforms.WECHAT);
        platforms.add(SharePlatforms.WECHAT_CIRCLE);
        platforms.add(SharePlatforms.QQ);
        platforms.add(SharePlatforms.QZONE);
    }

    /** Content of one item: a successful share reports a hit on itemId. */
    public ShareContent(String itemId) {
        this();
        this.itemId = itemId;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() { return title; }

    public Object getImage() {
        return image;
    }

    /**
     * Returns the live list, so a caller's edits change what the popup shows.
     */
    public ArrayList<SharePlatform> getPlatforms() {
        return platforms;
    }

    public SharePlatform getPlatform() {
        return platform;
    }

    public boolean isDirect() { return direct; }
}
