/*
 * Builds the batch context and starts the cache-server operation monitor, then swaps that monitor
 * for the configured monitors. createBatchContext extends the base context with four values read
 * from the database and three checked properties. preProcessing reads the cache DB index and
 * service name from that context, initialises cache data, and starts a ServiceOperationMonitor.
 * mainProcessing shuts that monitor down and starts every class in monitorClassNames except
 * DefaultExceptionMonitor entries, adding each to monitorList. Each failure records error data, is
 * logged and becomes a CanNotContinueException, and preProcessing must run first because
 * mainProcessing uses the monitor field it sets.
 */
package com.zennolor.psn.ffss.ext06.core;

import com.zennolor.psn.common.ffss.core.BatchContext;
import com.zennolor.psn.common.ffss.core.CanContinueException;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.common.ffss.core.DefaultThreadPool;
import com.zennolor.psn.common.ffss.core.monitor.Monitor;
import com.zennolor.psn.common.ffss.core.monitor.ServiceOperationMonitor;
import com.zennolor.psn.common.ffss.util.redis.SetErrorManager;
import com.zennolor.psn.ffss.db.DBAccessor;
import com.zennolor.psn.ffss.db.DBConnection;
import com.zennolor.psn.ffss.db.SQLParameter;
import com.zennolor.psn.ffss.logger.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * End Batch Dispatcher スレッドプール管理クラス.
 *
 */
public class Ext06ThreadPool extends DefaultThreadPool {
	/**
     * 初期化処理を行う.
     */
    @Override
    protected void preProcessing() throws CanContinueException, CanNotContinueException {
    	logger.logWrite("0300"); // 0300=End Batch Dispatcher初期化処理を開始します
    	// createBatchContext runs the database lookups and property checks, so a missing parameter
    	// row or property stops initialisation before any monitor starts.
    	BatchContext ctx = createBatchContext();

     // キャッシュサーバのDBIndex値
    	dbIndex = Integer.parseInt((String)ctx.get("cacheDbIndex"));

    	// serviceName
    	serviceName = (String)ctx.get("serviceName");

    	// キャッシュのデータを初期化する
    	initCacheData();

        // キャッシュサーバ稼働監視を開始する。
    	Class<?> monitorClass = ServiceOperationMonitor.class;
        try {
	        // Only a public no-argument constructor is used, and every reflective failure goes to
	        // the single catch below.
	        Constructor<?> ct = monitorClass.getConstructor();
	        serviceOperationMonitor = (Monitor)ct.newInstance();
	        // 稼働状態のリセットを行う。
            ctx.set("alive_status", "0");
	        serviceOperationMonitor.setMonitoredPool(this, ctx);
	        serviceOperationMonitor.startsMonitoring();
        } catch (NoSuchMethodException|SecurityException|InstantiationException|IllegalAccessException|IllegalArgumentException|InvocationTargetException e) {
            SetErrorManager.setErrorData(ctx, "0062", "26", "00");
            logger.logWrite("0062", e); // 0062=End Batch Dispatcher初期化中に、想定外エラーが発生しました
            throw new CanNotContinueException(e, logger.getErrorLogMessage("0062"));
        }

        logger.logWrite("0301"); // 0301=End Batch Dispatcher初期化処理を終了します
    }

