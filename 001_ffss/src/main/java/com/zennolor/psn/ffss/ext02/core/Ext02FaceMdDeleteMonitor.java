/*
 * Periodically runs the face metadata delete task on the shared pool. At start it removes a
 * leftover FaceMdDeleteTable.sql, then schedules a timer callback at the configured interval. Each
 * tick that finds the pool not paused starts a thread; if that thread wins the class-wide lock, it
 * builds a one-task list with getFaceMdDeleteTaskList, runs the task and checks the results. No
 * database parameter is loaded here, so the task receives a plain new context.
 */
package com.zennolor.psn.ffss.ext02.core;

import com.zennolor.psn.common.ffss.core.BatchContext;
import com.zennolor.psn.common.ffss.core.BatchException;
import com.zennolor.psn.common.ffss.core.CanContinueException;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.common.ffss.core.DefaultTask;
import com.zennolor.psn.common.ffss.core.monitor.DefaultExceptionMonitor;
import com.zennolor.psn.common.ffss.util.redis.SetErrorManager;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * <PRE>
 * Project	: FF-SuperStreaming
 * Module	: BatchServer
 * Program	: Ext02FaceMdDeleteMonitor.java
 * Function	: 顔画像メタデータ・顔画像メタ保持期間情報削除モニター
 * </PRE>
 */
public class Ext02FaceMdDeleteMonitor extends DefaultExceptionMonitor {
	//インスタンス生成用ReentrantLock
	private static final ReentrantLock lock = new ReentrantLock(true);

	/**
	 * (非 Javadoc)
	 * @see com.zennolor.psn.common.ffss.core.monitor.DefaultExceptionMonitor#startsMonitoring()
	 */
    @Override
	public void startsMonitoring()
		throws CanContinueException, CanNotContinueException {

        //SQLファイルを削除
        String sqlFileName = "FaceMdDeleteTable.sql";
        // The relative name resolves against the process's working directory. Each outcome is
        // logged under 0092 together with the file name.
        File file = new File(sqlFileName);
        if(file.exists()){
        	file.delete();
        	logger.logWrite("0092", "SQL File delete ["+sqlFileName+"]");
        }else{
        	logger.logWrite("0092", "SQL File Not Found ["+sqlFileName+"]");
        }
        
        Calendar cal = Calendar.getInstance();

        //起動時から本処理までの遅延時間
        long delay = cal.get(Calendar.SECOND) * 1000;
        delay = delay + cal.get(Calendar.MILLISECOND);
        
		// The interval is read from the batch configuration as a string. A missing key gives null,
		// and new Long throws NumberFormatException before scheduling.
		long interval = new Long( (String)bctx.getBatchConfig().getProperties().get(
							"faceMdDeleteExecutionIntervalMills")).longValue();
		
		delay = 0;
		
        // Hands the callback to the inherited schedule with an initial delay of zero and the
        // configured interval.
        schedule(
				new TimerTask() {
					public void run() {
						try {
							// While the pool reports paused, a tick does nothing and waits for the
							// next one.
							if( !pool.isPaused() ) {

						        // A separate thread does the work, so this callback returns at
						        // once.
						        new Thread( new Runnable() {
						            @Override
						            public void run() {
										boolean isLocked = false;
										try {
											// tryLock on the static lock admits one run of this
											// class at a time. A tick that finds an earlier run
											// still holding the lock returns at once.
											isLocked = lock.tryLock();
											if ( !isLocked ) return;
											monitorLogWrite( "02D3" );
											List<Future<BatchException>> taskResultList
												= pool.invokeAll( getFaceMdDeleteTaskList() );
											if ( taskResultList == null ) return;
											for( Future<BatchException> result : taskResultList ) {
	                                            // Waits at most 6000 ms per result. A result not
	                                            // ready by then raises TimeoutException, which the
	                                            // catch below answers by shutting the pool down.
	                                            Throwable thr = result.get( 6000, TimeUnit.MILLISECONDS );
												if( thr != null ) {
													// A returned CanNotContinueException stops the pool
													// with that cause. Any other returned exception is
													// only logged.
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
											// block does not unlock twice, which would throw
											// IllegalMonitorStateException.
											if ( isLocked ) {
												lock.unlock();
												isLocked = false;
											}
											logger.logWrite( "0058", e );
											// Any failure in the run stops the pool. If the
											// shutdown itself throws, the process exits with
											// status 10.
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
							// Failures in the tick itself get the same handling: log, shut the
							// pool down, or exit with 10.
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
    private List<Callable<BatchException>> getFaceMdDeleteTaskList()
    	throws CanNotContinueException{
        List<Callable<BatchException>> tasks = Collections.synchronizedList(
        		new ArrayList<Callable<BatchException>>());
        Class<?> monitorInnerClass = Ext02FaceMdDeleteTask.class;
        Constructor<?> constructor;
        DefaultTask deleteTask;
        
        try {
        	// Needs a public (Long, BatchContext) constructor on the task class. The task is built
        	// with id 1 and a fresh context from createBatchContext.
        	constructor = monitorInnerClass.getConstructor(
        			new Class [] { Long.class, BatchContext.class } );
        	deleteTask = (DefaultTask)constructor.newInstance(
        			new Object[] {new Long (1),
        					      createBatchContext()} );
        	tasks.add( (Callable<BatchException>) deleteTask );

        } catch (InstantiationException | IllegalAccessException
				| NoSuchMethodException | SecurityException | IllegalArgumentException | InvocationTargetException e) {

            // A reflective failure sets error data 0066 with 22 and 02, logs it, and throws
            // CanNotContinueException. The run thread turns this into a pool shutdown.
            SetErrorManager.setErrorData(bctx, "0066", "22", "02");
            logger.logWrite("0066", e);
    		throw new CanNotContinueException(e, logger.getErrorLogMessage("0066"));
		} 
        return tasks;
    }
    
}
