/*
 * Periodically runs the alarm-history thumbnail delete task on the shared pool. startsMonitoring
 * first reads the image save path from the database into the static imgSavePath through
 * loadParameter, then schedules a timer callback at the configured interval. Each tick that finds
 * the pool not paused starts a thread; if that thread wins the class-wide lock, it builds a
 * one-task list with getDeleteTaskList, copies the path into the task's context, runs the task and
 * checks the results. The path is read only in startsMonitoring, so loadParameter must finish
 * before scheduling, and the timer runs never re-read it.
 */
package com.zennolor.psn.ffss.ext02.core;

import com.zennolor.psn.common.ffss.core.BatchContext;
import com.zennolor.psn.common.ffss.core.BatchException;
import com.zennolor.psn.common.ffss.core.CanContinueException;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.common.ffss.core.DefaultTask;
import com.zennolor.psn.common.ffss.core.monitor.DefaultExceptionMonitor;
import com.zennolor.psn.common.ffss.util.redis.SetErrorManager;
import com.zennolor.psn.ffss.db.DBAccessor;
import com.zennolor.psn.ffss.db.DBConnection;
import com.zennolor.psn.ffss.db.SQLParameter;
import com.zennolor.psn.ffss.logger.ThrowableLogger;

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
 * <PRE>
 * Project	: FF-SuperStreaming
 * Module	: BatchServer
 * Program	: Ext02AlarmHistoryThumbnailDeleteMonitor.java
 * Function	: アラーム履歴サムネイルファイル削除モニター
 * </PRE>
 */
