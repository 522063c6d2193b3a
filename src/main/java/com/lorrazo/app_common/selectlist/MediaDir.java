/*
 * A media directory: a name cut from its path, plus an item list that other code reads and fills
 * directly.
 */
package com.lorrazo.app_common.selectlist;

import java.util.ArrayList;
import java.util.List;

public class MediaDir {
    private String path;
    private String name;
    public List<MediaItem> items = new ArrayList<MediaItem>();

    public void setPath(String path) {
        this.path = path;
        // The name keeps the slash: "/sd/DCIM" gives "/DCIM".
        int idx = this.path.lastIndexOf("/");
        this.name = this.path.substring(idx);
    }

    public String getName() {
        return name;
    }
}
