/*
 * Runs one batch cycle for unregistered-person detection. Queued receive records go through
 * decrypt and generateFaceFeature, which yield face features keyed by thumbnail path.
 * createAlramData is then given the records and features, and isAlarmNotify walks the
 * alarmNotifyDatas rows against person tracks. Those tracks are Ex01TrackInfo objects kept in the
 * batch context under "trackInfo", so their scores and flags carry over from one cycle to the
 * next. Generation and judging run while the shared btxListLock is held; the matching and display
 * sub-commands and updateCache run after it is released. updateCache finally sets alarm and
 * mask-send data in Redis, removes thumbnails that gave no feature and drops their cache keys.
 */
package com.zennolor.psn.ffss.ext01.command;

import com.zennolor.psn.common.ffss.command.CommandContext;
import com.zennolor.psn.common.ffss.core.BatchContext;
import com.zennolor.psn.common.ffss.core.CanContinueException;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.common.ffss.util.Blowfish;
import com.zennolor.psn.common.ffss.util.redis.RedisManager;
import com.zennolor.psn.ffss.db.DBAccessor;
import com.zennolor.psn.ffss.db.DBConnection;
import com.zennolor.psn.ffss.db.SQLParameter;
import com.zennolor.psn.ffss.db.SQLParameterPublisher;
import com.zennolor.psn.ffss.ext01.core.Ex01TrackInfo;
import com.zennolor.psn.ffss.ext01.core.Ext01Library;
import com.zennolor.psn.ffss.ext01.core.Ext01RTAlarmMonitor;
import com.zennolor.psn.ffss.jni.batch.FaceFeature;
import com.zennolor.psn.ffss.logger.ThrowableLogger;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

/**
 * [拡張バッチ（未登録検知）顔特徴データ生成コマンド]<br>
 * 1.未登録検知キーキューデータより顔特徴データを生成する。<br>
 * 2.トラック情報を元にアラーム発報判定を行い、対象があれば、サブコマンドを生成して発報処理をさせる。<br>
 * 3.キャッシュの更新・破棄を行う。<br>
 */
public class Ext01UnregistDetectionGenerateCommand extends Ext01FaceFeatureGenerateCommand {

    /**
     * Prefix of the Redis hash that updateCache reads and rewrites. Its suffix is the rcvdat key
     * with the leading "rcvdat:" cut off, so "rcvdat:abc" addresses "rcvdat2:abc".
     */
    private static final String KEY_REDIS_RCVDAT2 = "rcvdat2:"; // 受信データ（２）ハッシュキー

