package com.lorrazo.ba.ct;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * URL encoding and query parsing (UTF-8).
 */
public class UrlUtil {

    /** The text URL-encoded as UTF-8; null becomes "". */
    public static String urlEncode(String s) {
        if (s == null)
            return "";
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    /** URL-decodes the text; text that does not decode is returned as it is. */
    public static String urlDecode(String s) {
        if (s == null)
            return "";
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** The query parameters of the URL (after "?", before "#"), values URL-decoded, in order. */
    public static Map<String, Object> parseUrlParams(String url) {
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        if (url == null)
            return params;
        int q = url.indexOf('?');
        if (q < 0)
            return params;
        String query = url.substring(q + 1);
        int hash = query.indexOf('#');
        if (hash >= 0)
            query = query.substring(0, hash);
        for (String pair : query.split("&")) {
            if (pair.length() == 0)
                continue;
            int idx = pair.indexOf('=');
            if (idx < 0)
                params.put(urlDecode(pair), "");
            else
                params.put(urlDecode(pair.substring(0, idx)), urlDecode(pair.substring(idx + 1)));
        }
        return params;
    }
}
