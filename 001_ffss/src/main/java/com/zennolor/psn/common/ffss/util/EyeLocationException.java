/*
 * Checked exception reporting a failed eye position detection, built from either a message or a
 * cause.
 */
package com.zennolor.psn.common.ffss.util;

/**
 * 目位置検出に失敗した例外
 */
public class EyeLocationException extends Exception {

	private static final long serialVersionUID = 1L;

	public EyeLocationException(String message) {
		super(message);
	}

	public EyeLocationException(Throwable cause) {
		super(cause);
	}
}
