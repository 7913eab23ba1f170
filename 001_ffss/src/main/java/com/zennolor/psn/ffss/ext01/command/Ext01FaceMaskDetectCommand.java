/*
 * Runs mask detection on a batch of face thumbnails and registers the results. execute reads the
 * Redis database index and the target rows from the batch and command contexts, then passes the
 * rows through decrypt. It runs them through a pooled FaceVerifier in detectMask, and
 * setRegiestWork matches each row to its result by thumbnail path. That step merges in the feature
 * data cached in Redis under "rcvdat2:" keys and queues the rows for one batch insert with
 * statement EXT01045. Non-face and test-file rows are dropped along the way, and most cached
 * hashes are deleted once their row is handled.
 */
package com.zennolor.psn.ffss.ext01.command;

import com.zennolor.psn.common.ffss.command.CommandContext;
import com.zennolor.psn.common.ffss.core.BatchContext;
import com.zennolor.psn.common.ffss.core.CanContinueException;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.common.ffss.util.redis.RedisManager;
import com.zennolor.psn.common.ffss.util.redis.SetErrorManager;
import com.zennolor.psn.ffss.db.SQLParameter;
import com.zennolor.psn.ffss.db.SQLParameterPublisher;
import com.zennolor.psn.ffss.ext01.core.Ext01Library;
import com.zennolor.psn.ffss.jni.GeneratorPool;
import com.zennolor.psn.ffss.jni.JNIResults;
import com.zennolor.psn.ffss.jni.batch.FaceVerifier;
import com.zennolor.psn.ffss.jni.batch.FaceVerifierFactory;
import com.zennolor.psn.ffss.jni.batch.FaceVerifierInitialParameter;
import com.zennolor.psn.ffss.jni.batch.MaskDetectResult;
import com.zennolor.psn.ffss.logger.ThrowableLogger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 *
 * Project:ffss
 * Package:com.zennolor.psn.ffss.ext01.command
 *
 * FaceMaskDetectコマンド
 */
