package com.lorrazo.ba.ct;

/**
 * URL encoding (see UrlUtil).
 */
public class UrlCodec {

    public static String encode(String s) {
        return UrlUtil.urlEncode(s);
    }
}
