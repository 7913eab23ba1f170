/*
 * Checked exception carrying only an optional message and cause through the four constructor forms
 * Exception itself offers, with no fields or behavior of its own.
 */
package com.zennolor.psn.ffss.ext04.jni;

public class UnknownProcessIDException extends Exception {

    private static final long serialVersionUID = -1715144659527811142L;

    public UnknownProcessIDException() {
        super();
    }

    public UnknownProcessIDException(Throwable cause) {
        super(cause);
    }

    public UnknownProcessIDException(String msg) {
        super(msg);
    }

    public UnknownProcessIDException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
