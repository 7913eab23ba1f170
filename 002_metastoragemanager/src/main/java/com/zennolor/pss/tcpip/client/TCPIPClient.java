/*
 * Makes one blocking exchange per send: the target comes from the Host header, the serialized
 * request goes out on a new socket and one response is read with HttpResponse.readMessage. After
 * the socket closes, the bytes go to the response type's byte[] constructor.
 */
package com.zennolor.pss.tcpip.client;

import com.zennolor.pss.tcpip.ConnectionIOException;
import com.zennolor.pss.tcpip.DataTransmissionException;
import com.zennolor.pss.tcpip.http.HttpRequest;
import com.zennolor.pss.tcpip.http.HttpResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * TCP/IPクライアント<br>
 * リクエストの Host ヘッダ（host:port）に接続してリクエストを送り、
 * レスポンスを1つ読んで、受信電文（byte[]）を引数に取るコンストラクタで指定の型にして返す。接続は1回ごとに閉じる。
 */
public class TCPIPClient {

	/**
	 * @param message 送信するリクエスト
	 * @param responseType レスポンスの型（例: HttpResponse.class）
	 * @return レスポンス
	 * @throws ConnectionIOException 接続・送受信に失敗
	 * @throws DataTransmissionException 送信先がない、またはレスポンスが不正
	 */
	public <R> R send(HttpRequest<?> message, Class<R> responseType) throws ConnectionIOException, DataTransmissionException {
		String hostPort = message.getHeader().getHeaderValue("Host");
		// lastIndexOf splits "host1:8080" into host "host1" and port 8080; a missing header, or
		// one without a colon, is rejected.
		int colon = hostPort == null ? -1 : hostPort.lastIndexOf(':');
		if (colon < 0) {
			throw new DataTransmissionException("no host:port in the Host header: " + hostPort);
		}
		String host = hostPort.substring(0, colon);
		int port;
		try {
			port = Integer.parseInt(hostPort.substring(colon + 1));
		} catch (NumberFormatException e) {
			throw new DataTransmissionException("invalid port in the Host header: " + hostPort, e);
		}
		byte[] raw;
		try (Socket socket = new Socket(host, port)) {
			ByteBuffer request = message.read();
			OutputStream out = socket.getOutputStream();
			// limit() bounds the write; for the array that read() wraps, it covers the whole
			// message.
			out.write(request.array(), 0, request.limit());
			out.flush();
			raw = HttpResponse.readMessage(socket.getInputStream());
		} catch (IOException e) {
			throw new ConnectionIOException(host + ":" + port, e);
		}
		try {
			return responseType.getConstructor(byte[].class).newInstance(raw);
		} catch (ReflectiveOperationException e) {
			// An exception thrown by the constructor itself, such as a parse failure, arrives
			// wrapped by reflection and is unwrapped here.
			throw new DataTransmissionException(e.getCause() == null ? e : e.getCause());
		}
	}
}