    /**
     * Entry point of one cycle. Every Throwable, including failures from both sub-commands and
     * from updateCache, is caught at the end of this method, so the declared exceptions do not
     * leave this body. The suppression covers the unchecked casts of context values.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void execute() throws CanContinueException, CanNotContinueException {

        // The cipher is built from the blowfishKey, blockMode and padding context values before
        // any record is passed to decrypt.
        try {
            // 引数をセット
            this.cipher = new Blowfish((String) this.getBatchContext().get("blowfishKey"),
                    (String) this.getBatchContext().get("blockMode"), (String) this.getBatchContext().get("padding"));
            // existAreaInfo, getDetectKindFromAreaInfo, updateCache and chkRTHistoryData log
            // through this field, so they rely on execute having set it first.
            this.logger = this.getBatchContext().getLogger();

            // Start mark in nanoseconds. The 0092 timing line is written only when the cycle
            // reaches its end, so an early return or a failure leaves no timing entry.
            long start = System.nanoTime();

            BatchContext bctx = this.getBatchContext();
            CommandContext cctx = bctx.getCommandContext();
            // Only isAlarmNotify sets this value. It decides whether the matching sub-command
            // runs.
            boolean bolAlarmCmdCall = false;

            // cmdtime 起動時刻
            // data 対象キー数
            // status 実行ステータス(1:処理中、2:処理完了、-1:NG）
            HashMap<String, String> monitors = new HashMap<>();

            // cmdtime is the cycle start in epoch milliseconds. data starts at "-1" but is
            // replaced by "0" or by the target count before the first RedisDataSet call on either
            // path.
            String dd = Long.toString(System.currentTimeMillis());
            monitors.put("cmdtime", dd);
            monitors.put("data", "-1");

            // キャッシュ用DBインデックス
            int dbIndex = Integer.parseInt((String) bctx.get("cacheDbIndex"));
            // Hash key under which RedisDataSet stores the monitors map in the cacheDbIndex
            // database. It is written on the empty path and again in the finally after generation.
            String hKey = "ext01_face_feature_generate";

            // キャッシュ用DBインデックス(カメラごとの受信データ)
            this.casheDbIndex = Integer.parseInt((String) bctx.get("cacheDbIndexCameraReceiveData"));

            // 顔画像から抽出された特徴量リスト
            Map<String, FaceFeature> features = new HashMap<>();

            List<Map<String, String>> targets; // 特徴量抽出対象

            // Records queued for this cycle, each read later for thumbnail_file_path and
            // rcvdat_key. This is the list object the command context holds, so the clear near the
            // end of the cycle empties it there too.
            targets = (List<Map<String, String>>) cctx.get("key_facial_feature");

            // Everything that touches the shared track list and the alarm lists runs under
            // Ext01RTAlarmMonitor.btxListLock. The finally releases the lock on every exit,
            // including the early return when there is no work.
            try {

                // ロック
                Ext01RTAlarmMonitor.btxListLock.lock();

                // 特徴量抽出対象が無い場合
                if (targets == null || targets.isEmpty()) {

                    // With no targets only the count "0" is set, so the map written on this path
                    // has cmdtime and data but no status entry.
                    monitors.put("data", "0");
                    RedisDataSet(dbIndex, hKey, monitors);

                    // Tracks kept from earlier cycles may still need their end-of-track judgment
                    // even when no new records arrived. The track list therefore decides whether
                    // the cycle goes on.
                    List<Ex01TrackInfo> trackInfos = (ArrayList) bctx.get("trackInfo");

                    if (trackInfos == null || trackInfos.size() == 0) {
                        // Nothing to generate and nothing tracked: the cycle ends here and skips
                        // both sub-commands, updateCache and the timing log. The lock is still
                        // released by the finally.
                        return;
                    } else {
                        // Fresh empty lists make isAlarmNotify skip its per-row judging and run
                        // only the end-of-track checks over the existing tracks.
                        alarmNotifyDatas = new ArrayList<>();
                        alarmNotNotifyDatas = new ArrayList<>();
                    }

                } else {

                    // The recorded count is the number of queued records, taken before any are
                    // dropped for a missing thumbnail or feature.
                    monitors.put("data", Integer.toString(targets.size()));

                    try {
                        // The map is written only in the finally below. By then 2 or -1 has
                        // replaced this value, so "1" is not what gets stored by this path.
                        monitors.put("status", "1");

                        // 顔特徴データ生成
                        features = generateFaceFeature(decrypt(targets));
                        // When generation fails, the exception is rethrown after the status is
                        // recorded; the outer catch logs it (0091) and the run ends before
                        // updateCache, so thumbnail files and cache keys are kept.
                        monitors.put("status", "2");
                    } catch (Exception ex) {
                        // The exception message is stored under emsg. A null message is kept as a
                        // null value, which HashMap accepts.
                        monitors.put("status", "-1");
                        monitors.put("emsg", ex.getMessage());
                        throw ex;
                    } finally {
                        // Runs on success and on failure, so the monitor record shows the outcome
                        // of this generation attempt either way.
                        RedisDataSet(dbIndex, hKey, monitors);
                    }

                    // 初期化
                    alarmNotifyDatas = new ArrayList<>();
                    // Both alarm lists are reset each cycle before createAlramData receives the
                    // records and features. isAlarmNotify then reads alarmNotifyDatas, and
                    // updateCache later gets a snapshot of alarmNotNotifyDatas.
                    alarmNotNotifyDatas = new ArrayList<>();

                    // アラーム通知判定対象データ作成
                    createAlramData(targets, features);
                }

                // アラーム発報判断
                bolAlarmCmdCall = isAlarmNotify(targets);

            } finally {
                // Unlock
                Ext01RTAlarmMonitor.btxListLock.unlock();
            }

            // アラーム通知データ
            List<Map<String, String>> alarmNotifyDatasCopy = new ArrayList<>(this.alarmNotifyDatas);
            // マスクデータ
            List<Map<String, String>> alarmNotNotifyDatasCopy = new ArrayList<>(this.alarmNotNotifyDatas);

            // The snapshots are taken before the matching sub-command runs. That sub-command gets
            // the live alarm lists, while the display sub-command and updateCache see the contents
            // as they stood right after judging.
            if (bolAlarmCmdCall) {

                // サブコマンド実行
                Ext01UnregistDetectionMatchingSubCommand subCmd
                        = new Ext01UnregistDetectionMatchingSubCommand(this.alarmNotifyDatas, this.alarmNotNotifyDatas);

                // The sub-command shares this command's batch context, and with it the track list
                // and all settings.
                subCmd.setBatchContext(this.getBatchContext());
                subCmd.execute();
            }

            // 間引きY座標を取得
            String yZahyo;

            // Y coordinate for thinning, read from the batch context and handed unchanged to the
            // display sub-command.
            yZahyo = (String) bctx.get("key_mabiki_y_coordinate");

            // Shallow copies give the display sub-command its own list and map, so changes it
            // makes to those containers leave targets and features intact for updateCache. The
            // record maps inside the list are still shared.
            List<Map<String, String>> targets2 = new ArrayList<>(targets);
            Map<String, FaceFeature> features2 = new HashMap<>(features);

            // 拡張バッチ（未登録画面表示）顔特徴データ生成コマンドサブコマンド
            Ext01UnregistDetectionGenerateSubCommand generateSub
                    = new Ext01UnregistDetectionGenerateSubCommand(targets2, features2, alarmNotifyDatasCopy, yZahyo);

            // The display sub-command runs after alarm judging, so the alarm rows it receives are
            // the ones from this cycle.
            generateSub.setBatchContext(this.getBatchContext());
            generateSub.execute();

            // キャッシュ更新
            updateCache(targets, features, alarmNotNotifyDatasCopy);

            // 明示的に開放
            alarmNotNotifyDatasCopy.clear();
            // Clearing the copies, targets and features drops the references held for this cycle.
            // Because targets is the command context's own list, its entries are gone from the
            // context as well.
            alarmNotifyDatasCopy.clear();
            targets.clear();
            features.clear();

            // Elapsed time of the whole cycle, logged together with the class name.
            String period = Ext01Library.performanceMeasurement(start, System.nanoTime());

            logger.logWrite("0092", "Ext01UnregistDetectionGenerateCommand:" + period);

        } catch (Throwable t) {
            // Also catches checked exceptions that updateCache lets through undeclared via
            // @SneakyThrows.
            logger.logWrite("0091", t);
        }
    }

    /**
     * アラーム発報判定<br>
     *
     * @return アラーム発報コマンドの呼出しが必要ならtrue
     */
    protected boolean isAlarmNotify(List<Map<String, String>> targets) {

        // Runs in two passes over the same track list. First each alarm row is judged against its
        // track; then every track is checked for its end. The method returns true when any track
        // is switched to notify during this call, or when an ended track still has alarm flag 1.
        // Only tracks whose alarm flag is still 0 are judged, so a track can pass through several
        // calls before a decision is made.
        BatchContext ctx = this.getBatchContext();
        Map<String, String> mapThreshold = (Map<String, String>) ctx.get("threshold_per_person");
        List<Map<String, String>> lstRtAlarm = (List<Map<String, String>>) ctx.get("bef_rt_alarm_info");
        List<Ex01TrackInfo> trackInfos = (ArrayList<Ex01TrackInfo>) ctx.get("trackInfo");
        // These five integer settings are unboxed before the try block. A missing key throws a
        // NullPointerException out of this method before the finally can write back the track
        // list, and execute's outer catch then logs it.
        int unregistDetectionThumbnailCntValue = (Integer) ctx.get("unregistDetectionThumbnailCntValue");
        int unregistDetectionThumbnailLowCntValue = (Integer) ctx.get("unregistDetectionThumbnailLowCntValue");
        int unregistDetectionScoreFlg = (Integer) ctx.get("unregistDetectionScoreFlg");
        int unregistDetectionScoreValue = (Integer) ctx.get("unregistDetectionScoreValue");
        int unregistDetectionTrackEndTime = (Integer) ctx.get("unregistDetectionTrackEndTime");
        List<Map<String, String>> areaLinkedCameraInfos = (List<Map<String, String>>) ctx.get("areaLinkedCameraInfo");
        List<Map<String, String>> areaInfos = (List<Map<String, String>>) ctx.get("areaInfo");
        boolean bolAlarmCmdCall = false;
        ThrowableLogger logger = ctx.getLogger();
        long start = System.nanoTime();
        List<String> checkKeys;
        SQLParameterPublisher publisher;
        SQLParameter historyParam;
        DBAccessor accessor;
        int iThreshold; // 閾値保管
        int iScore; // スコア保管
        boolean rtalarmhistroFlg;
        boolean bolUserThresh;

        // Stays null until the pool hands out a connection, which lets the finally skip closing
        // when the failure came earlier.
        DBConnection con = null;

        try {

            con = new DBConnection();
            con.setConnection(ctx.getConnectionPoolManager());
            publisher = ctx.getSQLParameterPublisher();
            accessor = new DBAccessor(con);

            // Statement parameter for id EXT01024, reused for every row. chkRTHistoryData clears
            // and refills it before each query.
            historyParam = publisher.publish("EXT01024");

            // バッチ実行時取得トランザクションデータ用キー
            checkKeys = new ArrayList<>();

            // iScore keeps its value from row to row, but each path that compares it assigns it
            // first.
            iScore = 0;
            // アラーム発報判定
            if (!this.alarmNotifyDatas.isEmpty()) {
                // One iteration per alarm candidate row, linked to a track by human_count_id. An
                // exception in any row ends the whole loop through the catch at the end of the
                // method.
                for (Map<String, String> row : this.alarmNotifyDatas) {
                    Ex01TrackInfo trackInfo = null;
                    String id = row.get("human_count_id");

                    // Takes the first track whose id equals the row's human_count_id. If none
                    // exists, a new track is created and appended, so later rows and later cycles
                    // with the same id reuse it.
                    trackInfo = trackInfos.stream().filter(v -> v.getId().equals(id)).findFirst().orElse(null);

                    if (trackInfo == null) {
                        trackInfo = new Ex01TrackInfo();
                        trackInfo.setId(id);

                        trackInfos.add(trackInfo);
                        logger.logWrite("0364", "ID:" + trackInfo.getId() + " TRACK ADD"
                                + " CAMERA_ID:" + row.get("camera_id") + " GUID:" + row.get("guid"));
                    }

                    // The user id links the row both to an RT alarm entry and to its threshold in
                    // threshold_per_person.
                    String strUserId = row.get("user_id");
                    logger.logWrite("0057", "アラーム発報判定開始 userid:" + strUserId);
                    String strRtAlarmMatchingInfoId = null;
                    Map<String, String> mapRtAlar = null;
                    // Picks the first RT alarm entry with the same user_id. The else below belongs
                    // to this null check, so it runs only when bef_rt_alarm_info is absent
                    // altogether. A list that is present but has no matching user just leaves the
                    // matching id null.
                    if (lstRtAlarm != null) {
                        for (Map<String, String> pmapRtAlarm : lstRtAlarm) {
                            if (pmapRtAlarm.get("user_id").equals(strUserId)) {
                                strRtAlarmMatchingInfoId = pmapRtAlarm.get("matching_list_id");
                                mapRtAlar = pmapRtAlarm;
                                break;
                            }
                        }
                    }
                    // RTアラーム照合情報が無い場合
                    else {
                        // With no RT alarm information at all, the track is closed for alarms and
                        // marked as a registered face. Because the matching id is null, the row
                        // then takes the non-RT score path at the end of the row loop.
                        logger.logWrite("0364", "ID:" + trackInfo.getId() + " RTアラーム照合情報 無");

                        trackInfo.setAlarmNotifyFinish();
                        {
                            // 検知ステータスセット
                            trackInfo.setDetectStatus("0");
                        }
                    }

                    // Set only when this row meets the user threshold. A registered-face verdict
                    // reached through the unregistered threshold leaves it false, and that blocks
                    // the registered-area alarm further down.
                    bolUserThresh = false;

                    // Goes on only with a matching entry and a row not marked non-face. A missing
                    // faceJudgment, or any number other than -1, passes; "-1" goes to the final
                    // else. A non-numeric value throws NumberFormatException, which ends the row
                    // loop through the catch.
                    if (strRtAlarmMatchingInfoId != null && (row.get("faceJudgment") == null || -1 != Integer.parseInt(row.get("faceJudgment")))) {
                        logger.logWrite("0364", "ID:" + trackInfo.getId()
                                + " rtAlarmMatchingInfoId：" + mapRtAlar.get("rt_alarm_matching_info_id")
                                + " matchingListId：" + strRtAlarmMatchingInfoId + " rtAreaIds:"
                                + mapRtAlar.get("area") + " userid:" + strUserId);
                        {
                            // スコアセット
                            trackInfo.setAddScore(row, mapRtAlar);
                        }

                        // The score was added before the flag check, so scores keep building up
                        // after a track has been judged. Only tracks with alarm flag 0 are judged
                        // again.
                        logger.logWrite("0364", "ID:" + trackInfo.getId() + " SCORE ADD "
                                + " rcvdat_key:" + row.get("rcvdat_key")
                                + " CAMERA_ID:" + row.get("camera_id") + " score:" + row.get("score") + " send_premisi:" + row.get("bs_send_premise"));

                        // 既にアラーム判定済みか
                        if (trackInfo.getAlarmNotifyFlg() == 0) {
                            // RTアラーム履歴チェック(同一カメラ同一アラーム同一ユーザ→重複)
                            rtalarmhistroFlg = chkRTHistoryData(accessor, historyParam, row, mapThreshold, strRtAlarmMatchingInfoId, strUserId, checkKeys);

                            // RTアラーム履歴判定(同一カメラ同一アラーム同一ユーザが過去に無い場合)
                            if (rtalarmhistroFlg) {
                                // Reached only when chkRTHistoryData found a zero history count
                                // and a threshold entry for this user, so the threshold lookup
                                // below finds its key.
                                logger.logWrite("0364", "ID:" + trackInfo.getId() + " ＲＴアラーム履歴存在:無");

                                {
                                    // 追尾状態判定
                                    if (trackInfo.getTrackCond(unregistDetectionTrackEndTime) == 2) {
                                        // getTrackCond only chooses which log line is written
                                        // here; neither outcome changes the judgment.
                                        logger.logWrite("0364", "ID:" + trackInfo.getId() + " 継続");
                                    } else {
                                        logger.logWrite("0364", "ID:" + trackInfo.getId() + " 新規");
                                    }

                                    // A row without camera_id sets an empty detect status. Unless
                                    // a later branch overwrites it, updateCache then skips this
                                    // track for both alarm and mask updates.
                                    if (row.get("camera_id") == null) {
                                        {
                                            // 検知ステータスセット
                                            trackInfo.setDetectStatus("");
                                        }
                                    }

                                    {
                                        // 閾値を取得(ユーザ別)
                                        iThreshold = Integer.parseInt(mapThreshold.get(strUserId));

                                        // スコアを取得
                                        iScore = trackInfo.getCurScoreUser();
                                    }

                                    // 閾値以上か判定
                                    if (iScore >= iThreshold) {
                                        // User threshold met, for example threshold 70 and current
                                        // user score 75: the face counts as registered. The
                                        // camera-area check then sets status 0 if the camera lies
                                        // in one of the track's RT areas, and 1 otherwise.
                                        logger.logWrite("0364", "ID:" + trackInfo.getId() + " ユーザ別判定 登録顔 閾値=" + iThreshold + " スコア=" + iScore);
                                        bolUserThresh = true;

                                        // カメラエリア存在チェック
                                        if (existAreaInfo(trackInfo, areaLinkedCameraInfos)) {
                                            logger.logWrite("0364", "ID:" + trackInfo.getId() + " カメラエリア存在判定 結果：存在 " + "登録顔");
                                            {
                                                // 検知ステータスセット
                                                trackInfo.setDetectStatus("0");
                                            }
                                        } else {
                                            logger.logWrite("0364", "ID:" + trackInfo.getId() + " カメラエリア存在判定 結果：未存在 " + "未登録顔");
                                            {
                                                // 検知ステータスセット
                                                trackInfo.setDetectStatus("1");
                                            }
                                        }

                                        {
                                            // ＤＢ確定処理
                                            trackInfo.setCurScoreDataFix();
                                        }

                                    } else {
                                        // Below the user threshold, the verdict waits until the
                                        // track holds at least unregistDetectionThumbnailCntValue
                                        // thumbnails.
                                        logger.logWrite("0364", "ID:" + trackInfo.getId() + " ユーザ別判定違反 閾値:" + iThreshold + " スコア：" + trackInfo.getCurScoreUser());

                                        logger.logWrite("0364", "ID:" + trackInfo.getId() + " サムネイル上限判定 閾値:" + unregistDetectionThumbnailCntValue + " サムネイル格納数：" + trackInfo.getThmbnailCnt());

                                        // サムネイル格納数上限以上かを判断
                                        if (trackInfo.getThmbnailCnt() >= unregistDetectionThumbnailCntValue) {
                                            // Enough thumbnails: the track score becomes the
                                            // average when unregistDetectionScoreFlg is 1, and the
                                            // median for any other value.
                                            logger.logWrite("0364", "ID:" + trackInfo.getId() + " サムネイル上限 サムネイル格納数:" + trackInfo.getThmbnailCnt() + " サムネイル数閾値:" + unregistDetectionThumbnailCntValue);
                                            {
                                                // 未登録者検知用スコアセット
                                                if (unregistDetectionScoreFlg == 1) {
                                                    // スコア平均値を取得
                                                    iScore = trackInfo.getScoreAve();

                                                    logger.logWrite("0364", "ID:" + trackInfo.getId() + " スコア平均値：" + iScore + " 度数判定照合ＩＤ:" + trackInfo.getTargetRID());
                                                } else {
                                                    // スコア中央値を取得
                                                    iScore = trackInfo.getScoreMiddle();

                                                    logger.logWrite("0364", "ID:" + trackInfo.getId() + " スコア中央値：" + iScore + " 度数判定照合ＩＤ:" + trackInfo.getTargetRID());
                                                }
                                            }
                                            {
                                                // unregist_threshold is parsed from the RT alarm map
                                                // stored on the track; a missing or non-numeric
                                                // value throws and ends judging through the catch.
                                                // Example with threshold 60: a median of 62 means a
                                                // registered face, so the area check picks 0 or 1; a
                                                // median of 55 gives status 1 directly.
                                                int iUunregistDetectionThreshold;
                                                // 閾値を取得(未登録者)
                                                iUunregistDetectionThreshold = Integer.parseInt(
                                                        (String) trackInfo.getMapRtAlar().get("unregist_threshold"));

                                                logger.logWrite("0364", "ID:" + trackInfo.getId() + " 未登録検知スコア判定 閾値:" + iUunregistDetectionThreshold);

                                                // 閾値以上か判定
                                                if (iScore >= iUunregistDetectionThreshold) {
                                                    logger.logWrite("0364", "ID:" + trackInfo.getId() + " スコア判定 結果：登録顔");

                                                    // カメラエリア存在チェック
                                                    if (existAreaInfo(trackInfo, areaLinkedCameraInfos)) {
                                                        logger.logWrite("0364", "ID:" + trackInfo.getId() + " カメラエリア存在判定 結果：存在 " + "登録顔");
                                                        {
                                                            // 検知ステータスセット
                                                            trackInfo.setDetectStatus("0");
                                                        }

                                                    } else {
                                                        logger.logWrite("0364", "ID:" + trackInfo.getId() + " カメラエリア存在判定 結果：未存在 " + "未登録顔");
                                                        {
                                                            // 検知ステータスセット
                                                            trackInfo.setDetectStatus("1");
                                                        }
                                                    }
                                                } else {
                                                    logger.logWrite("0364", "ID:" + trackInfo.getId() + " スコア判定 結果：未登録顔");

                                                    {
                                                        // 検知ステータスセット
                                                        trackInfo.setDetectStatus("1");
                                                    }
                                                }
                                            }
                                        } else {
                                            // Too few thumbnails: the status does not change and
                                            // the alarm flag stays 0, so a later row or cycle can
                                            // judge the track again.
                                            logger.logWrite("0364", "ID:" + trackInfo.getId() + " サムネイル上限判定 上限未満 結果:未確定");
                                        }

                                    }

                                    // detect_status of the first area linked to the track's
                                    // camera, or "0" when no such area is found.
                                    String detectKind = getDetectKindFromAreaInfo(trackInfo, areaInfos, areaLinkedCameraInfos);

                                    // 登録検知の場合
                                    if (trackInfo.getDetectStatus().equals("0")) {
                                        // Registered verdict. An alarm needs a
                                        // registered-detection area ("1" or "2"), a track
                                        // faceJudgment other than -1, and the user threshold met
                                        // in this row. Example: kind "2", faceJudgment 0 and a
                                        // score above the threshold switch the alarm on and make
                                        // the method return true.
                                        if (detectKind.equals("1") || detectKind.equals("2")) {
                                            if ((trackInfo.getFaceJudgment() != -1)
                                                    && bolUserThresh) {
                                                logger.logWrite("0364", "ID:" + trackInfo.getId()
                                                        + " アラーム発報コマンド呼出し判定:登録者検知エリア");
                                                {
                                                    // アラーム発報フラグオン
                                                    trackInfo.setAlarmNotifyOn();
                                                    bolAlarmCmdCall = true;
                                                }

                                            } else {
                                                // Registered area, but the track is non-face or the
                                                // verdict came from the unregistered threshold. No
                                                // alarm is raised and the flag stays 0, so a later
                                                // row can still trigger one.
                                                logger.logWrite("0364", "ID:" + trackInfo.getId()
                                                        + " アラーム発報コマンド呼出し判定:登録者検知エリア 非顔のため発報無 【閾値判定は継続】");
                                            }
                                        } else {
                                            // Any kind other than "1" or "2", such as "0", closes
                                            // the track for alarms.
                                            logger.logWrite("0364", "ID:" + trackInfo.getId()
                                                    + " アラーム発報コマンド呼出し判定:未登録者検知エリアのため発報無 ");
                                            // アラーム発報済みを設定
                                            trackInfo.setAlarmNotifyFinish();
                                        }
                                    } // 未登録検知か登録検知で分岐

                                    // 未登録検知の場合
                                    else if (trackInfo.getDetectStatus().equals("1")) {
                                        // 拡張バッチ毎の対象カメラ内に存在して検知ステータスが1の場合もあり（未登録検知しているため）
                                        if ((trackInfo.getFaceJudgment() != -1)
                                                && (detectKind.equals("0") || detectKind.equals("2"))) {
                                            // Unregistered verdict. An alarm needs a face and an
                                            // area kind of "0" or "2"; otherwise the flag stays 0
                                            // and judging continues.
                                            logger.logWrite("0364", "ID:" + trackInfo.getId()
                                                    + " アラーム発報コマンド呼出し判定:未登録者検知エリア");
                                            {
                                                // アラーム発報フラグオン
                                                trackInfo.setAlarmNotifyOn();
                                                bolAlarmCmdCall = true;
                                            }
                                        } else {
                                            logger.logWrite("0364", "ID:" + trackInfo.getId()
                                                    + " アラーム発報コマンド呼出し判定:登録者検知エリアのため発報無"
                                                    + "【閾値判定は継続】");
                                        }

                                    } // 未登録検知か登録検知で分岐
                                    else {
                                        // Any other status, such as empty, leaves the track open
                                        // without a decision.
                                        logger.logWrite("0364", "ID:" + trackInfo.getId()
                                                + " アラーム発報コマンド呼出し判定:未確定 ");
                                    }
                                }
                            } // 登録顔判断 及び　閾値判断

                            else {
                                // Taken whenever chkRTHistoryData returns false. That covers an
                                // earlier alarm in the history, but also a missing threshold map,
                                // an empty user id, or no threshold for the user. Each case closes
                                // the track for alarms as a registered face.
                                logger.logWrite("0364", "ID:" + trackInfo.getId() + " Ｒ"
                                        + "Ｔアラーム履歴存在:有");

                                {
                                    // アラーム発報済みを設定
                                    trackInfo.setAlarmNotifyFinish();
                                }

                                {
                                    // 検知ステータスセット
                                    trackInfo.setDetectStatus("0");
                                }

                            } // 重複発報では無い判断
                        } else {
                            // Alarm flag is not 0, so this row only added its score above.
                            logger.logWrite("0364", "ID:" + trackInfo.getId() + " アラーム通知判定済み");
                        }
                    } else {
                        // No matching RT alarm entry, or a row marked non-face. The score goes
                        // into the track's separate non-RT list, which updateCache also scans for
                        // mask flags.
                        logger.logWrite("0364", "ID:" + trackInfo.getId()
                                + " RTアラーム照合情報ID取得失敗もしくは非顔 userid:" + strUserId + " faceJudgment:" + row.get("faceJudgment"));

                        // 照合スコアを累積
                        trackInfo.setAddScoreNortAlar(row);
                    }

                }
            }

            // 終了判定
            for (Ex01TrackInfo trackInfo : trackInfos) {
                // Second pass over every kept track, including tracks that no row touched this
                // cycle, to decide whether tracking has ended.
                logger.logWrite("0364", "ID:" + trackInfo.getId() + " TRACK_END_CHK time diff(s):" + trackInfo.getLastUpadateTimeDiffNow());

                // 追尾確定判断
                if (trackInfo.isTrackFinish(unregistDetectionTrackEndTime, targets)) {
                    // Track end as reported by isTrackFinish, given the end-time setting and this
                    // cycle's records. An ended track still at alarm flag 0 gets one last verdict,
                    // and its face-feature flag moves from 0 to 1. A flag of 1 after this makes
                    // the method return true, even if that flag was set in an earlier cycle.
                    logger.logWrite(
                            "0364",
                            "ID:" + trackInfo.getId() + " 未登録検知追尾終了判定時間判定 上限以上"
                            + " 差:" + trackInfo.getLastUpadateTimeDiffNow()
                            + " 閾値(s):" + unregistDetectionTrackEndTime
                            + " 送信理由:" + trackInfo.getBsSendPremise());

                    logger.logWrite("0364", "ID:" + trackInfo.getId() + " TRACK_END");

                    // アラーム通知済みか判定
                    if (trackInfo.getAlarmNotifyFlg() == 0) {

                        // サムネイル格納数が下限以上か
                        if (trackInfo.getThmbnailCnt() >= unregistDetectionThumbnailLowCntValue) {

                            // With at least unregistDetectionThumbnailLowCntValue thumbnails (for
                            // example 3 with a minimum of 3), a final score verdict is made.
                            // Fewer, for example 2, close the track as a registered face with no
                            // alarm.
                            logger.logWrite("0364", "ID:" + trackInfo.getId() + " サムネイル格納数下限以上 格納数" + trackInfo.getThmbnailCnt() + " 閾値:" + unregistDetectionThumbnailLowCntValue);

                            // Same average-or-median choice as in the row loop, driven by
                            // unregistDetectionScoreFlg.
                            int score = 0;

                            // 未登録検知スコアフラグ判定
                            if (unregistDetectionScoreFlg == 1) {
                                // スコア平均値を取得
                                score = trackInfo.getScoreAve();

                                logger.logWrite("0364", "ID:" + trackInfo.getId() + " スコア平均値：" + score + " 度数判定照合ＩＤ:" + trackInfo.getTargetRID());
                            } else {
                                // スコア中央値を取得
                                score = trackInfo.getScoreMiddle();

                                logger.logWrite("0364", "ID:" + trackInfo.getId() + " スコア中央値：" + score + " 度数判定照合ＩＤ:" + trackInfo.getTargetRID());
                            }

                            int iUunregistDetectionThreshold;
                            // 閾値を取得
                            {
                                // 閾値を取得(未登録者)
                                iUunregistDetectionThreshold = Integer.parseInt(
                                        (String) trackInfo.getMapRtAlar().get("unregist_threshold"));
                            }

                            // Same unregistered threshold as in the row loop, taken from the
                            // track's RT alarm map.
                            logger.logWrite("0364", "ID:" + trackInfo.getId() + " 未登録検知スコア判定 閾値:" + iUunregistDetectionThreshold);

                            // 閾値以上判定
                            if (score >= iUunregistDetectionThreshold) {
                                logger.logWrite("0364", "ID:" + trackInfo.getId() + " スコア値判定 結果：登録顔");

                                // カメラエリア存在チェック
                                if (existAreaInfo(trackInfo, areaLinkedCameraInfos)) {
                                    logger.logWrite("0364", "ID:" + trackInfo.getId() + " カメラエリア存在判定 結果：存在 " + "登録顔");
                                    {
                                        // 検知ステータスセット
                                        trackInfo.setDetectStatus("0");
                                    }

                                } else {
                                    logger.logWrite("0364", "ID:" + trackInfo.getId() + " カメラエリア存在判定 結果：未存在 " + "未登録顔");
                                    {
                                        // 検知ステータスセット
                                        trackInfo.setDetectStatus("1");
                                    }
                                }
                            } else {
                                logger.logWrite("0364", "ID:" + trackInfo.getId() + " スコア値判定 結果：未登録顔");

                                {
                                    // 検知ステータスセット
                                    trackInfo.setDetectStatus("1");
                                }
                            }

                            // Area kind for the final decision, found the same way as in the row
                            // loop.
                            String detectKind = getDetectKindFromAreaInfo(trackInfo, areaInfos, areaLinkedCameraInfos);

                            // 登録検知の場合
                            if (trackInfo.getDetectStatus().equals("0")) {
                                // At track end a registered verdict closes the track in both area
                                // branches, so only an unregistered verdict can still raise an
                                // alarm here.
                                if (detectKind.equals("1") || detectKind.equals("2")) {
                                    logger.logWrite("0364", "ID:" + trackInfo.getId()
                                            + " アラーム発報コマンド呼出し判定:登録者検知エリア 終了時のサムネイル格納数判定無 ");
                                    {
                                        // アラーム発報済みを設定
                                        trackInfo.setAlarmNotifyFinish();
                                    }
                                } // 登録者検知エリアの場合
                                else {
                                    logger.logWrite("0364", "ID:" + trackInfo.getId()
                                            + " アラーム発報コマンド呼出し判定:未登録者検知エリアのため発報無 ");
                                    // アラーム発報済みを設定
                                    trackInfo.setAlarmNotifyFinish();
                                }
                            } // 未登録検知か登録検知で分岐

                            // 未登録検知の場合
                            else if (trackInfo.getDetectStatus().equals("1")) {
                                // 拡張バッチ毎の対象カメラ内に存在して検知ステータスが1の場合もあり（未登録検知しているため）
                                if ((trackInfo.getFaceJudgment() != -1)
                                        && (detectKind.equals("0") || detectKind.equals("2"))) {
                                    // Unregistered verdict with a face in an area of kind "0" or
                                    // "2": the alarm is switched on now. Any other combination
                                    // closes the track.
                                    logger.logWrite("0364", "ID:" + trackInfo.getId()
                                            + " アラーム発報コマンド呼出し判定:未登録者検知エリア ");
                                    {
                                        // アラーム発報フラグオン
                                        trackInfo.setAlarmNotifyOn();
                                        bolAlarmCmdCall = true;
                                    }
                                    // 未登録顔のため
                                } else {
                                    logger.logWrite("0364", "ID:" + trackInfo.getId()
                                            + " アラーム発報コマンド呼出し判定:登録者検知エリアのため発報無 ");
                                    // アラーム発報済みを設定
                                    trackInfo.setAlarmNotifyFinish();
                                }
                            } // 未登録検知か登録検知で分岐
                        } // サムネイル格納下限以上の場合
                        else {
                            // Too few thumbnails at the end: the track is closed without an alarm
                            // and marked as a registered face.
                            logger.logWrite("0364", "ID:" + trackInfo.getId() + " サムネイル格納数下限未満 格納数" + trackInfo.getThmbnailCnt() + " 閾値:" + unregistDetectionThumbnailLowCntValue);
                            // アラーム発報済みを設定
                            trackInfo.setAlarmNotifyFinish();

                            {
                                // 検知ステータスセット
                                trackInfo.setDetectStatus("0");
                            }
                        }
                    }

                    // 顔特徴未更新の場合
                    if (trackInfo.getFaceFeatureRcvDataUpdateflg() == 0) {
                        // 処理終了を設定
                        trackInfo.setFaceFeatureRcvDataUpdateflg(1);
                    }

                    // アラーム発報判定
                    if (trackInfo.getAlarmNotifyFlg() == 1) {
                        {
                            // アラーム発報フラグオン
                            bolAlarmCmdCall = true;
                        }
                    }
                }
            }

            // 後ろから完了したトラックを削除
            for (int i = trackInfos.size() - 1; i >= 0; i--) {
                // Walks backwards so that removing an entry does not shift the indexes still to be
                // visited. A track is dropped only with alarm flag 2 and face-feature flag 2.
                // updateCache turns face-feature flag 1 into 2 after this method returns, so a
                // track that ends in this cycle is removed in a later one at the earliest.
                if (trackInfos.get(i).getAlarmNotifyFlg() == 2
                        && trackInfos.get(i).getFaceFeatureRcvDataUpdateflg() == 2) {
                    logger.logWrite("0364", "ID:" + trackInfos.get(i).getId() + " TRACK DEL ");

                    trackInfos.remove(trackInfos.get(i));
                } else {
                    logger.logWrite("0364", "ID:" + trackInfos.get(i).getId() + " TRACK CONTINUE "
                            + "ALM_FLG:" + trackInfos.get(i).getAlarmNotifyFlg()
                            + " FACEF_FLG:" + trackInfos.get(i).getFaceFeatureRcvDataUpdateflg());
                }
            }

        } catch (Throwable t) {
            // A failure part-way is logged as 006A, and the method still returns what it decided
            // so far. Rows after the failing one are not judged in this cycle.
            logger.logWrite("006A", t);

        } finally {

            {
                // The list is written back even after a failure. It is the list read at the start,
                // changed in place by the additions and removals above.
                ctx.set("trackInfo", trackInfos);
            }

            // Closed only when a connection was obtained.
            if (con != null && con.getConnections() != null) {
                con.close();
            }

            // Timing for this method alone, logged separately from the whole cycle.
            String period = Ext01Library.performanceMeasurement(start, System.nanoTime());
            logger.logWrite("0092", "Ext01UnregistDetectionGenerateCommand.isAlarmNotify():" + period);
        }
        // Can be true after a failure if some track was switched on before the error.
        return bolAlarmCmdCall;
    }

