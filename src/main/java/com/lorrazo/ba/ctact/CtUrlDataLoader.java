package com.lorrazo.ba.ctact;

import com.lorrazo.ba.ct.UserApp;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Loads a JSON reply from custDataUrl: GET, or a form POST of postParams when set.
 */
public class CtUrlDataLoader extends CtDataLoader {

    public String custDataUrl;
    /** The request carries the app's server session (where verification codes are kept). */
    public boolean needVerifyCode = false;
    /** Form fields; when set the request is a POST. */
    public Map postParams;

    /** False for refreshData: the cache is not read (a fresh reply is still stored). */
    protected boolean readCache = true;
    protected volatile HttpURLConnection currentConn;

    /** Session cookie shared by the requests that need verification. */
    private static String sessionCookie;

    /** Reloads, ignoring any cached reply. */
    public void refreshData() {
        readCache = false;
        startLoading();
    }

    @Override
    public void loadData() {
        readCache = true;
        startLoading();
    }

    /** The request URL before resolution; subclasses build their own. */
    protected String getDataUrl() {
        return custDataUrl;
    }

    @Override
    public Object doGetCtData() {
        try {
            String url = resolveUrl(getDataUrl());
            if (url == null || url.length() == 0)
                return new IOException("没有设置数据网址");
            requestUrl = url;
            String body = postParams != null ? encodeForm(postParams) : null;
            String cacheKey = url + "\n" + (body != null ? body : "");
            if (cacheExpireTm > 0 && readCache) {
                String text = getCachedText(cacheKey);
                if (text != null) {
                    replyFromCache = true;
                    return new JSONObject(text);
                }
            }
            String text = fetchText(url, body);
            JSONObject obj = new JSONObject(text);
            if (cacheExpireTm > 0) {
                String code = getJSONString(obj, "resultCode");
                if (code.length() == 0 || code.equals("0"))
                    putCachedText(cacheKey, url, getJSONString(obj, "CV_CELLVIEWNAME"), text, cacheExpireTm);
            }
            return obj;
        } catch (Exception e) {
            return e;
        }
    }

    /** GET (body null) or form POST; returns the reply text. */
    protected String fetchText(String url, String body) throws IOException {
        HttpURLConnection conn = openConnection(url);
        try {
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                byte[] bytes = body.getBytes("UTF-8");
                conn.setFixedLengthStreamingMode(bytes.length);
                OutputStream os = conn.getOutputStream();
                os.write(bytes);
                os.close();
            }
            return readReply(conn);
        } finally {
            conn.disconnect();
            currentConn = null;
        }
    }

    protected HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(toAsciiUrl(url)).openConnection();
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(60000);
        conn.setUseCaches(false);
        // every request belongs to the session that the last verified request (login) opened
        String cookie = sessionCookie;
        if (cookie != null)
            conn.setRequestProperty("Cookie", cookie);
        currentConn = conn;
        return conn;
    }

    /** Percent-encodes (UTF-8) the characters a URL can't carry as they are; %xx stays as it is. */
    public static String toAsciiUrl(String url) {
        StringBuilder sb = new StringBuilder();
        for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if (c > 32 && c < 127 && "\"<>\\^`{|}".indexOf(c) < 0)
                sb.append((char) c);
            else
                sb.append(String.format("%%%02X", c));
        }
        return sb.toString();
    }

    /** Checks the HTTP status and reads the reply as text (UTF-8 unless the reply names a charset). */
    protected String readReply(HttpURLConnection conn) throws IOException {
        int code = conn.getResponseCode();
        if (needVerifyCode)
            saveSessionCookie(conn);
        if (code < 200 || code >= 300)
            throw new IOException("服务器错误(HTTP " + code + ")");
        return readText(conn).trim();
    }

    /** The reply as text, UTF-8 unless the reply names a charset. */
    public static String readText(HttpURLConnection conn) throws IOException {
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

    private static void saveSessionCookie(HttpURLConnection conn) {
        List<String> cookies = conn.getHeaderFields().get("Set-Cookie");
        if (cookies == null || cookies.isEmpty())
            return;
        StringBuilder sb = new StringBuilder();
        for (String c : cookies) {
            if (sb.length() > 0)
                sb.append("; ");
            sb.append(c.split(";")[0]);
        }
        sessionCookie = sb.toString();
    }

    @Override
    public void cancelDataLoading() {
        super.cancelDataLoading();
        HttpURLConnection conn = currentConn;
        if (conn != null)
            conn.disconnect();
    }

    /** postParams as an x-www-form-urlencoded body (null values become ""). */
    public static String encodeForm(Map params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (Object o : params.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            if (sb.length() > 0)
                sb.append('&');
            sb.append(URLEncoder.encode(String.valueOf(e.getKey()), "UTF-8"));
            sb.append('=');
            sb.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue().toString(), "UTF-8"));
        }
        return sb.toString();
    }

    /**
     * Makes a full URL: "http..." as is, "/..." after the server root, anything else after the
     * server URL; ${USERPROP[KEY]} (and ${KEY}) become URL-encoded user props.
     */
    public static String resolveUrl(String url) {
        if (url == null)
            return null;
        url = CtActEnvHelper.expandMacros(url, null, null, true);
        if (url.startsWith("http"))
            return url;
        if (url.startsWith("/"))
            return UserApp.getInstance().getServerRootUrl() + url;
        return UserApp.getServerUrl() + url;
    }
}
