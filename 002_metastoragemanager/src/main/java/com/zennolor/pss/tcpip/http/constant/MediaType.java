/*
 * Media type names; setContentType writes realName, then the charset parameter.
 */
package com.zennolor.pss.tcpip.http.constant;

/**
 * メディアタイプ
 */
public enum MediaType {
	APPLICATION_JSON("application/json");

	private final String realName;

	MediaType(String realName) {
		this.realName = realName;
	}

	public String realName() {
		return realName;
	}
}
