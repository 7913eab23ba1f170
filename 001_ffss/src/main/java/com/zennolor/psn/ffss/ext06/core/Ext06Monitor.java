/*
 * Sends an alive-monitoring HTTP request on a timer. startsMonitoring schedules a task with no
 * start delay and the pool config's interval. Each tick takes a class-wide fair lock, skipping the
 * tick if the lock is held, runs doMonitoring, and releases the lock in a finally block.
 * doMonitoring reads broker host, port, user agent, server ID and interface URI from the batch
 * context. It posts the server ID and logs an error when the X-Status response header is not "0".
 * Send failures and runtime exceptions are only logged; a CanNotContinueException shuts the pool
 * down, with exit status 10 if that fails.
 */
package com.zennolor.psn.ffss.ext06.core;

import com.zennolor.psn.common.ffss.core.CanContinueException;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.common.ffss.core.monitor.DefaultExceptionMonitor;
import com.zennolor.psn.common.ffss.util.http.HttpInfo;
import com.zennolor.psn.common.ffss.util.http.HttpService;
import com.zennolor.psn.ffss.logger.Logger;
import com.zennolor.pss.tcpip.ConnectionIOException;
import com.zennolor.pss.tcpip.DataTransmissionException;
import com.zennolor.pss.tcpip.http.HttpHeader;

import java.io.IOException;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Alive Monitoring実行監視クラス<br/>
 * ・設定された間隔で、Alive Monitoringを実行する。<br/>
 * ・前回実行が終了していない場合は今回の実行をスキップする
 *
 */
public class Ext06Monitor extends DefaultExceptionMonitor {

	/** 定数:遅延乗数 */
	private static final int DIVISOR = 1000;				

	/** 排他制御ロック */
	private static final ReentrantLock lock = new ReentrantLock(true);


	/**
	 * アライブ Monitoring実行開始処理<br/>
	 * 遅延なしで、設定間隔ごとに監視処理を実行する
	 * @see #doMonitoring
	 */
	@Override
	public void startsMonitoring() throws CanContinueException, CanNotContinueException {
		Calendar cal = Calendar.getInstance();
		long delay = cal.get(Calendar.SECOND) * DIVISOR;
		delay += cal.get(Calendar.MILLISECOND);
		delay = 0;
		// The period is read from the pool's batch config once, here, so later config changes do
		// not alter the schedule.
		this.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					// The lock is static, so all Ext06Monitor instances share it; tryLock does not
					// wait, and a tick that cannot take it just returns.
					boolean isLocked = lock.tryLock();
					if (isLocked == false){
						return;
					}
					try {
						monitorLogWrite("0302");
						doMonitoring();
					} finally {
						// The lock is released even when doMonitoring throws.
						if (isLocked == true){
							lock.unlock();
						}
					}
				} catch (RuntimeException e) {
					logger.logWrite("0058", e);
				} catch (CanNotContinueException e) {
					logger.logWrite("0058", e);
					try {
						pool.shutdown();
					} catch (Throwable t) {
						System.exit(10);
					}
				}
			}
		}, delay, pool.getBatchConfig().getExecutionIntervalMills());
	}
	
	/**
     * Alive Monitoring実行Start
	 * Http interface ユーザIF APIに対し通信を行う<br>
	 * レスポンスヘッダのX-Statusが0以外の場合エラーとして通知ログを出力する
	 * @throws CanNotContinueException 復旧を試みず回復不能な例外処理
     */
    @SuppressWarnings("unused")
	private void doMonitoring() throws CanNotContinueException{
		// The logger field is cast to Logger here, and measurement is ended on both the
		// send-failure and success paths.
		long mID = ((Logger) logger).startPerformanceMeasurement();
    	
    	// BatchContext取得
		String ipAddress = (String)bctx.get(Ext06Key.BATCH_CONTEXT_KEY_BROKER_IP_ADDRESS);
		String strPort = (String)bctx.get(Ext06Key.BATCH_CONTEXT_KEY_BROKER_IP_PORT);
		String userAgent = (String)bctx.get(Ext06Key.BATCH_CONTEXT_KEY_USER_AGENT);
		String serverId = (String)bctx.get(Ext06Key.BATCH_CONTEXT_KEY_SERVER_ID);
		// The interface URI is read from the batch context using the property key name, so it must
		// already be copied into the context.
		String interfaceUri = (String)bctx.get(Ext06Key.PROP_KEY_INTERFACE_URI_UPDATE_ALIVE_MONITORING_INFO);

		HttpInfo httpInfo = null;
		// A missing or non-numeric port throws NumberFormatException, which the timer task
		// catches and logs.
		int port = Integer.parseInt(strPort);

        // HttpInfoに接続設定情報をセット
        httpInfo = new HttpInfo();
        httpInfo.setHost(ipAddress);
        httpInfo.setPort(port);
        httpInfo.setInterfaceUri(interfaceUri);
        // ユーザIF APIへの接続情報ログ出力
        logger.logWrite("0226", new StringBuilder(String.valueOf(ipAddress)).append(":").append(port).toString(),
                                              interfaceUri);
        // Each request asks for the connection to be closed after the response and sends empty
        // session identifiers.
        httpInfo.setConnection("close");
        httpInfo.setXMddbsessionId("");
        httpInfo.setUserAgent(userAgent);
        httpInfo.setSessionId("");

        HttpService httpService = new HttpService(httpInfo);

        // HTTP名前-値ペア生成.
        Map<String, Object> reqJson = new LinkedHashMap<String,Object>();
        // The body holds one entry, the server ID read from the context. For example, a server ID
        // of "7" gives alive_monitoring_info_id = "7".
        reqJson.put("alive_monitoring_info_id", serverId);
        
        // Send failures are logged and end this run without reading a response; they are not
        // rethrown, so the schedule continues.
        try {
            // HTTP送信
            httpService.httpsend(reqJson);
        } catch (IOException | ConnectionIOException | DataTransmissionException e1) {
            // HTTP送信に失敗
        	logger.logWrite("0221");
        	logger.logWrite("0226", new StringBuilder(String.valueOf(ipAddress)).append(port).toString(), httpInfo.getInterfaceUri());
        	((Logger) logger).endPerformanceMeasurement(mID, mID, "doMonitoring");
        	return;
        }

        // The response header is read from httpInfo after the send, not from any return value of
        // httpsend.
        HttpHeader resHeader = httpInfo.getResponceHeader();
        Map<String, String> headerDatas = resHeader.getAllHeaders();

        // A missing X-Status header compares as null and is logged the same way as a non-zero
        // value.
        if (!"0".equals(headerDatas.get("X-Status"))) {
        	// X-Statusが0以外の場合はエラーログ出力
            logger.logWrite("0223", headerDatas.get("X-Status"));
        }
        
		((Logger) logger).endPerformanceMeasurement(mID, mID, "doMonitoring");
    }

}
