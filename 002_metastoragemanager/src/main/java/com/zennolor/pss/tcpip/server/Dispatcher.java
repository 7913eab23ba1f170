package com.zennolor.pss.tcpip.server;

import com.zennolor.psn.ffss.logger.ThrowableLogger;
import com.zennolor.pss.tcpip.DataTransmissionException;

/**
 * 受信した電文を処理してレスポンスを返すディスパッチャ
 * @param <RES> レスポンスの型
 */
public interface Dispatcher<RES> {

	/**
	 * @param message 受信した電文
	 * @return 送信するレスポンス
	 */
	RES dispatch(byte[] message) throws DataTransmissionException;

	/**
	 * TCPIPServer calls this once before it accepts any connection.
	 */
	void setLogger(ThrowableLogger logger);
}
