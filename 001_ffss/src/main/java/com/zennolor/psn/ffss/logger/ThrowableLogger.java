/*
 * Contract for loggers addressed by message ID: write overloads taking up to two string parameters
 * or a throwable, plus lookups of the catalog text, the notice code and the notification settings.
 */
package com.zennolor.psn.ffss.logger;

import com.zennolor.psn.ffss.error.NotificationDestinationInformation;

/**
 * メッセージIDで出力するロガー
 */
public interface ThrowableLogger {

	void logWrite(String msgId);

	void logWrite(String msgId, String param1);

	void logWrite(String msgId, String param1, String param2);

	void logWrite(String msgId, Throwable t);

	void logWrite(Throwable t);

	/** 例外メッセージに使う、メッセージIDの文言 */
	String getErrorLogMessage(String msgId);

	/** メッセージIDの通知コード（通知しないメッセージはnull） */
	String getNoticeCode(String msgId);

	/** エラー通知の設定 */
	NotificationDestinationInformation getNotificationDestinationInformation();
}
