/*
 * Registers alarm notifications for tracked persons in a Redis "reserve" sorted set, on a separate
 * thread that execute waits for. The thread reads the track list stored in the batch context under
 * "trackInfo". It skips tracks whose alarm-notify flag is not 1. For each remaining track, it
 * builds a hash from the track's alarm-notify data and its rt alarm map, and registers it under a
 * key made from camera, start time, human count, send time and content number. Tracks registered
 * without error are marked finished, and the list is always written back to the context at the
 * end.
 */
package com.zennolor.psn.ffss.ext01.command;

import com.zennolor.psn.common.ffss.core.BatchContext;
import com.zennolor.psn.common.ffss.core.CanContinueException;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.common.ffss.util.redis.RedisManager;
import com.zennolor.psn.ffss.ext01.core.Ex01TrackInfo;
import com.zennolor.psn.ffss.ext01.core.Ext01Library;
import com.zennolor.psn.ffss.logger.ThrowableLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 未登録者の特徴量抽出・照合処理のサブ処理のロジックを行うクラスです。
 *
 */
public class Ext01UnregistDetectionMatchingSubCommand extends Ext01FaceMatchingSubCommand {

	/**
	 * コンストラクタ
	 */
	Ext01UnregistDetectionMatchingSubCommand(
			List<Map<String, String>> alarmNotifyDatas,
			List<Map<String, String>> alarmNotNotifyDatas) {
		// Both lists are emptied right after being passed to the parent; they are the caller's own
		// list objects, so the caller sees them emptied too.
		super(alarmNotifyDatas, alarmNotNotifyDatas);
		alarmNotifyDatas.clear();
        alarmNotNotifyDatas.clear();
	}

	@Override
	public void execute() throws CanContinueException, CanNotContinueException {
		// execute blocks until the thread ends, and an interrupted join is swallowed.
		SubThread sub = new SubThread();
        sub.start();
        try {
            sub.join();
        } catch (InterruptedException e) {
        }
		
	}

	/** サブスレッド */
    private class SubThread extends Thread {

