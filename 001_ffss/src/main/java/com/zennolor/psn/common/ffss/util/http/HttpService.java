package com.zennolor.psn.common.ffss.util.http;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zennolor.pss.tcpip.ConnectionIOException;
import com.zennolor.pss.tcpip.DataTransmissionException;
import com.zennolor.pss.tcpip.http.HttpResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * JSONのHTTP通信<br>
 * HttpInfo の接続先・インタフェースURIへJSONをPOSTし、レスポンスのヘッダとJSONをHttpInfoに設定する。
 */
public class HttpService {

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
		byte[] body = jsonBody == null ? new byte[0] : MAPPER.writeValueAsBytes(jsonBody);
		StringBuilder request = new StringBuilder("POST ").append(info.getInterfaceUri()).append(" HTTP/1.1\r\n");
		request.append("Host: ").append(info.getHost()).append(':').append(info.getPort()).append("\r\n");
		header(request, "Connection", info.getConnection());
		header(request, "User-Agent", info.getUserAgent());
		header(request, "X-Mddb-Session-Id", info.getXMddbsessionId());
		header(request, "X-Session-Id", info.getSessionId());
		if (jsonBody != null) {
			request.append("Content-Type: application/json; charset=utf-8\r\n");
		}
		request.append("Content-Length: ").append(body.length).append("\r\n\r\n");

		byte[] response;
		try (Socket socket = new Socket(info.getHost(), info.getPort())) {
			OutputStream out = socket.getOutputStream();
			out.write(request.toString().getBytes(StandardCharsets.UTF_8));
			out.write(body);
			out.flush();
			response = HttpResponse.readMessage(socket.getInputStream());
		} catch (IOException e) {
			throw new ConnectionIOException(info.getHost() + ":" + info.getPort(), e);
		}
		parse(response);
	}

	/** send と同じ */
	public void httpsend(Map<String, Object> jsonBody) throws IOException, ConnectionIOException, DataTransmissionException {
		send(jsonBody);
	}

	private static void header(StringBuilder request, String name, String value) {
		if (value != null && !value.isEmpty()) {
			request.append(name).append(": ").append(value).append("\r\n");
		}
	}

	private void parse(byte[] raw) throws DataTransmissionException {
		HttpResponse response = new HttpResponse(raw);
		info.setResponceHeader(response.getHeader());
		String body = ((String) response.getBody().getContent()).trim();
		try {
			info.setResponceBody(body.isEmpty() ? new LinkedHashMap<String, Object>()
					: MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {
					}));
		} catch (IOException e) {
			throw new DataTransmissionException(e);
		}
	}
}
