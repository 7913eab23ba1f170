/*
 * Holds the target and request header values that HttpService reads when sending, plus the
 * response header and parsed JSON body it stores afterwards. The response setters are
 * package-private, so only code in this package, such as HttpService, fills them. Callers read
 * them after send returns.
 */
package com.zennolor.psn.common.ffss.util.http;

import com.zennolor.pss.tcpip.http.HttpHeader;

import java.util.Map;

/**
 * HTTP通信情報（接続先・リクエストヘッダ値と、受信したレスポンス）
 */
public class HttpInfo {

	/**
	 * Sent together with port as the Host header value host:port.
	 */
	private String host;
	private int port;
	private String interfaceUri;
	/**
	 * This and the three header values below are sent only when they are non-null and non-empty.
	 * sessionId goes out as X-Session-Id and xMddbsessionId as X-Mddb-Session-Id.
	 */
	private String connection;
	private String xMddbsessionId;
	private String userAgent;
	private String sessionId;
	private HttpHeader responceHeader;
	private Map<String, Object> responceBody;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getInterfaceUri() {
		return interfaceUri;
	}

	public void setInterfaceUri(String interfaceUri) {
		this.interfaceUri = interfaceUri;
	}

	public String getConnection() {
		return connection;
	}

	public void setConnection(String connection) {
		this.connection = connection;
	}

	public String getXMddbsessionId() {
		return xMddbsessionId;
	}

	public void setXMddbsessionId(String xMddbsessionId) {
		this.xMddbsessionId = xMddbsessionId;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public HttpHeader getResponceHeader() {
		return responceHeader;
	}

	void setResponceHeader(HttpHeader responceHeader) {
		this.responceHeader = responceHeader;
	}

	public Map<String, Object> getResponceBody() {
		return responceBody;
	}

	void setResponceBody(Map<String, Object> responceBody) {
		this.responceBody = responceBody;
	}
}
