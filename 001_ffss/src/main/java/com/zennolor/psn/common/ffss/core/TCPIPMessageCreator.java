/*
 * Turns a flat or nested map into one newline-terminated UTF-8 JSON line for a TCP/IP
 * notification.
 */
package com.zennolor.psn.common.ffss.core;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zennolor.pss.tcpip.DataTransmissionException;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * TCP/IPの通知メッセージ作成（システムマネージャへの通知）<br>
 * 項目（ip_address, log_no, message, batch_id, event_timestamp など。値は入れ子のMapでもよい）を
 * 1行のJSON（UTF-8、項目名順、改行で終わる）にする。送信側はこれをそのまま通知先のソケットに書く。
 */
public class TCPIPMessageCreator {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * @param params 通知する項目
	 * @return 送信する電文
	 * @throws DataTransmissionException 項目を電文にできない
	 */
	public static byte[] createMessage(Map<String, Object> params) throws DataTransmissionException {
		try {
			// The TreeMap sorts only the top-level keys; nested maps keep their own order.
			// Example: {b=1, a=2} gives {"a":2,"b":1} followed by a newline.
			return (MAPPER.writeValueAsString(new TreeMap<String, Object>(params)) + "\n").getBytes(StandardCharsets.UTF_8);
		} catch (JsonProcessingException e) {
			throw new DataTransmissionException(e);
		}
	}
}
