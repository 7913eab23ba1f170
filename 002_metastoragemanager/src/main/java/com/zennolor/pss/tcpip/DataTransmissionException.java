/*
 * Checked exception for messages that cannot be addressed, built or parsed, e.g. a missing Host
 * header or a bad status line.
 */
package com.zennolor.pss.tcpip;

/**
 * 電文が不正、または組み立て・送信できない
 */
public class DataTransmissionException extends Exception {

	private static final long serialVersionUID = 1L;

	public DataTransmissionException(String message) {
		super(message);
	}

	public DataTransmissionException(Throwable cause) {
		super(cause);
	}

	public DataTransmissionException(String message, Throwable cause) {
		super(message, cause);
	}
}
