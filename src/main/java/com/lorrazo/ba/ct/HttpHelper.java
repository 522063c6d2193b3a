package com.lorrazo.ba.ct;

import android.content.Context;

import com.lorrazo.ba.ctact.CtUrlDataLoader;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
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
            byte[] body = CtUrlDataLoader.encodeForm(postParams).getBytes("UTF-8");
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
            return CtUrlDataLoader.readText(conn);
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
}
