/*
 * Configures a face-feature monitor to run Ex01UnregistDetectionTask. loadParameter sets the task
 * class name and runs the inherited parameter load. It then stores the following in bctx for the
 * tasks: three request and img_save_path parameters, an empty ArrayList of Ex01TrackInfo under
 * "trackInfo", and five integer settings read from batch properties, with defaults. The overridden
 * getters supply the context key names for per-task counts, task limits, execution interval and
 * the testrcv cache key.
 */
package com.zennolor.psn.ffss.ext01.core;

import com.zennolor.psn.common.ffss.core.CanNotContinueException;

import java.util.ArrayList;

public class Ex01UnregistDetectionMonitor extends Ext01FaceFeatureGenerateMonitor {
	/**
	 * パラメータ読込
	 * @throws CanNotContinueException 想定外の異常が発生した時
	 */
	@Override
	protected void loadParameter() throws CanNotContinueException {

		generateTaskClassName = "com.zennolor.psn.ffss.ext01.core.Ex01UnregistDetectionTask";
		super.loadParameter();//共通のパラメータ読込
		


		String unregist_status = Ext01ParameterInfo.getParameterInfo(this.bctx, (short) 1,
				"request",
				"unregist_status");
		// Stored under key_unregist_status, while the other two parameters keep their own names as
		// keys.
		bctx.set("key_unregist_status", unregist_status);

		String unregist_func = Ext01ParameterInfo.getParameterInfo(this.bctx, (short) 1,
				"request",
				"unregist_func");
		bctx.set("unregist_func", unregist_func);

		String unregist_person = Ext01ParameterInfo.getParameterInfo(this.bctx, (short) 1,
				"img_save_path",
				"unregist_person");
		bctx.set("unregist_person", unregist_person);

		// Tracking情報をリストで保持
		ArrayList<Ex01TrackInfo> trackInfos = new ArrayList<Ex01TrackInfo>();
		// Each call replaces the list with a new empty one, so any tracks held earlier drop out of
		// the context.
		bctx.set("trackInfo", trackInfos);

		try {
			// A missing property passes null to parseInt, which throws NumberFormatException, and
			// each catch then stores a default. The defaults are: thumbnail counts 3 and 3, score
			// flag 1, score value 800, track end time 3.
			int unregistDetectionThumbnailCntValue = Integer.parseInt(
				(String)this.bctx.getBatchConfig().getProperties().get("unregistDetectionThumbnailCntValue"));
			bctx.set("unregistDetectionThumbnailCntValue", unregistDetectionThumbnailCntValue);
		} catch (Exception e) {
			bctx.set("unregistDetectionThumbnailCntValue", 3);//デフォルト値設定
		}
		try {
			int unregistDetectionThumbnailLowCntValue = Integer.parseInt(
				(String)this.bctx.getBatchConfig().getProperties().get("unregistDetectionThumbnailLowCntValue"));
			bctx.set("unregistDetectionThumbnailLowCntValue", unregistDetectionThumbnailLowCntValue);
		} catch (Exception e) {
			bctx.set("unregistDetectionThumbnailLowCntValue", 3);//デフォルト値設定
		}
		try {
			int unregistDetectionScoreFlg = Integer.parseInt(
				(String)this.bctx.getBatchConfig().getProperties().get("unregistDetectionScoreFlg"));
			bctx.set("unregistDetectionScoreFlg", unregistDetectionScoreFlg);
		} catch (Exception e) {
			bctx.set("unregistDetectionScoreFlg", 1);//デフォルト値設定
		}
		try {
			int unregistDetectionScoreValue = Integer.parseInt(
				(String)this.bctx.getBatchConfig().getProperties().get("unregistDetectionScoreValue"));
			bctx.set("unregistDetectionScoreValue", unregistDetectionScoreValue);
		} catch (Exception e) {
			bctx.set("unregistDetectionScoreValue", 800);//デフォルト値設定
		}
		try {
			int unregistDetectionTrackEndTime = Integer.parseInt(
				(String)this.bctx.getBatchConfig().getProperties().get("unregistDetectionTrackEndTime"));
			bctx.set("unregistDetectionTrackEndTime", unregistDetectionTrackEndTime);
		} catch (Exception e) {
			bctx.set("unregistDetectionTrackEndTime", 3);//デフォルト値設定
		}
		// Only logs 0093 when the upper count is below the lower one, for example 2 and 3; both
		// values are kept and loading goes on.
		if((Integer)bctx.get("unregistDetectionThumbnailCntValue") < (Integer)bctx.get("unregistDetectionThumbnailLowCntValue")){
			logger.logWrite("0093", "サムネイル格納数が不正です 上限:"+ (Integer)bctx.get("unregistDetectionThumbnailCntValue") + " 下限:" +
				(Integer)bctx.get("unregistDetectionThumbnailLowCntValue"));
		}
	}
	/**
	 * パッケージ固定バッチ制御情報取得（1Taskあたりの実行数）
	 * */
	@Override
	protected String getContextKeyTheNumberOfPerTask(){

		return "unregistDetectTheNumberOfPerTask";
	}

	/**
	 * パッケージ固定バッチ制御情報取得（1回の実行あたりのTask数上限）
	 * */
	@Override
	protected String getContextKeyTasksUpperLimitOfPerExec(){
		return "unregistDetectTasksUpperLimitOfPerExec";
	}	

	/**
	 * パッケージ固定バッチ制御情報取得（Task数上限）
	 * */
	@Override
	protected String getContextKeyTasksUpperLimit(){
		return "unregistDetectTasksUpperLimit";
	}

	/**
	  * パッケージ固定バッチ制御情報取得（実行間隔[ミリ秒]）
	  * */
	@Override
	protected String getContextKeyExecutionIntervalMills(){
		return "unregistDetectExecutionIntervalMills";
	}

	/**
	 * スレッドクラス取得
	 * */
	@Override
	protected Class<?> getTaskClass(){
		// Names the same class that generateTaskClassName gives as a string.
		return Ex01UnregistDetectionTask.class;
	}

	
	/**
	 * DBキャッシュキー名称取得(testrcvカウントアップ)
	 * */
	@Override
	protected String getCacheDbKeyTestrcv(){
		return "testrcv";
	}	
}
