/*
 * Pool that runs SRH01 in two phases. preProcessing builds a context, reads the cache index and
 * service name, loads the cache and starts a service operation monitor. mainProcessing stops that
 * monitor and starts every configured monitor whose class name lacks DefaultExceptionMonitor, all
 * sharing one context. Each context this pool creates passes through setProperties, so a missing
 * serviceName or cacheDbIndex, or a non-numeric index, stops the batch. invokeAll submits tasks
 * only while the pool is running and returns null otherwise.
 */
package com.zennolor.psn.ffss.srh01.core;

import com.zennolor.psn.common.ffss.core.BatchContext;
import com.zennolor.psn.common.ffss.core.BatchException;
import com.zennolor.psn.common.ffss.core.CanContinueException;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.common.ffss.core.DefaultThreadPool;
import com.zennolor.psn.common.ffss.core.monitor.Monitor;
import com.zennolor.psn.common.ffss.core.monitor.ServiceOperationMonitor;
import com.zennolor.psn.common.ffss.util.redis.SetErrorManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

/**
 * SRH01拡張スレッドクラス
 * 
 *
 */
public class Srh01ThreadPool extends DefaultThreadPool {

    /* (非 Javadoc)
     * @see com.zennolor.psn.common.ffss.core.DefaultThreadPool#invokeAll(java.util.List)
     */
    @Override
    public List<Future<BatchException>> invokeAll(List<Callable<BatchException>> tasks) {
        List<Future<BatchException>> futures = null;
        try {
            // Paused, shut down or terminated pools get no tasks, and the null result tells
            // callers so.
            if (!poolCore.isPaused() && !poolCore.isShutdown() && !poolCore.isTerminated()) {
                futures = poolCore.invokeAll(tasks);
            }
        } catch (InterruptedException | RejectedExecutionException e) {
            // 中断・実行拒否の例外は無視し、nullを返す
        }
        // Interruption or rejection also yields null rather than an exception.
        return futures;
    }

    /* (非 Javadoc)
     * @see com.zennolor.psn.common.ffss.core.DefaultThreadPool#preProcessing()
     */
    @Override
    protected void preProcessing() throws CanContinueException, CanNotContinueException {
        logger.logWrite("0310");

        BatchContext ctx = createBatchContext();

        // setProperties has already checked that this parses; a negative value was only logged, so
        // it can arrive here.
        dbIndex = Integer.parseInt((String) ctx.get("cacheDbIndex"));
        serviceName = (String) ctx.get("serviceName");
        initCacheData();

        Class<?> monitorClass = ServiceOperationMonitor.class;
        try {
            Constructor<?> ct = monitorClass.getConstructor();
            serviceOperationMonitor = (Monitor) ct.newInstance();
            // alive_status starts at 0 in the context handed to the service operation monitor.
            ctx.set("alive_status", "0");
            serviceOperationMonitor.setMonitoredPool(this, ctx);
            // This monitor keeps running until mainProcessing shuts it down.
            serviceOperationMonitor.startsMonitoring();
        } catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException
            | IllegalArgumentException | InvocationTargetException e) {
            // Reflection failures are fatal with error 0062; exceptions from startsMonitoring
            // propagate unchanged.
            SetErrorManager.setErrorData(ctx, "0062", "31", "00");
            logger.logWrite("0062", e);
            throw new CanNotContinueException(e, logger.getErrorLogMessage("0062"));
        }

        logger.logWrite("0311");
    }

    /* (非 Javadoc)
     * @see com.zennolor.psn.common.ffss.core.DefaultThreadPool#createBatchContext()
     */
    @Override
    protected BatchContext createBatchContext() throws CanContinueException, CanNotContinueException {
        BatchContext bctx = super.createBatchContext();
        setProperties(bctx);
        return bctx;
    }

    /**
     * Javaデーモンプロセス固有のプロパティをバッチコンテキストに登録する
     *
     * @param bctx
     *            このクラス固有のプロパティを設定するバッチコンテキスト
     * @throws CanNotContinueException
     *             プロパティをバッチコンテキストに登録する処理に失敗した場合、あるいはプロパティが不正な場合
     */
    private void setProperties(BatchContext bctx) throws CanNotContinueException {
        String serviceName = (String) bctx.getBatchConfig().getProperties().get("serviceName");
        // serviceName is required; without it error data 0071 is recorded and the batch cannot
        // continue.
        if (serviceName == null) {
            SetErrorManager.setErrorData(bctx, "0071", "31", "00");
            logger.logWrite("0071");
            throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
        }
        bctx.set("serviceName", serviceName);

        String dbIndex = (String) bctx.getBatchConfig().getProperties().get("cacheDbIndex");
        if (dbIndex == null) {
            SetErrorManager.setErrorData(bctx, "0071", "31", "00");
            logger.logWrite("0071");
            throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
        } else {
            try {
                // Only the number format is enforced: "-1" is logged as 0071 and still stored,
                // while "abc" is fatal.
                int iNum = Integer.parseInt(dbIndex);
                if (iNum < 0) {
                    logger.logWrite("0071");
                }
            } catch (NumberFormatException e) {
                SetErrorManager.setErrorData(bctx, "0071", "31", "00");
                logger.logWrite("0071", e);
                throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
            }
        }
        // Stored as the original string; preProcessing parses it again.
        bctx.set("cacheDbIndex", dbIndex);
    }

    /* (非 Javadoc)
     * @see com.zennolor.psn.common.ffss.core.DefaultThreadPool#mainProcessing()
     */
    @Override
    protected void mainProcessing() throws CanContinueException, CanNotContinueException {
        // Stops the monitor started in preProcessing, which must therefore have run first.
        serviceOperationMonitor.shutdown();

        BatchContext ctx = createBatchContext();

        for (String monitorClassName : monitorClassNames) {
            // Substring match: any name containing DefaultExceptionMonitor is skipped, while a
            // name such as Srh01TaskMonitor would pass the check.
            if (monitorClassName.indexOf("DefaultExceptionMonitor") != -1) {
                continue;
            }
            try {
                // Each monitor class needs a public no-argument constructor; all receive the same
                // context.
                Constructor<?> ct = Class.forName(monitorClassName).getConstructor();
                Monitor monitor = (Monitor) ct.newInstance();
                monitor.setMonitoredPool(this, ctx);
                monitor.startsMonitoring();
                // Only monitors whose startsMonitoring returned are added to the list.
                monitorList.add(monitor);
            } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | InstantiationException
                | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                // The first failure aborts the loop; monitors started earlier stay in the list.
                SetErrorManager.setErrorData(ctx, "0062", "31", "00");
                logger.logWrite("0062", e);
                throw new CanNotContinueException(e, logger.getErrorLogMessage("0062"));
            }
        }
    }
}
