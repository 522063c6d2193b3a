/*
 * Posts the record form's field values. attach finds the form views in the activity and reads the
 * user code, so the activity's content must already be set. collectParams then copies the current
 * texts into main.* keys, together with the user code and the shared session id. The other hooks
 * do nothing.
 */
package com.lorrazo.hlth_manage.hlth_records.publish;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.hlth_manage.R;

import java.util.Map;

public class RecordFormStep implements PublishStep {

    TextView dateView;
    TextView docTypeView;
    TextView userNameView;
    EditText institutionEdit;
    EditText descEdit;

    String sessionId;
    String   userCode;

    private Activity activity;


    @Override
    public void attach(Activity activity) {
        this.activity = activity;
        institutionEdit = (EditText)this.activity.findViewById(R.id.et_institution);
        descEdit = (EditText)this.activity.findViewById(R.id.et_desc);
        dateView = (TextView)this.activity.findViewById(R.id.tv_date);
        docTypeView = (TextView)this.activity.findViewById(R.id.tv_doc_type);
        userNameView = (TextView)this.activity.findViewById(R.id.tv_username);
        // The user code is read once here, so later changes to the JRID value are not picked up.
        userCode = UserApp.getInstance().getUserValue("JRID");
    }

    @Override
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public void collectParams(Map<String, Object> postParams) {
        // The text of tv_doc_type is posted under both main.档案名称 and main.检查类型.
        postParams.put("main.档案名称", docTypeView.getText().toString());
        postParams.put("main.检查说明", descEdit.getText().toString());
        postParams.put("main.检查机构", institutionEdit.getText().toString());
        postParams.put("main.检查类型", docTypeView.getText().toString());
        postParams.put("main.检查日期", dateView.getText().toString());

        postParams.put("main.患者名称", userNameView.getText().toString());
        postParams.put("main.患者编号", userCode);

        // This is the same id FileUploader puts in its upload URL, so the post and the uploads
        // share it.
        postParams.put("addparam_ATTSESSIONID", sessionId);
    }

    @Override
    public void uploadFiles(Map<String, Object> postParams) {

    }

    @Override
    public void afterSubmit(Map<String, Object> postParams) {
    }

    @Override
    public void onError(String message) {

    }

    @Override
    public void cancel() {
    }
}
