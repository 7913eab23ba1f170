/*
 * Writes face features and alarm-reservation entries to Redis for each row of a batch, on a
 * separate thread that execute waits for. For every row, the thread looks up the row's face
 * feature by its thumbnail path. When one is found, it stores the feature's attributes and Base64
 * feature bytes as a hash with an expiry. Separately, rows with one of two bs_send_premise codes
 * and all required fields set are added to the "tmprcv" sorted set with a hash of their data. Both
 * the thread and execute clear the shared input collections when they finish.
 */
package com.zennolor.psn.ffss.ext01.command;

import com.zennolor.psn.common.ffss.core.BatchContext;
import com.zennolor.psn.common.ffss.core.CanContinueException;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.common.ffss.util.redis.RedisManager;
import com.zennolor.psn.ffss.ext01.core.Ext01Library;
import com.zennolor.psn.ffss.jni.batch.FaceFeature;
import com.zennolor.psn.ffss.logger.ThrowableLogger;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

public class Ext01UnregistDetectionGenerateSubCommand extends Ext01FaceFeatureGenerateSubCommand {

	/**
	 * Passes the shared collections and yZahyo to the parent command; execute reads them back
	 * through the inherited fields.
	 */
	Ext01UnregistDetectionGenerateSubCommand(List<Map<String, String>> tmpInfos, Map<String, FaceFeature> features,
			List<Map<String, String>> alarmNotifyDatas, String yZahyo) {
		super(tmpInfos, features, alarmNotifyDatas, yZahyo);
	}

	@Override
	public void execute() throws CanContinueException, CanNotContinueException {
		// The thread shares the same list and map objects as this command, and execute blocks on
		// join, so callers see the work as synchronous; an interrupted join is swallowed.
		SubThread sub = new SubThread(tmpInfos, features, yZahyo);
		sub.start();
		try {
			sub.join();
		} catch (InterruptedException e) {
		}

		// Empties the collections so the next batch starts clean; the thread's finally block has
		// already cleared the same objects.
		tmpInfos.clear();
		features.clear();
		alarmNotifyDatas.clear();
	}

	/** サブスレッド */
	private class SubThread extends Thread {

		private final List<Map<String, String>> subTmpInfos;
		private final Map<String, FaceFeature> subFeatures;
		private String subYZahyo;

		/**
		 * コンストラクタ
		 */
		SubThread(List<Map<String, String>> tmpInfos, Map<String, FaceFeature> features, String yZahyo) {
			subTmpInfos = tmpInfos;
			subFeatures = features;
			subYZahyo = yZahyo;
		}

