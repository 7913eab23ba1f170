/*
 * Owns one batch run: ThreadPoolFactory calls initialize to load the DB definition and build a
 * fixed-size pausable executor, doProcess starts every configured monitor with one shared
 * BatchContext, and monitors then push tasks through invokeAll or submit. Both return null instead
 * of throwing when the executor is paused, shut down, rejects the work or the wait is interrupted.
 * shutdown stops monitors, then the executor, then the connection pool, and runs once.
 */
package com.zennolor.psn.common.ffss.core;

import com.zennolor.psn.common.ffss.core.config.BatchConfig;
import com.zennolor.psn.common.ffss.core.config.FileInfo;
import com.zennolor.psn.common.ffss.core.monitor.Monitor;
import com.zennolor.psn.common.ffss.util.redis.SetErrorManager;
import com.zennolor.psn.ffss.db.ConnectionPoolManager;
import com.zennolor.psn.ffss.db.ConnectionPoolManagerLoader;
import com.zennolor.psn.ffss.db.SQLParameterPublisher;
import com.zennolor.psn.ffss.logger.ThrowableLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.xml.sax.SAXException;

/**
 * スレッドプール<br>
 * doProcess で前処理（preProcessing）とメイン処理（mainProcessing：バッチ定義のモニタを起動）を行い、
 * モニタが生成したタスクを poolCore で実行する。
 */
public class DefaultThreadPool {

	protected ThrowableLogger logger;
	protected BatchConfig batchConfig;
	protected List<String> monitorClassNames;
	/**
	 * Holds only monitors that started; shutdown iterates a copy of it.
	 */
	protected List<Monitor> monitorList = Collections.synchronizedList(new ArrayList<Monitor>());
	protected Monitor serviceOperationMonitor;
	protected int dbIndex;
	protected String serviceName;
	protected PausableThreadPoolExecutor poolCore;

	private ConnectionPoolManager connectionPoolManager;
	private SQLParameterPublisher sqlParameterPublisher;
	private boolean terminated;

	/**
	 * バッチ定義・ロガー・DB接続定義で初期化する（ThreadPoolFactoryから呼ぶ）
	 */
	void initialize(BatchConfig config, ThrowableLogger logger) throws CanNotContinueException {
		this.batchConfig = config;
		this.logger = logger;
		this.monitorClassNames = config.getMonitorClassNames();
		FileInfo dbConf = config.getDbConfFileInfo();
		ConnectionPoolManagerLoader loader = new ConnectionPoolManagerLoader();
		try {
			// A SAXException from the DB definition becomes CanNotContinueException; the managers
			// and executor are created only after a successful load.
			loader.load(dbConf.getXsdFile(), dbConf.getXmlFile());
		} catch (SAXException e) {
			logger.logWrite("005E", e);
			throw new CanNotContinueException(e, logger.getErrorLogMessage("005E"));
		}
		this.connectionPoolManager = loader.newConnectionPoolManager();
		this.sqlParameterPublisher = loader.newSQLParameterPublisher();
		// A pool size of zero or less makes ThreadPoolExecutor throw IllegalArgumentException,
		// which ThreadPoolFactory catches.
		this.poolCore = new PausableThreadPoolExecutor(config.getPoolSize());
	}

	/**
	 * 前処理・メイン処理を行う（モニタを起動して戻る）
	 */
	public void doProcess() throws CanContinueException, CanNotContinueException {
		preProcessing();
		mainProcessing();
	}

	protected void preProcessing() throws CanContinueException, CanNotContinueException {
	}

	/**
	 * バッチ定義のモニタをすべて起動する（全モニタで1つのコンテキストを共有する）
	 */
	protected void mainProcessing() throws CanContinueException, CanNotContinueException {
		// Created once, so every monitor reads and writes the same value map.
		BatchContext ctx = createBatchContext();
		for (String name : monitorClassNames) {
			try {
				Monitor monitor = (Monitor) Class.forName(name).getConstructor().newInstance();
				monitor.setMonitoredPool(this, ctx);
				// Listed only after startsMonitoring returns; if a later monitor fails, those
				// already listed are still stopped by shutdown.
				monitor.startsMonitoring();
				monitorList.add(monitor);
			} catch (ReflectiveOperationException | ClassCastException e) {
				logger.logWrite("0062", e);
				throw new CanNotContinueException(e, logger.getErrorLogMessage("0062"));
			}
		}
	}