    /**
     * カメラ/エリア情報の存在チェック<br>
     *
     * @return true:存在 false:未存在
     */
    private boolean existAreaInfo(Ex01TrackInfo trackInfo, List<Map<String, String>> areaLinkedCameraInfos) {

        // True when some camera-area row with the track's guid has an area_id that appears in the
        // track's comma-separated RT alarm areas. Example: rows (guid A, area 10) and (guid A,
        // area 12) with RT areas "11,12" give true on the second row.
        boolean retV = false;
        // RTアラーム検知エリア分のカメラ設定が存在しない場合(Mapが空の場合)
        if (areaLinkedCameraInfos == null || areaLinkedCameraInfos.isEmpty()) {
            // Without camera-area settings nothing can match, and every caller then sets detect
            // status 1.
            return retV;
        }

        String cameraAreaId;
        // 1:RTアラーム検知エリア分のカメラ設定
        for (Map<String, String> areaLinkedCameraInfo : areaLinkedCameraInfos) {

            // 2:ユーザID毎 及び 3:エリアID毎 RTアラーム検知エリアの場合以外判定
            //  人物追尾情報（トラック情報クラス）から取得したカメラID（=GUID）と
            //  RTアラーム検知エリア分のカメラ設定に存在するカメラIDが一致するまで
            if (!areaLinkedCameraInfo.get("guid")
                    .equals(trackInfo.getGuid())) {
                continue;
            }

            // ループ処理　エリアID単位
            cameraAreaId = areaLinkedCameraInfo.get("area_id");

            // Split on commas only and compared with equals, so in "10, 12" the second id is "
            // 12", which does not equal "12".
            String areaIds[] = trackInfo.getRTAlarmAreas().split(",");
            logger.logWrite("0364", "ID:" + trackInfo.getId() + " (カメラ-エリア情報) " + "CAMERA-AREAID:" + cameraAreaId + " RTAREA:" + trackInfo.getRTAlarmAreas());

            for (int i = 0; i < areaIds.length; i++) {
                // RTアラーム検知エリア分のカメラ設定
                //  のエリアIDとRTアラーム検知状態status一覧のエリアIDが一致
                if (cameraAreaId.equals(areaIds[i])) {
                    retV = true;
                    break;
                }
            }

            // Stops at the first match; otherwise later rows with the same guid are tried.
            if (retV) {
                break;
            }
        }

        return retV;
    }