public class Ext02AlarmHistoryThumbnailDeleteMonitor
    extends DefaultExceptionMonitor {
	//インスタンス生成用ReentrantLock
	private static final ReentrantLock lock = new ReentrantLock(true);

	/** アラーム画像保存先パス */
	private static String imgSavePath;
	
    /**
     * (非 Javadoc)
     * @see com.zennolor.psn.common.ffss.core.monitor.DefaultExceptionMonitor#startsMonitoring()
     */
    @Override
	public void startsMonitoring()
		throws CanContinueException, CanNotContinueException {

        //アラームサムネイルファイルパス格納用変数を初期化
        imgSavePath = "";
        
        // 動作パラメータロード
        loadParameter();
        
        Calendar cal = Calendar.getInstance();

        long delay = cal.get(Calendar.SECOND) * 1000;
        delay = delay + cal.get(Calendar.MILLISECOND);
        
		// The interval is read from the batch configuration as a string. A missing key gives null,
		// which makes new Long throw NumberFormatException before anything is scheduled.
		long interval = new Long( (String)bctx.getBatchConfig().getProperties().get("rtAlarmThumbnailDeleteExecutionIntervalMills")).longValue();
		delay = 0;
		
        // Hands the callback to the inherited schedule with an initial delay of zero and the
        // configured interval.
        schedule(
				new TimerTask() {
					public void run() {
						try {
							// While the pool reports paused, a tick does nothing and the next tick
							// tries again.
							if( !pool.isPaused() ) {
						        // The work runs on a new thread, so this callback returns at once
						        // instead of waiting for the delete task.
						        new Thread( new Runnable() {
						            @Override
						            public void run() {
										boolean isLocked = false;
										try {
											// tryLock on the static lock lets only one run of this
											// class proceed at a time. If an earlier run still
											// holds the lock, this run returns at once, so runs do
											// not overlap.
											isLocked = lock.tryLock();
											if ( !isLocked ) return;
											monitorLogWrite( "02D2" );
											List<Future<BatchException>> taskResultList
												= pool.invokeAll( getDeleteTaskList() );
											if ( taskResultList == null ) return;
											for( Future<BatchException> result : taskResultList ) {
												// Waits at most 6000 ms for each result. A result
												// not ready by then raises TimeoutException, which
												// falls to the catch below and shuts the pool down.
												// A non-null value is a failure that the task
												// returned instead of throwing.
												Throwable thr = result.get( 6000, TimeUnit.MILLISECONDS );
												if( thr != null ) {
													// A returned CanNotContinueException stops the pool
													// with that cause. Any other returned exception is
													// only logged, and later ticks run as usual.
													if( thr instanceof CanNotContinueException ) {
														logger.logWrite( "0058", thr );
														pool.shutdown( (CanNotContinueException)thr );
													}
													else {
														logger.logWrite( "0058", thr );
													}
												}
											}
											return;
										}
										catch( final Throwable e ) {
											// Releases the lock and clears isLocked so the finally
											// block does not unlock a second time, which would
											// throw IllegalMonitorStateException.
											if ( isLocked ) {
												lock.unlock();
												isLocked = false;
											}
											logger.logWrite( "0058", e );
											// Any failure in the run stops the pool, including a
											// CanNotContinueException from building the task list.
											// If the shutdown itself throws, the process exits
											// with status 10.
											try {
												pool.shutdown();
											}
											catch( Throwable ex ) {
												System.exit( 10 );
											}
										}
										finally {
											if ( isLocked ) lock.unlock();
										}
						            }
						        }).start();
							}
						}
						catch( final Throwable e ) {
							// A failure in the tick itself, such as when checking the pause state
							// or starting the thread, is handled the same way: log, shut the pool
							// down, or exit with 10.
							logger.logWrite( "0058", e );
							try {
								pool.shutdown();
							}
							catch( Throwable ex ) {
								System.exit( 10 );
							}
						}
					}
				},
				delay,
				interval);


    }

    /**
     * Set a TaskList of CallableTasks.
     *
     * @return List<Callable<BatchException>>  List of CallableTask.
     * @throws CanNotContinueException 
     */
    private List<Callable<BatchException>> getDeleteTaskList()
    	throws CanNotContinueException{
    	

        List<Callable<BatchException>> tasks = Collections.synchronizedList(
        		new ArrayList<Callable<BatchException>>());
        Class<?> monitorInnerClass = Ext02AlarmHistoryThumbnailDeleteTask.class;
        Constructor<?> constructor;
        DefaultTask deleteTask;
        
        try {
        	// The task class must have a public constructor taking (Long, BatchContext). It is
        	// built with id 1.
        	constructor = monitorInnerClass.getConstructor(
        			new Class [] { Long.class, BatchContext.class } );

        	// Each run gets a fresh context from createBatchContext, carrying the save path under
        	// alarmThumbnailSavePath, so the task sees the value loaded at start.
        	BatchContext newBctx = createBatchContext();
        	//画像保存パスをdeleteTaskに設定
        	newBctx.set("alarmThumbnailSavePath",imgSavePath);

        	deleteTask = (DefaultTask)constructor.newInstance(
        			new Object[] {new Long (1),
        					      newBctx} );

        	tasks.add( (Callable<BatchException>) deleteTask );
        } catch (InstantiationException | IllegalAccessException
				| NoSuchMethodException | SecurityException | IllegalArgumentException | InvocationTargetException e) {
        	
        	// E000066:タスク生成に失敗しました。
            SetErrorManager.setErrorData(bctx, "0066", "22", "03");
            // A reflective failure sets error data 0066 with 22 and 03, logs it, and throws
            // CanNotContinueException. The run thread catches this and shuts the pool down.
            logger.logWrite("0066", e);
    		throw new CanNotContinueException(e, logger.getErrorLogMessage("0066"));
		} 

        return tasks;
    }
    
    /**
     * 動作パラメータ読み込み
     * @throws CanNotContinueException
     */
    private void loadParameter() throws CanNotContinueException{
    	DBConnection con = null;
    	ThrowableLogger logger = bctx.getLogger();
    	SQLParameter sqlParam;
    	DBAccessor accessor;
    	
        List<Map<String, String>> paramInfos = new ArrayList<Map<String, String>>();
        
        try {
            con = new DBConnection();
            con.setConnection(bctx.getConnectionPoolManager());
            accessor = new DBAccessor(con);
            
            // Statement EXT02000 is bound with 1, img_save_path and alarm_history, in this order.
            sqlParam = bctx.getSQLParameterPublisher().publish("EXT02000");
            sqlParam.setShort((short) 1);
            sqlParam.setString("img_save_path");
            sqlParam.setString("alarm_history");
            sqlParam.addValueList();
            paramInfos = accessor.executeQuery(sqlParam);
            
            // Only the value column of the first row is used. An empty result makes get(0) throw
            // IndexOutOfBoundsException, which this catch does not handle. A row without that
            // column leaves the path null.
            imgSavePath = paramInfos.get(0).get("value");
        } catch (SQLException e) {
            //E00007F:DBエラーが発生しました。
            SetErrorManager.setErrorData(bctx, "007F", "22", "03");
            logger.logWrite("007F", e);
            throw new CanNotContinueException(
                e, logger.getErrorLogMessage("007F") );
        } finally {
            // The connection is closed whether the query succeeded or threw.
            if (con != null) {con.close();}
        }
    }
}
