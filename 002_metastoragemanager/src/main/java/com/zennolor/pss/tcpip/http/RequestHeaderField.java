/*
 * Header names for message handling; HttpMessage uses CONTENT_LENGTH to cut parsed bodies and to
 * set outgoing lengths.
 */
package com.zennolor.pss.tcpip.http;

/**
 * リクエストヘッダのフィールド名
 */
public enum RequestHeaderField {
	CONTENT_LENGTH("Content-Length"),
	TRANSFER_ENCODING("Transfer-Encoding");

	private final String realName;

	RequestHeaderField(String realName) {
		this.realName = realName;
	}

	public String realName() {
		return realName;
	}
}
