package com.zennolor.psn.common.ffss.util.http;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zennolor.pss.tcpip.ConnectionIOException;
import com.zennolor.pss.tcpip.DataTransmissionException;
import com.zennolor.pss.tcpip.http.HttpHeader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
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
			response = readResponse(socket.getInputStream());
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

	/** ヘッダ末尾まで読み、Content-Lengthがあればその長さ、なければ切断まで本文を読む */
	private static byte[] readResponse(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int headerEnd = -1;
		int b;
		while (headerEnd < 0 && (b = in.read()) != -1) {
			buf.write(b);
			byte[] bytes = buf.toByteArray();
			int n = bytes.length;
			if (n >= 4 && bytes[n - 4] == '\r' && bytes[n - 3] == '\n' && bytes[n - 2] == '\r' && bytes[n - 1] == '\n') {
				headerEnd = n;
			}
		}
		String head = buf.toString(StandardCharsets.ISO_8859_1);
		int length = -1;
		for (String line : head.split("\r\n")) {
			if (line.toLowerCase().startsWith("content-length:")) {
				length = Integer.parseInt(line.substring(15).trim());
			}
		}
		if (length >= 0) {
			buf.write(in.readNBytes(length));
		} else {
			in.transferTo(buf);
		}
		return buf.toByteArray();
	}

	private void parse(byte[] response) throws DataTransmissionException {
		String text = new String(response, StandardCharsets.UTF_8);
		int end = text.indexOf("\r\n\r\n");
		if (!text.startsWith("HTTP/") || end < 0) {
			throw new DataTransmissionException("invalid HTTP response");
		}
		HttpHeader header = new HttpHeader();
		String[] lines = text.substring(0, end).split("\r\n");
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			if (colon > 0) {
				header.add(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
			}
		}
		info.setResponceHeader(header);
		String body = text.substring(end + 4).trim();
		try {
			info.setResponceBody(body.isEmpty() ? new LinkedHashMap<String, Object>()
					: MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {
					}));
		} catch (IOException e) {
			throw new DataTransmissionException(e);
		}
	}
}
