/*
 * Lets the user choose or type a server address and store it as the current one. The choose
 * command opens a single-choice dialog whose pick only fills the switch_ed field. The save command
 * then reads that field, stores a non-blank value through UserApp and closes the screen, and all
 * other URLs go to the base class.
 */
package com.lorrazo.hlth_account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.ctact.CtActivity;

/*
 Description: 切换服务地址
 */
public class SwitchServerAddrActivity extends CtActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout name is added as the "layout" intent extra before super.onCreate runs.
        this.getIntent().putExtra("layout","act_switch_service");
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean doExecUrl(View theView, String url) {
        boolean ret = true;
        if (url.startsWith("cmd://chooseSvrAddr/")) {
            showServerChooser();
        } else if (url.startsWith("cmd://doSaveAddr/")) {
            String svrAddr = getViewValue("switch_ed");
            // Null or whitespace-only input is rejected, and a valid value is stored untrimmed.
            if (svrAddr != null && svrAddr.trim().length() != 0) {
                UserApp.setCurrentServerAddr(svrAddr);
                UserApp.showToast("服务地址切换为：" + svrAddr);
                finish();
            } else {
                UserApp.showToast("请输入服务地址");
            }
        } else
            ret = super.doExecUrl(theView, url);
        return ret;
    }

    private void showServerChooser() {
        // Splits the newline-separated list and appends one labelled entry for the current server
        // URL. For example, "a\nb" gives three choices, with the labelled entry last.
        final String[] serverAddresses = (UserApp.serverAddressList+"\n当前服务("+ UserApp.getServerUrl()+")").split("\n");
        AlertDialog.Builder builderSingle = UserApp.createDialogBuilder(this);
        builderSingle.setTitle("选择服务地址");
        int idx=0;
        // Preselects the entry equal to the current address, or the first entry when none matches.
        for(int i=0;i<serverAddresses.length;i++)
            if (serverAddresses[i].equals(UserApp.getCurrentServerAddr())) {
                idx = i;
                break;
            }
        builderSingle.setSingleChoiceItems(serverAddresses, idx, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                UserApp.dismissDialog(dialog);
                String selAddr = serverAddresses[which];
                // Picking the labelled entry writes the bare server URL into the field instead of
                // its label.
                if (selAddr.startsWith("当前服务"))
                    selAddr = UserApp.getServerUrl();
                setViewValue("switch_ed",selAddr);
            }
        });
        AlertDialog alert = builderSingle.create();
        UserApp.showDialog(alert);
    }
}
