package com.lorrazo.ba.ct;

/**
 * URL helpers (see UrlUtil).
 */
public class CtUrlUtil {

    public static String urlEncode(String s) {
        return UrlUtil.urlEncode(s);
    }
}
