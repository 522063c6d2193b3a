package com.lorrazo.app_common.selectlist;

/**
 * Only type 2 counts as video; any other value is treated as non-video.
 */
public class MediaItem {
    private int type;
    private String path;

    /**
     * 构造方法
     * @param type  媒体文件类型
     * @param path  媒体文件路径
     */
    public MediaItem(int type, String path) {
        this.type = type;
        this.path = path;
    }


    public String getPath() {
        return path;
    }

    // 类型值2表示视频
    public boolean isVideo() {
        return type == 2;
    }
}