    /**
     * エリア情報より検知ステータス取得<br>
     *
     * @return エリア情報のdetect_status、取得できない場合は"0"
     */
    private String getDetectKindFromAreaInfo(Ex01TrackInfo trackInfo, List<Map<String, String>> areaInfos, List<Map<String, String>> areaLinkedCameraInfos) {

        // エリア情報かカメラ/エリア情報が存在しない場合(Mapが空の場合)
        if (areaInfos == null || areaInfos.isEmpty()
                || areaLinkedCameraInfos == null || areaLinkedCameraInfos.isEmpty()) {

            // Missing area or camera-area data yields "0", which the callers treat as an area
            // where unregistered detection applies.
            logger.logWrite("0364", "ID:" + trackInfo.getId() + "エリア情報／カメラエリア情報無のため未登録検知(0)を返却");

            return "0";
        }

        // カメラ/エリア情報単位の繰り返し処理
        for (Map<String, String> areaLinkedCameraInfo : areaLinkedCameraInfos) {

            // 人物追尾情報（トラック情報クラス）から取得したカメラID（=GUID）と
            //  カメラ/エリア情報に存在するカメラIDが一致するまで
            //  のエリアIDとエリア情報のエリアIDが一致するまでループ
            if (!areaLinkedCameraInfo.get("guid")
                    .equals(trackInfo.getGuid())) {
                // Rows for other cameras are skipped.
                continue;
            }

            // ループ処理　エリアID単位
            String cameraAreaId = areaLinkedCameraInfo.get("area_id");

            // Camera-area rows are taken in list order, and the first area_id also found in
            // areaInfos decides the result, even if the camera belongs to several areas. Its
            // detect_status is returned as stored.
            for (Map<String, String> areaInfo : areaInfos) {
                if (areaInfo.get("area_id").equals(cameraAreaId)) {

                    logger.logWrite("0364", "ID:" + trackInfo.getId() + " (エリア情報) AREAID:" + cameraAreaId + " detect_status:" + areaInfo.get("detect_status"));

                    return areaInfo.get("detect_status");
                }
            }
        }

        // No area found for this camera: the default "0".
        return "0";
    }

