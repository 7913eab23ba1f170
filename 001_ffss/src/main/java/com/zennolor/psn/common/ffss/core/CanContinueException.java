/*
 * Failure a task returns without stopping the pool; DefaultExceptionMonitor reacts only to
 * CanNotContinueException.
 */
package com.zennolor.psn.common.ffss.core;

/**
 * 処理続行可能な例外（復旧を試みる）
 */
public class CanContinueException extends BatchException {

	private static final long serialVersionUID = 1L;

	public CanContinueException(String message) {
		super(message);
	}

	public CanContinueException(Throwable cause, String message) {
		super(cause, message);
	}
}
