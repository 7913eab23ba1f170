/*
 * HTTP response built for sending from a status code, or parsed from bytes that readMessage
 * collected; firstLine always writes HTTP/1.1 with the stored code and reason.
 */
package com.zennolor.pss.tcpip.http;

import com.zennolor.pss.tcpip.DataTransmissionException;
import com.zennolor.pss.tcpip.http.constant.HttpStatusCode;
import com.zennolor.pss.tcpip.http.constant.HttpVersion;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * HTTPレスポンス
 */
public class HttpResponse extends HttpMessage {

	private final int statusCode;
	private final String reason;

	/**
	 * 送信するレスポンスを作る
	 */
	public HttpResponse(Charset charset, HttpStatusCode code) throws DataTransmissionException {
		super(charset);
		this.statusCode = code.getCode();
		this.reason = code.getMessage();
	}

	/**
	 * 受信した電文を解析する
	 */
	public HttpResponse(byte[] raw) throws DataTransmissionException {
		super(raw);
		// A limit of 3 keeps spaces in the reason: "HTTP/1.1 400 Bad Request" gives 400 and "Bad
		// Request"; a missing or non-numeric code fails.
		String[] statusLine = startLine.split(" ", 3);
		try {
			statusCode = Integer.parseInt(statusLine[1]);
		} catch (RuntimeException e) {
			throw new DataTransmissionException("invalid status line: " + startLine, e);
		}
		reason = statusLine.length > 2 ? statusLine[2] : "";
	}

	public int getStatusCode() {
		return statusCode;
	}

	@Override
	protected String firstLine() {
		return HttpVersion.HTTP11.realName() + " " + statusCode + " " + reason;
	}

	/** 電文を1つ読む: ヘッダ末尾まで読み、Content-Lengthがあればその長さ、なければ切断まで本文を読む */
	public static byte[] readMessage(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// 直近の4バイト（CRLFCRLF でヘッダ終端）
		int last4 = 0;
		int b;
		// Each byte is shifted into last4, which equals 0x0D0A0D0A right after the blank line, so
		// the loop stops before reading any body byte.
		while (last4 != 0x0D0A0D0A && (b = in.read()) != -1) {
			buf.write(b);
			last4 = (last4 << 8) | b;
		}
		String head = buf.toString(StandardCharsets.ISO_8859_1);
		int length = -1;
		for (String line : head.split(CRLF)) {
			if (line.toLowerCase().startsWith("content-length:")) {
				length = Integer.parseInt(line.substring(15).trim());
			}
		}
		if (length >= 0) {
			// readNBytes returns fewer bytes if the stream ends early; parsing then caps the body
			// at what arrived.
			buf.write(in.readNBytes(length));
		} else {
			in.transferTo(buf);
		}
		return buf.toByteArray();
	}

}
