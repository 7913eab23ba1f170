/*
 * Runs a periodic task that keeps the face verifier's RT_ALARM registrations in step with the
 * real-time alarm matching rows read from the database. startsMonitoring first loads parameters
 * into bctx. It then schedules a task that, under a non-blocking lock, compares the previous
 * snapshot kept in bctx under bef_rt_alarm_info with a fresh query result, keyed by
 * rt_alarm_matching_info_id. Removed IDs are deleted from the verifier, new IDs are registered in
 * batches with pauses between them, and IDs whose eye or lip positions changed are deleted and
 * then registered again. Each new row then gets isMaskFace and isLwqFace flags, copied from the
 * previous snapshot when nothing changed or taken from per-user files otherwise, and the rows and
 * per-user thresholds are stored in bctx under btxListLock for the next run.
 */
package com.zennolor.psn.ffss.ext01.core;

import com.zennolor.psn.common.ffss.core.CanContinueException;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.common.ffss.core.monitor.DefaultExceptionMonitor;
import com.zennolor.psn.common.ffss.util.JNIException;
import com.zennolor.psn.common.ffss.util.redis.SetErrorManager;
import com.zennolor.psn.ffss.db.DBAccessor;
import com.zennolor.psn.ffss.db.DBConnection;
import com.zennolor.psn.ffss.db.SQLParameter;
import com.zennolor.psn.ffss.db.SQLParameterPublisher;
import com.zennolor.psn.ffss.jni.ExceptionDetailedInfo;
import com.zennolor.psn.ffss.jni.EyeLocation;
import com.zennolor.psn.ffss.jni.FVOperationException;
import com.zennolor.psn.ffss.jni.batch.FaceFrameRect;
import com.zennolor.psn.ffss.jni.batch.FaceVerifier;
import com.zennolor.psn.ffss.jni.batch.FaceVerifyParameter;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 定期的にリアルタイムアラームマッチング情報に対して、顔識別への登録／削除／再登録
 * を行うクラスです。<br>
 */
public class Ext01RTAlarmMonitor extends DefaultExceptionMonitor {

    /** リアルタイムアラーム情報BtxListのロック */
    public static final ReentrantLock btxListLock = new ReentrantLock(true);

    /** 単位用除数(1000) */
    private static final int DIVISOR = 1000;

    /** ロック */
    private static final ReentrantLock lock = new ReentrantLock(true);

    /** Master多重系フラグ */
    private boolean isMasterPC = false;

    /**
     * 初期化処理を行います。<br>
     *
     */
    private void loadParameter() throws CanNotContinueException {
        // Falls back to 20 when the parameter is absent or not an integer, because any exception
        // from the lookup or the parse is swallowed. The result is stored in bctx, and
        // registerFVandSleep applies it to every registered parameter.
        Integer size_between_eyes = 20;
        try {
            size_between_eyes = Integer.parseInt(Ext01ParameterInfo.getParameterInfo(
                this.bctx, (short) 1, "face_verifier", "size_between_eyes"));
        } catch (Exception e) {}
        this.bctx.set("key_face_verifier_size_between_eyes", size_between_eyes);

        // Defaults to 60000 milliseconds on the same terms. registerFVandSleep reads it back from
        // bctx as the pause between registration batches.
        Integer registration_sleep = 60000;
        try {
            registration_sleep = Integer.parseInt(Ext01ParameterInfo.getParameterInfo(
                this.bctx, (short) 1, "face_verifier", "registration_sleep"));
        } catch (Exception e) {}

        this.bctx.set("key_face_verifier_registration_sleep", registration_sleep);

        // key_master_pc must already hold a Boolean in bctx, because a missing value throws
        // NullPointerException on unboxing. The flag is later passed to setSaveFaceInfo on every
        // registered parameter.
        isMasterPC = (Boolean) this.bctx.get("key_master_pc");

    }

