package com.lorrazo.hlth_manage.hlth_appoint;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorrazo.ba.ct.StringCodec;
import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.hlth_manage.R;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class MakeAppointActivity extends Activity {

    private Button goHomeButton;
    private Button goHospitalButton;

    private TextView freeTextView;
    private TextView timeTextView;

    private EditText addressEdit;

    /**
     * Decoded from the intent in onCreate and left null when the extra is absent; submitAppoint
     * reads the organization id from it.
     */
    private Map<String, Object> dataMap;

    /**
     * "1" is a hospital visit and "0" a home visit, the same codes AppointStatusBinder reads. The
     * buttons' initial look comes from the layout, not from this field.
     */
    private String appointType = "1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_make_appoint);
        CtActEnvHelper.createCtTagUI(this,null,urlExecListener);
        if( getIntent().hasExtra("dataMap") ){
            // Reverses StringCodec.mapToStr, which AppointItemBinder used to build the extra.
            dataMap = StringCodec.strToMap(getIntent().getStringExtra("dataMap"));
            CtActEnvHelper.setViewValue(this,"middle_title","预约"+ StringCodec.toDisplayStr(dataMap.get("名称")));
        }
        bindViews();
    }

    CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity fromActivity, View fromView, String actUrl) {
            return MakeAppointActivity.this.handleUrlExec(fromView, actUrl);
        }
    };
    private boolean handleUrlExec(View v, String url) {
        boolean ret = false;
        if (url.startsWith("cmd://appoint/")) {
            submitAppoint();
            ret = true;
        }
        return ret;
    }

    private void bindViews() {
        goHomeButton = (Button) findViewById(R.id.btn_goHome);
        goHospitalButton = (Button) findViewById(R.id.btn_goHospital);

        freeTextView = (TextView) findViewById(R.id.tv_free);
        timeTextView = (TextView) findViewById(R.id.tv_time);

        addressEdit = (EditText) findViewById(R.id.et_address);

        goHomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Home visit: highlights this button and shows the extra text and the address
                // field, which submitAppoint then requires.
                appointType = "0";
                goHospitalButton.setBackgroundColor(getResources().getColor(R.color.lr_grayD2));
                goHomeButton.setBackgroundColor(getResources().getColor(R.color.theme_color));
                freeTextView.setVisibility(View.VISIBLE);
                addressEdit.setVisibility(View.VISIBLE);
            }
        });

        goHospitalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hospital visit hides the address field, but any text already typed in it is
                // still posted as bpAddress.
                appointType = "1";
                goHospitalButton.setBackgroundColor(getResources().getColor(R.color.theme_color));
                goHomeButton.setBackgroundColor(getResources().getColor(R.color.lr_grayD2));
                freeTextView.setVisibility(View.GONE);
                addressEdit.setVisibility(View.GONE);
            }
        });
        timeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar today = Calendar.getInstance();
                // A new dialog is made on each tap and no minimum time is set on it, so any date
                // can be chosen.
                DateTimePickDialog dateTimePickDialog = new DateTimePickDialog(MakeAppointActivity.this);
                dateTimePickDialog.setListener(new DateTimePickDialog.OnDateTimeSetListener() {
                    @Override
                    public void onDateTimeSet(int year, int month, int day, int hour, int minute) {
                        // The "#00" pattern pads each part to at least two digits; for example,
                        // year Y, month 3, day 7 at 9:05 gives "Y/03/07 09:05:00", with seconds
                        // always 00.
                        DecimalFormat dateFormat = new DecimalFormat("#00");
                        timeTextView.setText(year+"/"+dateFormat.format(month)+"/"+dateFormat.format(day)+" "+dateFormat.format(hour)+":"+dateFormat.format(minute)+":"+"00");
                    }
                });
                dateTimePickDialog.show();
            }
        });



    }

    private void submitAppoint() {
        String timeStr = timeTextView.getText().toString().trim();
        String addressStr = addressEdit.getText().toString().trim();
        // The checks run in order and show at most one toast: a time must be chosen first, then an
        // address is needed only when appointType is "0".
        if (TextUtils.isEmpty(timeStr)) {
            UserApp.showToast("请选择预约时间");
        } else if ((appointType.equals("0") && TextUtils.isEmpty(addressStr))) {
            UserApp.showToast("请输入您的详细地址");
        } else {
            CtUrlDataLoader ldr = new CtUrlDataLoader();
            ldr.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
                @Override
                public void onDataLoaded(CtDataLoader fromLoader) {
                    UserApp.showToast("预约成功！");
                    // Success closes the form and returns to the previous screen.
                    finish();
                }
                @Override
                public void onDataError(String msg) {
                    // Errors appear in a dialog and the form stays open, so the user can submit
                    // again.
                    UserApp.showMessageDialog(MakeAppointActivity.this, "错误", msg);
                }
                @Override
                public void onDataCanceled() {
                    UserApp.showToast("获取数据操作中止");
                }
                @Override
                public void afterFetchData() {
                }
            });
            ldr.showProgress = true;
            ldr.custDataUrl = UserApp.getServerUrl() + "ct/utf8cv.nx?dataType=json&itemId=1&cvId=114680";
            Map<String,Object> param = new HashMap<String, Object>();
            // The organization id comes from the "组织机构编号" value in dataMap, and the user id from
            // the "JRID" entry in the user info.
            param.put("htpId",StringCodec.toStr(dataMap.get("组织机构编号")));
            param.put("peopleId", StringCodec.toStr(UserApp.getInstance().getUserInfo().get("JRID")));
            param.put("peopleName",UserApp.getInstance().getUserName());
            param.put("bpType",appointType);
            // bpDate is sent in the text format written by the picker listener.
            param.put("bpDate",timeStr);
            param.put("bpAddress",addressStr);
            // All loader fields are set before init and loadData, which start the request.
            ldr.postParams = param;
            ldr.cacheExpireTm = 0;
            ldr.init(this, 1);
            ldr.loadData();
        }
    }
}
