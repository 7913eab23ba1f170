/*
 * Request methods; a parsed request line must name one exactly.
 */
package com.zennolor.pss.tcpip.http.constant;

/**
 * HTTPメソッド
 */
public enum Method {
	GET, HEAD, POST, PUT, DELETE, OPTIONS, TRACE, CONNECT
}
