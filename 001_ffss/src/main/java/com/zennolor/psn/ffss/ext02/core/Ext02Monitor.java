/*
 * Drives the delete task on a timer. On each tick, unless the pool is paused, a new thread tries a
 * lock shared by all instances; if it gets the lock, it builds one task from the context's task
 * class, runs it through the pool and checks each result. A result that is a
 * CanNotContinueException shuts the pool down with that exception, while any other result is only
 * logged. Any throwable that escapes a run is logged, the lock is released and the pool is shut
 * down, and the process exits with status 10 if even that shutdown fails.
 */
package com.zennolor.psn.ffss.ext02.core;

import com.zennolor.psn.common.ffss.core.BatchContext;
import com.zennolor.psn.common.ffss.core.BatchException;
import com.zennolor.psn.common.ffss.core.CanContinueException;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.common.ffss.core.DefaultTask;
import com.zennolor.psn.common.ffss.core.monitor.DefaultExceptionMonitor;
import com.zennolor.psn.common.ffss.util.redis.SetErrorManager;
import com.zennolor.psn.ffss.logger.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 削除タスクを定期実行する
 *
 */
public class Ext02Monitor extends DefaultExceptionMonitor {
    /**
     * ロック
     */
    private static final ReentrantLock lock = new ReentrantLock(true);

    /**
     * メイン処理を起動する
     *
     * @throws CanContinueException
     *             処理続行可能例外
     * @throws CanNotContinueException
     *             処理続行不可能例外
     *
     */
    @Override
    public void startsMonitoring() throws CanContinueException,
            CanNotContinueException {
        // タイマーを起動する
        Calendar cal = Calendar.getInstance();
        long milliSecond = cal.get(Calendar.SECOND) * 1000L;
        milliSecond += cal.get(Calendar.MILLISECOND);
		milliSecond = 0;

        // タイマータスク
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                try {
                    if (pool.isPaused() == true) {
                        return;
                    }
                    // The work runs on its own thread, so the timer thread returns at once and
                    // later ticks are not held up while a run is still going.
                    new Thread(new Runnable() {
                        public void run() {
                            // tryLock does not wait. If a previous run still holds the lock, this
                            // tick does nothing, so at most one run executes at a time. On a
                            // ReentrantLock, tryLock() takes a free lock at once even though the
                            // lock was built as fair.
                            boolean islock = lock.tryLock();
                            try {
                                if (islock == false) {
                                    return;
                                }
                                Ext02Monitor.this.monitorLogWrite("02D5");
                                long mID = ((Logger)bctx.getLogger()).startPerformanceMeasurement();

                                List<Future<BatchException>> futures = pool.invokeAll(getDeleteTaskList());

                                ((Logger)logger).endPerformanceMeasurement(mID, mID);

                                if (futures != null) {
                                    // null で返ってくる可能性あり
                                    Iterator<Future<BatchException>> futuresItr = futures.iterator();
                                    while (futuresItr.hasNext()) {
                                        Future<BatchException> future = futuresItr.next();
                                        // Each result is awaited for at most 6000 ms. A timeout,
                                        // interruption or execution failure is thrown out of the
                                        // loop into the catch below, which shuts the whole pool
                                        // down.
                                        Throwable t = future.get(6000L, TimeUnit.MILLISECONDS);
                                        if (t != null) {
                                            // Only this exception type stops the pool. Any other
                                            // returned throwable is logged, and the loop goes on
                                            // to the next result.
                                            if (t instanceof CanNotContinueException == true) {
                                                logger.logWrite("0058", t);
                                                pool.shutdown((CanNotContinueException) t);
                                            } else {
                                                logger.logWrite("0058", t);
                                            }
                                        }
                                    }
                                }
                                // The unlock is repeated in the catch because an exception skips
                                // this point. islock is always true here, since the false case
                                // returned before any work was done.
                                if (islock == true) {
                                    lock.unlock();
                                }
                            } catch (final Throwable t) {
                                if (islock == true) {
                                    lock.unlock();
                                }
                                logger.logWrite("0058", t);
                                try {
                                    pool.shutdown();
                                } catch (final Throwable tt2) {
                                    // この状態ではどうしようもない。。。
                                    System.exit(10);
                                }
                            }
                        }
                    }).start();

                } catch (Throwable t) {
                    // This branch is reached when the pause check fails or the worker thread
                    // cannot be created or started. The pool is then shut down the same way as
                    // after a failed run.
                    logger.logWrite("0058", t);
                    try {
                        pool.shutdown();
                    } catch (final Throwable tt2) {
                        // この状態ではどうしようもない。。。
                        System.exit(10);
                    }
                }
            }
        };
        // タイマー起動
        this.schedule(tt, milliSecond, pool.getBatchConfig().getExecutionIntervalMills());
    }

    /**
     * @return タスクリスト
     * @throws CanNotContinueException
     *             タスクの生成に失敗
     */
    private List<Callable<BatchException>> getDeleteTaskList() throws CanNotContinueException {
        List<Callable<BatchException>> tasks = Collections.synchronizedList(new ArrayList<Callable<BatchException>>());

        Class<?> ec = bctx.getTaskClass();

        try {
            Constructor<?> ct = ec.getConstructor(Long.class, BatchContext.class);
            // Exactly one task is built, with id 1 and a freshly created batch context, through
            // the task class's (Long, BatchContext) constructor. A task class that is not a
            // DefaultTask gives a ClassCastException, which is not caught here and reaches the
            // worker thread's catch, which shuts the pool down.
            tasks.add((DefaultTask) ct.newInstance((new Long(1)), createBatchContext()));
        } catch (InstantiationException | IllegalAccessException
                | NoSuchMethodException | SecurityException
                | IllegalArgumentException | InvocationTargetException e) {
            // A reflection failure is recorded as error "0066" with "22" and "01" and logged, then
            // rethrown as unrecoverable; the worker thread's catch then shuts the pool down.
            SetErrorManager.setErrorData(bctx, "0066",
                    "22", "01");
            logger.logWrite("0066", e);
            throw new CanNotContinueException(e,
                    logger.getErrorLogMessage("0066"));
        }
        return tasks;
    }
}
