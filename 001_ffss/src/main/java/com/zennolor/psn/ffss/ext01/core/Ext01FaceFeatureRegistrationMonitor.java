/*
 * Runs face feature registration on a repeating timer. Each tick, unless the pool is paused, it
 * starts a new thread that builds a task list with getFaceFeatureTaskList, runs it on the pool
 * with invokeAll and checks each result. The list is filled from Redis sorted-set entries, then
 * topped up by an EXT01061 query up to a row limit. Rows that still have receive data cached are
 * skipped, and each remaining row gets its sub-rows from an EXT01062 query and has its cache
 * entries removed. A CanNotContinueException from a task, or any throwable in the thread or timer,
 * shuts the pool down and exits the process with status 10.
 */
package com.zennolor.psn.ffss.ext01.core;

import com.zennolor.psn.common.ffss.core.BatchContext;
import com.zennolor.psn.common.ffss.core.BatchException;
import com.zennolor.psn.common.ffss.core.CanContinueException;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.common.ffss.core.DefaultTask;
import com.zennolor.psn.common.ffss.core.monitor.DefaultExceptionMonitor;
import com.zennolor.psn.common.ffss.util.redis.RedisManager;
import com.zennolor.psn.common.ffss.util.redis.SetErrorManager;
import com.zennolor.psn.ffss.db.DBAccessor;
import com.zennolor.psn.ffss.db.DBConnection;
import com.zennolor.psn.ffss.db.SQLParameter;
import com.zennolor.psn.ffss.logger.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import redis.clients.jedis.exceptions.JedisConnectionException;

/**
 * Each timer tick starts a worker thread that builds tasks of at most iNum rows each from cached
 * and queried rows and runs them on the pool. taskCnt counts tasks handed out and not yet
 * finished, and the lock keeps two ticks from building task lists at once.
 */
public class Ext01FaceFeatureRegistrationMonitor extends DefaultExceptionMonitor {
	/**
	 * Shared by every instance and every tick; it is read and written only inside a block
	 * synchronized on the class object, not under the lock.
	 */
	private static int taskCnt = 0;
	/**
	 * Fair lock that is only ever tried, never waited on, so a tick that finds it held gets an
	 * empty task list.
	 */
	private static final ReentrantLock lock = new ReentrantLock(true);
	private static final Condition condition = lock.newCondition();

	/**
	 * 指定した時間間隔で処理を実行します。
	 */
	@Override
	public void startsMonitoring() throws CanContinueException, CanNotContinueException {

		Calendar cal = Calendar.getInstance();
		long delay = cal.get(Calendar.SECOND) * 1000;
		delay += cal.get(Calendar.MILLISECOND);

		// Interval in milliseconds, read from the batch config properties; a missing or
		// non-numeric value throws here, before anything is scheduled.
		long interval = new Long((String) bctx.getBatchConfig()
				.getProperties().get("faceFeatureRegistExecutionIntervalMills"))
				.longValue();
		delay = 0;

		schedule(new TimerTask() {

			@Override
			public void run() {

				try {
					// While the pool is paused the tick does nothing and starts no thread.
					if (!pool.isPaused()) {
						(new Thread(new Runnable() {

							@Override
							public void run() {
								monitorLogWrite("02C4");
								try {
									long mID = ((Logger) bctx.getLogger())
											.startPerformanceMeasurement();

									List<Callable<BatchException>> tasks = getFaceFeatureTaskList(mID);
									// invokeAll blocks until every task has finished, so all
									// futures are done before the count is lowered and the results
									// are read.
									List<Future<BatchException>> futures = pool
											.invokeAll(tasks);

									// When the list builder returned early the size is 0, so
									// taskCnt is left unchanged.
									int size = tasks.size();
									synchronized (Ext01FaceFeatureRegistrationMonitor.class) {
										taskCnt = taskCnt - size;
									}

									((Logger) logger)
											.endPerformanceMeasurement(
													Long.valueOf(mID),
													Long.valueOf(mID));

									if ((futures != null)) {
										for (Future<BatchException> future : futures) {
											// The tasks are already done, so get does not wait; a
											// task that threw or was cancelled makes get throw,
											// and that lands in the catch below.
											BatchException e = future.get(6000L, TimeUnit.MILLISECONDS);
											if (e != null) {
												// Only a CanNotContinueException ends the process;
												// any other returned exception is logged and the
												// loop goes on to the next future.
												if (e instanceof CanNotContinueException) {
													logger.logWrite("0058", e);
													pool.shutdown((CanNotContinueException) e);
													System.exit(10);
												} else {
													logger.logWrite("0058", e);
												}
											}
										}
									}
									
								} catch (Throwable e) {
									// Any throwable here, including one from future.get, is logged
									// and the process exits with status 10; the inner catch still
									// exits if shutdown itself throws.
									logger.logWrite("0058", e);
									try {
										pool.shutdown();
										System.exit(10);
									} catch (Throwable e2) {
										System.exit(10);
									}
								}
							}

						})).start();
					}
				} catch (Throwable e) {
					// Same termination path for failures in the timer thread itself, such as a
					// failure while starting the worker.
					logger.logWrite("0058", e);
					try {
						pool.shutdown();
						System.exit(10);
					} catch (Throwable e2) {
						System.exit(10);
					}
				}
			}
		}, delay, interval);

	}

