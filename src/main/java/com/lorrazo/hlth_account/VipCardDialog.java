/*
 * Shows a card layout as a dialog sized from the screen width, containing an image loaded from a
 * server URL built with the current member's JRID. The constructor computes dialogWidth once.
 * onCreate inflates dlg_vipcard, makes the window that wide and half as tall, and sizes the image
 * to a third of the width. The context passed in must be an Activity, because onCreate casts it to
 * one.
 */
package com.lorrazo.hlth_account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.lorrazo.ba.ct.StringCodec;
import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtWebImageLoader;

public class VipCardDialog extends Dialog {
    private Context context;
    /**
     * Screen width minus 40dp in pixels. For example, 1080 - 120 = 960 px at density 3 gives a
     * 960x480 window and a 320x320 image.
     */
    private int dialogWidth;

    public VipCardDialog(Context context,  int theme) {
        super(context, theme);
        this.context = context;

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        dialogWidth = display.getWidth()-StringCodec.dipToPx(context,40.0F);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = LayoutInflater.from(context).inflate(R.layout.dlg_vipcard, null);
        setContentView(view);
        // The shared helper sets up the tag-based UI on the inflated view right after it becomes
        // the content.
        CtActEnvHelper.createCtTagUIEx((Activity) context, view,null,null);

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = dialogWidth;//设置窗口的宽
        params.height = dialogWidth/2;//设置窗口的高
        window.setGravity(Gravity.CENTER);
        window.setAttributes(params);

        ImageView qrImage = (ImageView) findViewById(R.id.ewm);
        // The image's layout params are changed in place before loading; width and height are both
        // dialogWidth/3, so the image is square.
        qrImage.getLayoutParams().height = dialogWidth/3;
        qrImage.getLayoutParams().width = dialogWidth/3;
        // JRID is read from the user info when the dialog is created, so the image follows the
        // member signed in at that moment.
        String url = UserApp.getServerUrl()+"ct/cv.nx?dataType=json&itemId=1&cvId=113650&jrId="+StringCodec.toStr(UserApp.getInstance().getUserInfo().get("JRID"));
        CtWebImageLoader.loadImageUrlToView(context, qrImage, url);
    }
}
