/*
 * Opens a remote PDF, downloading it first when no copy exists under the hjjk folder of external
 * storage. start checks that the target path resolves inside that folder, then either opens the
 * file at once or shows a progress dialog and starts a background thread. The thread streams the
 * response into the local file in 1 KB chunks and reaches the UI only through handler messages: 1
 * for progress, 2 for completion, 3 for an I/O failure, 4 for errorMessage and 5 when no
 * connection is returned. The dialog's cancel button sets cancelled, which the loop checks after
 * each chunk.
 */
package com.lorrazo.hlth_manage.hlth_records;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;

import com.lorrazo.ba.ct.HttpHelper;
import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.util.CtRuntimeException;
import com.lorrazo.book.PDFViewActivity;
import com.lorrazo.common.ui.TextProgressBar;
import com.lorrazo.hlth_manage.R;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

public class PdfDownloader {

    /**
     * Fixed at class load; every localFilePath is this folder followed by the given fileName.
     */
    private static final String downloadDir = Environment.getExternalStorageDirectory().getPath()
            + "/hjjk/";
    private Dialog progressDialog;
    private TextProgressBar progressBar;
    // update progressBar
    private int progress;

    private Thread downloadThread;
    private Context context;
    private String confirmMessage = "下载该文件？";

    private String fileName;
    /**
     * Written by the cancel button on the UI thread and read by the download loop; nothing sets it
     * back to false.
     */
    private boolean cancelled = false;
    private String localFilePath = ""; //pdf本地存放路径
    private String remoteUrl = ""; //传入进来的pdf路径
    private String fileType;
    /**
     * Set when the server sends no content length; it switches progress from a percentage to a
     * byte count.
     */
    private boolean unknownLength = false;

    /**
     * @param context   上下文对象
     * @param url       下载路径
     * @param fileName  保存文件名
     * @param isFullUrl 是否完整路径还是拼装后的路径
     */
    public PdfDownloader(Context context, String url, String fileName, String fileType, boolean isFullUrl) {
        this.context = context;
        this.fileName = fileName;
        this.fileType = fileType;
        this.localFilePath = PdfDownloader.downloadDir + this.fileName;
        if (isFullUrl) {
            this.remoteUrl = url;
        } else {
            // A relative url is appended to the server base URL.
            this.remoteUrl = UserApp.getServerUrl() + url;
        }
    }
    public void start() {
        openOrDownload();
    }
    /**
     * 决定打开PDF，还是下载它
     */
    private void openOrDownload() {
        File fileCheck = new File(localFilePath);

        if (!isInDownloadDir(fileCheck)) {
            UserApp.showToast("对不起，文件下载失败");
            return;
        }

        // An existing file is opened as it is, with no size or freshness check.
        if (fileCheck.exists())
            openPdf();
        else
            showDownloadDialog();
    }

