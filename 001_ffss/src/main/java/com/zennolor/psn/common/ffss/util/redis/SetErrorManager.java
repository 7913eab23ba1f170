/*
 * Records a service's latest error and its alive status in the cache server through RedisManager,
 * and can delete the error record. Each call opens and closes its own RedisManager and stamps the
 * data with the current local time to the millisecond. Runtime failures from the cache never reach
 * callers: error writes drop them silently, while status writes and error clears log message 024D.
 */
package com.zennolor.psn.common.ffss.util.redis;

import com.zennolor.psn.common.ffss.core.BatchContext;
import com.zennolor.psn.common.ffss.util.LoggerBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * エラー情報・稼働状態のキャッシュ登録<br>
 * キャッシュDB（cacheDbIndex）のハッシュ "error:&lt;serviceName&gt;" に、最新のメッセージID・サービスコード・処理コード・日時を、
 * ハッシュ "status:&lt;serviceName&gt;" に稼働状態と日時を書く。
 */
public class SetErrorManager {

	/** エラー情報のキー接頭辞 */
	public static final String ERROR_KEY = "error:";
	/** サービス状態のキー接頭辞 */
	public static final String STATUS_KEY = "status:";

	/**
	 * コンテキスト（なければバッチ定義のプロパティ）の cacheDbIndex, serviceName に書く
	 */
	public static void setErrorData(BatchContext bctx, String msgId, String serviceCode, String processCode) {
		// Values already put in the context take priority; the batch definition properties are
		// read only for the ones missing.
		String dbIndex = (String) bctx.get("cacheDbIndex");
		String serviceName = (String) bctx.get("serviceName");
		if (dbIndex == null) {
			dbIndex = bctx.getBatchConfig().getProperties().getProperty("cacheDbIndex");
		}
		if (serviceName == null) {
			serviceName = bctx.getBatchConfig().getProperties().getProperty("serviceName");
		}
		setErrorData(dbIndex, serviceName, msgId, serviceCode, processCode);
	}

	public static void setErrorData(String dbIndex, String serviceName, String msgId, String serviceCode,
			String processCode) {
		int db;
		try {
			// A null or non-numeric index makes parseInt throw NumberFormatException. So "3"
			// selects database 3, while "abc" or null falls back to database 0.
			db = Integer.parseInt(dbIndex);
		} catch (NumberFormatException e) {
			db = 0;
		}
		Map<String, String> error = new LinkedHashMap<String, String>();
		error.put("msg_id", msgId);
		error.put("service_code", serviceCode);
		error.put("process_code", processCode);
		error.put("update_datetime", now());
		try (RedisManager redis = new RedisManager()) {
			// A null service name yields the bare key "error:".
			redis.hsetData(db, ERROR_KEY + (serviceName == null ? "" : serviceName), error);
		} catch (RuntimeException e) {
			// キャッシュサーバに書けなくても、呼出し元のエラー処理は続ける
		}
	}

	/**
	 * 稼働状態を書く（書けなければ 024D を出力して続ける）
	 */
	public static void setStatusData(int dbIndex, String serviceName, String aliveStatus) {
		Map<String, String> status = new LinkedHashMap<String, String>();
		status.put("alive_status", aliveStatus);
		status.put("update_datetime", now());
		try (RedisManager redis = new RedisManager()) {
			redis.hsetData(dbIndex, STATUS_KEY + serviceName, status);
		} catch (RuntimeException e) {
			LoggerBuilder.getLogger().logWrite("024D", e);
		}
	}

	/**
	 * エラー情報を消す（消せなければ 024D を出力して続ける）
	 */
	public static void clearErrorData(int dbIndex, String serviceName) {
		try (RedisManager redis = new RedisManager()) {
			redis.delData(dbIndex, ERROR_KEY + serviceName);
		} catch (RuntimeException e) {
			LoggerBuilder.getLogger().logWrite("024D", e);
		}
	}

	private static String now() {
		// SimpleDateFormat is not thread-safe, so a new one is built per call instead of being
		// shared. The output follows yyyy-MM-dd HH:mm:ss.SSS in the JVM's default time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
	}
}