    /**
     * リアルタイムアラームマッチング情報に対して、顔識別への登録／削除／再登録
     * を行います。<br>
     *
     */
    public void startsMonitoring()
        throws CanContinueException, CanNotContinueException {

        // 初期処理を行う
        loadParameter();
        // The start delay and the interval are both fixed before the task is scheduled. The
        // interval property must be a decimal string of milliseconds; a missing or non-numeric
        // value makes new Long throw before anything is scheduled.
        Calendar cal = Calendar.getInstance();

        // 設定から実行間隔(ミリ秒)を取得
        long interval = new Long((String) bctx.getBatchConfig().getProperties().get("rTAlarmFaceRegistExecutionIntervalMills"));

        // Derives the offset into the current minute from the calendar fields, for example 12
        // seconds and 345 milliseconds give 12345.
        long delay = (cal.get(Calendar.SECOND) * 1000);
        delay += cal.get(Calendar.MILLISECOND);

        // The delay used for scheduling is zero, so the first run starts as soon as the task is
        // handed to the inherited schedule, and later runs follow every interval milliseconds.
        delay = 0;

        // 【処理内容1】指定時間経過後、指定間隔でタイマーを起動し、
        // その際に実行する匿名クラスを定義する
        super.schedule(new TimerTask() {
            // Each run takes the shared lock and diffs the previous snapshot against the database.
            // It applies deletions before registrations, refreshes the face flags, and stores the
            // new snapshot. Once the lock is taken, every exit path goes through the finally block
            // that releases it.
            @Override
            public void run() {

                // 【処理内容2】1度に1つだけ実行する
                // ロック可能かを調査
                boolean isLocked = lock.tryLock();
                // tryLock does not wait. If an earlier run still holds the lock, for example while
                // sleeping between registration batches, this tick is skipped rather than queued.
                // Because lock is static, runs of all instances of this class exclude each other.
                // This return happens before the try, so no unlock is attempted.
                if (!isLocked) {
                    return;
                }

                // The start entries are logged only after the lock is held, so skipped ticks leave
                // no start or end entry; the matching end entry 0002 is written in the finally
                // block.
                monitorLogWrite("02C6");
                // メッセージID：0001
                logger.logWrite("0001");

                // 【処理内容3】リアルタイムアラームマッチング情報を格納する変数を定義する
                /** 更新前リアルタイムアラームマッチング情報 */
                List<Map<String, String>> befList = (List<Map<String, String>>) bctx.get("bef_rt_alarm_info");
                /** 更新前リアルタイムアラームマッチング情報ID一覧 */
                List<Long> listBefIds = new ArrayList<Long>();
                /** 更新前リアルタイムアラームマッチング情報一覧 */
                Map<Long, Map<String, String>> listBefInfos = new HashMap<Long, Map<String, String>>();
                /** 更新後リアルタイムアラームマッチング情報 */
                List<Map<String, String>> afList = new ArrayList<Map<String, String>>();
                /** 更新後リアルタイムアラームマッチング情報ID一覧 */
                List<Long> listAfIds = new ArrayList<Long>();
                /** 更新後リアルタイムアラームマッチング情報一覧 */
                Map<Long, Map<String, String>> listAfInfos = new HashMap<Long, Map<String, String>>();

                // From here on the run holds lock. Any Throwable not handled inside is logged as
                // 0054 and ends the run, and the finally block empties the work collections and
                // releases lock.
                try {
                    // 更新前リアルタイムアラームマッチング情報が未設定の場合は処理しない
                    if (befList == null) {
                        // With no previous snapshot in bctx the database is not queried and
                        // nothing is stored. bef_rt_alarm_info has to hold a list, even an empty
                        // one, before any registration can happen.
                        return;
                    }

                    // 人物ごとの閾値
                    Map<String, String> mapThreshold = new HashMap<String, String>();

                    // 更新前リアルタイムアラームマッチング情報からID一覧と情報一覧を作成する
                    int idx = 0;
                    // The ID list and the ID-to-row map both come from the
                    // rt_alarm_matching_info_id column. A value that is not a long throws
                    // NumberFormatException; the outer catch logs it and the stored snapshot stays
                    // unchanged.
                    if (befList != null && befList.size() > 0) {
                        for (Map<String, String> mapRow : befList) {
                            listBefIds.add(Long.valueOf(Long.parseLong(mapRow.get("rt_alarm_matching_info_id"))));
                            listBefInfos.put(Long.parseLong(mapRow.get("rt_alarm_matching_info_id")), mapRow);
                        }
                    }

                    // DBから更新後リアルタイムアラームマッチング情報を取得する
                    DBConnection con = new DBConnection();
                    try {
                        // The connection comes from the pool held by bctx and is closed in the
                        // finally block below, whether or not the queries succeed.
                        con.setConnection(bctx.getConnectionPoolManager());
                        DBAccessor accessor = new DBAccessor(con);
                        SQLParameterPublisher publisher = bctx.getSQLParameterPublisher();

                        // EXT01001 yields the current matching rows; each row is a map from column
                        // name to string value.
                        SQLParameter sqlParam = publisher.publish("EXT01001");
                        afList = accessor.executeQuery(sqlParam);

                        // One ID and one map entry are added per row, so afList and listAfIds stay
                        // aligned by index, which the register-everything branch relies on.
                        listAfIds = new ArrayList<Long>();
                        if (afList != null && afList.size() > 0) {
                            for (Map<String, String> mapRow : afList) {
                                listAfIds.add(new Long(
                                    mapRow.get("rt_alarm_matching_info_id")));
                                listAfInfos.put(Long.parseLong(mapRow.get("rt_alarm_matching_info_id")), mapRow);

                                // Thresholds are keyed by user_id, so when several rows share a
                                // user, the last row read wins. Null values are stored as they
                                // are.
                                String strUserId = mapRow.get("user_id");
                                String strThreshold = mapRow.get("threshold");
                                mapThreshold.put(strUserId,strThreshold);
                            }
                        }

                        // エリア連携カメラ情報とエリア情報を取得し、btxに設定する
                        sqlParam = publisher.publish("EXT01067");
                        // The EXT01067 and EXT01068 results replace the area entries in bctx on
                        // every successful query, whether or not any registration changes later.
                        List<Map<String, String>> area_linked_camera_info = accessor.executeQuery(sqlParam);
                        sqlParam = publisher.publish("EXT01068");
                        List<Map<String, String>> area_info = accessor.executeQuery(sqlParam);
                        // btxListLock is taken only around the two bctx writes. The finally block
                        // unlocks only if this thread holds the lock, so an exception thrown
                        // before this call does not lead to an unlock without ownership.
                        Ext01RTAlarmMonitor.btxListLock.lock();
                        bctx.set("areaLinkedCameraInfo", area_linked_camera_info);
                        bctx.set("areaInfo", area_info);
                    } catch (Throwable e) {
                        // A database failure is logged and ends the run; the previous snapshot is
                        // kept, so the next run compares against it again.
                        logger.logWrite("006A", e);
                        return;
                    } finally {
                        if (btxListLock.isHeldByCurrentThread()) {
                            btxListLock.unlock();
                        }
                        con.close();
                    }

                    // fChange records whether any delete or register call was made in this run.
                    // Later it decides between copying the face flags from the previous snapshot
                    // and recomputing them from files.
                    boolean fChange = false;
                    if (listBefIds.size() != 0) {
                        // Three cases follow. Previous rows with no current rows deletes
                        // everything, and rows in both snapshots are diffed. No previous rows but
                        // some current rows registers everything; with neither, no call is made
                        // and fChange stays false.
                        if (listAfIds.size() == 0) {
                            // 「更新後リアルタイムアラームマッチング情報」が存在しない場合、
                            // 更新前のすべての顔特徴量特定条件を削除する。
                            fChange = true;
                            // idNum equals befList.size(), because listBefIds got one ID per row,
                            // so the array is filled exactly. Deletion needs only the ID and
                            // user_id.
                            int idNum = listBefIds.size();
                            idx = 0;
                            FaceVerifyParameter[] verifyParamArray = new FaceVerifyParameter[idNum];
                            for (Map<String, String> mapRow : befList) {
                                verifyParamArray[idx] = new FaceVerifyParameter(
                                    mapRow.get("rt_alarm_matching_info_id"),
                                    Short.parseShort(mapRow.get("user_id")));
                                idx++;
                            }
                            // All registrations from the previous snapshot are removed in one
                            // call; afterwards the empty result becomes the stored snapshot.
                            deleteFV(verifyParamArray);
                        } else {
                            // 「更新後リアルタイムアラームマッチング情報」が存在する場合、（更新前 − 更新後）の差集合が存在するかを確認
                            /** 削除対象リアルタイムアラームマッチング情報ID一覧 */
                            List<Long> delIdList = new ArrayList<Long>();
                            // Example: previous IDs 1, 2, 3 and current IDs 2, 3, 4 give delIdList
                            // [1]. List.contains compares Long values with equals, so equal IDs
                            // match even as distinct objects.
                            for (Long lId : listBefIds) {
                                if (!listAfIds.contains(lId)) {
                                    delIdList.add(lId);
                                }
                            }

                            // All removed IDs go to the verifier in a single deleteFV call.
                            if (!delIdList.isEmpty()) {
                                // 差集合が存在する場合、差集合内の顔特徴量特定条件を削除する。
                                fChange = true;
                                int idNum = delIdList.size();
                                List<FaceVerifyParameter> paramList = new ArrayList<FaceVerifyParameter>();
                                for (Long lId : delIdList) {
                                    for (Map<String, String> mapRow : befList) {
                                        // Rows for removed IDs exist only in befList, so the
                                        // user_id used for deletion comes from the previous
                                        // snapshot. lId is unboxed here, so the comparison is
                                        // numeric.
                                        if (lId == Long.parseLong(mapRow.get("rt_alarm_matching_info_id"))) {
                                            paramList.add(new FaceVerifyParameter(
                                                mapRow.get("rt_alarm_matching_info_id"),
                                                Short.parseShort(mapRow.get("user_id"))));
                                        }
                                    }
                                }
                                deleteFV(paramList.toArray(new FaceVerifyParameter[0]));

                                paramList.clear();
                                delIdList.clear();
                            }

                            // （更新後 − 更新前）の差集合と、目・口位置が変更されたIDを確認
                            delIdList = new ArrayList<Long>();
                            /** 追加対象リアルタイムアラームマッチング情報ID一覧 */
                            List<Long> addIdList = new ArrayList<Long>();
                            for (Long lId : listAfIds) {
                                if (!listBefIds.contains(lId)) {
                                    addIdList.add(lId);
                                } else {
                                    // 更新前と更新後の両方に存在するIDは、目・口位置が変わっていれば削除して再登録する
                                    String befRightX= (String) listBefInfos.get(lId).get(
                                        "right_eye_x_position") == null?"":listBefInfos.get(lId).get(
                                        "right_eye_x_position");
                                    String befRightY= (String) listBefInfos.get(lId).get(
                                        "right_eye_y_position") == null?"":listBefInfos.get(lId).get(
                                        "right_eye_y_position");
                                    String befLeftX= (String) listBefInfos.get(lId).get(
                                        "left_eye_x_position") == null?"":listBefInfos.get(lId).get(
                                        "left_eye_x_position");
                                    String befLeftY= (String) listBefInfos.get(lId).get(
                                        "left_eye_y_position") == null?"":listBefInfos.get(lId).get(
                                        "left_eye_y_position");
                                    String afRightX= (String) listAfInfos.get(lId).get(
                                        "right_eye_x_position") == null?"":listAfInfos.get(lId).get(
                                        "right_eye_x_position");
                                    String afRightY= (String) listAfInfos.get(lId).get(
                                        "right_eye_y_position") == null?"":listAfInfos.get(lId).get(
                                        "right_eye_y_position");
                                    String afLeftX= (String) listAfInfos.get(lId).get(
                                        "left_eye_x_position") == null?"":listAfInfos.get(lId).get(
                                        "left_eye_x_position");
                                    String afLeftY= (String) listAfInfos.get(lId).get(
                                        "left_eye_y_position") == null?"":listAfInfos.get(lId).get(
                                        "left_eye_y_position");

                                    String befLipX= (String) listBefInfos.get(lId).get(
                                        "center_upper_lip_x_position") == null?"":listBefInfos.get(lId).get(
                                        "center_upper_lip_x_position");
                                    String befLipY= (String) listBefInfos.get(lId).get(
                                        "center_upper_lip_y_position") == null?"":listBefInfos.get(lId).get(
                                        "center_upper_lip_y_position");
                                    String afLipX= (String) listAfInfos.get(lId).get(
                                        "center_upper_lip_x_position") == null?"":listAfInfos.get(lId).get(
                                        "center_upper_lip_x_position");
                                    String afLipY= (String) listAfInfos.get(lId).get(
                                        "center_upper_lip_y_position") == null?"":listAfInfos.get(lId).get(
                                        "center_upper_lip_y_position");
                                    // Only the six eye and lip coordinates are compared. A change
                                    // in other columns such as thumbnail_file_path,
                                    // face_frame_rect or user_id on its own leaves the existing
                                    // registration as it is.
                                    if (befRightX.equals(afRightX) && befRightY.equals(afRightY)
                                                && befLeftX.equals(afLeftX) && befLeftY.equals(afLeftY)
                                        && befLipX.equals(afLipX) && befLipY.equals(afLipY)) {
                                            continue;
                                    } else {
                                        addIdList.add(lId);
                                        delIdList.add(lId);
                                    }
                                }
                            }

                            // 位置が変更されたIDの顔特徴量特定条件を削除する。
                            if (!delIdList.isEmpty()) {
                                // Changed IDs are deleted here, before the registration step
                                // below, so each changed ID is registered again only after its old
                                // entry has been removed.
                                fChange = true;
                                int idNum = delIdList.size();
                                List<FaceVerifyParameter> paramList = new ArrayList<FaceVerifyParameter>();
                                for (Long lId : delIdList) {
                                    // The ID exists in both snapshots; the current row supplies
                                    // the user_id for the deletion.
                                    for (Map<String, String> mapRow : afList) {
                                        if (lId == Long.parseLong(mapRow.get("rt_alarm_matching_info_id"))) {
                                            paramList.add(new FaceVerifyParameter(
                                                mapRow.get("rt_alarm_matching_info_id"),
                                                Short.parseShort(mapRow.get("user_id"))));
                                        }
                                    }
                                }
                                deleteFV(paramList.toArray(new FaceVerifyParameter[0]));

                                paramList.clear();
                                delIdList.clear();
                            }

                            // 追加対象の顔特徴量特定条件を登録する。
                            if (!addIdList.isEmpty()) {
                                fChange = true;
                                int idNum = addIdList.size();
                                List<FaceVerifyParameter> paramList = new ArrayList<FaceVerifyParameter>();
                                idx = 0;
                                for (Long lId : addIdList) {
                                    // The matching current row for each added ID is found by
                                    // scanning afList, so the work grows with the product of the
                                    // two list sizes.
                                    for (Map<String, String> mapRow : afList) {
                                        String rtAlarmMatchingInfoID = mapRow.get("rt_alarm_matching_info_id");
                                        if (lId == Long.parseLong(rtAlarmMatchingInfoID)) {
                                            String userId = mapRow.get("user_id");
                                            String thumbnailFilePath = mapRow.get("thumbnail_file_path");
                                            String rightX = mapRow.get("right_eye_x_position");
                                            String rightY = mapRow.get("right_eye_y_position");
                                            String leftX = mapRow.get("left_eye_x_position");
                                            String leftY = mapRow.get("left_eye_y_position");
                                            String lipX = mapRow.get("center_upper_lip_x_position");
                                            String lipY = mapRow.get("center_upper_lip_y_position");
                                            // 顔枠矩形の取得
                                            FaceFrameRect faceFrameRect = null;
                                            // face_frame_rect is expected as four comma-separated
                                            // integers, for example "10,20,110,140" becomes
                                            // FaceFrameRect(10, 20, 110, 140). Any other field
                                            // count leaves the rectangle null. A non-integer field
                                            // throws NumberFormatException, which ends the run
                                            // after the deletions above but before any
                                            // registration.
                                            String tempFace_str = mapRow.get("face_frame_rect");
                                            if ( null!=tempFace_str && !tempFace_str.isEmpty()){
                                                String tmpFaceArray[] = tempFace_str.split(",");
                                                if ( tmpFaceArray.length==4) {
                                                    faceFrameRect = new FaceFrameRect(Integer.parseInt(tmpFaceArray[0]),
                                                    Integer.parseInt(tmpFaceArray[1]),
                                                    Integer.parseInt(tmpFaceArray[2]),
                                                    Integer.parseInt(tmpFaceArray[3]));
                                                }
                                            }

                                            // 目・口位置は使用せず、顔枠矩形で登録する
                                            rightX = "";
                                            // rightX was just emptied, so the first test is
                                            // already true and this branch is taken for every row.
                                            // The parameter carries the thumbnail path and the
                                            // face frame, which may be null, and log 0092 records
                                            // the branch.
                                            if(null==rightX || rightX.isEmpty() || null==rightY || rightY.isEmpty()
                                                || null==leftX || leftX.isEmpty()|| null==leftY || leftY.isEmpty()
                                                || null==lipX || null==lipY) {
                                                logger.logWrite("0092", "pramList.add(FaceVerifyParameter())");
                                                paramList.add(new FaceVerifyParameter(
                                                    rtAlarmMatchingInfoID,
                                                    Short.parseShort(userId),
                                                    thumbnailFilePath,
                                                    faceFrameRect));
                                            }else {
                                                paramList.add(new FaceVerifyParameter(
                                                    rtAlarmMatchingInfoID,
                                                    Short.parseShort(userId),
                                                    thumbnailFilePath,
                                                    new EyeLocation(
                                                        0,
                                                        0,
                                                        Integer.parseInt(rightX),
                                                        Integer.parseInt(rightY),
                                                        Integer.parseInt(leftX),
                                                        Integer.parseInt(leftY),
                                                        Integer.parseInt(lipX),
                                                        Integer.parseInt(lipY),
                                                        0,
                                                        0,
                                                        null),
                                                    faceFrameRect));
                                            }
                                        }
                                    }
                                }

                                // paramList stays empty only if no row in afList matched an added
                                // ID; in that case no registration call is made.
                                if (paramList.isEmpty() == false) {
                                    registerFVandSleep(paramList.toArray(new FaceVerifyParameter[0]));
                                    paramList.clear();
                                    fChange = true;
                                }

                                addIdList.clear();
                            }
                        }
                    } else if (!listAfIds.isEmpty()) {
                        // 更新前が存在せず更新後が存在する場合、すべての顔特徴量特定条件を登録する。
                        fChange = true;
                        // Here idNum equals afList.size(), so rows are taken by index and every
                        // slot of the array is filled before registration.
                        int idNum = listAfIds.size();
                        FaceVerifyParameter[] verifyParamArray = new FaceVerifyParameter[idNum];
                        for (int i = 0; i < idNum; i++) {
                            Map<String, String> mapRow = afList.get(i);
                            String rtAlarmMatchingInfoID = mapRow.get("rt_alarm_matching_info_id");
                            String userId = mapRow.get("user_id");
                            String thumbnailFilePath = mapRow.get("thumbnail_file_path");
                            String rightX = mapRow.get("right_eye_x_position");
                            String rightY = mapRow.get("right_eye_y_position");
                            String leftX = mapRow.get("left_eye_x_position");
                            String leftY = mapRow.get("left_eye_y_position");
                            String lipX = mapRow.get("center_upper_lip_x_position");
                            String lipY = mapRow.get("center_upper_lip_y_position");
                            // 顔枠矩形の取得
                            FaceFrameRect faceFrameRect = null;
                            // Same parsing rule as in the diff branch: exactly four integer fields
                            // give a rectangle, and anything else leaves it null.
                            String tempFace_str = mapRow.get("face_frame_rect");
                            if ( null!=tempFace_str && !tempFace_str.isEmpty()){
                                String tmpFaceArray[] = tempFace_str.split(",");
                                if ( tmpFaceArray.length==4) {
                                    faceFrameRect = new FaceFrameRect(Integer.parseInt(tmpFaceArray[0]),
                                    Integer.parseInt(tmpFaceArray[1]),
                                    Integer.parseInt(tmpFaceArray[2]),
                                    Integer.parseInt(tmpFaceArray[3]));
                                }
                            }

                            // 目・口位置は使用せず、顔枠矩形で登録する
                            rightX = "";
                            // As in the diff branch, the emptied rightX sends every row through
                            // the face-frame constructor.
                            if(null==rightX || rightX.isEmpty() || null==rightY || rightY.isEmpty()
                                || null==leftX || leftX.isEmpty()|| null==leftY || leftY.isEmpty()
                                || null==lipX || null==lipY) {
                                logger.logWrite("0092", "varifyParamArray[i] = FaceVerifyParaneter()");
                                verifyParamArray[i] = new FaceVerifyParameter(
                                    rtAlarmMatchingInfoID,
                                    Short.parseShort(userId),
                                    thumbnailFilePath,
                                    faceFrameRect);
                            }else {
                                verifyParamArray[i] = new FaceVerifyParameter(
                                    rtAlarmMatchingInfoID,
                                    Short.parseShort(userId),
                                    thumbnailFilePath,
                                    new EyeLocation(
                                        0,
                                        0,
                                        Integer.parseInt(rightX),
                                        Integer.parseInt(rightY),
                                        Integer.parseInt(leftX),
                                        Integer.parseInt(leftY),
                                        Integer.parseInt(lipX),
                                        Integer.parseInt(lipY),
                                        0,
                                        0,
                                        null),
                                    faceFrameRect);
                            }
                        }
                        // All current rows go through the batching, so a large first list is
                        // registered in chunks with pauses between them.
                        registerFVandSleep(verifyParamArray);
                    }

                    // When nothing was deleted or registered, each current row takes isMaskFace
                    // from the first previous row with the same user_id and thumbnail_file_path,
                    // with no file check. A row without such a match gets no isMaskFace entry at
                    // all.
                    if (fChange == false) {
                        for (Map<String, String> mapRow : afList) {
                            try {
                                String userId = mapRow.get("user_id");
                                String thumbnailFilePath = mapRow.get("thumbnail_file_path");
                                for (Map<String, String> mapbefRow : befList) {
                                    // A null user_id or thumbnail path in the current row throws
                                    // inside equals, which ends the search for that row without
                                    // setting the flag.
                                    try {
                                        String buserId = mapbefRow.get("user_id");
                                        String bthumbnailFilePath = mapbefRow.get("thumbnail_file_path");
                                        String bIsMask = mapbefRow.get("isMaskFace");
                                        if (userId.equals(buserId) &&
                                                thumbnailFilePath.equals(bthumbnailFilePath)) {
                                            if (mapRow.containsKey("isMaskFace")) {
                                                // Either branch leaves the row holding the previous
                                                // value, which is null if the previous row had no
                                                // flag.
                                                mapRow.replace("isMaskFace",bIsMask);
                                            } else {
                                                mapRow.put("isMaskFace", bIsMask);
                                            }
                                            logger.logWrite("0057","## Update: userId="+userId+" IsMask="+bIsMask);
                                            break;
                                        }
                                    } catch (Exception ex) {
                                        break;
                                    }
                                } 
                            } catch (Exception ex) {
                                // Failures outside the inner search fall back to "0" for this row.
                                logger.logWrite("0057","## Error:"+ex);
                                String bIsMask = "0";
                                if (mapRow.containsKey("isMaskFace")) {
                                    mapRow.replace("isMaskFace",bIsMask);
                                } else {
                                    mapRow.put("isMaskFace", bIsMask);
                                }
                            }
                        }

                    } else {

                        // After any change, the flag is recomputed for every current row from
                        // whether its .inf file exists.
                        checkAndSetMaskFace(afList);
                    }
                    // The same copy-or-recompute rule is applied to isLwqFace, using the previous
                    // rows' isLwqFace values or the .lwq files.
                    if (fChange == false) {
                        for (Map<String, String> mapRow : afList) {
                            try {
                                String userId = mapRow.get("user_id");
                                String thumbnailFilePath = mapRow.get("thumbnail_file_path");
                                for (Map<String, String> mapbefRow : befList) {
                                    try {
                                        String buserId = mapbefRow.get("user_id");
                                        String bthumbnailFilePath = mapbefRow.get("thumbnail_file_path");
                                        String bIsLwqFace = mapbefRow.get("isLwqFace");
                                        if (userId.equals(buserId) &&
                                                thumbnailFilePath.equals(bthumbnailFilePath)) {
                                            if (mapRow.containsKey("isLwqFace")) {
                                                mapRow.replace("isLwqFace",bIsLwqFace);
                                            } else {
                                                mapRow.put("isLwqFace", bIsLwqFace);
                                            }
                                            logger.logWrite("0057","## Update: userId="+userId+" isLwqFace="+bIsLwqFace);
                                            break;
                                        }
                                    } catch (Exception ex) {
                                        break;
                                    }
                                } 
                            } catch (Exception ex) {
                                logger.logWrite("0057","## Error:"+ex);
                                String bIsLwqFace = "0";
                                if (mapRow.containsKey("isLwqFace")) {
                                    mapRow.replace("isLwqFace",bIsLwqFace);
                                } else {
                                    mapRow.put("isLwqFace", bIsLwqFace);
                                }
                            }
                        }

                    } else {

                        checkAndSetLwqFace(afList);
                    }
    
                    // 更新後リアルタイムアラーム情報と人物ごとの閾値をbtxに書き込む。
                    btxListLock.lock();
                    // The new rows, now carrying both flags, become the snapshot the next run
                    // diffs against. They are written together with the thresholds while
                    // btxListLock is held, so a reader taking the same lock sees both from the
                    // same run.
                    bctx.set("bef_rt_alarm_info", afList);
                    bctx.set("threshold_per_person", mapThreshold);
                    btxListLock.unlock();

                    // 更新前リアルタイムアラームマッチング情報をクリアする
                    if (befList != null) {
                        // befList is the previous snapshot object. bef_rt_alarm_info now refers to
                        // afList, so emptying the old list does not touch the stored snapshot.
                        befList.clear();
                    }
                } catch (Throwable ex) {
                    // Failures from parsing or from the flag steps end the run here.
                    // bef_rt_alarm_info keeps its old value unless the writes above completed, so
                    // the next run diffs against the same snapshot again.
                    logger.logWrite("0054", ex);
                    return;
                } finally {
                    listBefIds.clear();
                    listBefInfos.clear();
                    listAfIds.clear();
                    listAfInfos.clear();

                    // A failed tryLock returned before the try, so isLocked is true by this point;
                    // the check keeps unlock from running without ownership.
                    if (isLocked) {
                        lock.unlock();
                    }
                    logger.logWrite("0002");
                }

            }

            // Splits the array into batches of faceFeatureGenerateTheNumberOfPerTask and calls
            // registerFV for each, sleeping between batches but not after the last. Example: 5
            // parameters with a batch size of 2 are sent at indexes 1, 3 and 4, in batches of 2, 2
            // and 1, with two sleeps. A batch size of 0 or less sends one parameter per batch, and
            // an empty array makes no call.
            private void registerFVandSleep(FaceVerifyParameter[] verifyParamArray) {
                // 顔特徴量特定
                int faceFeatureGenerateTheNumberOfPerTask = Integer.parseInt((String) bctx.get("faceFeatureGenerateTheNumberOfPerTask"));
                int faceVerifierRegistrationSleep = (Integer) bctx.get("key_face_verifier_registration_sleep");
                int sizeBetweenEyes = (Integer) bctx.get("key_face_verifier_size_between_eyes");
            
                List<FaceVerifyParameter> tmpList = new ArrayList<FaceVerifyParameter>();
                int index = 0;
                for (FaceVerifyParameter elm : verifyParamArray) {
                    // １件ずつ、眼間距離を設定ファイルの値で上書きする
                    elm.setSizeBetweenEyes(sizeBetweenEyes);
                    elm.setSaveFaceInfo(isMasterPC);
                    tmpList.add(elm);
                    //パラメータ数の指定数比較でバッチ処理を行う
                    boolean isLastElement = (index < ( verifyParamArray.length - 1)) ? false : true ;
                    if ( tmpList.size() >= faceFeatureGenerateTheNumberOfPerTask || isLastElement ) {
                        FaceVerifyParameter[] tmpArray = tmpList.toArray(new FaceVerifyParameter[0]);
                        registerFV( tmpArray) ;
                        tmpList.clear();
                        if ( !isLastElement) { // 最後はスリープ不要
                            try {
                                logger.logWrite("0056","顔画像登録処理スリープ実行：スリープ時間＝" + faceVerifierRegistrationSleep+"(msec), 処理件数＝"+faceFeatureGenerateTheNumberOfPerTask+"(件)");
                                // An interrupt during the pause is swallowed, and the next batch
                                // starts at once.
                                Thread.sleep(faceVerifierRegistrationSleep);
                            } catch (InterruptedException ie) {
                            //noop
                            }
                        }
                    }
                    index++;
                }

            }

            // Makes up to two attempts to register one batch under RT_ALARM with the FaceVerifier
            // stored in bctx. Success, FVOperationException and JNIException each end the method
            // after one call; only an InterruptedException or another Exception leads to the
            // second attempt. A second interruption also records error data 006E, 21 and 05
            // through SetErrorManager. No outcome is returned to the caller.
            private void registerFV(FaceVerifyParameter[] verifyParamArray) {
                // 顔特徴量特定
                FaceVerifier verifier = (FaceVerifier) bctx.get("key_face_feature_core");

                for (int i = 0; i < 2; i++) {
                    // 顔特徴量特定リストの表示

                    StringBuffer sb = new StringBuffer();
                    // The ID list is rebuilt on each attempt. Removing the trailing comma needs at
                    // least one element, which both callers guarantee because batches are never
                    // empty.
                    for (FaceVerifyParameter row : verifyParamArray) {
                        sb.append(row.getRtAlarmMatchingInfoID());
                        sb.append(",");
                    }
                    sb.deleteCharAt(sb.length()-1);
                    logger.logWrite("0056","顔画像登録対象データ件数："+ verifyParamArray.length +"件");
                    logger.logWrite("0056","顔画像登録対象："+ sb.toString());

                    try {
                        logger.logWrite("0056","call registerFV");
                        verifier.registerFV("RT_ALARM", verifyParamArray);
                        logger.logWrite("0056","顔画像登録に成功しました。");
                        return;
                    } catch (FVOperationException fvoe) {
                        logger.logWrite("006D", fvoe);

                       // When present, the detail list names each failed ID with its function and
                       // error code. The batch is not retried, whatever part of it failed.
                       List<ExceptionDetailedInfo> ditail = fvoe.getDetail();
                       // エラーの詳細情報をログ出しして跡調査ができるようにする
                       if (ditail !=null) {
                           logger.logWrite("0056","顔画像登録失敗データ件数："+ ditail.size()+"件");
                            for (ExceptionDetailedInfo di : ditail){
                                logger.logWrite("0243", di.getRtAlarmMatchingInfoID());
                                logger.logWrite("0055", di.getFunction());
                                logger.logWrite("0055", di.getErrorCD());
                            }
                        }
                        return;
                    } catch (JNIException jnie) {
                        logger.logWrite("006E", jnie);
                        return;
                    } catch (InterruptedException ie) {
                        // The first interruption is only logged and the loop tries again; the
                        // second also records the error through SetErrorManager.
                        if (i == 0) {
                            logger.logWrite("006E", ie);
                        } else {
                            SetErrorManager.setErrorData(
                                bctx,
                                "006E",
                                "21",
                                "05");
                            logger.logWrite("006E", ie);
                        }
                    } catch (Exception e) {
                        logger.logWrite("006E", e);
                    }
                }

            }


            // Removes the given IDs from RT_ALARM with the same two-attempt rule as registerFV.
            // Verifier and JNI errors end the method after one call, an interruption or other
            // exception leads to one retry, and a second interruption records the same error data.
            private void deleteFV(FaceVerifyParameter[] verifyParamArray) {
                FaceVerifier verifier = (FaceVerifier) bctx.get("key_face_feature_core");
                for (int i = 0; i < 2; i++) {
                    try {
                        logger.logWrite("0056","call deleteFV");
                        verifier.deleteFV("RT_ALARM", verifyParamArray);
                        return;
                    } catch (FVOperationException fvoe) {
                        logger.logWrite("006E", fvoe);

                        // Each ID the verifier reports as failed is logged under 0243, and no
                        // retry follows.
                        List<ExceptionDetailedInfo> ditail = fvoe.getDetail();
                        // エラーの詳細情報をログ出しして跡調査ができるようにする
                        for (ExceptionDetailedInfo di : ditail){
                            logger.logWrite("0243", di.getRtAlarmMatchingInfoID());
                        }
                        return;
                    } catch (JNIException jnie) {
                        logger.logWrite("006E", jnie);
                        return;
                    } catch (InterruptedException ie) {
                        if (i == 0) {
                            logger.logWrite("006E", ie);
                        } else {
                            SetErrorManager.setErrorData(
                                bctx,
                                "006E",
                                "21",
                                "05");
                            logger.logWrite("006E", ie);
                        }
                    } catch (Exception e) {
                            logger.logWrite("006E", e);
                    }
                }
            }
        }, delay, interval);
    }

