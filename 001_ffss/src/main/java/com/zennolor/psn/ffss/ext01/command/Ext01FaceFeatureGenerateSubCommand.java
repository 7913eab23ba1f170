/*
 * Hands one batch of feature-generated rows, their face features keyed by thumbnail path, and
 * alarm notification rows to a worker thread. It then waits for that thread and empties all three
 * collections. The worker holds Ext01RTAlarmMonitor.btxListLock while it walks the rows. For each
 * row with a feature, it builds a hash of feature values, decides is_alarm from per-person
 * thresholds, earlier RT alarm info and a database history count, decides is_position_center with
 * gakaku_judge, and writes the hash to Redis with an expiry. Separately, rows whose
 * bs_send_premise is one of two codes get a sorted-set entry and hash in another Redis database.
 * The batch context must supply cacheDbIndex, cacheDbIndexCameraReceiveData, fvExpireTime and
 * bef_rt_alarm_info.
 */
package com.zennolor.psn.ffss.ext01.command;

import com.zennolor.psn.common.ffss.command.AbstractDBAccessibleCommand;
import com.zennolor.psn.common.ffss.core.BatchContext;
import com.zennolor.psn.common.ffss.core.CanContinueException;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.common.ffss.util.redis.RedisManager;
import com.zennolor.psn.ffss.db.DBAccessor;
import com.zennolor.psn.ffss.db.DBConnection;
import com.zennolor.psn.ffss.db.SQLParameter;
import com.zennolor.psn.ffss.db.SQLParameterPublisher;
import com.zennolor.psn.ffss.ext01.core.Ext01Library;
import com.zennolor.psn.ffss.ext01.core.Ext01RTAlarmMonitor;
import com.zennolor.psn.ffss.jni.batch.FaceFeature;
import com.zennolor.psn.ffss.logger.ThrowableLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.codec.binary.Base64;

/**
 * <pre>
 * 特徴量生成済リストのマルチスレッド実行を制御する
 * </pre>
 *
 */
public class Ext01FaceFeatureGenerateSubCommand extends AbstractDBAccessibleCommand {
	
	
	/**
	 * Prefix of the Redis hash key for feature data: the row's rcvdat_key loses its "rcvdat:"
	 * prefix and gets this one, so "rcvdat:abc" is written under "rcvdat2:abc".
	 */
	protected static final String KEY_REDIS_RCVDAT = "rcvdat2:";
	
	
	/**
	 * Maps a row's stream_aspect_ratio code to the thumbnail height that gakaku_judge uses as the
	 * frame height: "0" gives 240, "1" gives 180.
	 */
	private enum InAspectRatio{
		DEFAULT(
				"", 320, 240
		),
		
		R4_3(
				"0", 320, 240
		),
		
		R16_9(
				"1", 320, 180
		);
				
		
		private String aspectRatio;
		
		private Integer width;
		
		private Integer height;
		
		private static Map<String, Integer> aspectRatioToHeightMap;
		static{
			aspectRatioToHeightMap = new HashMap<String, Integer>();
			
			for(InAspectRatio elm : InAspectRatio.values()){
				aspectRatioToHeightMap.put(elm.aspectRatio, elm.height);
			}
			
			// HashMap accepts a null key, so a row without stream_aspect_ratio also gets the
			// default height of 240.
			aspectRatioToHeightMap.put(null, DEFAULT.height);
		}
		
		InAspectRatio(
				String aspectRatio, Integer width, Integer height){
			this.aspectRatio = aspectRatio;
			this.width = width;
			this.height = height;
		}
		
		public static Map<String, Integer> getAspectRatioToHeightMap(){
			return aspectRatioToHeightMap;
		}
	}

	
	/** 特徴量を見つけるためのキー（サムネイルファイルパス） */
	protected final List<Map<String, String>> tmpInfos;
	
	/** サムネイルファイルパスをキーとした特徴量のマップ */
	Map<String, FaceFeature> features;
	
	
	
	/** 下記の通知対象リスト */
	protected List<Map<String, String>> alarmNotifyDatas;
	
	
	protected String yZahyo;
	
	/** コネクション */
	protected DBConnection con;
	
	

