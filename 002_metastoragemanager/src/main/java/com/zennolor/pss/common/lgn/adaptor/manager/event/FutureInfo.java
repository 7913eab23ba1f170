/*
 * Holds a running event's Future together with its event class name, so an entry can be matched by
 * identity or by the class-name string and then give back its Future.
 */
package com.zennolor.pss.common.lgn.adaptor.manager.event;

import com.zennolor.pss.tcpip.http.HttpResponse;

import java.util.concurrent.Future;

/**
 * 実行中のイベントの情報（セッションIDごとに保持し、キャンセルに使う）
 */
public class FutureInfo {

	private final Future<HttpResponse> future;
	private final String eventClassName;

	public FutureInfo(Future<HttpResponse> future, String eventClassName) {
		this.future = future;
		this.eventClassName = eventClassName;
	}

	public Future<HttpResponse> getFuture() {
		return future;
	}

	/**
	 * イベントのクラス名（文字列）とも比較できる: 文字列ならクラス名が等しいとき true
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof String) {
			return eventClassName.equals(obj);
		}
		// Any non-String argument compares by identity, which agrees with hashCode.
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}
}
