/*
 * HTTP request either parsed from received bytes, with its request line checked, or built for
 * sending from a method, URI and charset; the URI is kept in the header, and firstLine always
 * writes HTTP/1.1.
 */
package com.zennolor.pss.tcpip.http;

import com.zennolor.pss.tcpip.DataTransmissionException;
import com.zennolor.pss.tcpip.http.constant.HttpVersion;
import com.zennolor.pss.tcpip.http.constant.Method;

import java.nio.charset.Charset;

/**
 * HTTPリクエスト
 * @param <T> 呼出し側が想定する内容の型
 */
public class HttpRequest<T> extends HttpMessage {

	private final Method method;

	/**
	 * 受信した電文を解析する
	 */
	public HttpRequest(byte[] raw) throws DataTransmissionException {
		super(raw);
		// The request line needs exactly three space-separated parts, e.g. "POST /a HTTP/1.1"; the
		// method must match an enum name exactly, and the version is not checked.
		String[] requestLine = startLine.split(" ");
		if (requestLine.length != 3) {
			throw new DataTransmissionException("invalid request line: " + startLine);
		}
		try {
			method = Method.valueOf(requestLine[0]);
		} catch (IllegalArgumentException e) {
			throw new DataTransmissionException(e);
		}
		header.setURI(toURI(requestLine[1]));
	}

	/**
	 * 送信するリクエストを作る
	 */
	public HttpRequest(Method method, String uri, Charset charset) throws DataTransmissionException {
		super(charset);
		this.method = method;
		header.setURI(toURI(uri));
	}

	public Method getMethod() {
		return method;
	}

	@Override
	protected String firstLine() {
		return method.name() + " " + header.getURI().toString() + " " + HttpVersion.HTTP11.realName();
	}
}
