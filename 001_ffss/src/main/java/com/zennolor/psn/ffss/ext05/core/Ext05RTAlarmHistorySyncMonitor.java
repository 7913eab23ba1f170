/*
 * Runs a scheduled alarm-history sync on the pool. startsMonitoring registers a timer task with
 * the interval taken from the batch context. While the pool is not paused, each tick starts a new
 * thread. That thread takes a class-wide fair lock, builds a task list with getSyncTaskList, runs
 * it through pool.invokeAll and checks each result. getSyncTaskList reads FM Node settings and a
 * user agent from the database, checks alive-monitoring state, and returns either an empty list or
 * one task built by reflection. A CanNotContinueException from a task or from building the list
 * shuts the pool down; if shutdown itself fails, the process exits with status 10.
 */
package com.zennolor.psn.ffss.ext05.core;

import com.zennolor.psn.common.ffss.core.BatchContext;
import com.zennolor.psn.common.ffss.core.BatchException;
import com.zennolor.psn.common.ffss.core.CanContinueException;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.common.ffss.core.DefaultTask;
import com.zennolor.psn.common.ffss.core.monitor.DefaultExceptionMonitor;
import com.zennolor.psn.common.ffss.util.AliveMonitoringInfo;
import com.zennolor.psn.ffss.db.DBAccessor;
import com.zennolor.psn.ffss.db.DBConnection;
import com.zennolor.psn.ffss.db.SQLParameter;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Real Time Push通知タスク実行監視クラス<br/>
 * 設定された間隔で、タスクを実行する<br/>
 * タスクが前回実行から終了していない場合は今回の実行をスキップする<br/>
 * 機器アラート履歴を同期するためのタスクを実行する<br/>
 *
 */
public class Ext05RTAlarmHistorySyncMonitor extends DefaultExceptionMonitor {
	/**実行間隔遅延乗数*/	
	private static final int DIVISOR = 1000;
	/** リアルタイム機器アラート履歴同期タスクランロック */
	private static final ReentrantLock lock = new ReentrantLock(true);

	/**
	 * リアルタイム履歴同期タスク実行開始処理<br/>
	 * 遅延なしで、設定値のインタバル時間ごとに同期タスクを開始する
	 * @throws  CanContinueException 復旧を試みる例外
	 * @throws CanNotContinueException 復旧を試みず回復不能な例外処理 
	 */
	@Override
	public void startsMonitoring() throws CanContinueException, CanNotContinueException {
		Calendar cal = Calendar.getInstance();
		long delay = cal.get(Calendar.SECOND) * DIVISOR;
		delay += cal.get(Calendar.MILLISECOND);
		// The context value is cast to Long, so a missing key fails on unboxing and a value of
		// another type fails the cast; either way startsMonitoring throws before anything is
		// scheduled.
		long interval = (Long) bctx.get("alarmHistorySyncMonitorExecutionIntervalMills");
		delay = 0;
		this.schedule(new TimerTask() {

			public void run() {
				try {
					// While the pool reports paused, a tick starts no thread, so ticks during a
					// pause are dropped rather than queued.
					if (!pool.isPaused()) {
						// The sync work runs on its own thread, so the timer thread returns at
						// once and is not held up by invokeAll or the 6-second result waits.
						new Thread(new Runnable() {
							@Override
							public void run() {
								logger.logWrite("02F3");
								try {
									// tryLock returns false at once while another tick's thread
									// still holds the lock, and that thread then exits without
									// running anything. As a result, at most one run builds and
									// submits tasks at a time.
									boolean isLocked = lock.tryLock();
									if (isLocked == false){
										return;
									}
									List<Callable<BatchException>> tasks = getSyncTaskList();
									List<Future<BatchException>> futures = pool.invokeAll(tasks);
									// The lock is released before the futures are read, so a later
									// tick may start a new run while this thread is still waiting
									// on results.
									if (isLocked == true){
										lock.unlock();
									}
									if (futures == null) {
										return;
									}
									for (Future<BatchException> future : futures) {
										// Each task returns a BatchException, with null meaning
										// success. Each get waits up to 6000 ms; a timeout throws
										// TimeoutException, which the catch below turns into a
										// pool shutdown.
										Throwable e = future.get(6000L, TimeUnit.MILLISECONDS);
										if (e == null) {
											continue;
										}

										// Only a CanNotContinueException stops the pool, using
										// that exception. The loop continues so the remaining
										// futures are still checked and logged.
										if (e instanceof CanNotContinueException) {
											logger.logWrite("0058", e);
											pool.shutdown((CanNotContinueException) e);
											continue;
										}

										logger.logWrite("0058", e);
									}
								} catch (Throwable e) {
									// This catch covers failures from getSyncTaskList, invokeAll
									// and get, including timeouts and interruption. Each is
									// logged, then the pool is shut down; status 10 is the
									// fallback if shutdown throws.
									logger.logWrite("0058", e);
									try {
										pool.shutdown();
									} catch (Throwable t) {
										System.exit(10);
									}
								}
							}
						}).start();
					}
				} catch (Throwable e) {
					// This catch runs on the timer thread and covers failures in isPaused or in
					// starting the worker thread.
					logger.logWrite("0058", e);
					try {
						pool.shutdown();
					} catch (Throwable t) {
						System.exit(10);
					}
				}
			}
		}, delay, interval); 
	}

