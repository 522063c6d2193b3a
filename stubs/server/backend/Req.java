// Stands in for the request side of the app's backend: the query, the form-urlencoded body, the
// multipart upload and the session cookie of one HTTP request, and the reply written back.
package backend;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Req {
    final HttpExchange ex;
    /** Path without the context prefix, "//" collapsed, e.g. "/ct/cv.nx". */
    final String path;
    /** Plain parameters (query, then body). */
    final Map<String, String> params = new HashMap<String, String>();
    /** addparam_NAME=v and addparam=NAME:v, keyed by NAME. */
    final Map<String, String> addParams = new HashMap<String, String>();
    byte[] fileBytes;
    String fileName, fileType;

    Req(HttpExchange ex) throws IOException {
        this.ex = ex;
        String p = ex.getRequestURI().getRawPath().replaceAll("/+", "/");
        if (p.startsWith("/ba_hjjk/") || p.equals("/ba_hjjk")) p = p.substring(8);
        path = p;
        parseForm(ex.getRequestURI().getRawQuery());
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", "").trim());
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8));
        }
    }

    /** A plain parameter, "" when absent. */
    String p(String name) {
        String v = params.get(name);
        return v == null ? "" : v;
    }

    /** An addparam value, else the plain parameter of that name, "" when absent. */
    String a(String name) {
        String v = addParams.get(name);
        return v != null ? v : p(name);
    }

    String cookie(String name) {
        List<String> all = ex.getRequestHeaders().get("Cookie");
        if (all == null) return null;
        for (String line : all) {
            for (String c : line.split(";")) {
                int eq = c.indexOf('=');
                if (eq > 0 && c.substring(0, eq).trim().equals(name)) return c.substring(eq + 1).trim();
            }
        }
        return null;
    }

    void send(int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }

    void sendJson(JSONObject o) throws IOException {
        send(200, "application/json;charset=UTF-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void parseForm(String s) {
        if (s == null || s.length() == 0) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            put(k, v);
        }
    }

    private void put(String k, String v) {
        if (k.startsWith("addparam_")) {
            addParams.put(k.substring(9), v);
        } else if (k.equals("addparam")) {
            int c = v.indexOf(':');
            if (c > 0) addParams.put(v.substring(0, c), v.substring(c + 1));
        } else {
            params.put(k, v);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s; // a stray '%' (e.g. in raw JSON) is taken as it is
        }
    }

    private void parseMultipart(byte[] body, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, start);
            if (headEnd < 0 || next < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int dataEnd = next - 2; // the CRLF before the delimiter
            byte[] data = new byte[Math.max(0, dataEnd - headEnd - 4)];
            System.arraycopy(body, headEnd + 4, data, 0, data.length);
            String name = headerParam(head, "name");
            String file = headerParam(head, "filename");
            if (file != null && (fileBytes == null || "file".equals(name))) {
                fileBytes = data;
                fileName = file.substring(Math.max(file.lastIndexOf('/'), file.lastIndexOf('\\')) + 1);
                int t = head.toLowerCase().indexOf("content-type:");
                fileType = t < 0 ? null : head.substring(t + 13).split("\r\n")[0].trim();
            } else if (name != null && file == null) {
                put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String headerParam(String head, String key) {
        int i = head.indexOf(" " + key + "=\"");
        if (i < 0) i = head.indexOf(";" + key + "=\"");
        if (i < 0) return null;
        int s = i + key.length() + 3;
        return head.substring(s, head.indexOf('"', s));
    }

    private static int indexOf(byte[] data, byte[] pat, int from) {
        outer:
        for (int i = from; i <= data.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) {
                if (data[i + j] != pat[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
