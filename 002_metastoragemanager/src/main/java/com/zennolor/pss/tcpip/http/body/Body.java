package com.zennolor.pss.tcpip.http.body;

/**
 * HTTPボディ
 * @param <T> 内容の型
 */
public abstract class Body<T> {

	/**
	 * getBytes must return exactly the bytes sent, since read() uses its length as Content-Length.
	 */
	public abstract T getContent();

	/** 送信するバイト列 */
	public abstract byte[] getBytes();
}
