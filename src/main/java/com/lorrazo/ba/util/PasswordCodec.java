/*
 * Turns a password into a Base64 string of its UTF-8 bytes without line breaks, and back, so
 * decode(encode(p)) returns p; null or empty input gives an empty string in both directions.
 */
package com.lorrazo.ba.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * Encodes the password kept with the login info (Base64 of the UTF-8 bytes), and decodes it back.
 */
public class PasswordCodec {

    public static String encode(String password) {
        if (password == null || password.length() == 0)
            return "";
        try {
            return Base64.encodeToString(password.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            // The Java platform always supports UTF-8, so this is not expected; it is rethrown
            // unchecked.
            throw new CtRuntimeException(e.getMessage());
        }
    }

    public static String decode(String encoded) {
        if (encoded == null || encoded.length() == 0)
            return "";
        try {
            return new String(Base64.decode(encoded, Base64.NO_WRAP), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new CtRuntimeException(e.getMessage());
        }
    }
}