	/**<p>
	 * タスクリストを返します.
	 * @param mID 測定ID
	 * @return タスクリスト
	 * @throws CanNotContinueException
	 */
	protected List<Callable<BatchException>> getFaceFeatureTaskList(long mID)
		throws CanNotContinueException {

		// 戻り値用
		List<Callable<BatchException>> tasks = Collections
				.synchronizedList(new ArrayList<Callable<BatchException>>());

		// A missing or non-numeric setting throws here, before the lock is tried.
		int iNum = Integer.parseInt((String) this.bctx.get("faceFeatureRegistTheNumberOfPerTask")); // タスク一件あたりの処理数
		int iThreadLimit = Integer.parseInt((String) this.bctx
				.get("faceFeatureRegistTasksUpperLimitOfPerExec")); // タスク一回あたりの処理数
		int iLimitOfPerBatch = Integer.parseInt((String) this.bctx.get("faceFeatureRegistTasksUpperLimit")); // タスクの上限数(プロセス)
		String strPeriod = (String) bctx.get("notReceivedPeriod"); // 対象期間
		// The lock is taken before the try so that the finally can release it; it is held only
		// while rows are read from Redis and the database.
		boolean isLocked = lock.tryLock();
		boolean isConnected = false;

		// リソース準備
		DBConnection con = new DBConnection(); // DB制御用コネクションオブジェクト
		DBAccessor accessor = null; // DBアクセス制御用オブジェクト

		// 処理結果格納用
		List<Map<String, String>> tmpInfos = new ArrayList<Map<String, String>>();
		Map<String, List<Map<String, String>>> targetDatas = new HashMap<String, List<Map<String, String>>>();
		List<Map<String, String>> procDatas = new ArrayList<Map<String, String>>();

		try (RedisManager redis = new RedisManager()) {
			// Returning inside the try still runs the finally, which skips the unlock because
			// isLocked is false.
			if (!isLocked) {
				return tasks;
			}

			int localTskcnt;
			synchronized (Ext01FaceFeatureRegistrationMonitor.class) {
				localTskcnt = taskCnt;
			}
			if (iLimitOfPerBatch <= localTskcnt) {
				return tasks;
			} else if ((iLimitOfPerBatch - localTskcnt) <= 0) {
				return tasks;
			} else if ((iLimitOfPerBatch - localTskcnt) < iThreadLimit) {
				iThreadLimit = iLimitOfPerBatch - localTskcnt;
			}
			// This is the number of rows to fetch in all. For example, 2 tasks at 50 rows each give a
			// limit of 100: up to 100 from the sorted set, and the SQL query fills the rest.
			int limit = iThreadLimit * iNum;
			// コネクションプールから1つポーリングします。
			con.setConnection(this.bctx.getConnectionPoolManager());
			accessor = new DBAccessor(con);
			// Set only once a connection is held, so the finally closes a connection only when one
			// was obtained.
			isConnected = true;
			
			// キャッシュDBインデックス
			int dbIndex = Integer.parseInt((String) bctx.get("cacheDbIndex"));
			int dbIndexTmpRcv = Integer.parseInt((String) bctx.get("cacheDbIndexCameraReceiveData"));
			String cacheKeyTmp = "tmprcv";
			String rcvdat = "rcvdat";
			// キャッシュデータ取得 カラー画像受信
			{
				Set<String> processHistoryList = null;
			    try {
				    // The range is inclusive, so 0 to limit-1 reads the first limit members of the
				    // sorted set.
				    processHistoryList = redis.zgetData(dbIndex, cacheKeyTmp, 0, limit - 1);
				    
				    
					if (processHistoryList != null) {
						
						for (String hashValue : processHistoryList) {
							// A member whose hash is empty is treated as an orphan: it is removed
							// from the sorted set and its key is deleted, and failures there are
							// only logged.
							if (!redis.hgetData(dbIndex, hashValue).isEmpty()) {
								tmpInfos.add(redis.hgetData(dbIndex, hashValue));
							} else {
								logger.logWrite("0056", "● redis.hgetData is empty. Delete key. dbIndex=" + dbIndex + " cacheKeyTmp="
										+ cacheKeyTmp + " hashValue=" + hashValue);
								try {
									redis.zrem(dbIndex, cacheKeyTmp, hashValue);
									redis.delData(dbIndex, hashValue);
								} catch (Exception ex) {
									logger.logWrite("0066", ex);
								}
							}
						}
					}
					// The query asks only for the rows the cache did not supply: with a limit of
					// 100 and 30 cached rows, at most 70 rows are requested.
					SQLParameter sqlParam = bctx.getSQLParameterPublisher().publish("EXT01061");
				    sqlParam.setString(strPeriod);
				    // 対象期間
				    sqlParam.setInteger(limit - tmpInfos.size());
				    // 取得上限
				    sqlParam.addValueList();
					List<Map<String, String>> wktmpInfos =	accessor.executeQuery(sqlParam);
				    
			        if (wktmpInfos != null && wktmpInfos.size() > 0) {
		        		tmpInfos.addAll(wktmpInfos);
			        }

					if (sqlParam != null) {
						sqlParam.clear();
					}
			    } catch (Exception ex) {
			        logger.logWrite("0066", ex);
			    } finally {
			    	if(processHistoryList != null) {
			    		processHistoryList.clear();
			    	}
			    }
		    }
			SQLParameter sqlParam = null;
			// データが取得できない場合、処理を抜ける
			if (tmpInfos.isEmpty()) {
				return tasks;

			} else {
				for (Map<String, String> row : tmpInfos) {
					
					// レコードに対象のレコードが存在しないかを確認
					try {
						// Matches any receive-data key for the same camera, count, area and start
						// time; a match means that data is still cached, so the row is skipped.
						String tmpDataKey = rcvdat + ":" + row.get("camera_id") + "_" + row.get("human_count_id") + "_"
								+ row.get("area_id") + "_"
								+ row.get("start_time")
								+ "_" + "*";
						Set<String> likeData = redis.keys(dbIndexTmpRcv, tmpDataKey);
						if (likeData != null && !likeData.isEmpty()) {
							likeData.clear();
							continue;
						} else {
							procDatas.add(row);
						}
					} catch (Exception ex) {
						logger.logWrite("0066", ex);
					}
					
					// 処理対象のレコードが存在しない場合
					sqlParam = bctx.getSQLParameterPublisher().publish("EXT01062");
					sqlParam.setLong(Long.parseLong(row.get("camera_id")));
					sqlParam.setInteger(Integer
							.parseInt(row.get("human_count_id")));
					sqlParam.setString(row.get("start_time"));
					sqlParam.setShort(Short.parseShort(row
							.get("area_id")));
					// Only kbn 1 rows get the extra create_datetime parameter and a process_key
					// built here, with separators stripped from the times (for example, "10:15:30"
					// becomes "101530"); other rows use the process_key they already carry.
					if (row.get("kbn").equals("1")) {
						sqlParam.compileDML(0);
						sqlParam.setString(row.get("create_datetime"));
						String processKey = row.get("camera_id") + "_"
								+ row.get("start_time").replace(" ", "").replace("-", "").replace(".", "").replace(":", "") + "_"
								+ row.get("human_count_id") + "_"
								+ row.get("send_time").replace(" ", "").replace("-", "").replace(".", "").replace(":", "") + "_"
								+ row.get("content_number");
						row.put("process_key", processKey);
					}
					sqlParam.addValueList();
					List<Map<String, String>> subDatas = new ArrayList<Map<String, String>>();
					subDatas = accessor.executeQuery(sqlParam);
					// Sub-rows are keyed by process_key, so a later row with the same key replaces
					// the earlier entry.
					targetDatas.put(row.get("process_key"), subDatas);
					
					/***************************************/
					/** キャッシュDBのデータを削除 **/
					/***************************************/
					try {
						if (redis != null) {
							// The same "tmprcv:" key is deleted as a hash and also removed as a
							// sorted-set member.
							String delKey = cacheKeyTmp + ":" + row.get("process_key");
							redis.delData(dbIndex,delKey);
							redis.zrem(dbIndex, cacheKeyTmp, delKey);
							logger.logWrite("0057", "● redis.zrem(). dbIndex=" + dbIndex + " cacheKeyTmp="
									+ cacheKeyTmp + " delKey=" + delKey);
						}
					} catch (Exception ex) {
						logger.logWrite("0066", ex);
					}
				}
				// One commit covers the queries for all rows of this tick.
				con.commit();

				if (sqlParam != null) {
					sqlParam.clear();
				}
				
			}
			
		} catch (JedisConnectionException jcex) {
			// ★例外処理 該当データなし のエラーログを出力します。
        	logger.logWrite("024D");
		} catch (Throwable e) {
			// ★例外処理 プログラムエラーメッセージを出力します。
			logger.logWrite("006A", e);
			try {
				con.rollback();
			} catch (SQLException e1) {
			}

		} finally {
			if(isConnected) {
				con.close();
			}

			// The lock is released here, before the tasks are built. Task creation below therefore
			// runs outside the lock; taskCnt is updated under the class monitor.
			if (isLocked) {
				// signal must be called while the lock is held, so it comes before unlock.
				condition.signal();
				lock.unlock();

			}
			
			
			// Only the list is emptied; the row maps themselves stay reachable through procDatas.
			if(tmpInfos != null) {
				tmpInfos.clear();
			}

		}

		// レコードが取得できなかった場合
		if (procDatas.isEmpty()) {
			return tasks;
		}

		/** 取得データからタスク作成 **/
		Class<?> taskClass = Ext01FaceFeatureRegistrationTask.class;
		// One task is built for every iNum rows, so no fetched row is dropped from this run.
		int cntTsk = (procDatas.size() + iNum - 1) / iNum;
		// The count goes up before the tasks are built, and the worker thread takes it back down by
		// the list size. If construction throws, this increment is never undone.
		synchronized (Ext01FaceFeatureRegistrationMonitor.class) {
			taskCnt += cntTsk;
		}
		for (int i = 0; i < cntTsk; i++) {
			try {
				// Requires a public (Long, BatchContext) constructor on the task class; this is
				// looked up again on each iteration.
				Constructor<?> ct = taskClass
						.getConstructor(new Class[] { Long.class,
								BatchContext.class });

				// バッチコンテキスト生成
				BatchContext newBctx = createBatchContext();

				// バッチコンテキスト初期化
				List<Map<String, String>> featureDatas = new ArrayList<Map<String, String>>();
				Map<String, List<Map<String, String>>> featureSubDatas = new HashMap<String, List<Map<String, String>>>();
				int j = 0;
				// Rows are taken from the head of procDatas and removed, so the last task may get
				// fewer than iNum rows.
				while (j < iNum && !procDatas.isEmpty()) {
					featureDatas.add(procDatas.get(0));
					featureSubDatas.put(procDatas.get(0).get("process_key"), targetDatas.get(procDatas.get(0).get("process_key")));
					procDatas.remove(0);
					j++;
				}

				newBctx.set("key_facial_feature_regis_proc_data", featureDatas);
				newBctx.set("key_facial_feature_regis_proc_sub_data", featureSubDatas);
				// 測定IDを設定
				newBctx.set("batchMID", Long.valueOf(mID));
				
				// The id is the task's index within this tick, so ids repeat from one tick to the
				// next.
				Callable<BatchException> t = (DefaultTask) ct
						.newInstance(new Object[] { new Long(i), newBctx });

				tasks.add(t);
			} catch (NoSuchMethodException e) {
				// Each reflection failure records error data, logs it and stops the batch with a
				// CanNotContinueException, discarding the tasks already built.
				SetErrorManager.setErrorData(bctx, "0066", "21", "02");
				// ★例外処理 プログラムエラーメッセージを出力します。
				logger.logWrite("0066", e);
				throw new CanNotContinueException(e,
						logger.getErrorLogMessage("0066"));

			} catch (SecurityException e) {
				SetErrorManager.setErrorData(bctx, "0066", "21", "02");
				// ★例外処理 プログラムエラーメッセージを出力します。
				logger.logWrite("0066", e);
				throw new CanNotContinueException(e,
						logger.getErrorLogMessage("0066"));

			} catch (InstantiationException e) {
				SetErrorManager.setErrorData(bctx, "0066", "21", "02");
				// ★例外処理 プログラムエラーメッセージを出力します。
				logger.logWrite("0066", e);
				throw new CanNotContinueException(e,
						logger.getErrorLogMessage("0066"));

			} catch (IllegalAccessException e) {
				SetErrorManager.setErrorData(bctx, "0066", "21", "02");
				// ★例外処理 プログラムエラーメッセージを出力します。
				logger.logWrite("0066", e);
				throw new CanNotContinueException(e,
						logger.getErrorLogMessage("0066"));

			} catch (IllegalArgumentException e) {
				SetErrorManager.setErrorData(bctx, "0066", "21", "02");
				// ★例外処理 プログラムエラーメッセージを出力します。
				logger.logWrite("0066", e);
				throw new CanNotContinueException(e,
						logger.getErrorLogMessage("0066"));

			} catch (InvocationTargetException e) {
				SetErrorManager.setErrorData(bctx, "0066", "21", "02");
				// ★例外処理 プログラムエラーメッセージを出力します。
				logger.logWrite("0066", e);
				throw new CanNotContinueException(e,
						logger.getErrorLogMessage("0066"));
			}
		}
		return tasks;
	}

}