    /**
     * Sets isMaskFace to "1" when a file named FV, then the user ID zero-padded to seven digits,
     * then .inf, exists in directoryToSaveFvFile, and to "0" otherwise. Example: user_id 42 with
     * directory /data checks /data/FV0000042.inf. A user_id that is not an integer is caught and
     * gets "0", so every row ends with the key present.
     */
    private void checkAndSetMaskFace(List<Map<String, String>> lstRtAlarm) {
        logger.logWrite("0057","## Check mask face ...");
        String infFilePath = (String) this.bctx.getBatchConfig().getProperties().get("directoryToSaveFvFile");

        for (Map<String, String> mapRtAlarm : lstRtAlarm) {
            try {

                // %07d pads shorter IDs with zeros; an ID with more than seven digits is written
                // in full.
                int userID = Integer.parseInt(mapRtAlarm.get("user_id"));
                logger.logWrite("0057","## userID="+userID);

                String fileName = "";
                fileName = "FV" + String.format("%07d",userID) + ".inf";

                fileName = infFilePath + "/" + fileName;
                logger.logWrite("0057","## infFilePath="+fileName);

                String isMask = "0";

                File file = new File(fileName);

                if (file.exists()) {
                    isMask = "1";
                }

                // Either branch leaves the key mapped to isMask; the only difference is the log
                // line.
                if (mapRtAlarm.containsKey("isMaskFace")) {
                    mapRtAlarm.replace("isMaskFace",isMask);
                    logger.logWrite("0057","## mapRtAlarm.replace(\"isMaskFace\","+isMask+")");

                } else {
                        mapRtAlarm.put("isMaskFace", isMask);
                    logger.logWrite("0057","## mapRtAlarm.put(\"isMaskFace\","+isMask+")");
                }
            } catch (Exception ex) {
                logger.logWrite("0057","## Error:"+ex);
                String isMask = "0";
                if (mapRtAlarm.containsKey("isMaskFace")) {
                    mapRtAlarm.replace("isMaskFace",isMask);
                } else {
                        mapRtAlarm.put("isMaskFace", isMask);
                }
            }

        }
    }

