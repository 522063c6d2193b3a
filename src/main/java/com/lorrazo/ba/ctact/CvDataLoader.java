package com.lorrazo.ba.ctact;

import android.content.Context;

import com.lorrazo.ba.ct.UserApp;

/**
 * Loads one item of a cell view: ct/cv.nx?dataType=json&cvId=<cvId>&itemId=<itemId>, plus
 * extraParams.
 */
public class CvDataLoader extends CtUrlDataLoader {

    public int cvId;
    public int itemId = 1;
    /** Query string appended to the cv URL, e.g. "addparam_jrId=5". */
    public String extraParams;

    @Override
    public void init(Context ctx, int cvId) {
        super.init(ctx, cvId);
        this.cvId = cvId;
    }

    /** Loads item itemId of the cell view. */
    public void loadData(int itemId) {
        this.itemId = itemId;
        loadData();
    }

    @Override
    protected String getDataUrl() {
        String url = UserApp.getServerUrl() + "ct/cv.nx?dataType=json&cvId=" + cvId + "&itemId=" + itemId;
        if (extraParams != null && extraParams.length() > 0)
            url += "&" + extraParams;
        return url;
    }
}
