/*
 * Decides, for each face-matching result row, whether to raise a real-time alarm, and records each
 * positive decision in a Redis cache. execute starts a SubThread and joins it, so the caller
 * blocks until the rows are handled. The thread reads per-user thresholds and per-user alarm
 * settings from the shared BatchContext. It then checks the database for an earlier alarm for the
 * same face and matching list, compares the score with the threshold, and writes a sorted-set
 * entry and a hash for each alarm. The DB connection sits in an outer-class field that the thread
 * opens and closes, and both input lists are emptied when processing ends.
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
import com.zennolor.psn.ffss.logger.ThrowableLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <i>照合リアルタイム通信バッチのサブコマンドクラスです。</i>
 */
public class Ext01FaceMatchingSubCommand extends AbstractDBAccessibleCommand {

    /**
     * Both lists are handed to SubThread by reference and emptied in run's finally block and again
     * after the join, so the caller gets them back empty once execute returns.
     */
    private final List<Map<String, String>> alarmNotifyDatas;
    private final List<Map<String, String>> alarmNotNotifyDatas;

    /**
     * Set inside SubThread.run rather than in the constructor, so it stays null until the thread
     * has started.
     */
    private DBConnection con;

    Ext01FaceMatchingSubCommand(List<Map<String, String>> alarmNotifyDatas,
            List<Map<String, String>> alarmNotNotifyDatas) {
        this.alarmNotifyDatas = alarmNotifyDatas;
        this.alarmNotNotifyDatas = alarmNotNotifyDatas;
    }

    /**
     * 別スレッドでアラーム発報判定を実行し、その終了を待ちます。
     */
    public void execute() throws CanContinueException, CanNotContinueException {

        // The decision runs on its own thread, but join makes execute wait for it. Any Throwable
        // inside run is logged on that thread and never reaches the caller as CanContinueException
        // or CanNotContinueException.
        SubThread sub = new SubThread(alarmNotifyDatas, alarmNotNotifyDatas);
        sub.start();
        try {
            sub.join();
        } catch (InterruptedException e1) {
        }
        // These are the same list objects the thread already cleared, so the caller's lists are
        // empty either way.
        alarmNotifyDatas.clear();
        alarmNotNotifyDatas.clear();
    }

    /**
     * An inner class, so it reads the batch context through the enclosing command and writes the
     * enclosing con field.
     */
    private class SubThread extends Thread {

        private final List<Map<String, String>> subAlarmNotifyDatas;
        private final List<Map<String, String>> subAlarmNotNotifyDatas;

        SubThread(List<Map<String, String>> alarmNotifyDatas, List<Map<String, String>> alarmNotNotifyDatas) {
            subAlarmNotifyDatas = alarmNotifyDatas;
            subAlarmNotNotifyDatas = alarmNotNotifyDatas;
        }

