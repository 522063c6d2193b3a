package com.lorrazo.ba.ct;

import java.util.Map;

/**
 * Type conversions (see StringCodec).
 */
public class TypeUtil {

    public static Map<String, Object> toMap(Object obj) {
        return StringCodec.toMap(obj);
    }

    public static String toStr(Object obj) {
        return StringCodec.toStr(obj);
    }

    public static int toInt(Object obj) {
        return StringCodec.toInt(obj);
    }
}
