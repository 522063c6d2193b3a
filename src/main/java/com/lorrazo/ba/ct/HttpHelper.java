package com.lorrazo.ba.ct;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Plain HTTP requests outside the data loaders.
 */
public class HttpHelper {

    /** Option: "1" returns the open connection instead of the reply text. */
    public static final String OPT_NEED_HTTP_CONN = "RESPONSE.NEED_HTTP_CONN";

    /**
     * Requests url: GET, or a form POST of postParams when they are given. With the option
     * RESPONSE.NEED_HTTP_CONN = "1" the connected HttpURLConnection is returned (null when the
     * server answers with an HTTP error), so the caller reads the stream and disconnects;
     * otherwise the reply text is returned. followRedirects is set on the connection.
     */
    public static Object openConnection(String url, Map postParams, Map<String, Object> options, Context ctx,
                                        boolean followRedirects) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(60000);
        conn.setUseCaches(false);
        conn.setInstanceFollowRedirects(followRedirects);
        if (postParams != null) {
            byte[] body = encodeForm(postParams).getBytes("UTF-8");
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream os = conn.getOutputStream();
            os.write(body);
            os.close();
        }
        int code = conn.getResponseCode();
        boolean needConn = options != null && "1".equals(StringCodec.toStr(options.get(OPT_NEED_HTTP_CONN)));
        if (code < 200 || code >= 300) {
            conn.disconnect();
            if (needConn)
                return null;
            throw new IOException("服务器错误(HTTP " + code + ")");
        }
        if (needConn)
            return conn;
        try {
            return readText(conn);
        } finally {
            closeConnection(conn);
        }
    }

    /** Closes the reply stream and disconnects. */
    public static void closeConnection(HttpURLConnection conn) {
        if (conn == null)
            return;
        try {
            conn.getInputStream().close();
        } catch (IOException e) {
            // already closed or never opened
        }
        conn.disconnect();
    }

    private static String readText(HttpURLConnection conn) throws IOException {
        String charset = "UTF-8";
        String type = conn.getContentType();
        if (type != null) {
            int idx = type.toLowerCase().indexOf("charset=");
            if (idx >= 0)
                charset = type.substring(idx + 8).replace("\"", "").split(";")[0].trim();
        }
        InputStream is = conn.getInputStream();
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0)
                bos.write(buf, 0, n);
            return bos.toString(charset);
        } finally {
            is.close();
        }
    }

    private static String encodeForm(Map params) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Object o : params.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            if (sb.length() > 0)
                sb.append('&');
            sb.append(URLEncoder.encode(StringCodec.toStr(e.getKey()), "UTF-8"));
            sb.append('=');
            sb.append(URLEncoder.encode(StringCodec.toStr(e.getValue()), "UTF-8"));
        }
        return sb.toString();
    }
}
