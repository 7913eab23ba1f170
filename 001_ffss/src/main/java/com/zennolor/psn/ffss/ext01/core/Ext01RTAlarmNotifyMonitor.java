/*
 * Turns real-time alarm reservations held in a Redis cache into alarm history rows and worker
 * tasks on a fixed timer. On each tick, unless the pool reports paused, a fresh thread builds the
 * task list, hands it to the pool and checks each result, ending the JVM with status 10 on a fatal
 * or unexpected failure. Building the list does several things: it reads the alive-monitoring
 * state, caps new tasks against a static running count guarded by a shared lock, copies
 * thumbnails, writes, re-reads and updates history rows in the database, and deletes the handled
 * reservations. loadParameter has to run before the first tick, because the copy, the update and
 * the task contexts all read the static parameter map it fills.
 */
package com.zennolor.psn.ffss.ext01.core;

import com.zennolor.psn.common.ffss.core.BatchContext;
import com.zennolor.psn.common.ffss.core.BatchException;
import com.zennolor.psn.common.ffss.core.CanContinueException;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.common.ffss.core.DefaultTask;
import com.zennolor.psn.common.ffss.core.monitor.DefaultExceptionMonitor;
import com.zennolor.psn.common.ffss.util.AliveMonitoringInfo;
import com.zennolor.psn.common.ffss.util.redis.RedisManager;
import com.zennolor.psn.common.ffss.util.redis.SetErrorManager;
import com.zennolor.psn.ffss.db.DBAccessor;
import com.zennolor.psn.ffss.db.DBConnection;
import com.zennolor.psn.ffss.db.SQLParameter;
import com.zennolor.psn.ffss.db.SQLParameterPublisher;
import com.zennolor.psn.ffss.logger.Logger;
import com.zennolor.psn.ffss.logger.ThrowableLogger;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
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

/**
 * Every instance shares the static task count, lock, condition and parameter map. Two monitors in
 * one JVM therefore count against the same limit, and each call to loadParameter replaces the map
 * for both.
 */
public class Ext01RTAlarmNotifyMonitor extends DefaultExceptionMonitor {

    /**
     * 複数のスレッドから同時に変更されるクラスフィールド.
     */
    private static int taskCnt = 0;

    /**
     * 排他普制御を行うオブジェクト.
     */
    private static final ReentrantLock lock = new ReentrantLock(true);

    /**
     * 待機・通知を行うためのオブジェクト.
     */
    private static final Condition condition = lock.newCondition();

    /**
     * 秒をミリ秒に換算する係数.
     */
    private static final int DIVISOR = 1000;
    /**
     * RT用監視設定パラメータ情報.
     */
    private static Map<String,String> prmInfos = null;

