package cn.netted.health.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lorrazo.ba.ct.UserApp;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat's callback screen. It receives the SendAuth answer of the login screen's request,
 * stores the authorization code as APP_DATA.WX_LOGIN_CODE (empty when the user cancelled or
 * refused) and closes; the login screen reads the code when it resumes.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    /** Same app id as the login screen's request. */
    private static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";

    private IWXAPI wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wxApi = WXAPIFactory.createWXAPI(this, WX_APP_ID, false);
        // An intent WeChat did not send is not handled; the screen just closes.
        if (!wxApi.handleIntent(getIntent(), this))
            finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (!wxApi.handleIntent(intent, this))
            finish();
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp) {
            String code = "";
            if (resp.errCode == BaseResp.ErrCode.ERR_OK && ((SendAuth.Resp) resp).code != null)
                code = ((SendAuth.Resp) resp).code;
            UserApp.getInstance().setDataValue("APP_DATA.WX_LOGIN_CODE", (Object) code);
        }
        finish();
    }
}
