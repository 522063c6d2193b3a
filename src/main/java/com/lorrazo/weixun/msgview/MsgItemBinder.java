package com.lorrazo.weixun.msgview;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.lorrazo.ba.ct.StringCodec;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.fragment.list.CtListHelper;

import java.util.Map;

/**
 * Binds one list row to its item. Subclasses call super.bindView first, then decorate the row.
 */
public class MsgItemBinder {

    protected Activity activity;
    protected CtListHelper listHelper;

    public void init(Activity activity, CtListHelper listHelper) {
        this.activity = activity;
        this.listHelper = listHelper;
    }

    /**
     * Each TextView of the row whose ct name is a key of item shows that value. Click handling of
     * the row is left as the adapter wired it.
     */
    public void bindView(Map<String, Object> item, View row) {
        if (item == null)
            return;
        for (Map.Entry<String, Object> e : item.entrySet()) {
            View v = CtActEnvHelper.findSubviewOfCtName(row, e.getKey());
            if (v instanceof TextView)
                ((TextView) v).setText(StringCodec.toStr(e.getValue()));
        }
    }
}
