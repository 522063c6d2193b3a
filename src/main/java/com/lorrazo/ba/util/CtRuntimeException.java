package com.lorrazo.ba.util;

/**
 * Unchecked framework error; callbacks throw it to abort a synchronous caller.
 */
public class CtRuntimeException extends RuntimeException {

    public CtRuntimeException() {
        super();
    }

    public CtRuntimeException(String msg) {
        super(msg);
    }
}