    /**
     * First loads the notification parameters. Then it reads the tick interval in milliseconds
     * from the batch config property rTAlarmNotifyExecutionIntervalMills and passes an anonymous
     * timer task to the inherited schedule with a start delay of zero. A non-numeric interval
     * throws NumberFormatException from here before anything is scheduled.
     */
    @Override
    public void startsMonitoring() throws CanContinueException,
            CanNotContinueException {
        Calendar cal = Calendar.getInstance();
        long delay = cal.get(Calendar.SECOND) * DIVISOR;
        delay += cal.get(Calendar.MILLISECOND);

        // Must come before scheduling, because each tick reads prmInfos through the helpers and
        // the task contexts.
        loadParameter();

        long interval = new Long((String) bctx.getBatchConfig().getProperties().get("rTAlarmNotifyExecutionIntervalMills"))
                .longValue();
        delay = 0;
        schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        // メインスレッドロック中は処理Skip
                        try {
                            // While the pool reports paused, the tick does nothing and no catch-up
                            // run happens; the next tick simply checks again.
                            if (!pool.isPaused()) {
                                // The work runs on its own thread so the timer thread returns at
                                // once. Runs from successive ticks can therefore overlap;
                                // getRTAlarmNotifyTaskList limits that with tryLock and the shared
                                // task count.
                                Thread thread = new Thread(new Runnable() {

                                    @Override
                                    public void run() {
                                        // メインスレッド ロック時間を考慮してここで出力
                                        monitorLogWrite("02C7");

                                        try {
                                            // 性能測定用にMIDを取得
                                            long mID = ((Logger) bctx.getLogger()).startPerformanceMeasurement();

                                            // An empty list comes back when the lock is busy, the
                                            // running count is at its limit, there are no
                                            // reservations, no history rows are found, or the
                                            // server is standby.
                                            List<Callable<BatchException>> tasks = getRTAlarmNotifyTaskList(mID);
                                            List<Future<BatchException>> futures = pool.invokeAll(tasks);
                                            int tsksize = tasks.size();
                                            lock.lock();
                                            try {
                                                // Subtracts what getRTAlarmNotifyTaskList added.
                                                // tasks.size() equals the cntTsk it counted, because
                                                // each pass of its loop either adds one task or
                                                // throws, and a throw never reaches this line. The
                                                // lock is needed because threads from other ticks
                                                // change the same count.
                                                taskCnt = taskCnt - tsksize;
                                            } finally {
                                                lock.unlock();
                                            }
                                            ((Logger) logger).endPerformanceMeasurement(mID, mID);
                                            if (futures != null) {
                                                // Results are read in submission order. A get that
                                                // takes longer than 6000 ms throws TimeoutException,
                                                // which lands in the catch below and ends the JVM.
                                                for (Future<BatchException> future : futures) {
                                                    // タスクの処理が6秒以内に終わらなければこのファイルの処理は異常終了とみなす
                                                    Throwable e = future.get(6000,
                                                            TimeUnit.MILLISECONDS);
                                                    if (e != null) {
                                                        // A returned CanNotContinueException shuts the pool
                                                        // down with that cause and exits with 10. Any other
                                                        // returned exception is only logged, and the loop
                                                        // goes on to the next future.
                                                        if (e instanceof CanNotContinueException) {
                                                            logger.logWrite("0058",
                                                                    e);
                                                            pool.shutdown(((CanNotContinueException) e));
                                                            System.exit(10);
                                                        } else {
                                                            logger.logWrite("0058",
                                                                    e);
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (Throwable e) {
                                            // Any failure while building, running or reading the
                                            // tasks is treated as fatal, including the timeout
                                            // above: the pool is shut down and the JVM exits with
                                            // 10. The inner catch makes sure the exit still
                                            // happens if shutdown itself throws.
                                            logger.logWrite("0058", e);
                                            try {
                                                pool.shutdown();
                                                System.exit(10);
                                            } catch (Throwable t) {
                                                System.exit(10);
                                            }
                                        }
                                    }
                                });

                                thread.start();
                            }
                        } catch (Throwable e1) {
                            // Reached when checking the pause state or starting the thread fails
                            // on the timer thread, and handled the same fatal way.
                            logger.logWrite("0058", e1);
                            try {
                                Ext01RTAlarmNotifyMonitor.this.pool.shutdown();
                                System.exit(10);
                            } catch (Throwable t) {
                                System.exit(10);
                            }
                        }
                    }
                }, delay, interval);
    }

    /**
     * Builds the tasks for one tick and returns them, possibly empty. It resolves the server
     * state, tries the shared lock, sizes the batch and reads reservations from Redis. On an
     * active server it then copies thumbnails, inserts, re-reads and updates history rows, and
     * deletes the reservations. Outside the lock it adds the task count and splits the history
     * rows into chunks, one task per chunk. Any exception inside the locked part becomes a
     * CanNotContinueException with 006A.
     */
    protected List<Callable<BatchException>> getRTAlarmNotifyTaskList(
            long mID) throws CanNotContinueException {
        List<Callable<BatchException>> tasks = Collections
                .synchronizedList(new ArrayList<Callable<BatchException>>());

        // Refreshes the inherited logger field from the context before this method and its helpers
        // use it.
        logger = bctx.getLogger();
        // 稼働監視に状態を取得する。
        AliveMonitoringInfo active = new AliveMonitoringInfo(
                (String) bctx.get("aliveMonitoringInfoXmlFile"));

        // If the alive-monitoring file cannot be read, the state and update time saved by an
        // earlier successful tick are used instead. With no saved state, error data 0091 is
        // recorded and the run cannot continue.
        try {
            active.loadFile();
        } catch (Throwable e) {

            logger.logWrite("0091", e);
            // エラーメッセージ:0091を参考にエラーパスを指定
            // 稼働監視ファイルの読み込みに失敗した場合、キャッシュから状態を取得する。
            String serverState = (String) bctx.get("aliveMonitoringInfoServerState");

            // キャッシュからも取得できない場合、予期せねエラーなので処理を終了する。
            if (serverState == null || serverState.isEmpty()) {

                // エラーメッセージIDを見て該当のエラーパスから情報を取得
                SetErrorManager.setErrorData(bctx, "0091", "21", "03");

                throw new CanNotContinueException(e, logger.getErrorLogMessage("0091"));
            } else {
                String finalDate = (String) bctx
                        .get("aliveMonitoringInfoUpdateDatetime");
                active.setState((String) bctx
                        .get("aliveMonitoringInfoServerState"));
                active.setFinalDate(finalDate);
            }

        }

        // Saves the state just used, whether read or cached, so the next tick has a fallback if
        // the file read fails.
        bctx.set("aliveMonitoringInfoServerState", active.getState());
        bctx.set("aliveMonitoringInfoUpdateDatetime", active.getFinalDate());

        // 1リストあたりの通知画像枚数
        double imageNum =Double.parseDouble((String)bctx.get("rTAlarmNotifyTheNumberOfPerTask"));
        // Truncated copy of the per-task image count. It only sizes the Redis read; the task count
        // and the chunking below use the double itself.
        int iNum = (int)imageNum;
        int iThreadLimit = Integer.parseInt((String) bctx.getBatchConfig()
                .getProperties().get("rTAlarmNotifyTasksUpperLimitOfPerExec"));
        int iLimitOfPerBatch = Integer.parseInt((String) bctx
                .get("rTAlarmNotifyTasksUpperLimit"));
        int cntTsk =0;
        // 排他制御
        boolean isLocked = lock.tryLock();
        
        List<Map<String,String>> notifyList = new ArrayList<Map<String,String>>();
        List<Map<String,String>> historyDatas = new ArrayList<Map<String,String>>();
        
        try {
            if (isLocked) {
                // Snapshot of the running count taken while holding the lock. No new tasks are
                // made once it reaches the batch limit. Otherwise the per-tick limit is lowered to
                // the room left: batch limit 10, count 7 and per-tick limit 5 give 3.
                int localTskcnt = taskCnt;
                // バッチ内で同時実行数は超えていたらタスク作成を行わない
                if (iLimitOfPerBatch <= localTskcnt) {
                    return tasks;
                }
                // バッチで登録できるスレッドを超えないようにインスタンス数調整
                if (iLimitOfPerBatch - localTskcnt <= 0) {
                    return tasks;
                } else if (iLimitOfPerBatch - localTskcnt < iThreadLimit) {
                    iThreadLimit = iLimitOfPerBatch - localTskcnt;
                }

                // スレッドの処理数
                int limit  =iThreadLimit * iNum;
                
                // redisから予約データ数を取得
                // キャッシュデータの取得
                Set<String> reserveList =null;
                // limit is tasks times images per task, so 3 tasks of 4 images read the range 0 to
                // 12 of the reserve key. cacheDbIndex selects the Redis database used here and by
                // the delete helpers.
                int dbIndex = Integer.parseInt((String) bctx.get("cacheDbIndex"));
                // The RedisManager is closed by try-with-resources. A Redis failure is logged as
                // 024D, and processing continues with whatever entries were read before it.
                try (RedisManager redis = new RedisManager()) {
                	String cacheKeyTmp = "reserve";
                    reserveList = redis.zgetData(dbIndex, cacheKeyTmp, 0L, limit);
                    if (reserveList != null) {
                    	for(String hashValue:reserveList){
                    		// A reserve member whose hash is empty is logged, removed from the
                    		// reserve key and has its hash deleted, so it is not read again. A
                    		// failure there is logged as 0066 and the loop goes on with the next
                    		// member.
                    		if(!redis.hgetData(dbIndex, hashValue).isEmpty()){
                    			notifyList.add(redis.hgetData(dbIndex, hashValue));
                    		}else{
                                logger.logWrite("0056",
                                        "● redis.hgetData is empty."
                                        + " Delete key."
                                        + " dbIndex=" + dbIndex
                                        + " cacheKeyTmp=" + cacheKeyTmp
                                        + " hashValue=" + hashValue
                        				);
                				//空の場合はキャッシュのデータは削除
                				try{
                					redis.zrem(dbIndex, cacheKeyTmp, hashValue);
                					redis.delData(dbIndex, hashValue);
                				}catch(Exception e) {
        		                	logger.logWrite("0066",e);
        		               }
                				
                			}
                    	}

                    }
                } catch (Exception e) {
                	logger.logWrite("024D",e);
                }
                // Nothing to process, so the method returns before any standby check, file copy or
                // database work; the finally block still releases the lock.
                if(notifyList.isEmpty()){
                	return tasks;
                }
                // On a standby server the reservations read this tick are deleted without copying,
                // storing or notifying anything. Only the active server does the copy and database
                // work.
                logger.logWrite("0056","RTアラーム通知予約データ件数:"+notifyList.size());
                //待機系の場合は予約の削除のみ行う
                if (active.isStanby()) {
                	//Redisに残っているリアルタイムアラーム予約を削除
                	deletertAlarmReservation( reserveList );
                	logger.logWrite("0219");
                	return tasks;
                }
                
                logger.logWrite("0225");
                //RDBにデータを挿入
                if(!notifyList.isEmpty()){	
                	//テストファイルか否かのチェックでtrueならリストを作成
                	List<Map<String,String>> alarmList = copyThumbnailFile(notifyList);
                	if(!alarmList.isEmpty()){
                		// Insert, re-read and update each open and commit their own connection, so
                		// a later step failing does not undo the earlier commits.
                		insertRTAlarmHistory(alarmList);
			                	//通知実行リスト作成
			                	historyDatas = getRTAlarmHistory(alarmList);
			                	if(historyDatas.isEmpty()){
			                		return tasks;
			                	}
			                	//タスクの数
			                	BigDecimal bd = BigDecimal.valueOf(historyDatas.size()/imageNum);
			                	// The task count is the ceiling of rows over images per task,
			                	// using double division: 7 rows at 3 per task is 2.33, rounded up
			                	// to 3.
			                	cntTsk =  bd.setScale(0, BigDecimal.ROUND_UP).intValue();
			                	//アラーム履歴を更新
			                	updateRTAlarmHistory(historyDatas);
                	}
                }
                //リアルタイムアラーム予約を削除
                deletertAlarmReservation(reserveList);
            }
        } catch (Exception e) {
            // Lands here: parse failures from the helpers, runtime errors, and file or Redis
            // problems not caught inside them. All of them stop the run.
            logger.logWrite("006A", e);
            throw new CanNotContinueException(e, logger.getErrorLogMessage("006A"));
        } finally {
            // signal must be called while the lock is held, so it comes before unlock. Only the
            // thread that won tryLock unlocks.
            if (isLocked) {
                // ロック解放を保証
                condition.signal();
                lock.unlock();
            }
        }
        Class<?> taskClass = Ext01RTAlarmNotifyTask.class;
        // Added under a blocking lock even when tryLock failed, in which case cntTsk is 0. The
        // tick's thread subtracts the same amount after invokeAll.
        lock.lock();
        try {
            taskCnt = taskCnt + cntTsk;
        } finally {
            lock.unlock();
        }

        // Each pass builds one Ext01RTAlarmNotifyTask through its (Long, BatchContext) constructor
        // with a fresh context. Every context receives the same prmInfos map object.
        for (int i = 0; i < cntTsk; i++) {
            try {
                // タスクのコンストラクタの引数の型とクラスを指定し、コンストラクタ取得
                Constructor<?> ct = taskClass.getConstructor(new Class<?>[] {Long.class, BatchContext.class });

                // 新しくバッチコンテキストを作成する
                BatchContext newBctx = createBatchContext();
                
                List<Map<String,String>> paramDatas = new ArrayList<Map<String,String>>();

	                // Logs the rows still waiting, then moves up to imageNum rows from the front
	                // of historyDatas; 7 rows at 3 per task give chunks of 3, 3 and 1.
	                logger.logWrite("0056","通知データ件数:"+historyDatas.size());
	                for(int j=0;j<imageNum;j++){
	                	if(historyDatas.isEmpty()){
	                		break;
	                	}
	                	paramDatas.add(historyDatas.get(0));
	                	historyDatas.remove(0);
	                }
                
                //RT アラーム通知カメラ情報取得
                List<Map<String,String>> camdatas = getCameraInfoWithRtAlarm( paramDatas );
                // 処理データ・通知設定・カメラ情報をバッチコンテキストに設定
                newBctx.set("key_rt_alarm_notify_proc_data", paramDatas);
                newBctx.set("key_rt_alarm_notify_message_info", prmInfos);
                newBctx.set("key_cameraInfoWithRtAlarmHistory", camdatas);

                //  性能測定用のMIDも設定する
                newBctx.set("batchMID", mID);
                // The loop index is the task's first constructor argument. Any reflection failure
                // records error data 0066 and stops the run.
                tasks.add((DefaultTask) ct.newInstance((new Long(i))
                                                        , newBctx));
            } catch (InstantiationException | IllegalAccessException
                                            | NoSuchMethodException
                                            | SecurityException
                                            | IllegalArgumentException
                                            | InvocationTargetException e) {
                // エラーメッセージIDを見て該当のエラーパスから情報を取得
                SetErrorManager.setErrorData(bctx, "0066", "21", "03");

                logger.logWrite("0066", e);
                throw new CanNotContinueException(e, logger.getErrorLogMessage("0066"));
            }
        }

        return tasks;
    }
    
    /**
     * Reads eleven settings from Ext01ParameterInfo, each with the short argument 1, and stores
     * them in a new static map under the keys the tasks and helpers read. The map is replaced
     * rather than updated, so tasks already holding the old map keep it.
     */
    private void loadParameter()throws CanNotContinueException{
    	
    	
	    	//CGI経由の展開時のURLのホスト部,ポート
	    	String cgi = Ext01ParameterInfo.getParameterInfo(bctx,(short)1, "cgi","alarm");
	    	String msg = Ext01ParameterInfo.getParameterInfo(bctx,(short)1, "cgi","alarm_msg");
	    	String host = Ext01ParameterInfo.getParameterInfo(bctx,(short)1, "gcs","host");
	    	String port = Ext01ParameterInfo.getParameterInfo(bctx,(short)1, "gcs","port");
	    	//CGI通知先のリクエストヘッダ
	    	String userAgent = Ext01ParameterInfo.getParameterInfo(bctx,(short)1, "request","user_agent");
	    	String serverVer = Ext01ParameterInfo.getParameterInfo(bctx,(short)1, "request","server_version");
	    	//WebAPIリクエストのXMLBODY内のFmNodeのIPアドレス
	    	String ipAddress = Ext01ParameterInfo.getParameterInfo(bctx,(short)1, "basic_Message","ip_address");
	    	String fmNodeNo = Ext01ParameterInfo.getParameterInfo(bctx,(short)1, "node","no");
	    	//WebAPIリクエストのXMLBODY内のID
	    	String serverId = Ext01ParameterInfo.getParameterInfo(bctx,(short)1, "server","id");
	    	// 静止画フォルダ
	    	String camImgSavePath = Ext01ParameterInfo.getParameterInfo(bctx,(short)1, "img_save_path" ,"camera");
	    	// アラーム履歴静止画フォルダ
	    	String almImgSavePath = Ext01ParameterInfo.getParameterInfo(bctx,(short)1, "img_save_path" ,"alarm_history");

	    	prmInfos =new HashMap<String,String>();
	    	prmInfos.put("cgi_alarm", cgi);
	    	prmInfos.put("cgi_alarm_msg", msg);
	    	prmInfos.put("gcs_host", host);
	    	prmInfos.put("gcs_port", port);
	    	prmInfos.put("request_user_agent", userAgent);
	    	prmInfos.put("request_server_version", serverVer);
	    	// Tasks reading the IP address must use the key basic_Message.
	    	prmInfos.put("basic_Message", ipAddress);
	    	// updateRTAlarmHistory also reads fmnode_node_no to build the alarm id.
	    	prmInfos.put("fmnode_node_no", fmNodeNo);
	    	prmInfos.put("server_id", serverId);
	    	prmInfos.put("camera_img_save_path", camImgSavePath);
	    	prmInfos.put("alarm_history_img_save_path", almImgSavePath);
   
    }
    
    
    
    
    
    /**
     * Inserts one history row per reservation with EXT01008 as a single batch and commits once.
     * Rows whose copied thumbnail path still contains the test file suffix are skipped. On
     * SQLException the batch is rolled back and only logged, so the caller is not told.
     */
    private void insertRTAlarmHistory( List<Map<String,String>> insDatas ){
		//処理対象データ0件の場合
		if(insDatas.isEmpty()){	
			return;
		}
		
		DBConnection con = null;
		ThrowableLogger logger = bctx.getLogger();
		try {
			con = new DBConnection();
			con.setConnection(bctx.getConnectionPoolManager());

			SQLParameterPublisher publisher = bctx.getSQLParameterPublisher();
			DBAccessor accessor = new DBAccessor(con);
			SQLParameter sqlParam = null;

			sqlParam = publisher.publish("EXT01008");
			
			String thmbPath ="";

			for( Map<String,String> row :insDatas ) {
				// テストフォルダのファイルの場合、DBに登録しない。
				thmbPath =row.get("alarm_thumbnail_file_path");
				if( thmbPath.contains( "_00000_00000.jpg" ) ){
					logger.logWrite("0056", "★★★テストファイルなので登録しない "
											+ "alarm_thumbnail_file_path=" + thmbPath );
					continue;
				}
				
				// The twelve values are bound positionally in this order, including the two
				// literal system values. A missing or non-numeric id, count, similarity or race
				// throws an unchecked exception that is not caught here.
				sqlParam.setLong(Long.parseLong(row.get("rt_alarm_matching_info_id")));
				sqlParam.setLong(Long.parseLong(row.get("camera_id")));
				sqlParam.setInteger(Integer.parseInt(row.get("human_count_id")));
				sqlParam.setString(row.get("alarm_thumbnail_file_path"));
				sqlParam.setString(row.get("event_timestamp"));
				sqlParam.setString(row.get("check_key"));
				sqlParam.setBigDecimal(new BigDecimal(row.get("degree_of_similarity")));
				sqlParam.setInteger(Integer.parseInt(row.get("race")));
				sqlParam.setString("system");
				sqlParam.setString("system");
				sqlParam.setString(row.get("detect_status"));
				sqlParam.setString(row.get("face_frame_rect"));
				sqlParam.addValueList(); 
			}
			accessor.executeBatch(sqlParam);
			con.commit();
		} catch (SQLException e) {
			logger.logWrite("006A", e);
			try {
				con.rollback();
			} catch (SQLException e1) {
				logger.logWrite("0058", e1);
			}
		} finally {
			if (con != null) {
				con.close();
			}
		}
	}
    
    /**
     * Deletes each given member's hash and removes it from the reserve key in the cache database.
     * A null set does nothing. The first Redis exception is logged as 0056, and the members after
     * it are left in place.
     */
    private void deletertAlarmReservation(Set<String> delDatas ){
    	
    	// 処理対象データの削除
    	//キャッシュデータの取得
        int dbIndex = Integer.parseInt((String) bctx.get("cacheDbIndex"));
        String cacheKeyTmp = "reserve";
		try (RedisManager redis = new RedisManager()) {
			if (delDatas != null) {
				for(String hashValue:delDatas){
					logger.logWrite("0057","削除キー："+hashValue);
					redis.delData(dbIndex, hashValue);
					redis.zrem(dbIndex, cacheKeyTmp, hashValue);
				}
			}
		} catch ( Exception e) {
			logger.logWrite("0056", "キャッシュクリア："+ e.toString());
		}
    }
    
    /**
     * Re-reads the stored history row for each inserted reservation by its alarm thumbnail path.
     * It adds guid, send time, category and its name, extension_10, registered image path,
     * matching list id, area and its name, first name and detect status. Reservations with no
     * history row are left out, so the result can be shorter than the input. On SQLException it
     * rolls back and returns the rows gathered so far.
     */
    private List<Map<String,String>>getRTAlarmHistory(List<Map<String,String>> datas){
		DBConnection con = null;
		long rtalmmatid;
		long cameraId;
		ThrowableLogger logger = bctx.getLogger();
		List<Map<String, String>> retDatas = new ArrayList<Map<String, String>>();
		if(datas.isEmpty()){
			return retDatas;
		}
		try {
			con = new DBConnection();
			con.setConnection(bctx.getConnectionPoolManager());

			SQLParameterPublisher publisher = bctx.getSQLParameterPublisher();
			DBAccessor accessor = new DBAccessor(con);
			SQLParameter sqlParam = null;
			
			String category_name = "";
			String category		 = "";
			
			for(Map<String,String> row:datas){
				//FR照合登録テーブル検索
				rtalmmatid = Long.parseLong(row.get("rt_alarm_matching_info_id"));
				// Each lookup publishes a fresh parameter because the statements differ. EXT01069
				// and EXT01070 run for every row, even when no history row is found.
				sqlParam = publisher.publish("EXT01069");
				sqlParam.setLong(rtalmmatid);
				sqlParam.addValueList();
				List<Map<String,String>> rtAlmMatData = accessor.executeQuery(sqlParam);
				//カメラテーブル検索
				cameraId = Long.parseLong(row.get("camera_id"));
				sqlParam = publisher.publish("EXT01070");
				sqlParam.setLong(cameraId);
				sqlParam.addValueList();
				List<Map<String,String>> cameraareaData = accessor.executeQuery(sqlParam);
				//人検知履歴テーブル参照
				sqlParam = publisher.publish("EXT01052");
				sqlParam.setString(row.get("alarm_thumbnail_file_path"));
				sqlParam.addValueList();
				 List<Map<String,String>> historyDatas = accessor.executeQuery(sqlParam);

				 if(!historyDatas.isEmpty()){
					 Map<String,String>history =historyDatas.get(0);
					 history.put("guid",row.get("guid"));
					 history.put("send_time",row.get("send_time"));
					 
					 // カテゴリを取得
					 category = row.get("category");
					 history.put("category",category);
					 
					 // カテゴリ名を初期化(空文字)
					 category_name = "";
					 // 取得したカテゴリがから文字、又は「"0"」(未登録)でない場合
					 if( !category.equals("") && !category.equals("0") ){
						 sqlParam = publisher.publish("EXT01072");
						 short categoryId = Short.parseShort(category);
						 sqlParam.setShort(categoryId);
						 sqlParam.addValueList();
						 List<Map<String, String>> categoryData = accessor.executeQuery(sqlParam);
						 // 一致した結果があれば
						 if( categoryData.size() != 0 ){
							 // カテゴリ名を取得
							 category_name = categoryData.get(0).get("category_name");
						 }
					 }
					 //カテゴリ名を設定
					 history.put("category_name",category_name);
					 logger.logWrite("0056", "<Enhanced Alarm> category [" + category + ":" + category_name + "]" );
					 
					 history.put("extension_10",row.get("extension_10"));
					 history.put("registed_img_path",row.get("registed_img_path"));
					 // Assumes EXT01069 returned at least one row for the matching info id; an
					 // empty result throws IndexOutOfBoundsException.
					 history.put("matching_list_id",rtAlmMatData.get(0).get("matching_list_id"));
					 // Without a camera row, area stays 0 and area_name stays empty. With one,
					 // EXT01073 supplies the name if it finds the area.
					 String area ="0";
					 String area_name = "";
					 if (cameraareaData.size() != 0) {
						 area = cameraareaData.get(0).get("area_id");
						 sqlParam = publisher.publish("EXT01073");
						 short areaId = Short.parseShort(area);
						 sqlParam.setShort(areaId);
						 sqlParam.addValueList();
						 List<Map<String, String>> areaData = accessor.executeQuery(sqlParam);
						 if (areaData.size() != 0) {
							 area_name = areaData.get(0).get("area_name");
						 }
					 }
					 history.put("area",area);
					 history.put("area_name",area_name);
					 logger.logWrite("0056", "<Enhanced Alarm> area     [" + area + ":" + area_name + "]" );
					 String sRtmId = row.get("rt_alarm_matching_info_id");
					 logger.logWrite("0056", "<Enhanced Alarm> rt_alarm_matching_info_id [" + sRtmId + "]" );
					 long rtmId = Long.parseLong(sRtmId);
					 // EXT01074 must also return a row; its first_name is copied as is.
					 sqlParam = publisher.publish("EXT01074");
					 sqlParam.setLong(rtmId);
					 sqlParam.addValueList();
					 List<Map<String,String>> rtMatchingData = accessor.executeQuery(sqlParam);
					 String fname = rtMatchingData.get(0).get("first_name");
					 logger.logWrite("0056", "<Enhanced Alarm> first_name [" + fname + "]" );
					 history.put("first_name", fname);
					 
					 // 検知状態を設定
					 history.put("detect_status",row.get("detect_status"));
					 
					 retDatas.add(history);
				 }
			}
			// Only queries ran, so the commit just ends the transaction before the connection is
			// closed.
			con.commit();

		} catch (SQLException e) {
			logger.logWrite("006A", e);
			try {
				con.rollback();
			} catch (SQLException e1) {
				logger.logWrite("0058", e1);
			}
		} finally {

			if (con != null) {
				con.close();
			}
		}
		return retDatas;
	}
    /**
     * Writes one batch with EXT01053. For each history row it binds an id made of the history id,
     * a colon and the node number, then the numeric history id: history id 42 on node 3 gives
     * 42:3. An SQLException is rolled back and only logged, and the caller still deletes the
     * reservations and builds tasks.
     */
    private void updateRTAlarmHistory(List<Map<String,String>>updDatas){
		DBConnection con = null;
		ThrowableLogger logger = bctx.getLogger();
		try {
			con = new DBConnection();
			con.setConnection(bctx.getConnectionPoolManager());

			SQLParameterPublisher publisher = bctx.getSQLParameterPublisher();
			DBAccessor accessor = new DBAccessor(con);
			SQLParameter sqlParam = null;

			sqlParam = publisher.publish("EXT01053");
			
			for(Map<String,String> row :updDatas) {
				String alarmId = row.get("rt_alarm_history_id") + ":" + prmInfos.get("fmnode_node_no");
				sqlParam.setString(alarmId);
				sqlParam.setLong(Long.parseLong(row.get("rt_alarm_history_id")));
			
				sqlParam.addValueList();
			}
			accessor.executeBatch(sqlParam);
			con.commit();
		} catch (SQLException e) {
			logger.logWrite("006A", e);
			try {
				con.rollback();
			} catch (SQLException e1) {
				logger.logWrite("0058", e1);
			}
		} finally {

			if (con != null) {
				con.close();
			}
		}
    }

    /**
     * Runs EXT01054 with no bound values through executeBatch and commits, then deletes the whole
     * reserve key from the cache database. A database failure is rolled back and logged, and the
     * cache is still cleared afterwards.
     */
    private void deletertAlarmReservationAllData(){
    	
    	DBConnection con = null;
		ThrowableLogger logger = bctx.getLogger();
		try {
			con = new DBConnection();
			con.setConnection(bctx.getConnectionPoolManager());

			SQLParameterPublisher publisher = bctx.getSQLParameterPublisher();
			DBAccessor accessor = new DBAccessor(con);
			SQLParameter sqlParam = null;
			sqlParam = publisher.publish("EXT01054");
			accessor.executeBatch(sqlParam);
			con.commit();
		} catch (SQLException e) {
			logger.logWrite("006A", e);
			try {
				con.rollback();
			} catch (SQLException e1) {
				logger.logWrite("0058", e1);
			}
		} finally {

			if (con != null) {
				con.close();
			}
		}
		
		// キャッシュデータの削除
        int dbIndex = Integer.parseInt((String) bctx.get("cacheDbIndex"));
        String cacheKeyTmp = "reserve";
		try (RedisManager redis = new RedisManager()) {
			redis.delData(dbIndex,cacheKeyTmp);
		} catch ( Exception e) {
			logger.logWrite("0056", "キャッシュクリア："+ e.toString());
		}

    }

	/**
	 * Copies each non-test thumbnail from the camera image folder to the alarm history folder. It
	 * returns copies of the input maps with alarm_thumbnail_file_path set to the new path, leaving
	 * the input maps unchanged.
	 */
	private List<Map<String,String>>copyThumbnailFile(List<Map<String,String>>datas){
    	List<Map<String,String>>results = new ArrayList<Map<String,String>>();
		Map<String,String>row;
		//パス関係の初期化
		String thmbPath;
	    String repPath;
	    String camImgSavePath ;
	    String almHisImgSavePath ;
	    Path pThmbPath;
    	Path pRepPath;
	    String fileName;
	    String dirPath;
	    
		for(Map<String,String>data :datas){
			//パス関係の初期化
			thmbPath =data.get("thumbnail_file_path");
			// テストフォルダのファイルの場合
			if( thmbPath.contains( "_00000_00000.jpg" ) ){
				// Files whose path contains the test suffix are neither copied nor returned.
				logger.logWrite("0056", "★★★テストファイルなのでコピーしない "
										+ "thumbnail_file_path=" + thmbPath );
				continue;
			} else {
				row= new  HashMap<String,String>();
				row.putAll(data);
				camImgSavePath =prmInfos.get("camera_img_save_path");
				almHisImgSavePath =prmInfos.get("alarm_history_img_save_path");
			    // The target comes from string replacement of the camera folder with the alarm
			    // history folder: /img/camera/1/a.jpg with folders /img/camera and /img/alarm
			    // gives /img/alarm/1/a.jpg. replace changes every occurrence, and a path that does
			    // not contain the camera folder stays unchanged.
			    repPath =thmbPath.replace(camImgSavePath,almHisImgSavePath);
			    pThmbPath = Paths.get(thmbPath);
			    pRepPath = Paths.get(repPath);
			    fileName = pThmbPath.getFileName().toString();
			    // The directory is the target with the file name text removed, /img/alarm/1/ in
			    // the example above.
			    dirPath = repPath.replace(fileName,"");
			    
				try {
					// createDirectories succeeds when the folders already exist. REPLACE_EXISTING
					// overwrites an earlier copy, and COPY_ATTRIBUTES keeps the source file's
					// attributes.
					Files.createDirectories(Paths.get(dirPath));
					Files.copy(pThmbPath, pRepPath, StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
					row.put("alarm_thumbnail_file_path",repPath);
					results.add(row);
				}catch (NoSuchFileException e1) {
					// ファイルがない場合処理は行う
					row.put("alarm_thumbnail_file_path",repPath);
					// NoSuchFileException must be caught before IOException, its superclass. When
					// the source is missing, the row is still returned with the new path, so it is
					// inserted although no file was copied.
					results.add(row);
					logger.logWrite("004C");
					logger.logWrite("0091",e1);
				}catch (IOException e) {
					// Other I/O errors log 004C and 0091 and drop the row from the results.
					logger.logWrite("004C");
					logger.logWrite("0091", e);					
				}
			}
		}
		return results;
	}
	
	/**
	 * For each history row in one task's chunk, it looks up the stored alarm rows by history id
	 * (EXT01065), then the camera rows for each one's camera id (EXT01066), tagging every camera
	 * row with its history id. A null input returns an empty list. On SQLException it rolls back,
	 * records error data 006A and returns an empty list, dropping any rows found before the
	 * failure.
	 */
	private List<Map<String,String>> getCameraInfoWithRtAlarm(
			List<Map<String, String>> rtAlmHistUpdateData) throws CanNotContinueException {
		
		DBConnection con = null;
		SQLParameter sqlParam = null;
		ThrowableLogger logger = bctx.getLogger();
		List<Map<String, String>> retDatas = new ArrayList<Map<String, String>>();
		if (rtAlmHistUpdateData == null) {
			return retDatas;
		}

		try {
			con = new DBConnection();
			con.setConnection(bctx.getConnectionPoolManager());

			DBAccessor accessor = new DBAccessor(con);
			SQLParameterPublisher publisher = bctx.getSQLParameterPublisher();

			for (Map<String, String> row1 : rtAlmHistUpdateData) {

				long rtalmid = Long.parseLong(row1.get("rt_alarm_history_id"));

				sqlParam = publisher.publish("EXT01065");
				sqlParam.setLong(rtalmid);
				sqlParam.addValueList();
				List<Map<String, String>> rtAlmHistData = accessor.executeQuery(sqlParam);

				for (Map<String, String> row2 : rtAlmHistData) {

					long camid = Long.parseLong(row2.get("camera_id"));

					sqlParam = publisher.publish("EXT01066");
					sqlParam.setLong(camid);
					sqlParam.addValueList();
					
					List<Map<String, String>> camData = accessor.executeQuery(sqlParam);
					
					// Only the first camera row is logged, and it must exist; an empty EXT01066
					// result throws IndexOutOfBoundsException before any rows are tagged.
					Map<String, String> row = camData.get(0);
					String cid = row.get("camera_id");
					String vid = row.get("vi_camera_id");
					logger.logWrite("0056", "<Enhanced Alarm> VI camera_id [" + cid + ":" + vid + "]" );
					
					for (Map<String, String> row3 : camData) {
						row3.put("rt_alarm_history_id", row1.get("rt_alarm_history_id"));
						retDatas.add(row3);
					}
				}
			}
			con.commit();
		} catch (SQLException e) {
			logger.logWrite("006A", e);
			try {
				con.rollback();
			} catch (SQLException e1) {
				logger.logWrite("0058", e1);
			}
			// エラーメッセージIDを見て該当のエラーパスから情報を取得
			SetErrorManager.setErrorData(bctx, "006A", "13", "01");
			List<Map<String, String>> fileinfo = new ArrayList<Map<String, String>>();
			retDatas = fileinfo;
		} finally {

			if (con != null) {
				con.close();
			}
		}

		return retDatas;
	}
		
 }