		/**
		 * run メソッド
		 */
		@Override
		public void run() {
			BatchContext ctx = getBatchContext();
			ThrowableLogger logger = ctx.getLogger();
			long startTime = System.nanoTime();
			
			try (final RedisManager redis = new RedisManager()) {
				int dbIndex = Integer.parseInt((String)ctx.get("cacheDbIndex"));                                             //通報対象不審者のカメラID、ゾーンID、開始時刻をRedisキャッシュに保持
				int cashDbIndex = Integer.parseInt((String)ctx.get("cacheDbIndexCameraReceiveData"));						// カメラから受信したデータの保持
				// The configured value is multiplied by 60, so a setting of 5 passes 300 as the
				// expiry to hsetDataEx; a missing or non-numeric setting throws before any row is
				// processed.
				int fvExpireTime = 60 * Integer.parseInt((String)ctx.get("fvExpireTime"));
				// tmprcv→Sort set, process_keyをKEYにしてSet
				String cacheKeyTmp = "tmprcv";
				// One buffer is reused for every row and reset with setLength(0) before each key
				// is built.
				StringBuffer  sbhashkey  = new StringBuffer(128);
				
				for(Map<String, String> row : subTmpInfos) {
					String filePath = row.get("thumbnail_file_path");
					
					FaceFeature feature = null;
					
					// 顔特徴量を取得する
					if(filePath != null && !filePath.isEmpty()){
						if (subFeatures.containsKey(filePath)) {
							feature = subFeatures.get(filePath);
						}
					}
						if(feature != null) {
							String rcvdatKey = row.get("rcvdat_key");
							// Strips the "rcvdat:" prefix, so "rcvdat:abc" is stored under
							// "rcvdat2:abc"; a row without rcvdat_key throws here and ends the
							// loop for all remaining rows.
							String hashKey = rcvdatKey.substring("rcvdat:".length());
							// 顔特徴量登録用のデータマップにデータ設定
							HashMap<String, String> fv_dat = new HashMap<String, String>();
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
							// A feature without a frame rectangle stores an empty string, so the
							// field is always present in the hash.
							if (feature.getFaceFrameRect() != null) {
								fv_dat.put("face_frame_rect", feature.getFaceFrameRect().toString());
							} else {
								fv_dat.put("face_frame_rect", "");
							}
							fv_dat.put("is_alarm", "0");
							int is_position_center =0;
							// The result of the inherited gakaku_judge for this row and subYZahyo
							// is stored unchanged as is_position_center.
							is_position_center = gakaku_judge(row , subYZahyo);
							fv_dat.put("is_position_center", String.valueOf(is_position_center));
							fv_dat.put("between_eye_pixel", String.valueOf(feature.getBetweenEyePixel()));
							fv_dat.put("face_direct", String.valueOf(feature.getFaceDirect()));
							fv_dat.put("face_judgment", String.valueOf(feature.getFaceJugment()));
							
							
							byte[] generates = feature.getValue();
							
							// The raw feature bytes are Base64-encoded because the hash holds only
							// string values.
							fv_dat.put("fv", Base64.encodeBase64String(generates));
	
							if(redis != null) {
								redis.hsetDataEx(cashDbIndex, "rcvdat2:"+hashKey, fv_dat, fvExpireTime);
							}

							fv_dat.clear();
							fv_dat = null;
							

						}
						
						/** 不審者通知先判定はあるがバリデーションエラーが無しの場合 */
						if(redis != null && (row.get("bs_send_premise").equals("10000000") || row.get("bs_send_premise").equals("11000000")) &&
								row.get("start_time") != null && row.get("content_number") != null && row.get("send_time") != null && row.get("human_count_id") != null &&
								row.get("create_datetime") != null && row.get("camera_id") != null && row.get("area_id") != null && row.get("bs_chase_time") != null) {
							// Reached only when bs_send_premise is "10000000" or "11000000" and
							// the eight other fields are non-null; a row with no bs_send_premise
							// throws on equals. The sorted-set score is the current time in epoch
							// seconds.
							long rankingTime = new Date().getTime() / 1000;
							
							sbhashkey.setLength(0);
							sbhashkey.append(row.get("camera_id"));
							sbhashkey.append("_");
							// Spaces, hyphens, dots and colons are removed from the times; for
							// example camera "7", start "10:20:30.4", human count "3", send
							// "10:21:00.0" and content "2" give "7_1020304_3_1021000_2".
							sbhashkey.append(row.get("start_time").replace(" ", "").replace("-", "").replace(".", "").replace(":", ""));
							sbhashkey.append("_");
							sbhashkey.append(row.get("human_count_id"));
							sbhashkey.append("_");
							sbhashkey.append(row.get("send_time").replace(" ", "").replace("-", "").replace(".", "").replace(":", ""));
							sbhashkey.append("_");
							sbhashkey.append(row.get("content_number"));
							
                            HashMap<String, String> inputData = new HashMap<>();
	                        inputData.put("start_time", row.get("start_time"));
	                        inputData.put("content_number", row.get("content_number"));
	                        inputData.put("send_time", row.get("send_time"));
	                        inputData.put("human_count_id", row.get("human_count_id"));
	                        inputData.put("create_datetime", row.get("create_datetime"));
	                        inputData.put("kbn", "0");	// Zset登録基本情報の種別
	                        inputData.put("camera_id", row.get("camera_id")); 
	                        inputData.put("area_id", row.get("area_id")); 
	                        inputData.put("bs_chase_time", row.get("bs_chase_time"));
	                        inputData.put("process_key", sbhashkey.toString());
	                        
	                        // The "tmprcv:"-prefixed key is passed as both the member and the hash
	                        // key, and the bare key is also stored inside the hash as process_key.
	                        String hsetkey = cacheKeyTmp + ":" + sbhashkey.toString();
	                        
	                        redis.zaddAndHset(dbIndex, cacheKeyTmp, rankingTime, hsetkey, hsetkey, inputData);
	                    	logger.logWrite("0057", "● redis.zaddAndHset(). dbIndex=" + dbIndex + " cacheKeyTmp=" + cacheKeyTmp + " hsetkey=" + hsetkey);
							
							inputData.clear();
							inputData = null;
						}
						
						feature = null;
					}
			} catch (Throwable t) {
				// Any failure stops processing of every remaining row; rows already written stay
				// in Redis.
				logger.logWrite("006A", t);
			} finally {

				// Runs on success or failure, so the shared collections are always emptied and the
				// elapsed time is always logged.
				subTmpInfos.clear();
				subFeatures.clear();
				alarmNotifyDatas.clear();
				String elapsedTime = Ext01Library.performanceMeasurement(startTime, System.nanoTime());
				logger.logWrite("0095", "Ext01UnregistDetectionGenerateSubCommand:" + elapsedTime);
			}
		}
	}
}
