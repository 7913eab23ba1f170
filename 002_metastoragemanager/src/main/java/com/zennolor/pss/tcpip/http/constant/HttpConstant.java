package com.zennolor.pss.tcpip.http.constant;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * HTTP電文の定数
 */
public interface HttpConstant {

	/** 既定の文字セット */
	Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

	/** 改行 */
	String CRLF = "\r\n";
}
