/*
 * Start-line version tokens; HttpRequest and HttpResponse both write only HTTP11.
 */
package com.zennolor.pss.tcpip.http.constant;

/**
 * HTTPバージョン
 */
public enum HttpVersion {
	HTTP10("HTTP/1.0"),
	HTTP11("HTTP/1.1");

	private final String realName;

	HttpVersion(String realName) {
		this.realName = realName;
	}

	public String realName() {
		return realName;
	}
}
