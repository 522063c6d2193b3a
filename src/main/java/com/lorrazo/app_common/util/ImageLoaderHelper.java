package com.lorrazo.app_common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.lorrazo.ba.ct.UserApp;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.c_2;
import com.nostra13.universalimageloader.core.d_2;
import com.nostra13.universalimageloader.core.e_2;

// 图像加载工具
public class ImageLoaderHelper {
    private static ImageLoaderHelper instance = null;

    private static c_2 defaultOptions = null;

    public static synchronized ImageLoaderHelper getInstance() {
        if (instance == null)
            instance = new ImageLoaderHelper();
        return instance;
    }

    private static void initLoader(Context context) {
        // Configuration runs only while this setting is not "1". Once it is stored, later calls
        // skip straight to building the default options.
        String inited = UserApp.getApp().getSettingValue("APP_SETTINGS.IMGLOADER_INITED");
        if (!"1".equals(inited)) {
            e_2 config = new e_2.a_2(context).
                    a(480, 800)
                    .a(480, 800, null)
                    .a(3).b(4).a(
                            QueueProcessingType.FIFO).a()
                    .a(new com.nostra13.universalimageloader.a.b.a.b(2 * 1024 * 1024))
                    .c(2 * 1024 * 1024)
                    .d(13)
                    .a(new com.nostra13.universalimageloader.a.a.a.b(context.getApplicationContext().getCacheDir()))
                    .e((int) (50 * 1024 * 1024)).f(100).a(new com.nostra13.universalimageloader.a.a.b.b()).
                            a(new com.nostra13.universalimageloader.core.download.a_2(context)).a(new com.nostra13.universalimageloader.core.a.a_2(false)).a(c_2.t()).b();
            // Initialize ImageLoader with configuration.
            d_2.a().a(config);
            UserApp.getApp().setSettingValue("APP_SETTINGS.IMGLOADER_INITED", (Object) "1");
        }
        // Built once and shared by every display call that passes no options of its own.
        if (defaultOptions == null) {
            defaultOptions = new c_2.a_2()
                    .b(true).c(true).d(true).a(ImageScaleType.EXACTLY).a(Bitmap.Config.RGB_565).a(false).a();
        }
    }

    public void display(Context context, String path, ImageView target) {
        initLoader(context);
        d_2.a().a("file://" + path, target, defaultOptions);
    }

    public void display(Context context, String path, ImageView target, c_2 options) {
        initLoader(context);
        d_2.a().a("file://" + path, target, options);
    }
}
