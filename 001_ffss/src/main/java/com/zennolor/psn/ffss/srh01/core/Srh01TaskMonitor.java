/*
 * Polls for pending rows on a timer and runs them through the configured task class on the
 * monitored pool. startsMonitoring first puts the save flag, culling mode and an error counter
 * into the batch context, then schedules a tick at the configured interval. Each tick on an
 * unpaused pool starts a worker thread; a shared lock lets only one worker run at a time. The
 * worker queries rows, wraps them in one Srh01Data, builds tasks with their own contexts, invokes
 * them and inspects the exceptions they return, writing a stop file and shutting the pool down on
 * fatal results or unexpected errors.
 */
package com.zennolor.psn.ffss.srh01.core;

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

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * SRH01 タスク監視スレッドクラス
 * 
 *
 */
public class Srh01TaskMonitor extends DefaultExceptionMonitor {

    private static final String TIME_ZONE_UTC = "UTC";
    private static final String NOW_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * 多重処理防止ロック
     */
    private static final ReentrantLock lock = new ReentrantLock(true);

    /* (非 Javadoc)
     * @see com.zennolor.psn.common.ffss.core.monitor.DefaultExceptionMonitor#startsMonitoring()
     */
    @Override
    public void startsMonitoring() throws CanContinueException, CanNotContinueException {
        // Must run before scheduling: setParameter later copies these context values into every
        // task's context.
        loadParameter();

        Calendar cal = Calendar.getInstance();
        long delay = cal.get(Calendar.SECOND) * 1000;
        delay += cal.get(Calendar.MILLISECOND);

        // The first tick fires at once; later ticks follow the configured execution interval.
        delay = 0;
        schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    // While paused, the tick returns without starting a thread, so no query runs.
                    if (pool.isPaused()) {
                        return;
                    }
                    // The query and the task waits run on their own thread, keeping the timer
                    // thread free; overlapping runs are held off by the lock instead.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // ロック取得を試みる
                            boolean isLocked = lock.tryLock();
                            try {
                                /*
                                 * ロック取得失敗
                                 */
                                if (!isLocked) {
                                    // A previous run still holds the lock, so this tick is
                                    // skipped; nothing was acquired, so nothing is unlocked.
                                    return;
                                }
                                monitorLogWrite("0312");
                                // Srh01ThreadPool.invokeAll returns null when the pool is paused,
                                // shut down, terminated, interrupted or rejects the tasks, hence
                                // the null check.
                                List<Future<BatchException>> futures = pool.invokeAll(getSrh01TaskList());
                                if (futures != null) {
                                    for (Future<BatchException> future : futures) {
                                        // Tasks return their failure instead of throwing it; any
                                        // exception from get itself, a 6000 ms timeout included,
                                        // goes to the catch below and stops the pool.
                                        Throwable e = future.get(6000l, TimeUnit.MILLISECONDS);
                                        if (e != null) {
                                            /*
                                             * ユーザ関数から返された例外が処理継続不可能な例外の場合
                                             */
                                            if (e instanceof CanNotContinueException) {
                                                // A fatal result stops the pool with that exception,
                                                // but the loop still goes on to log the remaining
                                                // futures.
                                                logger.logWrite("0058", e);
                                                writeErrorStopFile();
                                                pool.shutdown((CanNotContinueException) e);
                                            } else {
                                                logger.logWrite("0058", e);
                                            }
                                        }
                                    }
                                }
                                // isLocked is always true here, since a failed tryLock returned
                                // above; releasing lets the next tick run.
                                if (isLocked) {
                                    lock.unlock();
                                }
                            } catch (Throwable e) {
                                // Released on failure as well, so a throwing run does not block
                                // every later tick.
                                if (isLocked) {
                                    lock.unlock();
                                }
                                logger.logWrite("0058", e);
                                writeErrorStopFile();
                                try {
                                    pool.shutdown();
                                } catch (Throwable e1) {
                                    // If even shutdown fails, the process ends with exit status
                                    // 10.
                                    System.exit(10);
                                }
                            }
                        }
                    }).start();
                } catch (Throwable e) {
                    // Failures on the timer thread itself, such as starting the worker, take the
                    // same stop path.
                    logger.logWrite("0058", e);
                    writeErrorStopFile();
                    try {
                        pool.shutdown();
                    } catch (Throwable e2) {
                        System.exit(10);
                    }
                }
            }
        }, delay, pool.getBatchConfig().getExecutionIntervalMills());
    }

    /**
     * SRH01のパラメータ情報を取得する
     * 
     * @throws CanNotContinueException
     *             処理継続不可能例外
     */
    private void loadParameter() throws CanNotContinueException {
        // The default stays in place when the lookup throws; the error is swallowed.
        String srh01SaveFlag = Srh01ParameterInfo.DEFAULT_SRH01_SAVE_FLAG;
        try {
            srh01SaveFlag = Srh01ParameterInfo.getParameterInfo(bctx, (short) 1, "srh01_save_flag", "srh01_save_flag");
        } catch (Exception e) {
            // 取得エラー時はデフォルト値を使用する

        }
        bctx.set("srh01_save_flag", srh01SaveFlag);

        String srh01CullingMode = Srh01ParameterInfo.DEFAULT_SRH01_CULLING_MODE;
        try {
            // Both lookups use class 1 and key1 srh01_save_flag; only key2 differs.
            srh01CullingMode =
                Srh01ParameterInfo.getParameterInfo(bctx, (short) 1, "srh01_save_flag", "srh01_culling_mode");
        } catch (Exception e) {
            // 取得エラー時はデフォルト値を使用する

        }
        bctx.set("srh01_culling_mode", srh01CullingMode);

        // 変数srh01_db_error_countを初期化する
        bctx.set("srh01_db_error_count", 0);
    }

    /**
     * SRH01スレッドへパラメータを設定する
     * 
     * @param newBctx バッチコンテキスト
     */
    private void setParameter(BatchContext newBctx) {
        // Each task context gets the values held by this monitor's context at the moment the task
        // is built.
        newBctx.set("srh01_save_flag", bctx.get("srh01_save_flag"));
        newBctx.set("srh01_culling_mode", bctx.get("srh01_culling_mode"));
        newBctx.set("srh01_db_error_count", bctx.get("srh01_db_error_count"));
    }

    /**
     * SRH01ユーザ関数を実行するタスクのリストを取得する
     * 
     * @return タスクのリスト
     * @throws CanNotContinueException 処理継続不可能例外
     */
    protected List<Callable<BatchException>> getSrh01TaskList() throws CanNotContinueException {
        List<Callable<BatchException>> tasks = Collections.synchronizedList(new ArrayList<Callable<BatchException>>());
        DBConnection con = new DBConnection();
        List<Map<String, String>> registWorks = new ArrayList<Map<String, String>>();
        try {
            con.setConnection(bctx.getConnectionPoolManager());
            DBAccessor accessor = new DBAccessor(con);
            // SRH01008 runs with one short parameter, the retryCount property; a missing or
            // non-numeric value throws NumberFormatException, which the worker's catch turns into
            // a pool shutdown.
            SQLParameter sqlParam = bctx.getSQLParameterPublisher().publish("SRH01008");
            sqlParam.setShort(Short.parseShort((String) bctx.getBatchConfig().getProperties().get("retryCount")));
            sqlParam.addValueList();
            registWorks = accessor.executeQuery(sqlParam);
        } catch (SQLException e) {
            // A database error is fatal: error data 0075 is recorded, and the worker's catch
            // writes the stop file and shuts the pool down.
            SetErrorManager.setErrorData(bctx, "0075", "31", "00");
            logger.logWrite("0075", e);
            throw new CanNotContinueException(e, logger.getErrorLogMessage("0075"));
        } finally {
            con.close();
        }

        // No pending rows means no tasks for this tick.
        if (registWorks.isEmpty()) {
            return tasks;
        }

        // 処理者は1固定
        int instance = 1;
        Map<Integer, List<Map<String, String>>> taskDatas = new HashMap<Integer, List<Map<String, String>>>();
        for (int i = 0; i < instance; i++) {
            List<Map<String, String>> initialDatas = new ArrayList<Map<String, String>>();
            taskDatas.put(i, initialDatas);
        }

        int counter = 0;
        Map<Integer, Integer> indexes = new LinkedHashMap<Integer, Integer>();
        Map<Integer, Map<String, String>> datas = new HashMap<Integer, Map<String, String>>();
        for (Map<String, String> row : registWorks) {
            indexes.put(counter, 0);
            datas.put(counter, row);
            ++counter;
        }

        // The query result list itself is wrapped, so tasks calling getData() consume rows from
        // it; the single instance receives all rows.
        Srh01Data srh01Data = new Srh01Data(registWorks);
        // The configured task class needs a public constructor taking (Long, BatchContext), as
        // Srh01Task has.
        Class<?> taskClass = bctx.getTaskClass();
        for (int i = 0; i < instance; i++) {
            try {
                Constructor<?> ct = taskClass.getConstructor(Long.class, BatchContext.class);
                // Each task gets a new context carrying the shared data and the copied parameters.
                BatchContext newBctx = createBatchContext();
                newBctx.set("SRH01_DATA", srh01Data);
                setParameter(newBctx);
                tasks.add((DefaultTask) ct.newInstance(Long.valueOf(i), newBctx));
            } catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException
                | IllegalArgumentException | InvocationTargetException e) {
                // Any reflection failure, including a constructor that throws, is fatal with error
                // 0066.
                SetErrorManager.setErrorData(bctx, "0066", "31", "00");
                logger.logWrite("0066", e);
                throw new CanNotContinueException(e, logger.getErrorLogMessage("0066"));
            }
        }
        return tasks;
    }

    /**
     * エラー時に停止ファイルを作成する
     */
    private boolean writeErrorStopFile() {
        boolean ret = false;
        // Overwrites any existing stop file with the current UTC time; when writing fails it logs
        // and returns false.
        File file = new File("C:\\ASF900\\FvCheck\\SRH01ErrorStop.txt");
        try (FileWriter fwriter = new FileWriter(file)) {
            fwriter.write(getCurrentUtcTimeString());
            ret = true;
        } catch (IOException e) {
            logger.logWrite("0058", e);
        }
        return ret;
    }

    private String getCurrentUtcTimeString() {
        // Setting the zone on the formatter matters, because SimpleDateFormat otherwise formats in
        // the JVM default zone.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(TIME_ZONE_UTC));
        DateFormat df = new SimpleDateFormat(NOW_TIME_FORMAT);
        df.setTimeZone(cal.getTimeZone());
        return df.format(cal.getTime());
    }
}