    // 低品質顔ファイルの有無を判定する
    private void checkAndSetLwqFace(List<Map<String, String>> lstRtAlarm) {
        // Same rule as checkAndSetMaskFace, using the .lwq extension and the isLwqFace key. For
        // example, user_id 7 checks FV0000007.lwq and gets "1" if the file is present, or "0" if
        // it is absent or on any error.
        logger.logWrite("0057","## Check low quality face ...");
        String infFilePath = (String) this.bctx.getBatchConfig().getProperties().get("directoryToSaveFvFile");
        for (Map<String, String> mapRtAlarm : lstRtAlarm) {
            try {
                int userID = Integer.parseInt(mapRtAlarm.get("user_id"));
                logger.logWrite("0057","## userID="+userID);
                String fileName = "";
                fileName = "FV" + String.format("%07d",userID) + ".lwq";
                fileName = infFilePath + "/" + fileName;
                logger.logWrite("0057","## lwqFilePath="+fileName);
                String isLwqFace = "0";
                File file = new File(fileName);
                if (file.exists()) {
                    isLwqFace = "1";
                }
                if (mapRtAlarm.containsKey("isLwqFace")) {
                    mapRtAlarm.replace("isLwqFace",isLwqFace);
                    logger.logWrite("0057","## mapRtAlarm.replace(\"isLwqFace\","+isLwqFace+")");
                } else {
                    mapRtAlarm.put("isLwqFace", isLwqFace);
                    logger.logWrite("0057","## mapRtAlarm.put(\"isLwqFace\","+isLwqFace+")");
                }
            } catch (Exception ex) {
                logger.logWrite("0057","## Error:"+ex);
                String isLwqFace = "0";
                if (mapRtAlarm.containsKey("isLwqFace")) {
                    mapRtAlarm.replace("isLwqFace",isLwqFace);
                } else {
                    mapRtAlarm.put("isLwqFace", isLwqFace);
                }
            }
        }
        logger.logWrite("0057","## Check low quality face done.");
    }
}