	/**
	 * 同期タスクリスト取得<br/>
	 * 機器アラート同期タスクに必要な情報を設定し、タスクリストを生成して返却する<br/>
	 * ユーザIF API送信先FM Node設定情報、User-Agent設定情報を取得し、機器アラート同期タスクに設定する<br/>
	 * FM Node設定情報が揃っていない場合は空のタスクリストを返却する。<br/>
	 * 稼働情報を確認し、自ノードが稼動中の場合は空のタスクリストを返却する。<br/>
	 * 稼動中でない場合は機器アラート同期タスクを生成し、タスクリストを返却する。<br/>
	 * @return 実行タスクリスト
	 * @throws CanNotContinueException ユーザIF API送信先FM Node設定が1つも存在しない場合、稼働情報が存在しない場合<br/>
	 */
	@SuppressWarnings({ "unchecked" })
	protected List<Callable<BatchException>> getSyncTaskList() throws CanNotContinueException {
		// Both early-return paths below return this list empty, which makes the caller submit no
		// tasks.
		List<Callable<BatchException>> tasks = Collections
				.synchronizedList(new ArrayList<Callable<BatchException>>());

		// These start empty, so key2 values missing from the query result fall through to the
		// completeness check after the query.
		String fmNodeIpAddress = "";
		String fmNodePort = "";		
		String fmNodetimout = "";
		
		List<Map<String, String>> parameterInfos = null;
		String userAgent = "";

		DBConnection con = new DBConnection();
		try {
			con.setConnection(bctx.getConnectionPoolManager());
			DBAccessor accessor = new DBAccessor(con);

			// Query EXT05001 takes the short 1 and "pair_fmnode". It returns key2/value rows; zero
			// rows is fatal.
			SQLParameter sqlParam = (SQLParameter) bctx.getSQLParameterPublisher().publish("EXT05001");
			sqlParam.setShort((short) 1);
			sqlParam.setString("pair_fmnode");
			sqlParam.addValueList();
			parameterInfos = (List<Map<String, String>>) accessor.executeQuery(sqlParam);

			if (parameterInfos.isEmpty()) {
				throw new CanNotContinueException(logger.getErrorLogMessage("007F"));
			}			
			// Rows whose key2 is none of the three names are ignored. If key2 repeats, the last
			// row wins; for example, two "port" rows give the second row's value.
			for (Map<String, String> row : parameterInfos) {				
				if ("ip_address".equals(row.get("key2"))) {
					fmNodeIpAddress =  row.get("value");
				}
				if ("port".equals(row.get("key2"))) {
					fmNodePort =  row.get("value"); 
				}
				if ("timeout".equals(row.get("key2"))) {			
					fmNodetimout =  row.get("value"); 
				}
			}
			// The same SQLParameter variable is cleared and replaced for the second query, which
			// takes 1, "request" and "user_agent".
			sqlParam.clear();
			sqlParam = (SQLParameter) bctx.getSQLParameterPublisher().publish("EXT05002");
			sqlParam.setShort((short) 1);
			sqlParam.setString("request");
			sqlParam.setString("user_agent");
			sqlParam.addValueList();
			parameterInfos = new ArrayList<Map<String, String>>();
			parameterInfos = (List<Map<String, String>>) accessor.executeQuery(sqlParam);

			if (parameterInfos.isEmpty()) {
				throw new CanNotContinueException(logger.getErrorLogMessage("007F"));
			}

			// Only the first row's value is used, even if the query returns several rows.
			userAgent = parameterInfos.get(0).get("value");			
		} catch (SQLException e) {
			try {
				con.rollback();
			} catch (SQLException e1) {
				logger.logWrite("006A", e);
				throw new CanNotContinueException(e, logger.getErrorLogMessage("006A"));
			}
			logger.logWrite("006A", e);
			throw new CanNotContinueException(e, logger.getErrorLogMessage("006A"));
		} finally {
			// The connection is closed on every exit from the try, including the
			// CanNotContinueException thrown for empty results.
			con.close();
		}
	
		// Rows that exist but lack any one of ip_address, port or timeout only log and yield no
		// tasks. Only a query with zero rows is fatal.
		if ((fmNodeIpAddress == null || fmNodeIpAddress.isEmpty()) 
				|| (fmNodePort == null ||  fmNodePort.isEmpty())
				|| (fmNodetimout == null ||  fmNodetimout.isEmpty())) {
			logger.logWrite("0228");
			return tasks;
		}
		
		// If the configured state is null or empty, the code falls back to the state and date
		// cached in the batch context by an earlier call. If the context holds no state either,
		// the code throws.
		AliveMonitoringInfo info = Ext05Library.getAliveMonitoringInfo(bctx.getBatchConfig());
		
		if (info.getState() == null || info.getState().isEmpty()) {
			String serverState = (String) bctx.get("aliveMonitoringInfoServerState");
			if(serverState == null || serverState.isEmpty()){
				throw new CanNotContinueException(logger.getErrorLogMessage("0218"));
			}
			info.setState((String) bctx.get("aliveMonitoringInfoServerState"));
			info.setFinalDate((String) bctx.get("aliveMonitoringInfoUpdateDatetime"));
		} 
		// Whichever state is used is written back to the context, so a later call can fall back to
		// it.
		bctx.set("aliveMonitoringInfoServerState", info.getState());
		bctx.set("aliveMonitoringInfoUpdateDatetime", info.getFinalDate());
		
		// No task is returned while this node is active; the sync task is built only when
		// info.isActive() is false.
		if (info.isActive()) {
			logger.logWrite("0233");
			return tasks;
		}
		logger.logWrite("0232");

		// The task class must have a public (Long, BatchContext) constructor and be a DefaultTask.
		// A class that is not a DefaultTask raises ClassCastException, which this catch does not
		// list.
		Class<?> taskClass = bctx.getTaskClass();		
		
		try {
			// Each call creates a new context carrying the FM Node address, port, timeout and user
			// agent for the single task, which gets ID 1.
			BatchContext newBctx = this.createBatchContext();
			
			newBctx.set("sendFMNodeIPAddress", fmNodeIpAddress);
			newBctx.set("sendFMNodePort", fmNodePort);
			newBctx.set("sendFMNodeTimeout", fmNodetimout);
			newBctx.set("userAgent", userAgent);
			
			Constructor<?> ct  = taskClass.getConstructor(Long.class, BatchContext.class);
			tasks.add((DefaultTask) ct.newInstance(new Long(1), newBctx));
		} catch (InstantiationException | IllegalAccessException | NoSuchMethodException | SecurityException
				| IllegalArgumentException | InvocationTargetException e) {
			logger.logWrite("0066", e);
			throw new CanNotContinueException(e, logger.getErrorLogMessage("0066"));
		} 
		return tasks;
	}
}