public class Ext01FaceMaskDetectCommand extends
        Ext01FaceFeatureGenerateCommand {
    /** CacheメモリKEY（rcvdat2:） */
    private static final String KEY_REDIS_RCVDAT2 = "rcvdat2:";
    /**
     * Redis database index for the cached receive data; set in execute before setRegiestWork reads
     * it, so setRegiestWork relies on execute running first.
     */
    private int casheDbIndex;

    /**
     *
     * execute メソッド
     *
     * @throws CanContinueException
     *             CanContinueException 発生時
     * @throws CanNotContinueException
     *             CanNotContinueException 発生時
     */
    @Override
    public void execute() throws CanContinueException, CanNotContinueException {
        // Any Throwable, including the CanNotContinueException thrown by detectMask, is logged
        // under 0091 and not rethrown, so callers never see these exceptions.
        try {
            logger = getBatchContext().getLogger();
            long start = System.nanoTime();

            BatchContext bctx = getBatchContext();
            CommandContext cctx = bctx.getCommandContext();

            // DBインデックス
            casheDbIndex = Integer.parseInt((String) bctx.get("cacheDbIndexCameraReceiveData"));

            // Each map is one thumbnail row with string fields such as thumbnail_file_path,
            // rcvdat_key and camera_id, read later in setRegiestWork.
            List<Map<String, String>> targets = (List<Map<String, String>>) cctx.get("key_facial_feature");
            // An empty or missing list returns before a verifier is borrowed, and no timing is
            // logged.
            if ((targets == null) || (targets.isEmpty())) {
                return;
            }

            Map<String, MaskDetectResult> maskDetectResults = null;



            // detectMask receives the list returned by decrypt, while setRegiestWork still
            // iterates the original targets; the two are linked only through thumbnail_file_path.
            maskDetectResults = detectMask(decrypt(targets));

            setRegiestWork(targets, maskDetectResults);

            // Elapsed time covers decryption, detection and registration together.
            String period = Ext01Library.performanceMeasurement(start, System.nanoTime());
            logger.logWrite("0092", new StringBuilder()
                    .append("Ext01FaceMaskDetectCommand:").append(period).toString());
        } catch (Throwable tl) {
            logger.logWrite("0091", tl);
        }
    }

    private Map<String, MaskDetectResult> detectMask(List<Map<String, String>> params)
            throws CanNotContinueException {

        // Stays empty if the JNI call fails, but in that case an exception is thrown instead of
        // returning it.
        Map<String, MaskDetectResult> maskDetectResults = new HashMap<>();

        // The pool is shared across the batch under key_face_feature; each verifier must be
        // returned in finally so later commands can borrow it.
        GeneratorPool<FaceVerifier, FaceVerifierInitialParameter, FaceVerifierFactory> pool =
                (GeneratorPool<FaceVerifier,FaceVerifierInitialParameter,FaceVerifierFactory>) getBatchContext()
                        .get("key_face_feature");
        JNIResults<Map<String, MaskDetectResult>> jniResults = null;
        FaceVerifier verifier = null;
        try {
            verifier = pool.borrowObject();
            logger.logWrite("0056", new StringBuilder().append("call detectMask").toString());
            jniResults = ((FaceVerifier) verifier).detectMask(params);
            logger.logWrite("0056", new StringBuilder().append("call_end detectMask").toString());
            // The result map is keyed by thumbnail file path; setRegiestWork looks entries up by
            // each row's thumbnail_file_path.
            maskDetectResults = jniResults.getResults();

        } catch (Exception e) {
            // Records error codes 21/07 in the batch context before throwing, so the failure is
            // visible beyond this log.
            SetErrorManager.setErrorData(getBatchContext(),
                    "0096", "21", "07");
            logger.logWrite("0096", e);
            throw new CanNotContinueException(e,
                    logger.getErrorLogMessage("0069"));
        } finally {
            // An exception while returning the verifier is thrown from finally, so it replaces any
            // exception raised in the try block.
            try {
                pool.returnObject(verifier);
            } catch (Exception e) {
                logger.logWrite("0070", e);
                throw new CanNotContinueException(e,
                        logger.getErrorLogMessage("0070"));
            }
        }

        return maskDetectResults;
    }

    /**
     *
     * 顔照合の登録作業です
     *
     * @param tmpInfos
     *            マスク判定した顔画像情報
     * @param maskDetectResults
     *            マスク判定結果
     */
    private void setRegiestWork(List<Map<String, String>> tmpInfos,
            Map<String, MaskDetectResult> maskDetectResults) {

        // Uses its own logger and timer so registration time is logged separately from the total
        // measured in execute.
        BatchContext ctx = getBatchContext();
        ThrowableLogger logger = ctx.getLogger();
        long start = System.nanoTime();

        try {
            // The RedisManager is closed when this block exits, including when a row throws and
            // the outer catch logs 006A.
            try (RedisManager redis = new RedisManager()) {
                SQLParameterPublisher publisher = ctx.getSQLParameterPublisher();

                // All rows queued below share this one parameter object; each addValueList closes
                // one row and executeBatch sends them together.
                SQLParameter rwParam = publisher.publish("EXT01045");
                int age;
                int sex;
                String filePath = null;
                for (Map<String, String> row : tmpInfos) {
                    filePath = row.get("thumbnail_file_path"); // マスク判定対象の顔サムネイルパス

                    // 存在確認
                    MaskDetectResult maskResult = null;
                    // Rows with a missing or empty path, or with no detection result, keep
                    // maskResult null; they are not registered but their cached hash is still
                    // deleted below.
                    if (null != filePath && !filePath.isEmpty()) {
                        if (maskDetectResults.containsKey(filePath)) {
                            maskResult = maskDetectResults.get(filePath);
                        }
                    }

                    String rcvdatKey = row.get("rcvdat_key"); // 受信データキー（rcvdat:xxx）を取得
                    // Strips the receive-data prefix to build the second cache key, e.g.
                    // "rcvdat:abc" gives "abc" and then "rcvdat2:abc". A null key throws here,
                    // which aborts the whole loop so no collected row is executed.
                    String hashKey = rcvdatKey.substring("rcvdat:".length());

                    if (maskResult != null) {

                        Map<String, String> fvData = null;
                        fvData = redis.hgetData(casheDbIndex, new StringBuilder()
                                .append(KEY_REDIS_RCVDAT2).append(hashKey).toString());
                        // This continue skips the delete at the end of the loop, so a missing or
                        // empty hash is left as it is.
                        if ((fvData == null) || (fvData.size() == 0)) {
                            logger.logWrite("0092", "   fv_dat no set.");
                            continue;
                        }

                        // A missing face_judgment field makes parseInt throw, ending the loop for
                        // every remaining row.
                        int isFace = Integer.parseInt(fvData.get("face_judgment"));
                        //NG判定のものは削除
                        if (isFace == -1) {
                            logger.logWrite("0095", "Thumbnail is not a Face. Skip!");
                            String thumbnail_path = row.get("thumbnail_file_path");
                            // A thumbnail whose path contains this suffix is handled as a test
                            // file, per the log text, and is kept on disk even when judged not a
                            // face.
                            if(thumbnail_path.contains("_00000_00000.jpg")){

                                logger.logWrite("0056", new StringBuilder()
                                        .append("★★★非顔だがテストファイルなので削除しない thumbnail_file_path=")
                                        .append(thumbnail_path).toString());

                            }else{
                                logger.logWrite("0095", new StringBuilder()
                                        .append("dell thumbnail_path=")
                                        .append(thumbnail_path).toString());
                                //サムネイル画像削除
                                File file = new File(thumbnail_path);
                                // The return value of delete is not checked, so a file that cannot
                                // be removed is passed over silently.
                                if (file.exists()) {
                                    try {
                                        file.delete();
                                    } catch (Exception e) {
                                        //何もしない
                                    }
                                }
                            }
                            //Map削除
                            redis.delData(casheDbIndex, new StringBuilder()
                                    .append(KEY_REDIS_RCVDAT2).append(hashKey).toString());

                            // Skips registration; the hash was deleted just above, so the shared
                            // delete at the end of the loop is not needed.
                            continue;
                        }

                        //テストデータのものは登録しない
                        if(filePath.contains("_00000_00000.jpg")){
                            //このサムネイルデータの登録はしない
                            logger.logWrite("0056", new StringBuilder()
                                    .append("★★★テストファイルなので登録しない thumbnail_file_path=")
                                    .append(filePath).toString());
                            //テスト結果が記載されたファイル書き込む
                            logger.logWrite("0056", "★★★テスト結果ファイル書き込み実行");
                            // A failed write is only logged; the row is still dropped and its hash
                            // deleted.
                            if(!writeFvCheckResult()){
                                //テスト結果ファイル書き込み失敗 エラーログ
                                logger.logWrite("0056", "★★★テスト結果ファイル書き込みエラー");
                            }
                            //Map削除
                            redis.delData(casheDbIndex, new StringBuilder()
                                    .append(KEY_REDIS_RCVDAT2).append(hashKey).toString());
                            continue;
                        }

                        // Setters are positional: their order must match the placeholders of
                        // EXT01045 exactly, so inserting or moving a setter shifts every later
                        // column.
                        rwParam.setLong(Long.parseLong(row.get("camera_id")));
                        rwParam.setString(row.get("send_time"));
                        rwParam.setString(row.get("send_time"));
                        rwParam.setString(row.get("thumbnail_file_path")); // サムネイルのファイルパス
                        rwParam.setString(fvData.get("fv")); // 特徴量

                        // マスクチェック結果から性別、年齢を取得
                        age = maskResult.getAge();
                        sex = maskResult.getSex();

                        rwParam.setInteger(age); // 年齢
                        rwParam.setInteger(sex); // 性別

                        rwParam.setInteger(Integer.parseInt(fvData.get("race"))); // RACE
                        // Expression is always stored as the fixed string "1".
                        rwParam.setString("1"); // 表情
                        rwParam.setInteger(Integer.parseInt(fvData.get("right_eye_detection_score"))); // 右目検出信頼度
                        rwParam.setInteger(Integer.parseInt(fvData.get("left_eye_detection_score"))); // 左目検出信頼度

                        // A SQLException from setFloat skips the row with continue, which also
                        // skips deleting its cached hash.
                        try {
                            rwParam.setFloat(Float.parseFloat(fvData.get("race_result_score"))); // RACE判定スコア
                        } catch (SQLException e) {
                            continue;
                        }

                        rwParam.setInteger(maskResult.getAgeScore()); // 年齢判定スコア
                        rwParam.setInteger(maskResult.getSexScore()); // 性別検出信頼度

                        rwParam.setInteger(Integer.parseInt(fvData.get("right_eye_x_position"))); // right_eye_x_position
                        rwParam.setInteger(Integer.parseInt(fvData.get("right_eye_y_position"))); // right_eye_y_position
                        rwParam.setInteger(Integer.parseInt(fvData.get("left_eye_x_position"))); // left_eye_x_position
                        rwParam.setInteger(Integer.parseInt(fvData.get("left_eye_y_position"))); // left_eye_y_position
                        rwParam.setInteger(Integer.parseInt(row.get("human_count_id"))); // 人物ID

                        rwParam.setString(row.get("start_time")); // 抽出動画開始時刻
                        // Always sets exactly four values so later columns stay aligned:
                        // "10,20,30" gives three values and a null, fields past the fourth are
                        // ignored, and a blank string gives four nulls.
                        String frameInfo = row.get("bs_thumbnail_frame_info");
                        if (!StringUtils.isBlank(frameInfo)) {
                            String[] frameInfos = frameInfo.split(",");
                            if(frameInfos.length>0){
                                rwParam.setString(frameInfos[0]);
                            }else{
                                rwParam.setString(null);
                            }
                            if(frameInfos.length>1){
                                rwParam.setString(frameInfos[1]);
                            }else{
                                rwParam.setString(null);
                            }
                            if(frameInfos.length>2){
                                rwParam.setString(frameInfos[2]);
                            }else{
                                rwParam.setString(null);
                            }
                            if(frameInfos.length>3){
                                rwParam.setString(frameInfos[3]);
                            }else{
                                rwParam.setString(null);
                            }
                        }else{
                            rwParam.setString(null);
                            rwParam.setString(null);
                            rwParam.setString(null);
                            rwParam.setString(null);
                        }

                        rwParam.setInteger(Integer.parseInt(fvData.get("center_upper_lip_x_position"))); // center_upper_lip_x_position
                        rwParam.setInteger(Integer.parseInt(fvData.get("center_upper_lip_y_position"))); // center_upper_lip_y_position

                        // An empty face_frame_rect is stored as null; a missing field would throw
                        // a NullPointerException here.
                        if(!fvData.get("face_frame_rect").equals("")){
                            rwParam.setString(fvData.get("face_frame_rect"));
                        }else{
                            rwParam.setString(null);
                        }

                        rwParam.setString(row.get("bs_send_premise")); // 条件送り出し監視か個人監視か

                        rwParam.setInteger(Integer.parseInt(row.get("bs_chase_time"))); // 追っかけ再生時間

                        rwParam.setString(row.get("create_datetime")); // サムネイル作成日受信時

                        rwParam.setInteger(Integer.parseInt(row.get("area_id"))); // エリアID
                        rwParam.setInteger(Integer.parseInt(row.get("content_number"))); // コンテンツ番号

                        // isFace cannot be -1 at this point, so 1 is stored as 1 and any other
                        // value, such as 0 or 2, as 0.
                        rwParam.setInteger(isFace == 1 ? 1 : 0);

                        // Same four-column split as bs_thumbnail_frame_info above, applied to the
                        // face frame.
                        String frameInfo_face = row.get("bs_frame");
                        if (!StringUtils.isBlank(frameInfo_face)) {
                            String[] frameInfos = frameInfo_face.split(",");
                            if(frameInfos.length>0){
                                rwParam.setString(frameInfos[0]);
                            }else{
                                rwParam.setString(null);
                            }
                            if(frameInfos.length>1){
                                rwParam.setString(frameInfos[1]);
                            }else{
                                rwParam.setString(null);
                            }
                            if(frameInfos.length>2){
                                rwParam.setString(frameInfos[2]);
                            }else{
                                rwParam.setString(null);
                            }
                            if(frameInfos.length>3){
                                rwParam.setString(frameInfos[3]);
                            }else{
                                rwParam.setString(null);
                            }
                        }else{
                            rwParam.setString(null);
                            rwParam.setString(null);
                            rwParam.setString(null);
                            rwParam.setString(null);
                        }

                        rwParam.setInteger(Integer.parseInt(fvData.get("is_alarm"))); // アラームステータス
                        logger.logWrite("0364", "REDIS CHK rcvdatKey;" + rcvdatKey + " is_alarm:" + fvData.get("is_alarm"));

                        rwParam.setInteger(Integer.parseInt(fvData.get("is_position_center"))); // 顔サムネイルの位置情報中央判定
                        rwParam.setInteger(Integer.parseInt(fvData.get("between_eye_pixel"))); // 両眼の距離(Pixel)
                        rwParam.setInteger(Integer.parseInt(fvData.get("face_direct"))); // 顔の向きパラメータ

                        // Clears the local copy of the hash after its values have been copied into
                        // rwParam.
                        fvData.clear();
                        fvData = null;
                        // Ends this row in the batch; rows that reach a continue before this point
                        // are never added.
                        rwParam.addValueList(); // パラメータフィールド追加
                    }
                    //Map削除
                    redis.delData(casheDbIndex, new StringBuilder()
                            .append(KEY_REDIS_RCVDAT2).append(hashKey).toString());
                    maskResult = null;
                }
                // SQL 実行
                if (!rwParam.isEmpty()) {
                    this.getDBAccessor().executeBatch(rwParam);
                }
                // Resets the shared parameter object after the batch runs.
                rwParam.clear();

            }
        } catch (Throwable tl) {
            logger.logWrite("006A", tl);
        } finally {


            // Runs in finally so registration time is logged even when a row throws.
            String period = Ext01Library.performanceMeasurement(start, System.nanoTime());
            logger.logWrite("0095", new StringBuilder()
                    .append("setRegiestWork:").append(period).toString());
        }
    }

    /**
     * テスト結果ファイル書き込み処理
     */
    private boolean writeFvCheckResult(){
        boolean ret = false;
        // Writes to a fixed absolute path; FileWriter without an append flag replaces any earlier
        // content on each call.
        File file = new File("C:\\ASF900\\FvCheck\\FvCheckResult.txt");
        try (FileWriter fwriter = new FileWriter(file)) {
            Calendar c = Calendar.getInstance();
            // Pattern hh is the 12-hour clock with no AM/PM marker, so morning and afternoon times
            // print the same way.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss.SSS");
            fwriter.write(new StringBuilder(String.valueOf(sdf.format(c.getTime())))
                    .append(" Result=OK").toString());
            // The explicit close flushes before ret is set; the try-with-resources close that
            // follows has no further effect.
            fwriter.close();
            ret = true;
        } catch (IOException e) {
            // 書き込み失敗時は false を返す
        }
        // True only when the write and the close both succeed; any IOException leaves it false.
        return ret;
    }

}
