/*
 * Sends one local file, named by a path or a content Uri, to a server as a multipart/form-data
 * POST and parses the reply text as a JSON object. The init methods fill the inherited request
 * fields through setup, pick the file source and call refreshData; doGetCtData then opens the
 * file, calls upload and closes the stream whether or not the upload succeeded. Failures are
 * returned as the Exception object instead of being thrown, so doGetCtData yields either a
 * JSONObject or an Exception.
 */
package com.lorrazo.ba.ctact;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.Map;

/**
 * Uploads one file (path or content Uri) as a multipart/form-data POST with the part "file";
 * the reply is parsed like any loader reply. init/initUri start the upload at once.
 */
public class CtWebUploader extends CtUrlDataLoader {

    public String filePath;
    public Uri fileUri;

    public CtWebUploader() {
        loadingMessage = "正在上传...";
    }

    /** params (may be null) are sent as extra form fields before the file. */
    public void init(Activity act, OnCtDataEvent evt, String uploadUrl, Map<String, ?> params, String filePath) {
        setup(act, evt, uploadUrl, params);
        this.filePath = filePath;
        // Clearing the other source matters when an instance is reused, because doGetCtData checks
        // fileUri first.
        this.fileUri = null;
        refreshData();
    }

    public void initUri(Activity act, OnCtDataEvent evt, String uploadUrl, Map<String, ?> params, Uri uri) {
        setup(act, evt, uploadUrl, params);
        this.filePath = null;
        this.fileUri = uri;
        refreshData();
    }

    private void setup(Activity act, OnCtDataEvent evt, String uploadUrl, Map<String, ?> params) {
        init(act, 1);
        ctDataEvt = evt;
        custDataUrl = uploadUrl;
        postParams = params;
    }

    @Override
    public Object doGetCtData() {
        try {
            String url = resolveUrl(getDataUrl());
            requestUrl = url;
            String fileName;
            InputStream in;
            if (fileUri != null) {
                // The name only labels the part; the bytes come from the content resolver, and a
                // null stream from openInputStream is turned into an IOException.
                fileName = getUriFileName(fileUri);
                in = theCtx.getContentResolver().openInputStream(fileUri);
                if (in == null)
                    throw new IOException("无法读取文件：" + fileUri);
            } else {
                File f = new File(filePath);
                fileName = f.getName();
                in = new FileInputStream(f);
            }
            try {
                // The reply must be a JSON object; otherwise the JSONException is caught below and
                // returned like any other failure.
                return new JSONObject(upload(url, fileName, in));
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return e;
        }
    }

    protected String upload(String url, String fileName, InputStream in) throws IOException {
        // Each part starts with "--" plus this boundary, and the body ends with it plus "--", as
        // multipart/form-data requires; the current time makes it differ between uploads.
        String boundary = "----CtWebUploader" + System.currentTimeMillis();
        HttpURLConnection conn = openConnection(url);
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Chunked streaming sends the body in 8 KB chunks as it is written, so the file is
            // never held whole in memory and no Content-Length has to be known.
            conn.setChunkedStreamingMode(8192);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            OutputStream os = conn.getOutputStream();
            if (postParams != null) {
                // Raw iteration because the map's value type is a wildcard; each entry becomes a
                // text field whose value is toString() of the value, or empty for a null value.
                for (Object o : postParams.entrySet()) {
                    Map.Entry e = (Map.Entry) o;
                    String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                            + e.getKey() + "\"\r\n\r\n";
                    os.write(head.getBytes("UTF-8"));
                    os.write((e.getValue() == null ? "" : e.getValue().toString()).getBytes("UTF-8"));
                    os.write("\r\n".getBytes("UTF-8"));
                }
            }
            // Guessed from the file extension only, for example "photo.jpg" gives image/jpeg;
            // unknown extensions are sent as application/octet-stream.
            String type = URLConnection.guessContentTypeFromName(fileName);
            if (type == null)
                type = "application/octet-stream";
            String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                    + fileName + "\"\r\nContent-Type: " + type + "\r\n\r\n";
            os.write(head.getBytes("UTF-8"));
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0)
                os.write(buf, 0, n);
            // Closing boundary; the output stream is closed before readReply so the request body
            // is complete.
            os.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
            os.close();
            return readReply(conn);
        } finally {
            conn.disconnect();
            currentConn = null;
        }
    }

    private String getUriFileName(Uri uri) {
        String name = null;
        // Only content Uris are asked for a display name; for other schemes, or when the query
        // gives none, the last path segment is used, and "file" if even that is null.
        if ("content".equals(uri.getScheme())) {
            Cursor c = theCtx.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst())
                        name = c.getString(0);
                } finally {
                    c.close();
                }
            }
        }
        if (name == null || name.length() == 0)
            name = uri.getLastPathSegment();
        return name != null ? name : "file";
    }
}
