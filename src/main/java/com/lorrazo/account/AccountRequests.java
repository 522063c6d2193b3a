package com.lorrazo.account;

import android.app.Activity;

import com.lorrazo.ba.ct.StringCodec;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;

import java.util.Map;

/**
 * Requests of the account screens: no cache, with progress, in the verify-code session.
 */
class AccountRequests {

    /** Loads url (a POST of postParams when they are given) and reports to evt. */
    static void load(Activity act, String url, Map<String, Object> postParams, CtDataLoader.OnCtDataEvent evt) {
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.init(act, 1);
        loader.showProgress = true;
        loader.custDataUrl = url;
        loader.postParams = postParams;
        loader.needVerifyCode = true;
        loader.cacheExpireTm = 0;
        loader.setCtDataEvt(evt);
        loader.loadData();
    }

    /**
     * The message of a failed reply (resultCode present and not "0": errorMsg, else
     * CTMESSAGE_POPUP, else "操作失败"), or null when the reply is a success.
     */
    static String failureMessage(CtDataLoader loader) {
        if (loader.resultCode == null || loader.resultCode.length() == 0 || "0".equals(loader.resultCode))
            return null;
        String msg = StringCodec.toStr(loader.dataMap.get("errorMsg"));
        if (msg.length() == 0)
            msg = StringCodec.toStr(loader.dataMap.get("CTMESSAGE_POPUP"));
        return msg.length() > 0 ? msg : "操作失败";
    }
}
