/*
 * Renders each user map as a row. Tagged views are filled through CtActEnvHelper, and the sex and
 * age texts are set directly. Tapping a row puts it, as JSON, into an OK result and closes the
 * hosting activity, so context must be an Activity.
 */
package com.lorrazo.hlth_manage.hlth_records.publish;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorrazo.app_common.ui.ViewHolder;
import com.lorrazo.ba.ct.StringCodec;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.hlth_manage.R;

import java.util.List;
import java.util.Map;

public class SwitchUserAdapter extends BaseAdapter {

    private List<Map<String,Object>> items = null;
    private Context context;
    private CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent;

    public SwitchUserAdapter(Context context, List<Map<String, Object>> items, CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent) {
        this.context = context;
        this.items = items;
        this.urlExecEvent = urlExecEvent;
    }

    @Override
    public int getCount() {
        return items!=null ? items.size():0;
    }

    @Override
    public Object getItem(int i) {
        return items != null ? items.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder vh = null;
        if(convertView == null){
            vh = new ViewHolder(context,R.layout.act_switchuser_item);
            convertView = vh.getRootView();
        }else{
            vh = (ViewHolder)convertView.getTag();
        }

        final Map<String,Object> item = items.get(i);
        // This runs on every bind, recycled rows included, so each row shows its current map.
        CtActEnvHelper.createCtTagUIEx((Activity)context, convertView, item, urlExecEvent);

        TextView tv_sex = (TextView)vh.findView(R.id.tv_sex);
        TextView tv_grade = (TextView)vh.findView(R.id.tv_grade);

        // Only a 性别 value of "1" shows 女; any other value, a missing one included, shows 男.
        if("1".equals(StringCodec.toStr(item.get("性别")))){
            tv_sex.setText("女");
        }else{
            tv_sex.setText("男");
        }
        String age = StringCodec.toStr(item.get("年龄"));
        // An age of 35 shows as 35岁. An empty age hides the view, and the view is shown again when
        // a recycled row gets an age.
        if(age.length()>0){
            tv_grade.setVisibility(View.VISIBLE);
            tv_grade.setText(age+"岁");
        }else{
            tv_grade.setText("");
            tv_grade.setVisibility(View.GONE);
        }
        // The listener is set on every bind, so a recycled row returns its current item, captured
        // in the final variable item.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // The row goes back under extra "map", converted by toJson.
                intent.putExtra("map", StringCodec.toJson(item));
                ((Activity)context).setResult(Activity.RESULT_OK,intent);
                ((Activity)context).finish();
            }
        });
        return convertView;
    }
}