	/**
	 * バッチ定義・ロガー・DB・タスククラスを持つ、空のバッチコンテキストを生成する
	 */
	protected BatchContext createBatchContext() throws CanContinueException, CanNotContinueException {
		Class<?> taskClass;
		try {
			taskClass = Class.forName(batchConfig.getTaskClassName());
		} catch (ClassNotFoundException e) {
			logger.logWrite("0062", e);
			throw new CanNotContinueException(e, logger.getErrorLogMessage("0062"));
		}
		return new BatchContext(batchConfig, logger, connectionPoolManager, sqlParameterPublisher, taskClass,
				new HashMap<String, Object>());
	}

	/**
	 * キャッシュにサービスの初期状態（稼働状態 0、エラー情報なし）を置く
	 */
	protected void initCacheData() {
		// Uses dbIndex and serviceName as they stand at call time; error data is cleared before
		// the status is set to 0.
		SetErrorManager.clearErrorData(dbIndex, serviceName);
		SetErrorManager.setStatusData(dbIndex, serviceName, "0");
	}

	public boolean isPaused() {
		return poolCore.isPaused();
	}

	/**
	 * タスクをすべて実行して結果を返す（停止中・停止後・割込み時はnull）
	 */
	public List<Future<BatchException>> invokeAll(List<Callable<BatchException>> tasks) {
		// While paused nothing is queued; otherwise invokeAll blocks until every task has
		// finished, so all returned futures are already done.
		if (poolCore.isPaused() || poolCore.isShutdown()) {
			return null;
		}
		try {
			return poolCore.invokeAll(tasks);
		} catch (InterruptedException | RejectedExecutionException e) {
			return null;
		}
	}

	/**
	 * タスクを投入する（停止中・停止後はnull）
	 */
	public Future<BatchException> submit(Callable<BatchException> task) {
		if (poolCore.isPaused() || poolCore.isShutdown()) {
			return null;
		}
		try {
			return poolCore.submit(task);
		} catch (RejectedExecutionException e) {
			return null;
		}
	}

	public BatchConfig getBatchConfig() {
		return batchConfig;
	}

	protected ConnectionPoolManager getConnectionPoolManager() {
		return connectionPoolManager;
	}

	protected SQLParameterPublisher getSQLParameterPublisher() {
		return sqlParameterPublisher;
	}

	/**
	 * モニタ・タスク実行スレッド・DB接続を停止する（何度呼んでもよい）
	 */
	public synchronized void shutdown() throws CanNotContinueException {
		// The terminated flag, read under the method's lock, makes repeat calls return at once, so
		// monitors and the failure path can each call this.
		if (terminated) {
			return;
		}
		terminated = true;
		List<Monitor> monitors = new ArrayList<Monitor>(monitorList);
		if (serviceOperationMonitor != null) {
			monitors.add(serviceOperationMonitor);
		}
		// Monitors stop first, so no new tasks arrive while the executor drains.
		for (Monitor monitor : monitors) {
			monitor.shutdown();
		}
		if (poolCore != null) {
			poolCore.shutdown();
			try {
				// Default executor workers are named pool-N-thread-M; a worker waiting here would
				// wait on its own pool, which cannot finish while it runs, so only other threads
				// wait, up to 10 seconds.
				if (!Thread.currentThread().getName().startsWith("pool-")) {
					poolCore.awaitTermination(10, TimeUnit.SECONDS);
				}
			} catch (InterruptedException e) {
				// Restores the interrupt flag so the caller can still see it.
				Thread.currentThread().interrupt();
			}
		}
		if (connectionPoolManager != null) {
			connectionPoolManager.close();
		}
	}

	/**
	 * 継続不可能な例外を記録して停止する
	 */
	public void shutdown(CanNotContinueException cause) {
		// Logs the cause, then any failure of the plain shutdown, so neither escapes to the
		// caller.
		logger.logWrite("0058", cause);
		try {
			shutdown();
		} catch (CanNotContinueException e) {
			logger.logWrite("0058", e);
		}
	}
}
