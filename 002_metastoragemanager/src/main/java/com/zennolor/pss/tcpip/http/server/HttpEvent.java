/*
 * Contract for one request handler: it receives a logger through setLogger, and execute turns a
 * parsed request into the response to send or throws DataTransmissionException.
 */
package com.zennolor.pss.tcpip.http.server;

import com.zennolor.psn.ffss.logger.ThrowableLogger;
import com.zennolor.pss.tcpip.DataTransmissionException;
import com.zennolor.pss.tcpip.http.HttpRequest;
import com.zennolor.pss.tcpip.http.HttpResponse;

/**
 * HTTPイベント<br>
 * リクエストのパスが示すクラスとしてディスパッチャが生成し、リクエスト1つを処理する。
 */
public abstract class HttpEvent {

	public abstract void setLogger(ThrowableLogger logger);

	/**
	 * @param request リクエスト
	 * @return レスポンス
	 */
	public abstract HttpResponse execute(HttpRequest<?> request) throws DataTransmissionException;
}
