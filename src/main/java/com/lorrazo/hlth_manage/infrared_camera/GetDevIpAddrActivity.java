package com.lorrazo.hlth_manage.infrared_camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.hlth_manage.R;
import com.lorrazo.qrcode_scan.ImageUriHelper;
import com.uuzuche.lib_zxing.activity.CaptureFragment;
import com.uuzuche.lib_zxing.activity.CodeUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class GetDevIpAddrActivity extends CtFragmentActivity {
    private final int qrRequestCode = 11021;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_scan_qrcode_infrared_camera);
        CaptureFragment fragment = new CaptureFragment();
        fragment.setAnalyzeCallback(scanCallback);
        getSupportFragmentManager().beginTransaction().replace(com.lorrazo.qrcode_scan.R.id.fl_zxing_container, fragment).commit();
        CtActEnvHelper.createCtTagUI(this, null, new CtActEnvHelper.OnCtViewUrlExecEvent() {
            @Override
            public boolean doExecUrl(Activity activity, View requestView, String execCmd) {
                return handleUrlCommand(requestView, execCmd);
            }
        });
    }

    private boolean handleUrlCommand(View requestView, String execCmd) {
        // Any command other than setIpAddr returns false so it is left to the default handling.
        if (execCmd.startsWith("cmd://setIpAddr/")) {
            InputIpDialog dialog = new InputIpDialog(this);
            dialog.setOnIpSelectedListener(new InputIpDialog.OnIpSelectedListener() {
                @Override
                public void onIpSelected(InetAddress ipAddr) {
                    // The dialog's address is turned back into text. The screen closes only when
                    // that text is non-empty, otherwise it stays open.
                    String ip = ipAddr.getHostAddress();
                    if (ip != null && ip.length() > 0) {
                        setResult(RESULT_OK, new Intent().putExtra("ipAddress", ip));
                        finish();
                    }
                }
            });
            dialog.show();
        }
        else {
            return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only qrRequestCode results carrying data are decoded. The image path is resolved from
        // the returned Uri.
        if (requestCode == qrRequestCode && data != null) {
            Uri uri = data.getData();
            try {
                /**
                 * 传入需要解析二维码的图片所在地址;
                 * 设置结果回调;
                 */
                String qrImagePath = ImageUriHelper.getPath(this, uri);
                // Decoding a still image reports through scanCallback, so it takes the same
                // success and failure paths as a live scan.
                CodeUtils.analyzeBitmap(qrImagePath, scanCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 二维码解析回调函数
     */
    CodeUtils.AnalyzeCallback scanCallback = new CodeUtils.AnalyzeCallback() {
        @Override
        public void onAnalyzeSuccess(Bitmap bitmap, String result) {
            if (result != null && result.length() > 0) {
                final String[] lines = result.trim().split("\n");
                // The lookup of a host name is network access, which Android forbids on the main
                // thread, so it runs on its own thread and the outcome comes back to the UI thread.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // This is used only as a check that lines[0] is an address. The raw text,
                            // not the parsed value, is returned. A name that cannot be resolved is
                            // reported as an unsupported code.
                            InetAddress ip = InetAddress.getByName(lines[0]);
                            final Intent data = new Intent();
                            data.putExtra("ipAddress", lines[0]);
                            // A single-line code sets no deviceId extra.
                            if (lines.length > 1) {
                                data.putExtra("deviceId", lines[1]);
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setResult(RESULT_OK, data);
                                    finish();
                                }
                            });
                        } catch (UnknownHostException uhex) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(GetDevIpAddrActivity.this, "不支持的二维码", Toast.LENGTH_SHORT).show();
                                    // Scanning resumes on the UI thread with a new fragment, so
                                    // the user can try another code.
                                    showScanner();
                                }
                            });
                        }
                    }
                }.start();
            } else {
                showScanner();
            }
        }
        @Override
        public void onAnalyzeFailed() {
            Toast.makeText(GetDevIpAddrActivity.this, "扫描二维码失败", Toast.LENGTH_SHORT).show();
            showScanner();
        }
    };

    void showScanner() {
        // A new fragment with the same callback replaces the current one in the container, so
        // scanning can run again after a result.
        CaptureFragment fragment = new CaptureFragment();
        fragment.setAnalyzeCallback(scanCallback);
        getSupportFragmentManager().beginTransaction().replace(com.lorrazo.qrcode_scan.R.id.fl_zxing_container, fragment).commit();
    }
}