	/**
	 * メイン処理を行う.
	 */
	@Override
	protected void mainProcessing() throws CanContinueException, CanNotContinueException {
		// The measurement is closed only when the loop finishes; a thrown exception leaves it
		// open.
		Long mID = ((Logger)logger).startPerformanceMeasurement();

		// DefaultExceptionMonitor以外のモニタリングを開始する
    	String monitorClassName;

    	// キャッシュサーバ稼働監視を停止する。
    	serviceOperationMonitor.shutdown();

    	// A fresh context, with fresh database lookups, is shared by every monitor started in this
    	// loop.
    	BatchContext ctx = createBatchContext();
      Class<?> cls;
    	for (Iterator<String> itr = monitorClassNames.iterator() ; itr.hasNext() ;) {
       monitorClassName = itr.next();
        // This is a substring test, so a fully qualified name such as a package-prefixed
        // DefaultExceptionMonitor is also skipped.
        if (monitorClassName.indexOf("DefaultExceptionMonitor") != -1) {
            continue;
        }

        try {
        	cls = Class.forName(monitorClassName);
	        Constructor<?> ct = cls.getConstructor();
	        Monitor monitor = (Monitor)ct.newInstance();
	        monitor.setMonitoredPool(this, ctx);
	        monitor.startsMonitoring();
	        // A monitor is added only after it starts; a failure on a later class ends the loop,
	        // but monitors started earlier stay in the list.
	        monitorList.add(monitor);
        } catch (ClassNotFoundException|NoSuchMethodException|SecurityException|InstantiationException|IllegalAccessException|IllegalArgumentException|InvocationTargetException e) {
            SetErrorManager.setErrorData(ctx, "0062", "26", "00");
            logger.logWrite("0062", e); // 0062=End Batch Dispatcher初期化中に、想定外エラーが発生しました
            throw new CanNotContinueException(e, logger.getErrorLogMessage("0062"));
        }
    	}

    	((Logger)logger).endPerformanceMeasurement(mID, mID, "Ext06ThreadPool");
	}

	/**
	 * バッチコンテキストを生成する.<br>
	 * コマンドへ渡すコンテキスト情報から不要なものを削除し、必要なもののみ格納している。<br>
	 *
	 */
	@Override
	protected BatchContext createBatchContext() throws CanContinueException, CanNotContinueException {
		// The base context is built first, then the database values and property values are added
		// on top of it.
		BatchContext bctx = super.createBatchContext();
		// 接続URL・ユーザーエージェントをDBから取得して設定する
		setParameterInfos(bctx);

		setProperties(bctx);
		return bctx;
	}

	/**
	 * 接続情報を設定する
	 * @param bctx
	 * @throws CanNotContinueException
	 */
	private void setParameterInfos(BatchContext bctx) throws CanNotContinueException {
		// One connection serves all four queries, and the finally block closes it on every path,
		// including the empty-result exits.
		DBConnection con = new DBConnection();
		try {
			con.setConnection(this.getConnectionPoolManager());
			DBAccessor accessor = new DBAccessor(con);

			// ブローカIPアドレス
			SQLParameter sqlParam = this.getSQLParameterPublisher().publish("EXT06001");
			// The same EXT06001 statement is reused for every lookup, bound with a short 1, a
			// group key and an item name; only the "value" column of the first row is kept.
			String key1 = "broker_1";
			sqlParam.setShort((short)1);
			sqlParam.setString(key1);
			// For example, the binding (1, "broker_1", "ip_address") fills bctxBrokerIPAddress.
			sqlParam.setString("ip_address");
			sqlParam.addValueList();

			List<Map<String, String>> parameterInfos = accessor.executeQuery(sqlParam);
			// An empty result from any of the four lookups ends with the same 007F error.
			if(parameterInfos.isEmpty()){
				// クエリの取得結果数が０件だったら
				SetErrorManager.setErrorData(bctx, "007F", "26", "00");	// Param_M から接続情報無効エラー
				logger.logWrite("007F");
				throw new CanNotContinueException(logger.getErrorLogMessage("007F"));
			}
			bctx.set("bctxBrokerIPAddress", parameterInfos.get(0).get("value"));

			// ブローカポート
			sqlParam.clear();
			sqlParam.setShort((short)1);
			sqlParam.setString(key1);
			sqlParam.setString("port");
			sqlParam.addValueList();
			parameterInfos = accessor.executeQuery(sqlParam);
			if(parameterInfos.isEmpty()){
				// クエリの取得結果数が０件だったら
				SetErrorManager.setErrorData(bctx, "007F", "26", "00");	// Param_M から接続情報無効エラー
				logger.logWrite("007F");
				throw new CanNotContinueException(logger.getErrorLogMessage("007F"));
			}
			bctx.set("bctxBrokerPort", parameterInfos.get(0).get("value"));

			// ユーザーエージェント
			sqlParam.clear();
			sqlParam.setShort((short)1);
			sqlParam.setString("request");
			sqlParam.setString("user_agent");
			sqlParam.addValueList();
			// This list is replaced at once by the query result on the next line.
			parameterInfos  = new ArrayList<Map<String,String>>();
			parameterInfos = accessor.executeQuery(sqlParam);
			if(parameterInfos.isEmpty()){
				// クエリの取得結果数が０件だったら
				SetErrorManager.setErrorData(bctx, "007F", "26", "00");	// Param_M から接続情報無効エラー
				logger.logWrite("007F");
				throw new CanNotContinueException(logger.getErrorLogMessage("007F"));
			}
			bctx.set("bctxUserAgent", parameterInfos.get(0).get("value"));

			// サーバID
			sqlParam.clear();
			sqlParam.setShort((short)1);
			sqlParam.setString("server");
			sqlParam.setString("id");
			sqlParam.addValueList();
			parameterInfos = accessor.executeQuery(sqlParam);
			if(parameterInfos.isEmpty()){
				// クエリの取得結果数が０件だったら
				SetErrorManager.setErrorData(bctx, "007F", "26", "00");	// Param_M から接続情報無効エラー
				logger.logWrite("007F");
				throw new CanNotContinueException(logger.getErrorLogMessage("007F"));
			}
			bctx.set("bctxServerID", parameterInfos.get(0).get("value"));

		} catch (SQLException e) {
			// DB_Error
			try {
				// Error data is recorded only when the rollback itself fails; after a successful
				// rollback the error is only logged and rethrown.
				con.rollback();
			} catch (SQLException e1) {
				// DB_Error_Rollback
				logger.logWrite("006A", e);
				SetErrorManager.setErrorData(bctx, "006A", "26", "00");	// DB_Error_Rollback
				throw new CanNotContinueException(e, logger.getErrorLogMessage("006A"));
			}
			logger.logWrite("006A", e);
			throw new CanNotContinueException(e, logger.getErrorLogMessage("006A"));
		} finally {
			con.close();
		}
	}