    /**
     * redisキャッシュ更新（確定・破棄）<br>
     *
     * @param rcvInfoList 受信情報
     * @param features 顔特徴量情報
     * @param alarmNotNotifyDatas アラーム判定対象外・登録顔判定対象
     */
    @SneakyThrows
    private void updateCache(List<Map<String, String>> rcvInfoList,
            Map<String, FaceFeature> features, List<Map<String, String>> alarmNotNotifyDatas) {

        // Applies this cycle's results to Redis and disk. Records whose thumbnail gave a feature
        // mark their score entries for mask sending. Records with no thumbnail or no feature lose
        // their cache key, and their file when a path exists. Alarm entries set is_alarm, and
        // marked entries are queued once for the batch write. @SneakyThrows lets checked
        // exceptions leave this method undeclared.
        BatchContext ctx = this.getBatchContext();
        List<Ex01TrackInfo> trackInfos = (ArrayList<Ex01TrackInfo>) ctx.get("trackInfo");
        // キャッシュ用DBインデックス（ハッシュ用）
        int cashDbIndex = Integer.parseInt((String) ctx.get("cacheDbIndexCameraReceiveData"));

        // キャッシュRVAL
        String rcvdatKey;
        // キャッシュRVAL(rcvdat2:)
        String rcvdatKey2;
        // サムネイルファイル
        String thumnailFilePath;
        // キャッシュRVAL(rcvdat2:)リスト
        List<String> tmprcv2Vaules = new ArrayList<>();
        // 削除サムネイルファイルリスト
        List<String> deleteThumnailFilePathList = new ArrayList<>();
        // 削除サムネイルファイルキー一覧
        List<String> deleteRcvDatKeyList = new ArrayList<>();

        // アラーム判定対象データがある場合
        for (Map<String, String> rcvInfo : rcvInfoList) {
            // Pass over every queued record. The features map is keyed by thumbnail path, which is
            // what links a record to its feature.
            thumnailFilePath = rcvInfo.get("thumbnail_file_path");
            rcvdatKey = rcvInfo.get("rcvdat_key");

            // サムネイルがない場合
            if (thumnailFilePath == null) {
                // サムネイル不正のため破棄リストに登録
                deleteRcvDatKeyList.add(rcvdatKey);
                // No thumbnail path: only the cache key is queued for deletion, since there is no
                // file to remove.
                continue;
            }

            // A record whose thumbnail produced no feature is logged as 0356, and both its file
            // and its cache key are queued for deletion.
            FaceFeature faceFeature = features.get(thumnailFilePath);

            // Feature present: every score entry in every track with the same rcvdat key, in both
            // the RT and the non-RT lists, gets mask flag 1. The track loop below turns that flag
            // into one queued send.
            if (faceFeature != null) {
                {
                    // マスク送信フラグをセット
                    for (Ex01TrackInfo trackInfo : trackInfos) {
                        for (Ex01TrackInfo.ScoreData scoreData : trackInfo.getScoreDatas()) {
                            if (scoreData.getRcvdatKey().equals(rcvdatKey)) {
                                scoreData.setMaskSendFlg(1);
                            }
                        }
                        for (Ex01TrackInfo.ScoreData scoreData : trackInfo.getScoreDatasNoRTAlar()) {
                            if (scoreData.getRcvdatKey().equals(rcvdatKey)) {
                                scoreData.setMaskSendFlg(1);
                            }
                        }
                    }
                }
            } else {
                // 特徴データが取得できない場合
                logger.logWrite("0356", thumnailFilePath + " " + rcvdatKey);
                // ファイル削除リスト登録
                deleteThumnailFilePathList.add(thumnailFilePath);
                // 受信データ削除リスト登録
                deleteRcvDatKeyList.add(rcvdatKey);
            }
        }

        // 登録顔判断せずのサムネイル
        for (Map<String, String> alarmNotNotifyData : alarmNotNotifyDatas) {
            // キャッシュRVAL
            rcvdatKey = alarmNotNotifyData.get("rcvdat_key");
            // キーファイル
            thumnailFilePath = alarmNotNotifyData.get("thumbnail_file_path");

            // サムネイルがない場合
            if (thumnailFilePath == null) {
                // サムネイル不正のため破棄リストに登録
                deleteRcvDatKeyList.add(rcvdatKey);
                continue;
            }

            // Rows kept out of alarm judging are queued for masking directly when they have a
            // feature. The "rcvdat:" prefix is cut by its length, so "rcvdat:abc" becomes "abc";
            // the prefix is not checked, and any key loses its first seven characters.
            FaceFeature faceFeature = features.get(thumnailFilePath);

            if (faceFeature != null) {
                // rcvdatKeyからrcvdat:を除いたキーを取得
                rcvdatKey2 = rcvdatKey.substring("rcvdat:".length());
                tmprcv2Vaules.add(rcvdatKey2);
            } else {
                // 特徴データが取得できない場合
                logger.logWrite("0356", thumnailFilePath);
                // ファイル削除リスト登録
                deleteThumnailFilePathList.add(thumnailFilePath);
                // 受信データ削除リスト登録
                deleteRcvDatKeyList.add(rcvdatKey);
            }

        }

        // トラック情報からアラーム確定データ・マスク送信対象を更新
        for (Ex01TrackInfo trackInfo : trackInfos) {
            logger.logWrite("0364", "ID:" + trackInfo.getId() + " DetectStatus:" + trackInfo.getDetectStatus());
            // アラームDB、マスク送信フラグの対象外
            if (trackInfo.getDetectStatus().equals("")) {
                // Tracks with an empty detect status get no alarm or mask update this cycle, and
                // their face-feature flag is not advanced either.
                continue;
            }

            {
                // While the alarm score entry's mask flag is not 2, each cycle sets is_alarm to 1
                // in the rcvdat2 hash for its key. Only an existing, non-empty hash is rewritten;
                // a missing one is not created.
                Ex01TrackInfo.ScoreData scoreData = trackInfo.getAlartScoreData();
                if (scoreData != null) {
                    if (scoreData.getMaskSendFlg() != 2) {
                        // 受信データ（２）のアラームフラグを更新
                        String hashKey = scoreData.getRcvdatKey().substring("rcvdat:".length());
                        // A Redis failure for one track is logged as 006A, and the loop goes on
                        // with the next track.
                        try {
                            try (RedisManager redis = new RedisManager()) {
                                // The read uses the casheDbIndex field and the write uses the
                                // local cashDbIndex. Both are parsed from
                                // cacheDbIndexCameraReceiveData, so they address the same
                                // database.
                                HashMap<String, String> fv_dat = (HashMap) redis.hgetData(casheDbIndex,
                                        KEY_REDIS_RCVDAT2 + hashKey);
                                if (fv_dat != null && !fv_dat.isEmpty()) {
                                    logger.logWrite("0364", "ID:" + trackInfo.getId() + " ALARM UPDATE "
                                            + " hashKey:" + hashKey
                                            + " CAMERA_ID:" + fv_dat.get("camera_id") + " score:" + scoreData.getScore());
                                    fv_dat.put("is_alarm", "1");
                                    redis.hsetData(cashDbIndex, KEY_REDIS_RCVDAT2 + hashKey, fv_dat);
                                }
                            }
                        } catch (Throwable t) {
                            logger.logWrite("006A", t);
                        }
                    }
                }
            }

            // マスク送信フラグをセット
            {
                // 未登録検知ＮＧの場合もスコア追加
                for (Ex01TrackInfo.ScoreData scoreData : trackInfo.getScoreDatas()) {
                    // Flag 1 means the entry was marked this cycle. Its suffix is queued for the
                    // batch write and the flag becomes 2, so the entry is not queued again in
                    // later cycles.
                    if (scoreData.getMaskSendFlg() == 1) {
                        // rcvdatKeyからrcvdat:を除いたキーを取得
                        rcvdatKey2 = scoreData.getRcvdatKey().substring("rcvdat:".length());
                        tmprcv2Vaules.add(rcvdatKey2);

                        // マスク送信フラグ送信を設定
                        logger.logWrite("0364", "ID:" + trackInfo.getId() + " MASK SEND "
                                + " hashKey:" + scoreData.getRcvdatKey().substring("rcvdat:".length())
                                + " score:" + scoreData.getScore());
                        // マスク送信フラグ送信済みを設定
                        scoreData.setMaskSendFlg(2);
                    }
                }

                // 未登録検知ＮＧの場合もスコア追加
                for (Ex01TrackInfo.ScoreData scoreData : trackInfo.getScoreDatasNoRTAlar()) {
                    // Same handling for score entries kept without RT alarm information.
                    if (scoreData.getMaskSendFlg() == 1) {
                        // rcvdatKeyからrcvdat:を除いたキーを取得
                        rcvdatKey2 = scoreData.getRcvdatKey().substring("rcvdat:".length());
                        tmprcv2Vaules.add(rcvdatKey2);

                        // マスク送信フラグ送信を設定
                        logger.logWrite("0364", "ID:" + trackInfo.getId() + " MASK SEND "
                                + " hashKey:" + scoreData.getRcvdatKey().substring("rcvdat:".length())
                                + " score:" + scoreData.getScore());
                        // マスク送信フラグ送信済みを設定
                        scoreData.setMaskSendFlg(2);
                    }
                }
            }

            // 顔特徴更新フラグまで更新した場合
            {
                // Face-feature flag 1, set when the track ended, becomes 2 here. The removal loop
                // in isAlarmNotify needs 2 together with alarm flag 2, so the track is removed in
                // a later cycle.
                if (trackInfo.getFaceFeatureRcvDataUpdateflg() == 1) {
                    // 顔特徴データ受信データ更新フラグ更新済みを設定
                    //   => 次回処理でトラックを削除する
                    trackInfo.setFaceFeatureRcvDataUpdateflg(2);
                }
            }
        }

        {
            // Stores the updated flags back under the same context key that isAlarmNotify reads.
            ctx.set("trackInfo", trackInfos);
        }

        // マスク送信フラグ更新用(rcvdat:→rcvdat2:)
        if (tmprcv2Vaules.size() > 0) {
            try {
                try (GenerateRedisManager redis = new GenerateRedisManager()) {
                    redis.hsetData(casheDbIndex, tmprcv2Vaules);
                }
            } catch (Exception ex) {
                logger.logWrite("024D");
            }
            logger.logWrite("0092", "[顔特徴抽出モニタ]キャッシュ更新件数=" + tmprcv2Vaules.size());
        }

        // サムネイルファイル削除
        if (deleteThumnailFilePathList.size() > 0) {
            // File.delete reports failure by returning false, and that result is ignored. The
            // logged count is the number of queued paths, not the number of files actually
            // removed.
            for (String deleteThumnailFilePath : deleteThumnailFilePathList) {
                File file = new File(deleteThumnailFilePath);
                if (file.exists()) {
                    try {
                        file.delete();
                    } catch (Exception ex) {
                        // 例外は無視する
                    }
                }
            }
            logger.logWrite("0092", "[顔特徴抽出モニタ]ファイル削除件数=" + deleteThumnailFilePathList.size());
        }

        // ゴミデータをキャッシュから削除
        if (deleteRcvDatKeyList.size() > 0) {
            // One connection serves all deletions. An exception stops the remaining deletions and
            // is logged as 024D, while the count line still reports the full list size.
            try (GenerateRedisManager redis = new GenerateRedisManager()) {
                for (String deleteRcvDatKey : deleteRcvDatKeyList) {
                    redis.delData(casheDbIndex, deleteRcvDatKey);
                }
            } catch (Exception ex) {
                logger.logWrite("024D");
            }
            logger.logWrite("0092", "[顔特徴抽出モニタ]キャッシュ削除件数=" + deleteRcvDatKeyList.size());
        }

    }

