/*
 * Status codes a response can be built with, each pairing the number with the reason phrase that
 * HttpResponse writes in its status line.
 */
package com.zennolor.pss.tcpip.http.constant;

/**
 * HTTPステータスコード
 */
public enum HttpStatusCode {
	OK(200, "OK"),
	BAD_REQUEST(400, "Bad Request"),
	REQUEST_TIMEOUT(408, "Request Timeout"),
	LENGTH_REQUIRED(411, "Length Required"),
	INTERNAL_SERVER_ERROR(500, "Internal Server Error"),
	NOT_IMPLEMENTED(501, "Not Implemented"),
	HTTP_VERSION_NOT_SUPPORTED(505, "HTTP Version Not Supported");

	private final int code;
	private final String message;

	HttpStatusCode(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	/** 理由句 */
	public String getMessage() {
		return message;
	}
}
