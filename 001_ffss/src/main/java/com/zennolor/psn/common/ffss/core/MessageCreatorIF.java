package com.zennolor.psn.common.ffss.core;

import com.zennolor.pss.tcpip.DataTransmissionException;
import com.zennolor.pss.tcpip.http.HttpRequest;

/**
 * 通知メッセージ作成<br>
 * 通知内容から、通知先へ送るHTTPリクエストを作る。送信先（Hostヘッダ）は通知内容の通知先情報から設定する。
 */
public interface MessageCreatorIF {

	/**
	 * @param content 通知内容
	 * @return 送信するリクエスト
	 * @throws DataTransmissionException リクエストを作れない
	 */
	HttpRequest<?> createMessage(Object content) throws DataTransmissionException;

	/**
	 * 拡張メッセージ（通知内容の詳細を含む）を作る
	 * @param content 通知内容
	 * @return 送信するリクエスト
	 * @throws DataTransmissionException リクエストを作れない
	 */
	HttpRequest<?> createMessageMs(Object content) throws DataTransmissionException;
}
