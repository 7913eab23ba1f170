/*
 * Fits the shared feature generate monitor flow to face mask detection. It supplies its own
 * context keys for rows per task, tasks per run, the overall task limit and the interval, and uses
 * "tmprcv2" as the cache key. It also names Ext01FaceMaskDetectTask as the task class, with
 * process ID "07" and message code "0355".
 */
package com.zennolor.psn.ffss.ext01.core;

import com.zennolor.psn.common.ffss.core.BatchContext;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;

import java.util.Map;

public class Ext01FaceMaskDetectMonitor extends Ext01FaceFeatureGenerateMonitor {

	/**
	 * パラメータロード処理です。
	 */
	@Override
	protected void loadParameter() throws CanNotContinueException{

	}


	/**
	 * bean（バッチコンテキスト）からパラメータをコピーします。
	 * @param newBctx
	 */
	@Override
	protected void setParameter(BatchContext newBctx) {

	}

	/**
	 * キャッシュからセンサーデータ情報を取得します。
	 * @param info
	 * @param rcvdatKey
	 * @return
	 */
	@Override
	protected Map<String, String> getTmpInfoFromCashe(Map<String, String> info, String rcvdatKey) {
		// Delegates to the feature generate monitor and returns its result unchanged.
		Map<String, String> res = super.getTmpInfoFromCashe(info, rcvdatKey);
		
		return res;
	}
	

	/**
	 * コンテキストキー（タスクごとの処理数）
	 */
	@Override
	protected String getContextKeyTheNumberOfPerTask() {
		return "faceMaskDetectTheNumberOfPerTask";
	}

	/**
	 * コンテキストキー（実行ごとのタスク上限数）
	 */
	@Override
	protected String getContextKeyTasksUpperLimitOfPerExec() {
		return "faceMaskDetectTasksUpperLimitOfPerExec";
	}

	/**
	 * コンテキストキー（タスク上限数）
	 */
	@Override
	protected String getContextKeyTasksUpperLimit() {
		return "faceMaskDetectTasksUpperLimit";
	}

	/**
	 * コンテキストキー（実行間隔ミリ秒）
	 */
	@Override
	protected String getContextKeyExecutionIntervalMills() {
		return "faceMaskDetectExecutionIntervalMills";
	}

	/**
	 * タスククラス名
	 */
	@Override
	protected Class<?> getTaskClass() {
		return Ext01FaceMaskDetectTask.class;
	}

	/**
	 * キャッシュDB 取れそうなデータが格納されたキー
	 */
	@Override
	protected String getCacheDbKeyTmprcv() {
		return  "tmprcv2";
	}

	/**
	 * キャッシュDB テストデータが格納されたキー
	 */
	@Override
	protected String getCacheDbKeyTestrcv() {
		// Returns null, so there is no test-data key for this monitor.
		return null;
	}

	/**
	 *処理分別
	 */
	@Override
	protected String getProcessId() {
		return "07";
	}

	/**
	 *モニタリング時のメッセージコード
	 */
	@Override
	protected String getMonitoringMessageCode() {
		return "0355";
	}

	/**
	 * キャッシュDB センサーデータ削除の要否
	 */
	@Override
	protected Boolean isRcvdatDelete() {
		return true;
	}

}
