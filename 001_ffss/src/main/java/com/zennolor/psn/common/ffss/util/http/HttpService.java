/*
 * Posts an optional JSON object to the URI held in an HttpInfo and stores the reply back into that
 * same HttpInfo. send builds the headers from the HttpInfo, serialises the body with a shared
 * Jackson mapper and sends the request through a new TCPIPClient. parse then records the response
 * header and decodes the body into a map. The HttpInfo is therefore both input and output, and its
 * response fields are replaced on each call.
 */
package com.zennolor.psn.common.ffss.util.http;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zennolor.pss.tcpip.ConnectionIOException;
import com.zennolor.pss.tcpip.DataTransmissionException;
import com.zennolor.pss.tcpip.client.TCPIPClient;
import com.zennolor.pss.tcpip.http.HttpRequest;
import com.zennolor.pss.tcpip.http.HttpResponse;
import com.zennolor.pss.tcpip.http.body.StringBody;
import com.zennolor.pss.tcpip.http.constant.MediaType;
import com.zennolor.pss.tcpip.http.constant.Method;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * JSONのHTTP通信<br>
 * HttpInfo の接続先・インタフェースURIへJSONをPOSTし、レスポンスのヘッダとJSONをHttpInfoに設定する。
 */
public class HttpService {

	/**
	 * One mapper serves every instance; an ObjectMapper can be shared across threads once
	 * configured, and it is never reconfigured here.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final HttpInfo info;

	public HttpService(HttpInfo info) {
		this.info = info;
	}

	/**
	 * 送信する
	 * @param jsonBody リクエストJSON（nullならボディなし）
	 * @throws ConnectionIOException 接続・送受信に失敗
	 * @throws DataTransmissionException レスポンスが不正
	 */
	public void send(Map<String, Object> jsonBody) throws IOException, ConnectionIOException, DataTransmissionException {
		HttpRequest<String> request = new HttpRequest<String>(Method.POST, info.getInterfaceUri(), StandardCharsets.UTF_8);
		// The Host header is always added; host "srv" with port 8080 gives "srv:8080".
		request.getHeader().add("Host", info.getHost() + ":" + info.getPort());
		header(request, "Connection", info.getConnection());
		header(request, "User-Agent", info.getUserAgent());
		header(request, "X-Mddb-Session-Id", info.getXMddbsessionId());
		header(request, "X-Session-Id", info.getSessionId());
		// Without a body, no Content-Type header is set and the request carries no content.
		if (jsonBody != null) {
			request.getHeader().setContentType(MediaType.APPLICATION_JSON, StandardCharsets.UTF_8);
			StringBody body = new StringBody(StandardCharsets.UTF_8);
			body.setContent(MAPPER.writeValueAsString(jsonBody));
			request.setBody(body);
		}
		parse(new TCPIPClient().send(request, HttpResponse.class));
	}

	/** send と同じ */
	public void httpsend(Map<String, Object> jsonBody) throws IOException, ConnectionIOException, DataTransmissionException {
		send(jsonBody);
	}

	private static void header(HttpRequest<String> request, String name, String value) {
		if (value != null && !value.isEmpty()) {
			request.getHeader().add(name, value);
		}
	}

	private void parse(HttpResponse response) throws DataTransmissionException {
		info.setResponceHeader(response.getHeader());
		// The body is treated as text and trimmed, so a reply of only whitespace counts as empty.
		String body = ((String) response.getBody().getContent()).trim();
		try {
			// An empty body gives an empty map rather than null. JSON that is not an object fails
			// to map and becomes DataTransmissionException.
			info.setResponceBody(body.isEmpty() ? new LinkedHashMap<String, Object>()
					: MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {
					}));
		} catch (IOException e) {
			throw new DataTransmissionException(e);
		}
	}
}
