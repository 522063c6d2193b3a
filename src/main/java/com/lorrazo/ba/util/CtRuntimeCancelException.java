package com.lorrazo.ba.util;

/**
 * Signals that an operation was canceled (see UserApp.isCancelResult).
 */
public class CtRuntimeCancelException extends CtRuntimeException {

    public CtRuntimeCancelException() {
        super("操作被中止");
    }
}
