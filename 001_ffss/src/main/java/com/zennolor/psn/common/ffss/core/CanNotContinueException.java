/*
 * Failure that makes DefaultExceptionMonitor shut down the whole pool when a task returns it.
 */
package com.zennolor.psn.common.ffss.core;

/**
 * 処理続行不可能な例外（プールを停止する）
 */
public class CanNotContinueException extends BatchException {

	private static final long serialVersionUID = 1L;

	public CanNotContinueException(String message) {
		super(message);
	}

	public CanNotContinueException(Throwable cause, String message) {
		super(cause, message);
	}
}
