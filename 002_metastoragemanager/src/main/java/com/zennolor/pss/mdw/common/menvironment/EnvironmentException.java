/*
 * Checked exception with a message and a cause; DefaultEnvironment raises it when its file cannot
 * be read.
 */
package com.zennolor.pss.mdw.common.menvironment;

/**
 * 環境定義ファイルを読み込めない
 */
public class EnvironmentException extends Exception {

	private static final long serialVersionUID = 1L;

	public EnvironmentException(String message, Throwable cause) {
		super(message, cause);
	}
}
