/*
 * Empty body: no content object and zero bytes to send.
 */
package com.zennolor.pss.tcpip.http.body;

/**
 * 空のボディ
 */
public class NullBody extends Body<Object> {

	@Override
	public Object getContent() {
		return null;
	}

	@Override
	public byte[] getBytes() {
		return new byte[0];
	}
}