	/**
	 * <pre>
	 * 引数：　　 List&lt;Map&lt;String, String&gt;&gt; tmpInfos （特徴量生成済リスト）
	 * 　　　　  Map&lt;String, FaceFeature&gt; features
	 * 　　　　  List&lt;Map&lt;String, String&gt;&gt; alarmNotifyDatas （下記の通知対象リスト）
	 * 　　　　  String yZahyo
	 * </pre>
	 */
	Ext01FaceFeatureGenerateSubCommand(List<Map<String, String>> tmpInfos
			, Map<String, FaceFeature> features
			,List<Map<String, String>> alarmNotifyDatas
			,String yZahyo
			) {
		// The three collections are held by reference, not copied; both the worker and execute
		// clear them afterwards, so the caller's own lists come back empty.
		this.tmpInfos = tmpInfos;
		this.features = features;
		this.alarmNotifyDatas = alarmNotifyDatas;
		this.yZahyo = yZahyo;
	}
	
	/* (非 Javadoc)
	 * @see com.zennolor.psn.common.ffss.core.BatchCommandProvider#execute()
	 */
	@Override
	public void execute() throws CanContinueException, CanNotContinueException{
		// The work runs on a separate thread, but join makes execute block until it finishes, so
		// callers see the same order as a direct call.
		SubThread sub = new SubThread(tmpInfos, features, alarmNotifyDatas, yZahyo);
		
		sub.start();
		
		try {
			sub.join();
		} catch (InterruptedException e){
			// An interrupt is swallowed and execute goes straight on to clearing the collections.
			;
		}
		tmpInfos.clear();
		features.clear();
		alarmNotifyDatas.clear();
	}
	
	
	/**
	 * <pre>
	 * 特徴量生成済リストのマルチスレッドを実行
	 * 
	 * </pre>
	 * 
	 */
	private class SubThread extends Thread{
		
		private final List<Map<String, String>>  subTmpInfos;
		
		private final Map<String, FaceFeature>  subFeatures;
		
		private List<Map<String, String>> subAlarmNotifyDatas;
		
		private String subYZahyo;
		
		SubThread(List<Map<String, String>> tmpInfos, Map<String, FaceFeature> features
				, List<Map<String, String>> alarmNotifyDatas,String yZahyo) {
			subTmpInfos = tmpInfos;
			subFeatures = features;
			subAlarmNotifyDatas = alarmNotifyDatas;
			subYZahyo = yZahyo;
		}
		
