/*
 * Base for dispatchers that turn received request bytes into an HttpResponse; it keeps the logger
 * from setLogger and a map of event constructors by class name for subclasses.
 */
package com.zennolor.pss.tcpip.http.server;

import com.zennolor.psn.ffss.logger.ThrowableLogger;
import com.zennolor.pss.tcpip.DataTransmissionException;
import com.zennolor.pss.tcpip.http.HttpResponse;
import com.zennolor.pss.tcpip.server.Dispatcher;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * HTTPディスパッチャ<br>
 * 受信したHTTPリクエストをイベントに振り分ける。並行する受信タスクで共有される。
 */
public abstract class HttpDispatcher implements Dispatcher<HttpResponse> {

	/** ロガー */
	protected ThrowableLogger logger;

	/** イベントクラス名ごとのコンストラクタ */
	protected Map<String, Constructor<HttpEvent>> eventConstructors = new ConcurrentHashMap<String, Constructor<HttpEvent>>();

	@Override
	public void setLogger(ThrowableLogger logger) {
		this.logger = logger;
	}

	@Override
	public abstract HttpResponse dispatch(byte[] message) throws DataTransmissionException;
}