        @Override
        public void run() {
            // threshold_per_person maps a user id to threshold text, and a null or empty map means
            // no row can raise an alarm; bef_rt_alarm_info holds alarm settings rows keyed by
            // user_id.
            BatchContext ctx = getBatchContext();
            @SuppressWarnings("unchecked")
            Map<String, String> mapThreshold = (Map<String, String>) ctx.get("threshold_per_person");
            @SuppressWarnings("unchecked")
            List<Map<String, String>> lstRtAlarm = (List<Map<String, String>>) ctx.get("bef_rt_alarm_info");
            ThrowableLogger logger = ctx.getLogger();
            // Start time for the performance line written in the finally block.
            long start = System.nanoTime();

            try {
                // RTアラーム発報判定
                int dbIndex = Integer.parseInt((String) ctx.get("cacheDbIndex"));
                // Redis key under which every alarm entry of this run is stored.
                String cacheKeyTmp = "reserve";

                con = new DBConnection();
                con.setConnection(ctx.getConnectionPoolManager());
                SQLParameterPublisher publisher = ctx.getSQLParameterPublisher();
                DBAccessor accessor = new DBAccessor(con);
                
                if (!subAlarmNotifyDatas.isEmpty()) {
                    // Pairs of matchingListId and check_key already judged in this call. For
                    // example, list L1 and check key K9 give L1_K9, and a later row with the same
                    // pair counts as already alarmed even if the history query still returns 0.
                    List<String> checkKeys = new ArrayList<String>();
                    for (final Map<String, String> row : subAlarmNotifyDatas) {
                        String strUserId   = row.get("user_id");
                        logger.logWrite("0057", "アラーム発報判定開始 - " + strUserId);
                        boolean alarmFlg   = false;
                        String rtAlarmMatchingInfoId = null;
                        String category    = "";
                        String matchingListId = "";
                        String extension10 = "";
                        String matchingImg = "";

                        // RTアラーム照合情報ID取得
                        for (Map<String,String> mapRtAlarm : lstRtAlarm) {
                            if (mapRtAlarm.get("user_id").equals(strUserId)) {
                                rtAlarmMatchingInfoId = mapRtAlarm.get("rt_alarm_matching_info_id");
                                category              = mapRtAlarm.get("category"); 
                                matchingListId        = mapRtAlarm.get("matching_list_id");
                                extension10           = mapRtAlarm.get("extension_10");
                                matchingImg           = mapRtAlarm.get("thumbnail_file_path");
                                break;
                            }
                        }
                        logger.logWrite("0057", "rtAlarmMatchingInfoId：" + rtAlarmMatchingInfoId + " matchingListId：" + matchingListId);

                        // 同一顔・照合リストでの履歴確認
                        SQLParameter historyParam = publisher.publish("EXT01024");
                        if (rtAlarmMatchingInfoId != null){
                            // clear drops any values left on the parameter. check_key and
                            // matchingListId are then bound in this call order as one value list.
                            historyParam.clear();
                            historyParam.setString(row.get("check_key"));
                            historyParam.setString(matchingListId);
                            historyParam.addValueList();

                            List<Map<String, String>> histories = accessor.executeQuery(historyParam);
                            // Reads cnt from the first result row. The threshold check runs only
                            // when the count is exactly "0" and the pair has not been seen earlier
                            // in this call.
                            if (histories.get(0).get("cnt").equals("0") && !checkKeys.contains(matchingListId + "_" + row.get("check_key"))) {
                                // 同一顔未発報時
                                checkKeys.add(matchingListId + "_" + row.get("check_key"));

                                if (mapThreshold != null && !mapThreshold.isEmpty()) {
                                    // ユーザーに設定されている閾値がある場合
                                    if (strUserId != null && !strUserId.isEmpty()) {
                                        // ユーザーIDがある場合
                                        if (mapThreshold.containsKey(strUserId)) {
                                            // 閾値取得結果に該当ユーザーが存在する場合

                                            // 閾値と顔判定結果のスコアとの比較
                                            int iThreshold = Integer.parseInt(mapThreshold.get(strUserId));
                                            // Both threshold and score are parsed as int, so a
                                            // decimal or empty string throws. The outer catch then
                                            // takes it, and the remaining rows are not judged.
                                            int iScore     = Integer.parseInt(row.get("score"));
                                            String faceJudgment = row.get("faceJudgment").toString();

                                            // A faceJudgment of "-1" suppresses the alarm whatever
                                            // the score. Otherwise the boundary is inclusive: with
                                            // threshold 80, a score of 80 alarms and a score of 79
                                            // does not.
                                            if (faceJudgment.equals("-1")) {
                                                // 非顔の場合
                                                logger.logWrite("0057", "非顔のためスコア判定しない");
                                            } else if (iScore >= iThreshold) {
                                                // 閾値判定OK
                                                alarmFlg = true;
                                                logger.logWrite("0057", "## アラームtrue 閾値=" + iThreshold + " スコア=" + iScore);
                                            } else {
                                                // 閾値判定NG
                                                logger.logWrite("0057", "閾値判定違反 閾値:" + iThreshold + " スコア：" + iScore);
                                            }
                                        } else {
                                            logger.logWrite("0057", "ユーザ閾値取得失敗");
                                        }
                                    } else {
                                        logger.logWrite("0057", "ユーザID取得失敗");
                                    }
                                } else {
                                    logger.logWrite("0057", "閾値取得失敗");
                                }
                            } else {
                                logger.logWrite("0057", "アラーム発報済");
                            }
                        } else {
                            logger.logWrite("0057", "RTアラーム照合情報ID取得失敗");
                        }
                        logger.logWrite("0057","アラーム発報判定結果：" + alarmFlg);

                        // RTアラーム判定結果のキャッシュ登録
                        if (alarmFlg) {
                            // Each alarm opens its own RedisManager in try-with-resources, so it
                            // is closed per row. A failure here is logged and the loop moves on to
                            // the next row, unlike failures outside this block.
                            try (RedisManager redis = new RedisManager()) {
                                // Integer division drops the fraction, so 1234567 ms gives score
                                // 1234. That score orders the entries in the sorted set.
                                long score = new Date().getTime()/1000; // milli second -> second
                                HashMap<String, String> inputData = new HashMap<String, String>();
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
                                // From here on the values are fixed or come from the matched alarm
                                // settings rather than from the row.
                                inputData.put("create_user", "system");
                                inputData.put("update_user", "system");
                                inputData.put("rt_alarm_matching_info_id", rtAlarmMatchingInfoId);
                                inputData.put("category", category);
                                inputData.put("extension_10", extension10);
                                inputData.put("registed_img_path", matchingImg);
                                inputData.put("detect_status", "0");
                                inputData.put("face_frame_rect", row.get("bs_thumbnail_frame_info"));

                                // The id joins camera_id, start_time, human_count_id, send_time
                                // and content_number with underscores. Spaces, dashes, dots and
                                // colons are stripped from both times, so a time of 12:34:56.7
                                // becomes 1234567.
                                String value = (String) row.get("camera_id") + "_"
                                             + row.get("start_time").replace(" ", "").replace("-", "").replace(".", "").replace(":", "") + "_"
                                             + row.get("human_count_id") + "_"
                                             + row.get("send_time").replace(" ", "").replace("-", "").replace(".", "").replace(":", "") + "_"
                                             + row.get("content_number");
                                logger.logWrite("0057", "キャッシュ登録：" + value);
                                // The same id is passed as both the sorted-set member and the hash
                                // field, so the entry and its data share one name under the key
                                // reserve.
                                redis.zaddAndHset(dbIndex, cacheKeyTmp, score, value, value, inputData);

                                inputData.clear();
                                inputData = null;
                            } catch (Exception e) {
                                logger.logWrite("0056", "キャッシュ登録：" + e.toString());
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                // 未処理例外は呼び出し元に伝えない。
                logger.logWrite("0091", e);
            } finally {
                // getConnections is null when setConnection was never reached or did not complete,
                // and then there is nothing to close.
                if (con != null && con.getConnections() != null) {
                    con.close();
                }
                // Clears the caller's lists even when an exception stopped the loop part-way.
                subAlarmNotifyDatas.clear();
                subAlarmNotNotifyDatas.clear();

                // Elapsed time since start, formatted by Ext01Library and logged on every exit
                // path, including after an exception.
                String performance = Ext01Library.performanceMeasurement(start, System.nanoTime());
                logger.logWrite("0092", "Ext01FaceMatchingSubCommand:" + performance);
            }
        }
    }
}
