/*
 * Shared base of requests and responses, built either from a charset for sending or from received
 * bytes. Parsing splits the head at the first blank line, fills the header, takes the charset from
 * Content-Type and cuts the body by Content-Length; read serializes firstLine, the fields and the
 * body with a recomputed Content-Length.
 */
package com.zennolor.pss.tcpip.http;

import com.zennolor.pss.tcpip.DataTransmissionException;
import com.zennolor.pss.tcpip.http.body.Body;
import com.zennolor.pss.tcpip.http.body.NullBody;
import com.zennolor.pss.tcpip.http.body.StringBody;
import com.zennolor.pss.tcpip.http.constant.HttpConstant;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * HTTP電文（開始行・ヘッダ・ボディ）の組立てと解析
 */
abstract class HttpMessage implements HttpConstant {

	protected final HttpHeader header = new HttpHeader();
	protected final Charset charset;
	/**
	 * Starts empty so read works when no body is ever set.
	 */
	protected Body<?> body = new NullBody();
	/** 解析した電文の開始行 */
	protected String startLine;

	protected HttpMessage(Charset charset) {
		this.charset = charset;
	}

	/**
	 * 電文を解析する（ボディは Content-Length で切る）
	 */
	protected HttpMessage(byte[] raw) throws DataTransmissionException {
		// ISO-8859-1 maps each byte to one char, so string indexes equal byte offsets into raw.
		String text = new String(raw, StandardCharsets.ISO_8859_1);
		int end = text.indexOf(CRLF + CRLF);
		if (end < 0) {
			throw new DataTransmissionException("no end of header");
		}
		String[] lines = text.substring(0, end).split(CRLF);
		startLine = lines[0];
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			if (colon <= 0) {
				throw new DataTransmissionException("invalid header: " + lines[i]);
			}
			header.add(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
		}
		this.charset = charsetOf(header.getHeaderValue("Content-Type"));
		// Counts the bytes after the blank line: 120 raw bytes with the blank line at index 100
		// leave 120 - 100 - 4 = 16.
		int length = raw.length - end - 4;
		String contentLength = header.getHeaderValue(RequestHeaderField.CONTENT_LENGTH.realName());
		if (contentLength != null) {
			try {
				// The smaller of the declared and the received length wins, so extra trailing
				// bytes are dropped and a short message is not read past its end.
				length = Math.min(length, Integer.parseInt(contentLength.trim()));
			} catch (NumberFormatException e) {
				throw new DataTransmissionException(e);
			}
		}
		StringBody content = new StringBody(charset);
		content.setContent(new String(raw, end + 4, Math.max(0, length), charset));
		body = content;
	}

	private static Charset charsetOf(String contentType) {
		if (contentType != null && contentType.toLowerCase().contains("charset=")) {
			// Takes the rest after "charset=", e.g. utf-8; an unknown name makes Charset.forName
			// throw an unchecked exception.
			return Charset.forName(contentType.substring(contentType.toLowerCase().indexOf("charset=") + 8).trim());
		}
		return DEFAULT_CHARSET;
	}

	static URI toURI(String uri) throws DataTransmissionException {
		try {
			return new URI(uri);
		} catch (URISyntaxException e) {
			throw new DataTransmissionException(e);
		}
	}

	public HttpHeader getHeader() {
		return header;
	}

	public Body<?> getBody() {
		return body;
	}

	public void setBody(Body<?> body) {
		this.body = body;
	}

	/** 開始行 */
	protected abstract String firstLine();

	/**
	 * 送信する電文（Content-Length は本文から計算する）
	 */
	public ByteBuffer read() {
		byte[] content = body.getBytes();
		StringBuilder head = new StringBuilder(firstLine()).append(CRLF);
		for (java.util.Map.Entry<String, String> field : header.getAllHeaders().entrySet()) {
			// Any stored Content-Length is skipped and written again below from the body size,
			// e.g. 16 for 16 bytes, so it always matches the body sent.
			if (!field.getKey().equalsIgnoreCase(RequestHeaderField.CONTENT_LENGTH.realName())) {
				head.append(field.getKey()).append(": ").append(field.getValue()).append(CRLF);
			}
		}
		head.append(RequestHeaderField.CONTENT_LENGTH.realName()).append(": ").append(content.length).append(CRLF).append(CRLF);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(head.toString().getBytes(charset));
		out.writeBytes(content);
		return ByteBuffer.wrap(out.toByteArray());
	}

	@Override
	public String toString() {
		ByteBuffer buff = read();
		return new String(buff.array(), 0, buff.limit(), charset);
	}
}