    /**
     * RTアラーム履歴チェック<br>
     *
     * @param accesser SQLアクセサ
     * @param historyParam RT照合情報パラメータ
     * @param checkdata 顔情報
     * @param mapThreshold 閾値
     * @param strRtAlarmMatchingListId 照合リストID
     * @param strUserId ユーザーID
     * @param checkKeys 顔情報(バッチ取得済)
     * @return true:履歴無しかつユーザ閾値有り false:それ以外
     * @throws SQLException SQL例外
     */
    private boolean chkRTHistoryData(DBAccessor accesser, SQLParameter historyParam, Map<String, String> checkdata,
            Map<String, String> mapThreshold, String strRtAlarmMatchingListId, String strUserId,
            List<String> checkKeys) throws SQLException {

        // Returns true only when the history query reports zero for this check_key and matching
        // list, and a threshold entry exists for a non-empty user id. Every other case logs its
        // reason and returns false.
        boolean rtalarmhistroFlg = false;

        // アラーム発報履歴
        historyParam.clear();
        // Bound in order, check_key first and then the matching list id, before addValueList and
        // the query.
        historyParam.setString(checkdata.get("check_key"));
        historyParam.setString(strRtAlarmMatchingListId);
        historyParam.addValueList();
        // Only the cnt column of the first result row is read, and it is compared with the string
        // "0". Example: cnt "0" with a threshold for the user gives true; cnt "1" gives false.
        List<Map<String, String>> histories = accesser.executeQuery(historyParam);

        // RT照合情報
        if (histories.get(0).get("cnt").equals("0")) {
            // A missing or empty threshold map fails for every user.
            if (mapThreshold == null || mapThreshold.isEmpty()) {
                logger.logWrite("0364", "閾値取得失敗");
            } else if (strUserId != null && !strUserId.isEmpty()) {
                if (mapThreshold.containsKey(strUserId)) {
                    logger.logWrite("0364", "ユーザ閾値取得OK");
                    rtalarmhistroFlg = true;
                } else {
                    logger.logWrite("0364", "ユーザ閾値取得失敗");
                }
            } else {
                logger.logWrite("0364", "ユーザID取得失敗");
            }
        } else {
            logger.logWrite("0364", "アラーム発報済");
        }

        return rtalarmhistroFlg;
    }

}