    private boolean isInDownloadDir(File file) {
        try {
            // The separator is appended so that a sibling folder whose name merely starts with the
            // same letters does not pass; canonical paths resolve any .. segments in fileName
            // first, so a name such as ../x.pdf lands outside and gets the failure toast.
            String base = new File(downloadDir).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private void showDownloadDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("文件下载中.....");

        final LayoutInflater inflater = LayoutInflater.from(context);

        View v = inflater.inflate(R.layout.progress_updatesoft, null);

        progressBar = (TextProgressBar) v
                .findViewById(R.id.update_progress);
        builder.setView(v);

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Dismissing only hides the dialog; the thread stops after its current chunk when
                // it sees this flag and then deletes the partial file.
                cancelled = true;
            }
        });

        progressDialog = builder.create();
        progressDialog.show();

        // Started after show() so that progressDialog and progressBar are set before the first
        // message reaches the handler.
        startDownloadThread();

    }

    // log or show information
    String errorMessage = "";

    private void startDownloadThread() {
        downloadThread = new Thread(downloadRunnable);
        downloadThread.start();
    }

    /**
     * download pdf file from url to sdcard
     */

    private Runnable downloadRunnable = new Runnable() {
        @Override
        public void run() {
            HttpURLConnection conn = null;
            FileOutputStream fos = null;
            try {

                UserApp.log("url download file: " + remoteUrl);
                Map<String, Object> cacOpt = new HashMap<String, Object>();
                cacOpt.put("RESPONSE.NEED_HTTP_CONN", "1");

                conn = (HttpURLConnection) HttpHelper.openConnection(remoteUrl, null, cacOpt, UserApp.getInstance(), true);

                // A null connection becomes a CtRuntimeException, which the catch below turns into
                // message 5.
                if (conn == null)
                    throw new CtRuntimeException("下载文件内容失败");

                int totalFileLength = conn.getContentLength();
                InputStream is = conn.getInputStream();

                // An unknown size only warns through message 4 and the download carries on, unlike
                // the unwritable-folder case below, which returns.
                if (totalFileLength < 0) {
                    unknownLength = true;
                    errorMessage = "服务器未返回文件大小，但能继续下载，请耐心等待...";
                    handler.sendEmptyMessage(4);
                }

                //如果文件配置路径的父目录不存在，那么创建之
                File realDir = new File(UserApp.getDataPath() + "/");
                if(!realDir.exists()){
                    realDir.mkdirs();
                }
                //可写性判断
                if (!realDir.canWrite()) {
                    errorMessage = "存储卡不可写,请检查存储卡权限!\r\n" + UserApp.getDataPath() + "/";
                    handler.sendEmptyMessage(4);
                    // Returning here writes no file and leaves the connection to the finally
                    // block.
                    return;
                }

                File baseDir = new File(downloadDir);
                if (!baseDir.exists()) {
                    // mkdirs results are ignored; a folder that could not be made shows up as an
                    // IOException from FileOutputStream, handled as message 3.
                    baseDir.mkdirs();
                }

                // 保存文件
                fos = new FileOutputStream(new File(
                        localFilePath));

                byte[] buf = new byte[1024];
                int len = 0;
                int downloaded = 0;
                // rar and zip files are not read, so the loop ends on its first pass for them
                do {
                    if (!fileType.toLowerCase().equals("rar") && !fileType.toLowerCase().equals("zip")) {
                        try {
                            len = is.read(buf);
                        } catch (EOFException ex) {
                            ex.printStackTrace();
                            len = 0;
                        }
                    }
                    if (len > 0)
                        downloaded += len;
                    // without a known size the byte count is shown instead of a percentage
                    progress = unknownLength ? downloaded : (int) ((float) downloaded / (float) totalFileLength * 100f);
                    // Progress is computed in float so that, say, 512 of 2048 bytes gives 25
                    // rather than 0 from integer division.
                    handler.sendEmptyMessage(1);
                    // End of stream, or no read at all for rar and zip, posts message 2, which
                    // dismisses the dialog and opens the file.
                    if (len <= 0) {
                        handler.sendEmptyMessage(2);
                        break;
                    }

                    if (!fileType.toLowerCase().equals("rar") && !fileType.toLowerCase().equals("zip")) {
                        fos.write(buf, 0, len);
                    }
                } while (!cancelled);
                // Leaving the loop through cancelled skips message 2, so nothing is opened.
                fos.close();
                // The partial file is removed so that the next start does not find it and open it
                // as if complete.
                if (cancelled) new File(localFilePath).delete();
                is.close();

            } catch (final MalformedURLException e) {
                e.printStackTrace();
                progressDialog.dismiss();
                handler.sendEmptyMessage(3);
            } catch (final IOException e) {
                e.printStackTrace();
                progressDialog.dismiss();
                handler.sendEmptyMessage(3);

                // 如果下载失败，删除本地文件
                File file = new File(localFilePath);
                if (file.exists())
                    file.delete();

            } catch (CtRuntimeException e) {
                e.printStackTrace();
                progressDialog.dismiss();
                handler.sendEmptyMessage(5);
            } finally {
                // Closed here too, for a read or write that failed halfway.
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                    HttpHelper.closeConnection(conn);
                }

            }
        }
    };

    /**
     * Created without a Looper argument, so it binds to the thread that constructs the downloader
     * and runs handleMessage there; the worker thread touches views only through these messages.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // progress
                case 1:
                    // With an unknown size, progress holds bytes, so 5120 bytes shows as 5K while
                    // the bar stays full.
                    if (unknownLength) {
                        progressBar.setText("已下载" + progress / 1024 + "K");
                        progressBar.setProgress(100);
                        progressBar.invalidate();
                    } else {
                        progressBar.setText(progress);
                        progressBar.setProgress(progress);
                    }
                    break;
                // download ok,open it later
                case 2:
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    openPdf();
                    break;
                case 3:
                    UserApp.showToast("对不起，文件下载失败");
                    break;
                case 4:
                    UserApp.showToast(errorMessage);
                    break;
                case 5:
                    UserApp.showToast("文件不存在,可能原轻讯已被删除");
                    break;
            }
        }
    };

    private void openPdf() {
        // Only fileName travels in the intent, under the pdfName key, not localFilePath.
        Intent intent = new Intent(this.context, PDFViewActivity.class);
        intent.putExtra("pdfName", fileName);
        this.context.startActivity(intent);
    }
}
