package com.zennolor.pss.tcpip.server;

import com.zennolor.psn.ffss.logger.ThrowableLogger;

import java.nio.channels.SocketChannel;

/**
 * 受信タスク<br>
 * 受け付けた接続1つにつき1つ生成され、要求を1つ読んでレスポンスを書き、接続を閉じる。
 * @param <REQ> リクエストの型
 * @param <RES> レスポンスの型
 * @param <D> ディスパッチャの型
 */
public abstract class ReceiveTask<REQ, RES, D extends Dispatcher<RES>> implements Runnable {

	/** 受け付けた接続 */
	protected SocketChannel channel;
	/** ロガー */
	protected ThrowableLogger logger;
	/** ディスパッチャ */
	protected D dispatcher;

	/**
	 * Package-private, so only TCPIPServer fills these, after the no-arg constructor and before
	 * run.
	 */
	void setUp(SocketChannel channel, ThrowableLogger logger, D dispatcher) {
		this.channel = channel;
		this.logger = logger;
		this.dispatcher = dispatcher;
	}
}
