/*
 * Collects a host or IP text from the user in a full-width dialog and hands the resolved
 * InetAddress to a registered listener. onCreate inflates the layout, then initViews binds the
 * views and sizes the window, then setListeners wires the buttons. That order matters because the
 * listeners use the bound fields. Resolution runs on a worker thread, and its outcome is posted
 * back to the UI thread through the edit text. There the listener is called and the dialog closes,
 * or an error toast is shown.
 */
package com.lorrazo.hlth_manage.infrared_camera;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.lorrazo.ba.ct.StringCodec;
import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.hlth_manage.R;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class InputIpDialog extends Dialog {
    private EditText ipEditText;
    private Button okButton;
    private Button cancelButton;

    public InputIpDialog(Context context) {
        super(context, R.style.TimePickTransparentDialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.input_ip_dialog);
        initViews();
        setListeners();
    }

    private void initViews() {
        okButton = (Button) findViewById(R.id.btn_ok);
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        ipEditText = (EditText) findViewById(R.id.editText);

        // Stretches the dialog window to the full display width; the decor padding below then
        // leaves a 20dp margin on the left and on the right.
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams windowAttributes = getWindow().getAttributes();
        windowAttributes.width = display.getWidth();
        getWindow().setAttributes(windowAttributes);

        getWindow().getDecorView().setPadding(StringCodec.dipToPx(getContext(), 20.0F), 0,
                StringCodec.dipToPx(getContext(), 20.0F), 0);
    }

    private void setListeners() {
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Surrounding whitespace is dropped, so a blank input counts as empty and shows
                // the prompt toast without starting a thread.
                final String ip = ipEditText.getText().toString().trim( );
                if (ip.length() > 0) {
                    // InetAddress.getByName may perform a DNS lookup and block, so it runs off the
                    // UI thread; it also accepts host names, not only numeric addresses.
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                InetAddress inetAddress = InetAddress.getByName(ip);
                                // Posting through the view runs the listener call and dismiss on
                                // the UI thread; the listener is optional, and the dialog closes
                                // on success either way.
                                ipEditText.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listener != null) {
                                            listener.onIpSelected(inetAddress);
                                        }
                                        dismiss();
                                    }
                                });
                            } catch (UnknownHostException e) {
                                // On failure the dialog stays open so the user can correct the
                                // text.
                                ipEditText.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        UserApp.showToast(getContext(), "IP地址格式错误");
                                    }
                                });
                            }
                        }
                    }.start();
                } else {
                    UserApp.showToast(getContext(), "请输入IP地址");
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss(); // 点击取消按钮时关闭对话框
            }
        });
    }

    /**
     * Set through setOnIpSelectedListener and may stay null, in which case a successful lookup
     * only closes the dialog.
     */
    OnIpSelectedListener listener;

    public void setOnIpSelectedListener(OnIpSelectedListener listener) {
        this.listener = listener;
    }

    public interface OnIpSelectedListener {
        void onIpSelected(InetAddress remoteAddress);
    }
}