		/**
		 * <pre>
		 * 特徴量をredisに書き込み、アラーム対象・画角位置を判定する
		 * </pre>
		 */
		@Override
		public void run() {
			
			BatchContext ctx = getBatchContext();
			ThrowableLogger logger = ctx.getLogger();
			// Start time in nanoseconds, used in the finally block to log elapsed time.
			long start = System.nanoTime();
			
	        RedisManager redis = null;
	        
	        try {
	            redis = new RedisManager();
	            
	            // Context values are strings; a missing or non-numeric one throws here, is logged
	            // by the catch below, and no row is processed.
	            int dbIndex = Integer.parseInt((String)ctx.get("cacheDbIndex"));
				int cashDbIndex = Integer.parseInt((String)ctx.get("cacheDbIndexCameraReceiveData"));
				// fvExpireTime is multiplied by 60 before being passed as the expiry: a setting of
				// 30 gives 1800.
				int fvExpireTime = 60 * Integer.parseInt((String)ctx.get("fvExpireTime"));
				String cacheKeyTmp = "tmprcv";
	            
				
				con = new DBConnection();
				con.setConnection(ctx.getConnectionPoolManager());
				SQLParameterPublisher publisher = ctx.getSQLParameterPublisher();
				DBAccessor accessor = new DBAccessor(con);
				
				
				SQLParameter rwParam = publisher.publish("EXT01045");
				
				// 人物別アラーム閾値取得
				Map<String, String> mapThreshold = (Map<String, String>) getBatchContext().get("threshold_per_person");
				
				// 前回RTアラーム情報取得
				List<Map<String, String>> lstRtAlarm = (List<Map<String, String>>) getBatchContext().get("bef_rt_alarm_info");
				// Records matchingListId_check_key pairs already alarmed during this run, so two
				// rows with the same pair alarm only once even though the database still reports
				// no history for both.
				List<String> checkKeys = new ArrayList<String> (); 

				// 二重更新防止のためのlock
				Ext01RTAlarmMonitor.btxListLock.lock();
				
				// The whole loop runs under btxListLock; the finally block releases it.
				for (Map<String, String> row : subTmpInfos) {
					
					String filePath = row.get("thumbnail_file_path");
					
					FaceFeature feature = null;
					// 引いてきた特徴量を使う
					if (filePath != null && !filePath.isEmpty() && subFeatures.containsKey(filePath)) {
						// A feature is used only when the row's thumbnail path is non-empty and
						// present in the map; rows without one skip the feature hash but still
						// reach the send-premise block.
						feature = subFeatures.get(filePath);
					}
					
				
					if (feature != null) {
						// ここでredisに特徴量だけ書き込んで終わり
	    				String rcvdatKey = row.get("rcvdat_key");
	    				// Drops the first seven characters ("rcvdat:"), e.g. "rcvdat:123_45"
	    				// becomes "123_45".
	    				String hashKey = rcvdatKey.substring("rcvdat:".length());
						HashMap<String, String> fv_dat = new HashMap<String, String>();
						int is_alarm = 0;
						int is_position_center = 0;
						
						fv_dat.put("camera_id", row.get("camera_id"));
						fv_dat.put("race", String.valueOf(feature.getRace().getCode()));
						fv_dat.put("right_eye_detection_score", String.valueOf(feature.getEyeLocation().getRightEyeDetectionResultScore()));
						fv_dat.put("left_eye_detection_score", String.valueOf(feature.getEyeLocation().getLeftEyeDetectionResultScore()));
						fv_dat.put("race_result_score", String.valueOf(feature.getRaceResultScore()));
						fv_dat.put("age_score", String.valueOf(feature.getAgeScore()));
						fv_dat.put("sex_score", String.valueOf(feature.getSexScore()));
						fv_dat.put("right_eye_x_position", String.valueOf(feature.getEyeLocation().getRightEyeXPosition()));
						fv_dat.put("right_eye_y_position", String.valueOf(feature.getEyeLocation().getRightEyeYPosition()));
						fv_dat.put("left_eye_x_position", String.valueOf(feature.getEyeLocation().getLeftEyeXPosition()));
						fv_dat.put("left_eye_y_position", String.valueOf(feature.getEyeLocation().getLeftEyeYPosition()));
						fv_dat.put("center_upper_lip_x_position", String.valueOf(feature.getEyeLocation().getCenterUpperLipXPosition()));
						fv_dat.put("center_upper_lip_y_position", String.valueOf(feature.getEyeLocation().getCenterUpperLipYPosition()));
						
						// When there is no face frame, an empty string is stored rather than
						// leaving the field out.
						if(feature.getFaceFrameRect() != null) {
							fv_dat.put("face_frame_rect", feature.getFaceFrameRect().toString());
						} else {
							fv_dat.put("face_frame_rect", "");
						}

						// 人物別アラーム閾値取得
						if (!subAlarmNotifyDatas.isEmpty() && mapThreshold != null  && !mapThreshold.isEmpty()) {
							
				
							// Only alarm rows for the same thumbnail as the current row are
							// judged; Objects.equals makes two null paths count as equal.
							for (Map<String, String> arow : subAlarmNotifyDatas) {
								// コンテンツに対するアラーム情報のみ判定
								if(Objects.equals(arow.get("thumbnail_file_path"), row.get("thumbnail_file_path"))) {
									String strUserId = arow.get("user_id");
									if (strUserId != null && !strUserId.isEmpty() && mapThreshold.containsKey(strUserId)) {
										// アラーム通知情報に合致する閾値(int型)を取得
										int iThreshold = Integer.parseInt(mapThreshold.get(strUserId));
										// アラーム通知情報のスコア(int型)取得
										int iScore = Integer.parseInt(arow.get("score"));
										
										// A faceJudgment of "-1" skips this alarm row without
										// comparing its score.
										String faceJudgment = arow.get("faceJudgment").toString();
									
										//非顔のためスコア判定しない
										if(faceJudgment.equals("-1")) {
											
											logger.logWrite("0057", "非顔のためスコア判定しない");
											continue;
									
											
										}
										// スコアが閾値を超えている場合、RTアラームメール対象とする
										// → その前に前回RTアラーム同じ所ないか確認
										if (iScore >= iThreshold) {
										
											// The score check is inclusive: threshold 80 with
											// score 80 qualifies. The first earlier RT alarm with
											// the same user_id supplies both IDs; if none matches,
											// the ID stays null and no alarm is raised for this
											// row.
											String rtAlarmMatchingInfoId = null;
											String matchingListId = "";
											for(Map<String, String> mapRtAlarm : lstRtAlarm){
												// RTアラーム対象のuser_idと一致する場合、重複チェックする
												if(mapRtAlarm.get("user_id").equals(strUserId)){
													// 重複アラート判定のため、前回RTアラーム情報のマッチング情報IDを比較する
													rtAlarmMatchingInfoId = mapRtAlarm.get("rt_alarm_matching_info_id");
													
													matchingListId = mapRtAlarm.get("matching_list_id");
													// 1件でも発見出たら、ループを抜ける
													break;
												}
											}
						
											if(rtAlarmMatchingInfoId != null){
							
												// 前回と同じ判定が無いかチェック
												SQLParameter sqlParam = publisher.publish("EXT01024");
												sqlParam.clear();
												sqlParam.setString(arow.get("check_key"));
												sqlParam.setString(matchingListId);
												sqlParam.addValueList();
									
												// Query EXT01024 gets check_key and matchingListId
												// as parameters; a cnt of "0" in the first result
												// row means no matching history.
												List<Map<String, String>> histories = accessor.executeQuery(sqlParam);
												
												// 重複なし＝0
												if(histories.get(0).get("cnt").equals("0")){
													if(!checkKeys.contains(matchingListId + "_" + arow.get("check_key"))){
														//rcvdat_key check重複アラート 
														checkKeys.add(matchingListId + "_" + arow.get("check_key"));
														is_alarm = 1;
														// Leaves the alarm-row loop at the first alarm, so
														// is_alarm is only ever 0 or 1.
														break;
													}
												}
												
											}

											
										}
									}
								}
							}
							
						}
						
						
						
				        fv_dat.put("is_alarm", String.valueOf(is_alarm));

				        is_position_center = gakaku_judge(row,subYZahyo);
						fv_dat.put("is_position_center", String.valueOf(is_position_center));
				        
						fv_dat.put("between_eye_pixel", String.valueOf(feature.getBetweenEyePixel()));
						fv_dat.put("face_direct", String.valueOf(feature.getFaceDirect()));
						fv_dat.put("face_judgment", String.valueOf(feature.getFaceJugment()));
						byte[] generates = feature.getValue();
						// The raw feature bytes are stored as a Base64 string, since the hash
						// holds only strings.
						fv_dat.put("fv", Base64.encodeBase64String(generates));
					
						if (redis != null) {
							// Each row's hash expires after fvExpireTime minutes' worth of
							// seconds.
							redis.hsetDataEx(cashDbIndex, KEY_REDIS_RCVDAT + hashKey, fv_dat, fvExpireTime);
						}
						
						fv_dat.clear();
						fv_dat = null;
						
						rwParam.addValueList();
			        	
			        }
					
					// 管理画像送信基準が有効の場合
					if (redis != null
							&& (row.get("bs_send_premise").equals("10000000")
									|| row.get("bs_send_premise").equals("11000000"))) {
						// Nothing is written unless all eight fields are present; a row missing
						// any of them is skipped silently.
						if (row.get("start_time") != null && row.get("content_number") != null
								&& row.get("send_time") != null && row.get("human_count_id") != null
								&& row.get("create_datetime") != null && row.get("camera_id") != null
								&& row.get("area_id") != null && row.get("bs_chase_time") != null) {

							// スコア値として現在時刻セット
							Date date = new Date();
							// Unix seconds at write time, so the sorted set orders entries by when
							// they were added.
							long score = date.getTime() / 1000;

							// 一時受信ベースキー値
							// (≠受信テーブルのraw_data)
							String value = row.get("camera_id") + "_"
									+ row.get("start_time").replace(" ", "").replace("-", "").replace(".", "").replace(":", "") + "_" + row.get("human_count_id")
									+ "_" + row.get("send_time").replace(" ", "").replace("-", "").replace(".", "").replace(":", "") + "_" + row.get("content_number");

							// iv = {start_time,content_number,send_time,human_count_id,create_datetime,camera_id,area_id(カメラエリア),bs_chase_time(追尾機能)}
							HashMap<String, String> inputData = new HashMap<String, String>();
							// The process key joins camera_id, start_time, human_count_id,
							// send_time and content_number with "_", after removing spaces,
							// hyphens, dots and colons from both times: a start_time of
							// "12:34:56.7" contributes "1234567".
							inputData.put("start_time", row.get("start_time"));
							inputData.put("content_number", row.get("content_number"));
							inputData.put("send_time", row.get("send_time"));
							inputData.put("human_count_id", row.get("human_count_id"));
							inputData.put("create_datetime", row.get("create_datetime"));
							inputData.put("kbn", "0"); // 値「0=特徴量データ」（※特徴量が生成された場合はここの値を上書き）
							inputData.put("camera_id", row.get("camera_id"));
							inputData.put("area_id", row.get("area_id"));
							inputData.put("bs_chase_time", row.get("bs_chase_time"));
							// process_key keeps the bare key, while the sorted-set member and hash
							// key passed below carry the "tmprcv:" prefix.
							inputData.put("process_key", value);

							// キー値編集
							value = cacheKeyTmp + ":" + value;

							// redisに書き込み
							redis.zaddAndHset(dbIndex, cacheKeyTmp, score, value, value, inputData);
							logger.logWrite("0057","● redis.zaddAndHset(). dbIndex=" + dbIndex + " cacheKeyTmp=" + cacheKeyTmp + " value=" + value);
							
							inputData.clear();
							inputData = null;
						}

					}
					// The feature is looked up again from the map for each row.
					feature = null;
				}
			
				rwParam.clear();
	        } 
	        catch(Throwable e){
	            // Any failure, including parse errors, Redis or database errors, stops the loop
	            // for the remaining rows and is logged under 006A; Redis writes already made are
	            // kept.
	            logger.logWrite("006A", e);
	        } 
	        finally{
	        	if (redis != null) {
	        		redis.close();
	            }
	        	
				if(con.getConnections() != null){
					con.close();
				}
				
				// Runs even when an exception was thrown earlier; the lock is released only if the
				// thread got as far as lock().
				if (Ext01RTAlarmMonitor.btxListLock.isHeldByCurrentThread()) {
					Ext01RTAlarmMonitor.btxListLock.unlock();
				}
				
				// The same collections execute clears are emptied here as well, so they are empty
				// whether or not the loop completed.
				subTmpInfos.clear();
				subFeatures.clear();
				alarmNotifyDatas.clear();
				
				// ★　処理終了日時取得
				String period = Ext01Library.performanceMeasurement(start, System.nanoTime());
				// 所要時間計測ログ出力
				logger.logWrite("0095", Ext01FaceFeatureGenerateSubCommand.class.getSimpleName() + ":" + period);
	        }

			
		}
	}
	
