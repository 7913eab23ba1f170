/*
 * Checked exception for errors from the native library, built from either a message or a cause.
 */
package com.zennolor.psn.common.ffss.util;

/**
 * ネイティブライブラリ（JNI）で発生した例外
 */
public class JNIException extends Exception {

	private static final long serialVersionUID = 1L;

	public JNIException(String message) {
		super(message);
	}

	public JNIException(Throwable cause) {
		super(cause);
	}
}
