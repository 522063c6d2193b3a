/*
 * Connects over TCP to an infrared camera at the IP address passed in the intent (port 8000),
 * sends it text commands and receives a stream of tagged messages. A connect thread opens the
 * socket and starts a ReceiveThread: "img" payloads go into the PicturePlayerView queue, and "file
 * " payloads are written under external storage and recorded in fileList. Outgoing commands go
 * through a single-thread executor, so they are written one at a time in the order they were
 * queued. The UI thread, the connect thread, the executor and the receiver all share connected,
 * socket and outputStream. On an I/O failure the socket is closed and, while the screen is active,
 * a reconnect dialog is offered. confirm hands fileList back to the caller as the activity result.
 */
package com.lorrazo.hlth_manage.infrared_camera;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.common.ui.HorizontalListView;
import com.lorrazo.hlth_manage.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class InfraredControlActivity extends Activity {
    PicturePlayerView playerView;
    private SeekBar qualitySeekBar;
    TextView qualityText;
    HorizontalListView poseList;
    PoseAdapter poseAdapter;
    private String ipAddress;
    /**
     * Set by the connect thread from the socket and used by both send methods; each write wraps it
     * in a new DataOutputStream.
     */
    private OutputStream outputStream = null;
    private Socket socket = null;
    private Dialog reconnectDialog;
    private ProgressDialog saveProgressDialog;
    /**
     * Set true once the socket opens and cleared by a send or the receiver after an I/O failure;
     * senders check it together with the socket state before writing.
     */
    private boolean connected = false;
    /**
     * Each entry maps "keyName" to a shared base name, plus "imgPath" and/or "datPath". The
     * receiver thread fills it through addFileEntry, and confirm returns it.
     */
    public ArrayList<Map<String,String>> fileList = new ArrayList<>();
    // 界面未结束时才弹出重连对话框
    boolean active = true;
    // 指令按顺序逐条写入
    private final ExecutorService sender = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_infrared);
        playerView = (PicturePlayerView) findViewById(R.id.playerView);
        qualitySeekBar = (SeekBar) findViewById(R.id.seekbar);
        qualityText = (TextView) findViewById(R.id.text);
        poseList = (HorizontalListView) findViewById(R.id.hlistview);

        // May be null; connect then only shows a toast and opens nothing.
        ipAddress = getIntent().getStringExtra("ipAddress");
        // connect only starts a background thread and returns before the socket exists, so the
        // listeners below check connected before they send anything.
        connect(); // 连接红外相机

        // Built once and reused; showReconnectDialog shows it only when it is not already showing
        // and the screen is still active.
        reconnectDialog = UserApp.createDialogBuilder(this).setTitle("提示")
                .setMessage("已与红外摄像断开连接，请重新连接")
                .setPositiveButton("重新连接", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        connect();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel leaves through onBackPressed, which also closes the socket.
                        onBackPressed();
                    }
                })
                .create();

        saveProgressDialog = UserApp.getInstance().createProgressDialog(this);
        saveProgressDialog.setMessage("正在保存文件，请不要进行其他操作");
        qualitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label updates even while offline, but the command is only queued when
                // connected with an open socket; for example, progress 40 queues "cmd img quality
                // 40".
                if (connected && socket != null && !socket.isClosed()){
                    send("cmd img quality " + progress);
                }
                qualityText.setText("预览质量：" + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        poseAdapter = new PoseAdapter(this);
        poseList.setAdapter(poseAdapter);
        poseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The highlight moves whatever the connection state; tapping the third item while
                // connected queues "cmd show pose 2".
                poseAdapter.setSelectedIndex(position);
                poseAdapter.notifyDataSetChanged();
                if (connected && socket != null && !socket.isClosed()){
                    send("cmd show pose " + position);
                    UserApp.showToast(InfraredControlActivity.this, "已发送姿势提示信息");
                }
            }
        });
    }

    /**
     * 连接IP地址
     */
    public void connect(){
        if(this.ipAddress == null){
            Toast.makeText(this, "IP地址不能为空", Toast.LENGTH_SHORT).show();
            return;
        }

        new Thread(){
            public void run() {
                super.run();
                // Checked on the new thread, so pressing reconnect while a live socket exists
                // opens no second connection.
                if(!connected || socket == null || socket.isClosed()){
                    try {
                        // Blocks this worker thread until the TCP connect succeeds or throws.
                        socket = new Socket(ipAddress, 8000);
                        if(socket != null){
                            connected = true;
                        }
                        // The output stream is stored before the receiver starts; the receiver
                        // keeps its own reference to this socket and its input stream.
                        outputStream = socket.getOutputStream();
                        new ReceiveThread(socket, socket.getInputStream()).start();

                    } catch (final IOException e) {
                        // The failure arrives on a worker thread, so the dialog is posted to the
                        // UI thread through the view. A fresh dialog is built for each failure,
                        // with the same reconnect and cancel choices.
                        playerView.post(new Runnable() {
                            @Override
                            public void run() {
                                UserApp.createDialogBuilder(InfraredControlActivity.this).setTitle("提示")
                                        .setMessage("与红外摄像连接失败：" + e.getMessage())
                                        .setPositiveButton("重新连接", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                connect();
                                            }
                                        })
                                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                onBackPressed();
                                            }
                                        })
                                        .create().show();
                            }
                        });
                    }
                }
            }
        }.start();
    }

    /**
     * Entry point for layout click handlers: the view's String tag is the command text, and views
     * without a String tag are ignored. The text is written with writeUTF, which sends a two-byte
     * big-endian length followed by modified UTF-8 bytes.
     */
    public void send(View v){
        if(v.getTag() == null || !(v.getTag() instanceof String)) return;
        final String tag = (String)v.getTag();
        sender.execute(new Runnable(){
            @Override
            public void run() {
                // Rechecked when the task runs on the executor thread, because the connection may
                // have dropped between queueing and running.
                if(!connected || socket == null || socket.isClosed()) return;
                try{
                    DataOutputStream out = new DataOutputStream(outputStream);
                    out.writeUTF(tag);
                    out.flush();
                } catch (IOException e){
                    e.printStackTrace();
                    try{
                        outputStream.close();
                        socket.close();
                    } catch (Exception e1){
                        e1.printStackTrace();
                    }
                    // After a failed write the stream and socket are closed and the connection is
                    // marked down before reconnect is offered.
                    connected = false;
                    showReconnectDialog();
                }
            }
        });
        // Shown as soon as the command is queued, before the executor has written it.
        UserApp.showToast(this, "已发送指令");
    }

    /**
     * Same framing and checks as send(View), for commands built in code. Here the reconnect dialog
     * is requested inside the try, after both closes.
     */
    public void send(final String tag){
        sender.execute(new Runnable(){
            @Override
            public void run() {
                if(!connected || socket == null || socket.isClosed()) return;
                try{
                    DataOutputStream out = new DataOutputStream(outputStream);
                    out.writeUTF(tag);
                    out.flush();
                } catch (IOException e){
                    e.printStackTrace();
                    try{
                        outputStream.close();
                        socket.close();
                        showReconnectDialog();
                    } catch (Exception e1){
                        e1.printStackTrace();
                    }
                    connected = false;
                }
            }
        });
    }

    /**
     * Reads messages from a single socket until that socket closes or a read fails, dispatching
     * each one by its tag prefix.
     */
    class ReceiveThread extends Thread{
        private InputStream input;
        private Socket socket;
        /**
         * Chooses the framing. When true, tags are read with readUTF and lengths with a big-endian
         * readInt. When false (the default), the tag and each payload carry a 4-byte little-endian
         * length prefix.
         */
        boolean textFraming = false;
        public ReceiveThread(Socket socket, InputStream input){
            this.socket = socket;
            this.input = input;
        }

        @Override
        public void run() {
            try {
                // Reused for every little-endian length prefix.
                byte[] len = new byte[4];
                // Playback starts before the first read, so frames are drawn as they arrive.
                playerView.startPlayback();
                while (!socket.isClosed()){
                    if(this.textFraming){
                        int length;
                        DataInputStream dataInput = new DataInputStream(input);
                        String tag = dataInput.readUTF();
                        // "cmd" tags carry no payload and are consumed without any action.
                        if(tag.startsWith("cmd")){

                        } else if(tag.startsWith("img")){
                            length = dataInput.readInt();
                            byte[] data = new byte[length];
                            readFully(dataInput, data);
                            // addFrame drops the frame if the player's queue is already full.
                            playerView.addFrame(data);
                        } else if (tag.startsWith("file ")) {
                            // The name is everything after "file "; an empty name becomes "hlth_"
                            // followed by the current time in milliseconds.
                            String fileName = tag.substring(5);
                            if (fileName.length() == 0){
                                fileName = "hlth_" + System.currentTimeMillis();
                            }
                            final String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + fileName;
                            // The payload is read before the path check, so a skipped file still
                            // leaves the stream positioned at the next message.
                            length = dataInput.readInt();
                            byte[] data = new byte[length];
                            readFully(dataInput, data);
                            // Both paths are canonicalised first, so a name such as "../x"
                            // resolves outside the storage folder and is skipped.
                            if (!isInsideFolder(Environment.getExternalStorageDirectory().getAbsolutePath(), filePath)) {
                                continue;
                            }
                            File file = new File(filePath);
                            if(file.exists()){
                                file.delete();
                            }
                            try (FileOutputStream fileOut = new FileOutputStream(file)) {
                                fileOut.write(data);
                                fileOut.flush();
                                // The toast is posted to the UI thread through the view.
                                playerView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(InfraredControlActivity.this, "文件已保存到" + filePath, Toast.LENGTH_LONG).show();
                                    }
                                });

                            } catch (final FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (final IOException e) {
                                e.printStackTrace();
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // 获取数据包的实际长度
                        readFully(input, len);
                        // Little-endian decode; for example, the bytes 10 00 00 00 give a size of
                        // 16.
                        int size = readIntLe(len, 0);
                        // 获取完整的数据包
                        byte[] frame = new byte[size];
                        readFully(input, frame);

                        // The whole frame is the tag text. An "img" or "file " tag is followed by
                        // a second length-prefixed payload.
                        final String tag = new String(frame, "UTF-8");
                        if(tag.startsWith("cmd")){

                        } else if(tag.startsWith("img")){
                            readFully(input, len);
                            size = readIntLe(len, 0);
                            byte[] data = new byte[size];
                            readFully(input, data);
                            playerView.addFrame(data);
                        } else if (tag.startsWith("file ")) {
                            // The dialog covers the whole save, and each way out of this branch
                            // hides it, including the skip below.
                            showSaveProgress();
                            String fileName = tag.substring(5);
                            if (fileName.length() == 0){
                                fileName = "hlth_" + System.currentTimeMillis();
                            }
                            // Creates the temp folder if needed and appends the name; returns an
                            // empty string if that throws.
                            String filePath = getTempFilePath(fileName);
                            readFully(input, len);
                            size = readIntLe(len, 0);
                            byte[] data = new byte[size];
                            readFully(input, data);
                            // With a null key the folder path itself is returned, and it serves as
                            // the root the file must stay inside.
                            if (!isInsideFolder(getTempFilePath(null), filePath)) {
                                hideSaveProgress();
                                continue;
                            }
                            File file = new File(filePath);
                            if(file.exists()){
                                file.delete();
                            }
                            try (FileOutputStream fileOut = new FileOutputStream(file)) {
                                fileOut.write(data);
                                fileOut.flush();
                                // Only a file that was written is handed back.
                                addFileEntry(fileName, filePath);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                            hideSaveProgress();
                        }
                    }
                }
            } catch (IOException e){
                // Also reached through the EOFException from readFully when the camera closes the
                // stream. The streams are closed, reconnect is offered, the connection is marked
                // down, and stopPlayback waits for the draw thread to end.
                e.printStackTrace();
                try{
                    input.close();
                    socket.close();
                    showReconnectDialog();
                } catch (Exception e1){
                    e1.printStackTrace();
                }
                connected = false;
                playerView.stopPlayback();
            } catch (Exception e){
                // Any other exception is only printed, and the loop ends without changing
                // connected.
                e.printStackTrace();
            }
            // Runs on every exit, so a save cut short does not leave the progress dialog on
            // screen.
            hideSaveProgress();
        }

        /**
         * Loops because read may return fewer bytes than asked. A -1 before the buffer is full
         * throws EOFException, and an empty buffer returns at once; the result is true whenever it
         * returns.
         */
        private boolean readFully(InputStream in, byte[] b) throws IOException {
            int n = 0;
            int len = b.length;
            while (n < len) {
                int count = in.read(b, n, len - n);
                if (count < 0) throw new java.io.EOFException();
                n += count;
            }
            return true;
        }
    }

    /**
     * Safe to call from any thread. The condition is tested on the caller's thread to avoid
     * posting needlessly, then again on the UI thread because state may change in between.
     */
    void showReconnectDialog(){
        if(reconnectDialog != null && !reconnectDialog.isShowing() && active){
            runOnUiThread(new Runnable(){
                public void run(){
                    if(reconnectDialog != null && !reconnectDialog.isShowing() && active)
                        reconnectDialog.show();
                }
            });
        }
    }

    /**
     * Same double check as showReconnectDialog, so repeated calls while a save is running show the
     * dialog only once.
     */
    void showSaveProgress(){
        if(saveProgressDialog != null && !saveProgressDialog.isShowing()){
            runOnUiThread(new Runnable(){
                public void run(){
                    if(saveProgressDialog != null && !saveProgressDialog.isShowing())
                        saveProgressDialog.show();
                }
            });
        }
    }

    /**
     * Uses hide rather than dismiss, so the same dialog can be shown again for the next file.
     */
    void hideSaveProgress(){
        // Posted even while the dialog is not showing yet: a show posted just before runs first.
        if(saveProgressDialog != null){
            runOnUiThread(new Runnable(){
                public void run(){
                    if(saveProgressDialog != null && saveProgressDialog.isShowing())
                        saveProgressDialog.hide();
                }
            });
        }
    }
    /** 用来获取int的数值 */
    public static int readIntLe(byte[] b, int off){
        // Byte off is the lowest byte, and each shifted byte is masked to discard sign extension.
        // For example, FF 00 00 00 gives 255 and FF FF FF FF gives -1. Four bytes from off are
        // needed.
        return b[off] & 0xFF | (b[++off] << 8) & 0xFF00
                | (b[++off] << 16) & 0xFF0000 | (b[++off] << 24) & 0xFF000000;
    }

    @Override
    public void onBackPressed() {
        // The default handling finishes the activity, which clears active, so the read failure
        // caused by closing the socket below does not bring up the reconnect dialog.
        super.onBackPressed();
        if(socket != null) {
            try {
                outputStream.close();
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void finish() {
        // Cleared before finishing, so late failures on background threads no longer show the
        // reconnect dialog.
        active = false;
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // However the screen ends, its connection and its threads end with it.
        active = false;
        // The executor stops accepting new tasks; tasks already queued may still run and will find
        // the socket closed.
        sender.shutdown();
        if(socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
        System.gc();
    }

    public void confirm(View v){
        // 通过intent回传文件列表
        Intent intent = new Intent();
        // 接收线程同时可能加入文件
        synchronized (this) {
            // An ArrayList of HashMap is Serializable, so the list travels as a Serializable extra
            // under "FILES". Holding the lock keeps addFileEntry, which synchronizes on the same
            // object, from changing the list mid-copy.
            intent.putExtra("FILES", this.fileList);
            this.setResult(Activity.RESULT_OK, intent);
            this.finish();
        }

        // The connection is closed after the result is set, so the receiver's pending read ends
        // with an exception.
        if(socket != null) {
            try {
                outputStream.close();
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    //获取临时文件的保存路径
    private String getTempFilePath(String fileNameKey){
        // An empty string is returned if building the path throws.
        String tmpFilePath = "";
        try{
            //目录不存在时创建
            tmpFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/hjjk/tempFile";
            File saveFile = new File(tmpFilePath);
            if(!saveFile.exists()){
                saveFile.mkdirs();
            }
            //拼接文件名
            if(fileNameKey != null && fileNameKey.length()>0){
                tmpFilePath = tmpFilePath +"/"+fileNameKey;
            }
        }catch(Exception ex){
            tmpFilePath = "";
        }
        return tmpFilePath;
    }
    //判断文件路径是否位于指定目录内
    private static boolean isInsideFolder(String folderPath, String filePath){
        try{
            String base = new File(folderPath).getCanonicalPath();
            String target = new File(filePath).getCanonicalPath();
            // The trailing separator stops a sibling such as ".../tempFile2/x" from matching
            // ".../tempFile"; the folder itself does not count as inside.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        }catch(IOException ex){
            // A path that cannot be canonicalised is treated as outside.
            return false;
        }
    }
    //加入或者替换文件列表
    private synchronized void addFileEntry(String fileKey, String filePath){
        boolean isFind = false;
        String fileNameKey = "";
        //处理文件名，只针对部分类型处理
        if((fileKey.endsWith(".jpg")) || (fileKey.endsWith(".dat"))){
            fileNameKey = fileKey.substring(0,fileKey.length()-4);
        }
        if(fileKey.endsWith("_big.jpg")){
            fileNameKey = fileKey.substring(0,fileKey.length()-8);
        }
        // Only the first entry with the same key is updated, and a later file of the same type
        // replaces that entry's path.
        for(Map<String,String> fileMap:this.fileList){
            if(fileNameKey.equals(fileMap.get("keyName"))){
                isFind = true;
                if(fileKey.endsWith(".jpg")){
                    fileMap.put("imgPath",filePath);
                }
                if(fileKey.endsWith(".dat")){
                    fileMap.put("datPath",filePath);
                }
                break;
            }
        }
        // A new entry is added even when the name has neither ending; it then holds only its key.
        if(!isFind){
            Map<String,String> fileMap = new HashMap();
            fileMap.put("keyName",fileNameKey);
            if(fileKey.endsWith(".jpg")){
                fileMap.put("imgPath",filePath);
            }
            if(fileKey.endsWith(".dat")){
                fileMap.put("datPath",filePath);
            }
            this.fileList.add(fileMap);
        }
    }
}