	// 顔枠の縦中心が画面中央付近（yZahyo%以内）にあるかを判定する
	protected int gakaku_judge(Map<String, String> brow,String yZahyo){
		

		
		/**
		 * サムネイルHeight(px)：画角比に応じた高さ
		 */
		final int THUMBNAIL_HEIGHT = InAspectRatio.getAspectRatioToHeightMap().get(brow.get("stream_aspect_ratio"));
		
   
		int yy;
		// A bs_frame with fewer than four comma-separated parts is treated below like one with
		// unparsable values.
		String[] waku = brow.get("bs_frame").split(",");
		
		try{
			// bs_frame is read as comma-separated numbers, with index 1 as the frame's top y and
			// index 3 as its height; a missing or non-numeric y becomes 0.
			yy = Integer.parseInt(waku.length > 1 ? waku[1] : "");
        }catch(NumberFormatException e){
        	yy = 0;
        }
		
		int height;
		
		try{
			height = Integer.parseInt(waku.length > 3 ? waku[3] : "");
        }catch(NumberFormatException e){
        	// A missing or non-numeric frame height is replaced by the thumbnail height, which
        	// moves the frame's vertical centre down by half the screen.
        	height = THUMBNAIL_HEIGHT; 
        }
		
		
		int percent;
        
		try{
			percent = Integer.parseInt(yZahyo);
        }catch(NumberFormatException e){
            
            // yZahyo is a percentage of the half-height; anything non-numeric falls back to 10.
            percent = Integer.parseInt("10");
        }
		
      
            
        int center = THUMBNAIL_HEIGHT / 2;
        
        // Worked example at height 240 and 10 percent: centre 120, accept 12, band 108 to 132. At
        // 16:9, height 180 gives centre 90 and band 81 to 99.
        int accept = center * percent /100;
         
        int area_begin = center - accept;
        	
        // Percentages above 100 can push the start below zero: 150 percent at height 240 gives
        // accept 180 and a begin of -60, clamped to 0.
        if(area_begin <0){
        	area_begin = 0;
        } 
        
        int area_end = center + accept;
        
        if(area_end <0){
        	area_end = 0;
        }
        
        // Integer division: frame "0,100,0,41" gives 100 + 20 = 120, which falls inside the 108 to
        // 132 band above.
        int target_center = yy + height / 2;
        
        int is_position_center ;
        
		// Both band edges count as centred.
		if (target_center >= area_begin && target_center <= area_end) {
			is_position_center=1;
		}else{
			is_position_center=0;
		}
		return is_position_center;
	
	}

	
}
