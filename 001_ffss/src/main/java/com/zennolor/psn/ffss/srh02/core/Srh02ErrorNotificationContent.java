package com.zennolor.psn.ffss.srh02.core;

import java.util.Map;

/**
 * エラー通知の内容<br>
 * 通知コードと通知先情報（SRH02001の行に userAgent, ServerVersion を加えたもの）を保持する。
 */
public class Srh02ErrorNotificationContent {

	/** 通知コード */
	private final String noticeCode;
	/** 通知先情報 */
	private final Map<String, String> destination;

	/**
	 * @param noticeCode 通知コード
	 * @param destination 通知先情報（host, port, userAgent, ServerVersion）
	 */
	public Srh02ErrorNotificationContent(String noticeCode, Map<String, String> destination) {
		// Both values are stored as given, with no null check or copy, so later changes to the map
		// show through.
		this.noticeCode = noticeCode;
		this.destination = destination;
	}

	public String getNoticeCode() {
		return noticeCode;
	}

	public Map<String, String> getDestination() {
		return destination;
	}
}
