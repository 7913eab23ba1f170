package com.zennolor.pss.common.lgn.adaptor.manager;

import com.zennolor.psn.common.ffss.util.LoggerBuilder;
import com.zennolor.psn.common.ffss.util.redis.SetErrorManager;
import com.zennolor.psn.ffss.logger.ThrowableLogger;
import com.zennolor.psn.ffss.service.windows.launcher.Service;
import com.zennolor.pss.mdw.common.menvironment.IEnvironment;
import com.zennolor.pss.tcpip.server.Dispatcher;
import com.zennolor.pss.tcpip.server.ReceiveTask;
import com.zennolor.pss.tcpip.server.TCPIPServer;

import org.apache.commons.lang.math.NumberUtils;

/**
 * マネージャのサービスクラスの基底<br>
 * サービスの起動（startService）から openTCPIPServer でパラメータ情報のポートのTCP/IPサーバを開く。
 * @param <REQ> リクエストの型
 * @param <RES> レスポンスの型
 * @param <D> ディスパッチャの型
 * @param <T> 受信タスクの型
 */
public abstract class BasalManagerService<REQ, RES, D extends Dispatcher<RES>, T extends ReceiveTask<REQ, RES, D>>
		extends Service {

	/** ロガー */
	protected static final ThrowableLogger LOGGER = LoggerBuilder.getLogger();
	/** 環境定義 */
	protected static final IEnvironment ENV = LoggerBuilder.getEnv();
	/** キャッシュDBのインデックス（環境定義 cacheDbIndex） */
	protected static final int DB_INDEX = NumberUtils.toInt(ENV.getValue("cacheDbIndex"));
	/** サービス名（環境定義 serviceName） */
	protected static final String SERVICE_NAME = ENV.getValue("serviceName");

	/** 稼働状態の監視 */
	protected AliveMonitoringThread monitor = new AliveMonitoringThread(DB_INDEX, SERVICE_NAME);
	/** TCP/IPサーバ（開くまではnull） */
	protected TCPIPServer<REQ, RES, D, T> receiver;

	private final String sqlID;
	private final String portKey1;
	private final String portKey2;
	private final Class<T> task;
	private final Class<D> dispatcher;

	/**
	 * @param sqlID 待ち受けポートを検索するSQL ID
	 * @param portKey1 待ち受けポートのパラメータ KEY1
	 * @param portKey2 待ち受けポートのパラメータ KEY2
	 * @param task 受信タスクのクラス
	 * @param dispatcher ディスパッチャのクラス
	 */
	protected BasalManagerService(String sqlID, String portKey1, String portKey2, Class<T> task, Class<D> dispatcher) {
		this.sqlID = sqlID;
		this.portKey1 = portKey1;
		this.portKey2 = portKey2;
		this.task = task;
		this.dispatcher = dispatcher;
	}

	/**
	 * TCP/IPサーバを開く
	 * @param args 起動引数
	 * @return 開いたら true
	 */
	protected boolean openTCPIPServer(String[] args) throws Exception {
		// Shares openServer with BasalManagerMain, so port lookup and listen address follow the
		// same rules. Failures are thrown, never returned as false.
		receiver = BasalManagerMain.openServer(sqlID, portKey1, portKey2, task, dispatcher);
		return true;
	}

	/** キャッシュのエラー情報を消す（稼働状態は監視が書く） */
	protected void initCacheData() {
		// DB_INDEX is 0 when cacheDbIndex is missing or not a number, since NumberUtils.toInt
		// falls back to 0. This then clears cache DB 0.
		SetErrorManager.clearErrorData(DB_INDEX, SERVICE_NAME);
	}

	/**
	 * サービスを停止する
	 * @param args 停止引数
	 */
	public void stop(String[] args) {
		// Only calls stopService. Service.main's signal handler does the same and then calls
		// System.exit.
		stopService(args);
	}
}