    	/**
         * run メソッド
         */
        @SuppressWarnings("unchecked")
		@Override
        public void run() {
            BatchContext ctx = getBatchContext();
            ThrowableLogger logger = ctx.getLogger();
            
            // If the context holds no trackInfo, isEmpty throws, the Throwable handler logs it,
            // and the finally block stores null back under trackInfo.
            List<Ex01TrackInfo> trackInfos   = (ArrayList<Ex01TrackInfo>)ctx.get("trackInfo");
            String unregist_person = (String)ctx.get("unregist_person");
            
            long startTime = System.nanoTime();
            
            
            try {
            	// A missing or non-numeric cacheDbIndex ends the run before any track is handled.
            	int dbIndex       = Integer.parseInt((String)ctx.get("cacheDbIndex"));
            	String cacheKeyTmp = "reserve";
				StringBuffer  sbhashkey  = new StringBuffer(128);
                if (!trackInfos.isEmpty()) {
                    for (Ex01TrackInfo trackInfo : trackInfos) {

                       // アラーム通知フラグをチェック
                    	if( trackInfo.getAlarmNotifyFlg() !=1){
                            // Only tracks whose flag is exactly 1 are registered; all others are
                            // left untouched.
                            continue;
                        }

                    	// アラーム通知データ取得
                    	Map<String, String> row = trackInfo.getAlarmNotifyData();

						//今回のマッチング結果データ
						logger.logWrite("0364", "ID:" + trackInfo.getId() +
	            				" rtAlarmMatchingInfoId：" + trackInfo.getMapRtAlar().get("rt_alarm_matching_info_id") +
								" matchingListId：" + trackInfo.getMapRtAlar().get("matching_list_id"));

                        // A new Redis connection is opened for each track. A failure here is
                        // logged and does not stop the other tracks; the track keeps its alarm
                        // flag, so it is handed here again on the next run.
                        try (final RedisManager redis = new RedisManager()) {
                            // The score is the current time in epoch seconds, so entries in the
                            // set are ordered by when they were registered.
                            long rankingTime = new Date().getTime() / 1000;

                            HashMap<String, String> inputData = new HashMap<>();
                            inputData.put("camera_id", row.get("camera_id"));
                            inputData.put("guid", row.get("guid"));
                            inputData.put("mac_address", row.get("mac_address"));
                            inputData.put("send_time", row.get("send_time"));
                            inputData.put("content_number", row.get("content_number"));
                            inputData.put("human_count_id", row.get("human_count_id"));
                            inputData.put("start_time", row.get("start_time"));
                            inputData.put("bs_chase_time", row.get("bs_chase_time"));
                            inputData.put("area_id", row.get("area_id"));
                            inputData.put("thumbnail_file_path", row.get("thumbnail_file_path"));
                            inputData.put("event_timestamp", row.get("event_timestamp"));
                            inputData.put("degree_of_similarity", row.get("degree_of_similarity"));
                            inputData.put("race", row.get("race"));
                            inputData.put("check_key", row.get("check_key"));
                            inputData.put("user_id", row.get("user_id"));
                            inputData.put("score", row.get("score"));
                            inputData.put("create_user","system");
                            inputData.put("update_user","system");
                            inputData.put("rt_alarm_matching_info_id", trackInfo.getMapRtAlar().get("rt_alarm_matching_info_id"));
                            inputData.put("category", trackInfo.getMapRtAlar().get("category"));
							inputData.put("extension_10", trackInfo.getMapRtAlar().get("extension_10"));
							// Detect status "1" stores the unregist_person value from the context
							// as the image path; any other status uses the thumbnail from the
							// track's rt alarm map. A null status throws, and the per-track
							// handler catches it.
							if(trackInfo.getDetectStatus().equals("1")){
								inputData.put("registed_img_path", unregist_person);
							} else {
								inputData.put("registed_img_path", trackInfo.getMapRtAlar().get("thumbnail_file_path"));
							}
                            inputData.put("detect_status", trackInfo.getDetectStatus());
                            inputData.put("face_frame_rect", trackInfo.getfaceFrameRect());

                            // The key has the same form as the tmprcv key, e.g.
                            // "7_1020304_3_1021000_2", but here it is used without a prefix as
                            // both the member and the hash key.
                            sbhashkey.setLength(0);
    						sbhashkey.append(row.get("camera_id"));
    						sbhashkey.append("_");
    						sbhashkey.append(row.get("start_time").replace(" ", "").replace("-", "").replace(".", "").replace(":", ""));
    						sbhashkey.append("_");
    						sbhashkey.append(row.get("human_count_id"));
    						sbhashkey.append("_");
    						sbhashkey.append(row.get("send_time").replace(" ", "").replace("-", "").replace(".", "").replace(":", ""));
    						sbhashkey.append("_");
    						sbhashkey.append(row.get("content_number"));
    						
                            logger.logWrite("0057", "キャッシュ登録：" + sbhashkey.toString());              
							redis.zaddAndHset(dbIndex, cacheKeyTmp, rankingTime, sbhashkey.toString(), sbhashkey.toString(), inputData);

                            inputData.clear();
                            inputData =null;

                            // アラーム通知送信完了
                            logger.logWrite("0364", "ID:" + trackInfo.getId() + " ALARM SEND COMPLETE " + "score:" + row.get("score") + " value:" + sbhashkey.toString());
                            // アラーム通知完了
                            trackInfo.setAlarmNotifyFinish();
                        }catch(Exception ex){
                        	// Only this track is abandoned; the loop continues with the next one.
                        	logger.logWrite("0056", "キャッシュ登録："+ex.toString());
                        }
                    }
                }
            } catch (Throwable t) {
                logger.logWrite("0091", t);
            } finally {

                String elapsedTime = Ext01Library.performanceMeasurement(startTime,System.nanoTime());
                logger.logWrite("0092", "Ext01UnregistDetectionMatchingSubCommand.run():" + elapsedTime);
                // Runs even after a failure, so the finished marks set so far are kept in the
                // context.
                ctx.set("trackInfo", trackInfos);
             }
        }
    }
}
