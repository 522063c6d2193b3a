/*
 * Wires two optional buttons in a list row to open URLs built from that row's data map, after the
 * base binder has done its own binding. The appointment button opens MakeAppointActivity with the
 * whole row map serialized into a dataMap query parameter. The navigation button opens a POI map
 * URL that uses the row's "地址" value as the title and its "经度" and "纬度" values as coordinates.
 */
package com.lorrazo.hlth_manage.hlth_appoint;

import android.view.View;
import android.widget.Button;

import com.lorrazo.ba.ct.UrlUtil;
import com.lorrazo.ba.ct.StringCodec;
import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.weixun.msgview.MsgItemBinder;

import java.util.Map;

public class AppointItemBinder extends MsgItemBinder{
    @Override
    public void bindView(final Map<String, Object> itemData, View v) {
        super.bindView(itemData, v);
        // Buttons are looked up by ct name, not by id; a row layout without a button just skips
        // that listener.
        Button makeAppointBtn = (Button) CtActEnvHelper.findSubviewOfCtName(v, "btn_appoint");
        if(makeAppointBtn != null){
            makeAppointBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener captures the final itemData, so a click sends the row that was
                    // bound at that moment; MakeAppointActivity decodes it with
                    // StringCodec.strToMap.
                    UserApp.openUrl(activity,"act://"+ MakeAppointActivity.class.getName()+"/?dataMap="+ StringCodec.mapToStr(itemData));
                }
            });
        }
        Button daohangBtn = (Button) CtActEnvHelper.findSubviewOfCtName(v,"btn_daohang");
        if(daohangBtn != null){
            daohangBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StringBuilder cmdUrlBld = new StringBuilder();
                    cmdUrlBld.append("act://showPoiMap/");
                    cmdUrlBld.append("?title=");
                    // Only the title is URL-encoded; the two coordinates are appended unencoded,
                    // as StringBuilder's text form of the raw map values.
                    cmdUrlBld.append(UrlUtil.urlEncode(StringCodec.toStr(itemData.get("地址"))));
                    cmdUrlBld.append("&POI_X=");
                    cmdUrlBld.append(itemData.get("经度"));
                    cmdUrlBld.append("&POI_Y=");
                    cmdUrlBld.append(itemData.get("纬度"));
                    UserApp.openUrl(activity,cmdUrlBld.toString());
                }
            });
        }
    }
}
