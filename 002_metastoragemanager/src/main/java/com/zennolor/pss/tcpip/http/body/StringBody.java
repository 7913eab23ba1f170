/*
 * String body encoded with a fixed charset, UTF-8 by default; null content sends zero bytes.
 */
package com.zennolor.pss.tcpip.http.body;

import com.zennolor.pss.tcpip.http.constant.HttpConstant;

import java.nio.charset.Charset;

/**
 * 文字列のボディ（内容がnullなら空）
 */
public class StringBody extends Body<String> {

	private final Charset charset;
	private String content;

	public StringBody() {
		this(HttpConstant.DEFAULT_CHARSET);
	}

	public StringBody(Charset charset) {
		this.charset = charset;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Override
	public String getContent() {
		return content;
	}

	@Override
	public byte[] getBytes() {
		// The content is encoded on every call, so a later setContent changes what the next read
		// sends.
		return content == null ? new byte[0] : content.getBytes(charset);
	}
}
