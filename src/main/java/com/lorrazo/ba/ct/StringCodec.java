package com.lorrazo.ba.ct;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Value conversions: to text and numbers, ids, dp to px, JSON and reply tables.
 */
public class StringCodec {

    // ---- text ----

    /** The value as text; null becomes "". */
    public static String toStr(Object obj) {
        if (obj == null)
            return "";
        return obj.toString();
    }

    public static String toTrimmedStr(Object obj) {
        return toStr(obj).trim();
    }

    /** An id as text: whole numbers without a decimal part, other values trimmed. */
    public static String toIdStr(Object obj) {
        if (obj instanceof Number)
            return String.valueOf(((Number) obj).longValue());
        return toTrimmedStr(obj);
    }

    /** Text for display: null becomes "", whole floating numbers lose their ".0". */
    public static String toDisplayStr(Object obj) {
        if (obj instanceof Double || obj instanceof Float) {
            double d = ((Number) obj).doubleValue();
            if (d == Math.rint(d) && !Double.isInfinite(d))
                return String.valueOf((long) d);
        }
        return toStr(obj);
    }

    // ---- numbers ----

    public static int toInt(Object obj) {
        return toInt(obj, 0);
    }

    /** Number, numeric text or Boolean as an int; def for anything else. */
    public static int toInt(Object obj, int def) {
        if (obj == null)
            return def;
        if (obj instanceof Number)
            return ((Number) obj).intValue();
        if (obj instanceof Boolean)
            return ((Boolean) obj) ? 1 : 0;
        String s = obj.toString().trim();
        if (s.length() == 0)
            return def;
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            try {
                return (int) Double.parseDouble(s);
            } catch (NumberFormatException e2) {
                return def;
            }
        }
    }

    /** Number or numeric text as a double; 0 for anything else. */
    public static double objToDouble(Object obj) {
        if (obj == null)
            return 0;
        if (obj instanceof Number)
            return ((Number) obj).doubleValue();
        String s = obj.toString().trim();
        if (s.length() == 0)
            return 0;
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Boolean, non-zero number, or text "1", "true", "yes", "y", "on". */
    public static boolean toBoolean(Object obj) {
        if (obj == null)
            return false;
        if (obj instanceof Boolean)
            return (Boolean) obj;
        if (obj instanceof Number)
            return ((Number) obj).doubleValue() != 0;
        String s = obj.toString().trim().toLowerCase();
        return s.equals("1") || s.equals("true") || s.equals("yes") || s.equals("y") || s.equals("on");
    }

    // ---- dp to px ----

    public static int dipToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    // ---- ids ----

    /** A new unique id (32 hex digits). */
    public static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** A new GUID in its usual 8-4-4-4-12 form. */
    public static String newGuid() {
        return UUID.randomUUID().toString();
    }

    // ---- reply tables ----

    /**
     * Rows of a table reply: one map per entry of listKey, keyed by the column names in colKey
     * (rows that already are maps are kept). With parentNode the table is that child map. When
     * listKey equals colKey the value is already a list of maps. Never null.
     */
    public static List<Map<String, Object>> toItemList(Map<String, Object> map, String parentNode, String listKey, String colKey) {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        if (map == null)
            return rows;
        if (parentNode != null && parentNode.length() > 0) {
            Object node = map.get(parentNode);
            if (!(node instanceof Map))
                return rows;
            map = castMap(node);
        }
        Object items = map.get(listKey);
        if (listKey.equals(colKey)) {
            List<Map<String, Object>> list = toMapList(items);
            if (list != null)
                rows.addAll(list);
            return rows;
        }
        List<Object> itemList = toObjList(items);
        if (itemList == null)
            return rows;
        List<Object> cols = toObjList(map.get(colKey));
        for (Object item : itemList) {
            if (item instanceof Map) {
                rows.add(castMap(item));
                continue;
            }
            List<Object> values = toObjList(item);
            if (values == null || cols == null)
                continue;
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            for (int i = 0; i < cols.size(); i++)
                row.put(toStr(cols.get(i)), i < values.size() ? values.get(i) : null);
            rows.add(row);
        }
        return rows;
    }

    /**
     * A list value (List, JSONArray or JSON array text) as a list of maps; a table map
     * (colNameList + itemList) gives its rows. Null when the value is no list.
     */
    public static List<Map<String, Object>> toMapList(Object obj) {
        if (obj instanceof Map) {
            Map<String, Object> m = castMap(obj);
            if (m.containsKey("colNameList"))
                return toItemList(m, null, "itemList", "colNameList");
            return null;
        }
        List<Object> list = toObjList(obj);
        if (list == null)
            return null;
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (Object item : list) {
            if (item instanceof Map)
                rows.add(castMap(item));
            else if (item instanceof JSONObject)
                rows.add(jsonToMap((JSONObject) item));
        }
        return rows;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object obj) {
        return (Map<String, Object>) obj;
    }

    /** List, Collection, JSONArray or JSON array text as a List; null otherwise. */
    @SuppressWarnings("unchecked")
    private static List<Object> toObjList(Object obj) {
        if (obj instanceof List)
            return (List<Object>) obj;
        if (obj instanceof Collection)
            return new ArrayList<Object>((Collection<Object>) obj);
        if (obj instanceof JSONArray)
            return jsonToList((JSONArray) obj);
        if (obj instanceof String) {
            String s = ((String) obj).trim();
            if (s.startsWith("[")) {
                try {
                    return jsonToList(new JSONArray(s));
                } catch (JSONException e) {
                    return null;
                }
            }
        }
        return null;
    }

    // ---- maps and JSON ----

    /** A Map (copied) or JSON object text as a map; an empty map for anything else. */
    public static Map<String, Object> toMap(Object obj) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        if (obj instanceof Map) {
            for (Object o : ((Map<?, ?>) obj).entrySet()) {
                Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
                map.put(toStr(e.getKey()), e.getValue());
            }
        } else if (obj instanceof JSONObject) {
            jsonToMap((JSONObject) obj, map);
        } else if (obj instanceof String) {
            return parseMap((String) obj);
        }
        return map;
    }

    /**
     * Copies a JSON object into map: JSONObject values become maps, JSONArray values lists,
     * JSONObject.NULL becomes null, other values stay as they are.
     */
    public static void jsonToMap(JSONObject json, Map<String, Object> map) {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fromJsonValue(json.opt(key)));
        }
    }

    public static Map<String, Object> jsonToMap(JSONObject json) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        jsonToMap(json, map);
        return map;
    }

    public static List<Object> jsonToList(JSONArray array) {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < array.length(); i++)
            list.add(fromJsonValue(array.opt(i)));
        return list;
    }

    private static Object fromJsonValue(Object value) {
        if (value == null || value == JSONObject.NULL)
            return null;
        if (value instanceof JSONObject)
            return jsonToMap((JSONObject) value);
        if (value instanceof JSONArray)
            return jsonToList((JSONArray) value);
        return value;
    }

    /** The map as JSON object text (nested maps and lists included). */
    public static String toJson(Map<String, Object> map) {
        return mapToJson(map).toString();
    }

    private static JSONObject mapToJson(Map<?, ?> map) {
        JSONObject json = new JSONObject();
        if (map == null)
            return json;
        for (Map.Entry<?, ?> e : map.entrySet()) {
            try {
                json.put(toStr(e.getKey()), toJsonValue(e.getValue()));
            } catch (JSONException ex) {
                // Only a NaN or infinite number gets here; it is left out.
            }
        }
        return json;
    }

    private static Object toJsonValue(Object value) {
        if (value == null)
            return JSONObject.NULL;
        if (value instanceof Map)
            return mapToJson((Map<?, ?>) value);
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object o : (Collection<?>) value)
                array.put(toJsonValue(o));
            return array;
        }
        if (value instanceof Object[]) {
            JSONArray array = new JSONArray();
            for (Object o : (Object[]) value)
                array.put(toJsonValue(o));
            return array;
        }
        if (value instanceof Number || value instanceof Boolean || value instanceof String
                || value instanceof JSONObject || value instanceof JSONArray)
            return value;
        return value.toString();
    }

    /** JSON object text to a map; an empty map for null or bad text. */
    public static Map<String, Object> parseMap(String text) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        if (text == null || text.trim().length() == 0)
            return map;
        try {
            jsonToMap(new JSONObject(text.trim()), map);
        } catch (JSONException e) {
            // not a JSON object: empty map
        }
        return map;
    }

    /** The map as URL-encoded JSON, safe inside a URL parameter; strToMap reads it back. */
    public static String mapToStr(Map<String, Object> map) {
        try {
            return URLEncoder.encode(toJson(map), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return toJson(map);
        }
    }

    /** Reads mapToStr text, whether the URL handling already decoded it or not. */
    public static Map<String, Object> strToMap(String text) {
        if (text == null)
            return new LinkedHashMap<String, Object>();
        text = text.trim();
        if (!text.startsWith("{")) {
            try {
                text = URLDecoder.decode(text, "UTF-8");
            } catch (Exception e) {
                // left as it is
            }
        }
        return parseMap(text);
    }
}
