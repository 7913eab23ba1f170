/*
 * Checked root of the batch exceptions; the two-argument constructor takes the cause before the
 * message.
 */
package com.zennolor.psn.common.ffss.core;

/**
 * バッチ処理の例外の基底クラス
 */
public class BatchException extends Exception {

	private static final long serialVersionUID = 1L;

	public BatchException(String message) {
		super(message);
	}

	public BatchException(Throwable cause, String message) {
		super(message, cause);
	}
}
