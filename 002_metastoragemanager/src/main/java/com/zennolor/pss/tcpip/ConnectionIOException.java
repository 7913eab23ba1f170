/*
 * Checked exception for socket failures; TCPIPClient fills it with host:port as the message and
 * the IOException as the cause.
 */
package com.zennolor.pss.tcpip;

/**
 * 接続・送受信（ソケット入出力）の失敗
 */
public class ConnectionIOException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConnectionIOException(String message) {
		super(message);
	}

	public ConnectionIOException(Throwable cause) {
		super(cause);
	}

	public ConnectionIOException(String message, Throwable cause) {
		super(message, cause);
	}
}
