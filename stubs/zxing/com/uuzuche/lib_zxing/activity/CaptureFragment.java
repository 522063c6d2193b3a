/*
 * Local stand-in for lib_zxing (package com.uuzuche.lib_zxing, the QR scanning library), which no
 * served repository provides. Decoding is real, done with com.google.zxing:core; only the members
 * this app calls are here.
 */
package com.uuzuche.lib_zxing.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.zxing.Result;
import com.lorrazo.ba.ct.UserApp;

/**
 * Scanner fragment. With no camera behind the stand-in, it "sees" the picture file named by the
 * setting APP_SETTINGS.QR_SCAN_IMAGE: once started it decodes that picture on a worker thread
 * and reports the code through the AnalyzeCallback on the main thread, as a camera scan would.
 * Like a camera that sees no code, it reports nothing while there is no picture or the picture
 * holds no code.
 */
public class CaptureFragment extends Fragment {
    private CodeUtils.AnalyzeCallback analyzeCallback;
    // True from onResume to onPause: a result is reported only while the scanner runs.
    private boolean scanning = false;

    public void setAnalyzeCallback(CodeUtils.AnalyzeCallback analyzeCallback) {
        this.analyzeCallback = analyzeCallback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The camera preview area.
        FrameLayout preview = new FrameLayout(inflater.getContext());
        preview.setBackgroundColor(Color.BLACK);
        return preview;
    }

    @Override
    public void onResume() {
        super.onResume();
        scanning = true;
        final String imagePath = UserApp.getInstance().getSettingValue("APP_SETTINGS.QR_SCAN_IMAGE");
        if (imagePath == null || imagePath.length() == 0)
            return;
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = CodeUtils.loadBitmap(imagePath);
                final Result result = bitmap == null ? null : CodeUtils.decode(bitmap);
                if (result == null)
                    return;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!scanning || analyzeCallback == null)
                            return;
                        // One result per start, as the scanner stops after a decode.
                        scanning = false;
                        String text = result.getText();
                        if (text == null || text.length() == 0)
                            analyzeCallback.onAnalyzeFailed();
                        else
                            analyzeCallback.onAnalyzeSuccess(bitmap, text);
                    }
                });
            }
        }).start();
    }

    @Override
    public void onPause() {
        scanning = false;
        super.onPause();
    }
}
