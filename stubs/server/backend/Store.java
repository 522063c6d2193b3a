// Stands in for the app backend's database: in-memory tables of JSON rows loaded from the seed
// file, uploaded files, sessions and the reply shapes (flat map, table, error) the app reads.
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Store {
    /** A reply that is not JSON: picture or PDF bytes. */
    static class Blob {
        final String type;
        final byte[] data;
        Blob(String type, byte[] data) { this.type = type; this.data = data; }
    }

    /** Thrown by a handler to answer with a non-"0" resultCode and errorMsg. */
    static class Fail extends RuntimeException {
        Fail(String msg) { super(msg); }
    }

    final Map<String, List<JSONObject>> tables = new HashMap<String, List<JSONObject>>();
    final Map<String, byte[]> blobs = new HashMap<String, byte[]>();
    JSONObject settings = new JSONObject();
    /** Session cookie → USERID, and the account that logged in last (for clients without cookies). */
    final Map<String, String> sessions = new HashMap<String, String>();
    String lastUserId;
    private long lastId = 100000;

    Store(String seedPath) throws Exception {
        File seed = new File(seedPath);
        JSONObject root = new JSONObject(new String(Req.readAll(new FileInputStream(seed)), StandardCharsets.UTF_8));
        Iterator<String> keys = root.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            JSONArray arr = root.optJSONArray(k);
            if (arr == null) continue;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject row = arr.getJSONObject(i);
                rows(k).add(row);
                for (String idKey : new String[]{"ID", "JRID", "USERID"}) {
                    try { lastId = Math.max(lastId, Long.parseLong(row.optString(idKey, "0"))); } catch (NumberFormatException e) { }
                }
            }
        }
        if (root.optJSONObject("settings") != null) settings = root.getJSONObject("settings");
        for (JSONObject f : rows("files")) {
            blobs.put(f.getString("ID"), Req.readAll(new FileInputStream(new File(seed.getAbsoluteFile().getParentFile(), f.getString("file")))));
        }
    }

    List<JSONObject> rows(String table) {
        List<JSONObject> l = tables.get(table);
        if (l == null) tables.put(table, l = new ArrayList<JSONObject>());
        return l;
    }

    JSONObject find(String table, String key, String value) {
        for (JSONObject o : rows(table)) if (o.optString(key).equals(value)) return o;
        return null;
    }

    JSONObject get(String table, String key, String value, String missing) {
        JSONObject o = find(table, key, value);
        if (o == null) throw new Fail(missing);
        return o;
    }

    /** Rows whose key equals value, newest (last added) first. */
    List<JSONObject> where(String table, String key, String value) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject o : rows(table)) if (key == null || o.optString(key).equals(value)) out.add(0, o);
        return out;
    }

    JSONObject insert(String table, JSONObject row) throws Exception {
        if (!row.has("ID")) row.put("ID", newId());
        rows(table).add(row);
        return row;
    }

    String newId() { return Long.toString(++lastId); }

    /** Keeps an uploaded file under its session id; returns the file row. */
    JSONObject addFile(String sessionId, String name, String type, byte[] data) throws Exception {
        JSONObject f = new JSONObject().put("ID", newId()).put("name", name == null ? "file" : name)
                .put("sessionId", sessionId).put("type", type == null ? "" : type).put("time", now());
        blobs.put(f.getString("ID"), data);
        return insert("files", f);
    }

    /** IDs of the files uploaded under a session, in upload order. */
    JSONArray sessionFiles(String sessionId) {
        JSONArray ids = new JSONArray();
        for (JSONObject f : rows("files")) if (sessionId.length() > 0 && f.optString("sessionId").equals(sessionId)) ids.put(f.optString("ID"));
        return ids;
    }

    /** The 附件信息 list of a row: [{ID, 名称}] from its "pics" ids. */
    JSONArray attachments(JSONObject row) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray ids = row.optJSONArray("pics");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject f = find("files", "ID", ids.getString(i));
            out.put(new JSONObject().put("ID", ids.getString(i)).put("名称", f == null ? "" : f.optString("name")));
        }
        return out;
    }

    Blob file(String id) {
        byte[] data = blobs.get(id);
        if (data == null) return null;
        JSONObject f = find("files", "ID", id);
        String name = f == null ? "" : f.optString("name").toLowerCase();
        String type = f != null && f.optString("type").length() > 0 ? f.optString("type")
                : name.endsWith(".png") ? "image/png" : name.endsWith(".pdf") ? "application/pdf"
                : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream";
        return new Blob(type, data);
    }

    static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()); }

    static String today(String pattern) { return new SimpleDateFormat(pattern).format(new Date()); }

    static JSONObject ok() throws Exception { return new JSONObject().put("resultCode", "0"); }

    static JSONObject fail(String msg) throws Exception {
        return new JSONObject().put("resultCode", "1").put("errorMsg", msg);
    }

    /** A table reply: colNameList + itemList, paged by pageIndex (from 1) and pageSize when given. */
    static JSONObject table(Req r, String[] cols, List<JSONObject> rows) throws Exception {
        int size = toInt(r.p("pageSize"), 0), index = Math.max(1, toInt(r.p("pageIndex"), 1));
        int from = size > 0 ? Math.min(rows.size(), (index - 1) * size) : 0;
        int to = size > 0 ? Math.min(rows.size(), from + size) : rows.size();
        JSONArray items = new JSONArray();
        for (JSONObject row : rows.subList(from, to)) {
            JSONArray item = new JSONArray();
            for (String c : cols) item.put(row.has(c) ? row.get(c) : "");
            items.put(item);
        }
        JSONArray names = new JSONArray();
        for (String c : cols) names.put(c);
        return ok().put("colNameList", names).put("itemList", items).put("totalCount", String.valueOf(rows.size()));
    }

    static int toInt(String s, int def) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return def; }
    }
}