	/**
	 * Propertiesの内容を設定する
	 * @param bctx
	 * @throws CanNotContinueException
	 */
	private void setProperties(BatchContext bctx) throws CanNotContinueException{
		// This value is read from the batchConfig field, while the next two are read through
		// bctx.getBatchConfig().
		String interfaceUri = (String)batchConfig.getProperties().get("interfaceUriUpdateAliveMonitoringInfo");
		// Here both null and empty are rejected, but the checks below reject only null, so an
		// empty serviceName passes and an empty cacheDbIndex fails at parseInt.
		if(interfaceUri == null || interfaceUri.isEmpty()){
			SetErrorManager.setErrorData(bctx, "0071", "26", "00");
			logger.logWrite("0071");
			throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
		}
		bctx.set("interfaceUriUpdateAliveMonitoringInfo", interfaceUri);

		String serviceName = (String)bctx.getBatchConfig().getProperties().get("serviceName");
		if(serviceName == null) {
			// This path uses the five-argument setErrorData, passing the cacheDbIndex property and
			// an empty string instead of the context.
			SetErrorManager.setErrorData((String)bctx.getBatchConfig().getProperties().get("cacheDbIndex"), "", "0071", "26", "00");
			logger.logWrite("0071"); // 0071=共通プロパティが取得できませんでした
			throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
		}
		bctx.set("serviceName", serviceName);

		String dbIndex = (String)bctx.getBatchConfig().getProperties().get("cacheDbIndex");
		if(dbIndex == null){
			SetErrorManager.setErrorData("", serviceName, "0071", "26", "00");
			logger.logWrite("0071"); // 0071=共通プロパティが取得できませんでした
			throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
		}
		try {
			// The parse only validates the value, so "abc" throws NumberFormatException and ends
			// with 0071.
			int iNum = Integer.parseInt(dbIndex);
			if(0>iNum){
				logger.logWrite("0071"); // 0071=共通プロパティが取得できませんでした
			}
		} catch (NumberFormatException e) {
			SetErrorManager.setErrorData(bctx, "0071", "26", "00");
			logger.logWrite("0071", e); // 0071=共通プロパティが取得できませんでした
			throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
		}
		// The original string is stored, and preProcessing parses it again.
		bctx.set("cacheDbIndex", dbIndex);
	}
}
