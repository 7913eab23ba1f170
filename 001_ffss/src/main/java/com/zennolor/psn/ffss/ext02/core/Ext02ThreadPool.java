/*
 * Sets up and starts the ext02 batch pool. Before the main phase it validates the service name and
 * cache DB index from the batch configuration, makes sure the delete-file storage directory
 * exists, seeds the cache and runs a service operation monitor. The main phase stops that monitor
 * and starts each configured monitor class except the default exception monitor. Every batch
 * context it creates goes through the same property and parameter checks, and any failure records
 * an error code in the context and ends in CanNotContinueException.
 */
package com.zennolor.psn.ffss.ext02.core;

import com.zennolor.psn.common.ffss.core.BatchContext;
import com.zennolor.psn.common.ffss.core.CanContinueException;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.common.ffss.core.DefaultThreadPool;
import com.zennolor.psn.common.ffss.core.monitor.Monitor;
import com.zennolor.psn.common.ffss.core.monitor.ServiceOperationMonitor;
import com.zennolor.psn.common.ffss.util.redis.SetErrorManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class Ext02ThreadPool extends DefaultThreadPool {
    @Override
    protected void preProcessing() throws CanContinueException, CanNotContinueException {
        logger.logWrite("02D0");

        // キャッシュDBインデックス番号、サービス名を取得
        BatchContext ctx = createBatchContext();
        // This parse succeeds because createBatchContext stored the value only after
        // Integer.parseInt had accepted it. For example, the property "3" is stored as the string
        // "3" and becomes 3 here.
        dbIndex = Integer.parseInt((String) ctx.get("cacheDbIndex"));
        serviceName = (String) ctx.get("serviceName");

        // キャッシュに初期データセット
        initCacheData();

        Class<?> ec = ServiceOperationMonitor.class;

        // サービス監視クラスインスタンス生成
        try {
            Constructor<?> ct = ec.getConstructor();
            serviceOperationMonitor = (Monitor) ct.newInstance();
            // The status "0" is put into this context before the monitor receives it, so it is
            // already present when monitoring starts.
            ctx.set("alive_status", "0");
            serviceOperationMonitor.setMonitoredPool(this, ctx);
            serviceOperationMonitor.startsMonitoring();

        } catch (NoSuchMethodException | SecurityException
                | InstantiationException | IllegalAccessException
                | IllegalArgumentException | InvocationTargetException e) {
            // A reflection failure is recorded as error "0062" with "22" and "00" and logged
            // before the unrecoverable exception is thrown.
            SetErrorManager.setErrorData(ctx, "0062",
                    "22", "00");
            logger.logWrite("0062", e);
            throw new CanNotContinueException(e,
                    logger.getErrorLogMessage("0062"));
        }
        logger.logWrite("02D1");
    }

    @Override
    protected BatchContext createBatchContext()
            throws CanContinueException, CanNotContinueException {
        // Every context built by this pool is enriched in this order: configuration properties
        // first, then parameter information. Either step can end the build with
        // CanNotContinueException.
        BatchContext bctx = super.createBatchContext();
        // プロパティ保存
        setProperties(bctx);
        // パラメータ情報取得
        setParameterInfo(bctx);
        return bctx;
    }

    /**
     * プロパティを設定します（サービス名、キャッシュDBインデックス）
     *
     * @param bctx
     *            バッチコンテキスト
     * @throws CanNotContinueException
     *             処理続行不可能例外
     */
    private void setProperties(BatchContext bctx) throws CanNotContinueException {
        // サービス名
        String serviceName = (String) bctx.getBatchConfig().getProperties().get("serviceName");
        // A missing serviceName property stops the batch with error "0071". The cacheDbIndex
        // checks below use the same code.
        if (serviceName == null) {
            SetErrorManager.setErrorData(bctx, "0071",
                    "22", "00");
            logger.logWrite("0071");
            throw new CanNotContinueException(
                    logger.getErrorLogMessage("0071"));
        }
        bctx.set("serviceName", serviceName);

        // キャッシュDBインデックス
        String dbIndex = (String) bctx.getBatchConfig().getProperties().get("cacheDbIndex");
        if (dbIndex == null) {
            SetErrorManager.setErrorData(bctx, "0071",
                    "22", "00");
            logger.logWrite("0071");
            throw new CanNotContinueException(
                    logger.getErrorLogMessage("0071"));
        }

        // The index is only checked here and then stored as the original string. A non-numeric
        // value such as "abc" throws NumberFormatException and stops the batch with error "0071".
        try {
            int iNum = Integer.parseInt(dbIndex);
            if (iNum < 0) {
                logger.logWrite("0071");
            }
        } catch (NumberFormatException ne) {
            SetErrorManager.setErrorData(bctx, "0071",
                    "22", "00");
            logger.logWrite("0071", ne);
            throw new CanNotContinueException(
                    logger.getErrorLogMessage("0071"));
        }
        bctx.set("cacheDbIndex", dbIndex);
    }

    /**
     * パラメーターインフォから情報を取得します（削除対象ファイル格納先ディレクトリ）
     *
     * @param bctx
     *            バッチコンテキスト
     * @throws CanNotContinueException
     *             処理続行不可能例外
     */
    private void setParameterInfo(BatchContext bctx) throws CanNotContinueException {
        // パラメーター情報取得
        String deleteFileStorageDirectory = Ext02ParameterInfo.getParameterInfo(bctx,
                (short) 1,
                "img_save_path",
                "ext02_delete_file_storage_directory");

        // The path comes from parameter information for use class 1 with the keys "img_save_path"
        // and "ext02_delete_file_storage_directory". Missing parent directories are created as
        // well, and any exception, including one for an absent or invalid path, is recorded as
        // error "007F".
        try {
            Path path = Paths.get(deleteFileStorageDirectory);
            if (!Files.exists(path)) {
                Files.createDirectories(path);
            }

        } catch (Exception e) {
            SetErrorManager.setErrorData(bctx, "007F",
                    "22", "00");
            logger.logWrite("007F", e);
            throw new CanNotContinueException(
                    logger.getErrorLogMessage("007F"));
        }

        // The directory is published as deleteFileStorageDirectory in the configuration properties
        // only after it is known to exist.
        bctx.getBatchConfig().getProperties().put("deleteFileStorageDirectory", deleteFileStorageDirectory);
    }

    @Override
    protected void mainProcessing() throws CanContinueException, CanNotContinueException {
        // The service operation monitor started in preProcessing is stopped before the configured
        // monitors start.
        serviceOperationMonitor.shutdown();
        BatchContext ctx = createBatchContext();
        for (String monitorClassName : monitorClassNames) {
            // Only the class name is tested, not the type. A configured Ext02Monitor is therefore
            // started even though it extends DefaultExceptionMonitor, and every monitor started
            // here needs a public no-argument constructor.
            if (monitorClassName.indexOf("DefaultExceptionMonitor") != -1) {
                continue;
            }

            try {
                Constructor<?> ct = Class.forName(monitorClassName).getConstructor();
                Monitor monitor = (Monitor) ct.newInstance();
                monitor.setMonitoredPool(this, ctx);
                monitor.startsMonitoring();
                // A monitor is added to monitorList only after it has started. If a later class
                // fails, the monitors already started stay in the list while the exception
                // propagates.
                monitorList.add(monitor);

            } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | InstantiationException
                    | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                SetErrorManager.setErrorData(ctx, "0062",
                        "22", "00");
                logger.logWrite("0062", e);
                throw new CanNotContinueException(e,
                        logger.getErrorLogMessage("0062"));
            }
        }
    }
}
