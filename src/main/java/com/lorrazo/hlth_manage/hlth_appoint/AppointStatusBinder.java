/*
 * Fills a row in the user's appointment list. After the base binding, it reads the row's
 * appointment type to set the type button label and choose which address to show. It then colors
 * the hospital name, time and address text according to the appointment status.
 */
package com.lorrazo.hlth_manage.hlth_appoint;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorrazo.ba.ct.StringCodec;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.hlth_manage.R;
import com.lorrazo.weixun.msgview.MsgItemBinder;

import java.util.Map;

public class AppointStatusBinder extends MsgItemBinder {
    @Override
    public void bindView(Map<String, Object> itemData, View v) {
        super.bindView(itemData, v);
        String type = StringCodec.toStr(itemData.get("预约类型"));
        // A missing or unreadable status falls back to 0, so it is colored the same as status 0.
        int status = StringCodec.toInt(itemData.get("预约状态"), 0);
        Button typeBtn = (Button) CtActEnvHelper.findSubviewOfCtName(v, "btn_appointType");
        TextView addressTxtV = (TextView) CtActEnvHelper.findSubviewOfCtName(v, "tv_address");
        TextView hospitalName = (TextView) CtActEnvHelper.findSubviewOfCtName(v, "tv_hospitalName");
        TextView time = (TextView) CtActEnvHelper.findSubviewOfCtName(v, "tv_appointTime");

        // The type label and the address text are set only when the row layout has a type button.
        if (typeBtn != null) {
            // Only the exact string "1" counts as a hospital visit, which shows "医院地址"; any other
            // value, such as "0", shows the "上门" label and the "上门地址" address.
            if (type.equals("1")) {
                typeBtn.setText("去医院");
                addressTxtV.setText(StringCodec.toDisplayStr(itemData.get("医院地址")));
            } else {
                typeBtn.setText("上门");
                addressTxtV.setText(StringCodec.toDisplayStr(itemData.get("上门地址")));
            }
        }
        // Status 0 gives all three texts lr_grayD3; any other status gives them lr_grayD2.
        if (status == 0) {
            hospitalName.setTextColor(activity.getResources().getColor(R.color.lr_grayD3));
            time.setTextColor(activity.getResources().getColor(R.color.lr_grayD3));
            addressTxtV.setTextColor(activity.getResources().getColor(R.color.lr_grayD3));
        } else {
            hospitalName.setTextColor(activity.getResources().getColor(R.color.lr_grayD2));
            time.setTextColor(activity.getResources().getColor(R.color.lr_grayD2));
            addressTxtV.setTextColor(activity.getResources().getColor(R.color.lr_grayD2));
        }

    }
}
