/*
 * Base for manager entry points. start registers a shutdown hook that closes the server and then
 * calls stopRunning. It then runs the subclass's preProcess with a fresh status monitor and opens
 * the TCP/IP server on the port read from parameter info; any failure is logged as "0058" and
 * exits with status 1. openServer is shared with BasalManagerService. Subclasses must set sqlID,
 * portKey1, portKey2, task and dispatcher before start.
 */
package com.zennolor.pss.common.lgn.adaptor.manager;

import com.zennolor.psn.common.ffss.util.LoggerBuilder;
import com.zennolor.psn.ffss.logger.ThrowableLogger;
import com.zennolor.pss.common.lgn.adaptor.manager.util.ParameterInfoSearchThread;
import com.zennolor.pss.common.lgn.adaptor.manager.util.ShutdownHookThread;
import com.zennolor.pss.mdw.common.menvironment.IEnvironment;
import com.zennolor.pss.tcpip.server.Dispatcher;
import com.zennolor.pss.tcpip.server.ReceiveTask;
import com.zennolor.pss.tcpip.server.TCPIPServer;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;

/**
 * マネージャのメインクラスの基底<br>
 * start で前処理（preProcess）を行い、パラメータ情報（sqlID, portKey1, portKey2）のポートでTCP/IPサーバを開く。
 * プロセス終了時には closeTCPIPServer, stopRunning の順に停止する。
 * @param <REQ> リクエストの型
 * @param <RES> レスポンスの型
 * @param <D> ディスパッチャの型
 * @param <T> 受信タスクの型
 */
public abstract class BasalManagerMain<REQ, RES, D extends Dispatcher<RES>, T extends ReceiveTask<REQ, RES, D>> {

	/** ロガー */
	protected static final ThrowableLogger LOGGER = LoggerBuilder.getLogger();
	/** 環境定義 */
	protected static final IEnvironment ENV = LoggerBuilder.getEnv();
	/** キャッシュDBのインデックス（環境定義 cacheDbIndex） */
	protected static final int DB_INDEX = NumberUtils.toInt(ENV.getValue("cacheDbIndex"));
	/** サービス名（環境定義 serviceName） */
	protected static final String SERVICE_NAME = ENV.getValue("serviceName");

	/** 待ち受けポートを検索するSQL ID */
	protected String sqlID;
	/** 待ち受けポートのパラメータ KEY1 */
	protected String portKey1;
	/** 待ち受けポートのパラメータ KEY2 */
	protected String portKey2;
	/** 受信タスクのクラス */
	protected Class<T> task;
	/** ディスパッチャのクラス */
	protected Class<D> dispatcher;

	private TCPIPServer<REQ, RES, D, T> server;

	/**
	 * 起動する（前処理・TCP/IPサーバ。失敗したらプロセスを終了する）
	 * @param args 起動引数
	 */
	public void start(String[] args) {
		// The lambda reads the server field when it runs, not when it is registered, so it sees
		// the opened server, or null if opening never completed.
		ShutdownHookThread.register(new ShutdownHookThread(() -> {
			closeTCPIPServer(server);
			stopRunning();
		}));
		try {
			preProcess(new AliveMonitoringThread(DB_INDEX, SERVICE_NAME));
			server = openServer(sqlID, portKey1, portKey2, task, dispatcher);
		} catch (Throwable e) {
			LOGGER.logWrite("0058", e);
			System.exit(1);
		}
	}

	/**
	 * パラメータ情報のポートでTCP/IPサーバを開く（待ち受けアドレスは環境定義 listen-address、なければ全アドレス）
	 */
	static <REQ, RES, D extends Dispatcher<RES>, T extends ReceiveTask<REQ, RES, D>> TCPIPServer<REQ, RES, D, T> openServer(
			String sqlID, String portKey1, String portKey2, Class<T> task, Class<D> dispatcher) throws Exception {
		Map<String, String> content = new HashMap<String, String>();
		content.put("key1", portKey1);
		content.put("key2", portKey2);
		// The port lookup runs on its own thread and join waits for it to finish; the result must
		// be a decimal integer string, or parseInt throws and start exits with status 1.
		ParameterInfoSearchThread portSearch = new ParameterInfoSearchThread(sqlID, content);
		portSearch.start();
		portSearch.join();
		int port = Integer.parseInt(portSearch.getResult());
		TCPIPServer<REQ, RES, D, T> server = new TCPIPServer<REQ, RES, D, T>(ENV.getValue("listen-address"), port,
				task, dispatcher, LOGGER);
		// Logs the port as reported by the opened server.
		LOGGER.logWrite("0093", String.valueOf(server.getPort()));
		return server;
	}

	/**
	 * 前処理（サーバを開く前に行う）
	 * @param monitor 稼働状態の監視
	 */
	protected abstract void preProcess(AliveMonitoringThread monitor) throws Exception;

	/**
	 * TCP/IPサーバを閉じる（プロセス終了時）
	 * @param server サーバ（開いていなければnull）
	 */
	protected abstract void closeTCPIPServer(TCPIPServer<REQ, RES, D, T> server);

	/** 前処理で開いたものを閉じる（プロセス終了時、サーバを閉じた後） */
	protected abstract void stopRunning();
}
