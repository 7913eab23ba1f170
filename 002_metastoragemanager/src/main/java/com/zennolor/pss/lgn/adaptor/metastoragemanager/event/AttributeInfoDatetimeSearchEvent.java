/*
 * Answers a search request for attribute records sorted by date and time, one request at a time.
 * Under a lock that is tried without waiting, it parses the JSON request body into a condition map
 * and runs a camera-number lookup thread to completion. It adds the returned camera IDs to that
 * map as "camera_id_list" and runs a datetime-sorted search thread with a bounded wait. It then
 * turns the rows and counts into a JSON body. The lock, the object mapper, the logger and the
 * request come from the superclass, and the lookup must finish before the search because the
 * search consumes its IDs.
 */
package com.zennolor.pss.lgn.adaptor.metastoragemanager.event;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.zennolor.psn.ffss.logger.Logger;
import com.zennolor.pss.common.lgn.adaptor.manager.event.XErrorCode;
import com.zennolor.pss.common.lgn.mddb.def.SortType;
import com.zennolor.pss.lgn.adaptor.metastoragemanager.event.thread.CameraNoSearchThread;
import com.zennolor.pss.lgn.adaptor.metastoragemanager.event.thread.RDBSearchThread;
import com.zennolor.pss.tcpip.DataTransmissionException;
import com.zennolor.pss.tcpip.http.HttpRequest;
import com.zennolor.pss.tcpip.http.HttpResponse;
import com.zennolor.pss.tcpip.http.body.StringBody;
import com.zennolor.pss.tcpip.http.constant.HttpStatusCode;
import com.zennolor.pss.tcpip.http.constant.MediaType;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/****************************************************************************************
 * RDB一覧取得
 * (datetimeSort : 日時ソート)
 * (1) X-MDDB-SESSION-IDヘッダ文字列の取得
 * (2) ロック確認
 *   ロック取得OK:(3)へ
 *   ロック取得NG:BUSSYでレスポンスを返す。
 * (3) リクエストのbodyフィールドから送信されてきたJSONデータをmapに変換する
 * (4) RDBAdaptorへCameraNoリクエストを送信
 *   RDBAdaptor応答:(5)へ
 *   RDBAdaptorからエラー:NGでレスポンスを返す。
 * (5) (3)のリクエストデータにCameraIDの一覧を追加する
 * (6) RDBへ日時ソートでリクエストを送信する
 *   1件以上の結果: 正常応答
 *   結果なし: 正常応答
 * (?) ロック解放
 * (8) 正常応答を返す。
 ****************************************************************************************/
public class AttributeInfoDatetimeSearchEvent extends MetastorageManagerEvent {

    public AttributeInfoDatetimeSearchEvent() throws DataTransmissionException {
        super();
    }

    /**
     * Unchecked casts are needed because readValue with Map.class yields a raw Map and both
     * threads return their results as Object.
     */
    @SuppressWarnings("unchecked")
    @Override
    public HttpResponse execute(HttpRequest<?> request) throws DataTransmissionException {

        // (1) X-MDDB-SESSION-IDヘッダ文字列の取得        
        long mID = ((Logger) this.logger).startPerformanceMeasurement();
        // The measurement ID doubles as the start time, and both are passed to the end call.
        long startTime = mID;
        HttpResponse response = null;
        // The session ID is read from the inherited request field, not from the parameter, and is
        // echoed back on the responses built here.
        String mddb_session_id = this.request.getHeader().getHeaderValue("X-Mddb-Session-Id");

        // (2) ロック確認
        try {
            // A zero-wait tryLock returns at once, so a request that arrives while another is
            // running gets a BUSSY response instead of queueing.
            if (this.lock.tryLock(0L, TimeUnit.MILLISECONDS)) {

                RDBSearchThread rdbSearchThread = null;
                try {
                    Map<String, Object> rdbConditionMetadata = null;
                    // (3) リクエストのbodyフィールドから送信されてきたJSONデータをmapに変換する
                    try {
                        // If the body is not valid JSON, the handler returns NG with
                        // JSON_PARSE_ERROR, and the finally block still releases the lock.
                        rdbConditionMetadata =
                                om.readValue((String) this.request.getBody().getContent(), Map.class);

                    } catch (IOException e) {
                        logger.logWrite("0091", e);
                        return new NullBodyResponse(defaultCharset, XStatus.NG, mddb_session_id, XErrorCode.JSON_PARSE_ERROR);
                    }

                    // (4) RDBAdaptorへCameraNoリクエストを送信
                    CameraNoSearchThread cameraNoSearchThread = new CameraNoSearchThread(MANAGER, PUBLISHER, rdbConditionMetadata);
                    cameraNoSearchThread.start(); // RDB
                    // This join has no timeout, so the handler waits for the lookup to finish,
                    // because the search condition depends on its camera numbers.
                    cameraNoSearchThread.join();

                    int[] cameraNoArray = null;
                    // The list starts empty, so when the lookup returns no numbers, an empty
                    // camera_id_list is still sent to the search.
                    List<Integer> cameraIDList = new ArrayList<Integer>();
                    Map<String, String> cameraIDGUIDRelation = null;
                    try {
                        // A failure inside the lookup thread surfaces here as an
                        // ExecutionException and becomes NG with RDB_ERROR.
                        cameraNoArray = (int[]) cameraNoSearchThread.getResult();
                        cameraIDGUIDRelation = cameraNoSearchThread.getCameraIDGUIDRelation();
                    } catch (ExecutionException e) {
                        logger.logWrite("0091", e);
                        return new NullBodyResponse(defaultCharset, XStatus.NG, mddb_session_id, XErrorCode.RDB_ERROR);
                    }
                    // (5) 検索条件にCameraIDの一覧を追加する
                    if (cameraNoArray.length > 0) {
                        for (int cameraID : cameraNoArray) {
                            cameraIDList.add(new Integer(cameraID));
                        }
                    }
                    // This mutates the parsed map, which later also goes to objectsToJson; for
                    // example, lookup numbers {3, 7} give camera_id_list [3, 7].
                    rdbConditionMetadata.put("camera_id_list", cameraIDList);

                    // (6) RDBへリクエストを送信する
                    // JSONデータのリクエストをRDBAdaptorへ送信する

                    rdbSearchThread = new RDBSearchThread(MANAGER, PUBLISHER, rdbConditionMetadata, null, SortType.BY_DATETIME);
                    rdbSearchThread.start(); // RDB
                    // This join waits at most THREAD_TIME_OUT milliseconds, and getResult is
                    // called afterwards whether or not the thread has finished.
                    rdbSearchThread.join(THREAD_TIME_OUT);

                    List<Map<String, String>> rdbResults = null;
                    List<Map<String, String>> countResults = null;
                    try {
                        rdbResults = (List<Map<String, String>>) rdbSearchThread.getResult();
                        // Count results are fetched separately from the rows and are needed only
                        // when rows exist.
                        countResults = rdbSearchThread.getCountResults();
                    } catch (ExecutionException e) {
                        logger.logWrite("0091", e);
                        return new NullBodyResponse(defaultCharset, XStatus.NG, mddb_session_id, XErrorCode.RDB_ERROR);
                    }

                    // (?) オブジェクトをレスポンスBODY用のJSONに変換
                    String resultJSON = null;
                    // An empty result is not an error: noDataToJson builds the body, and the
                    // response still carries X-Status OK.
                    if (rdbResults.isEmpty()) {
                        // RDBの結果なし
                        try {
                            resultJSON = noDataToJson();
                        } catch (JsonProcessingException e) {
                            logger.logWrite("0091", e);
                            return new NullBodyResponse(defaultCharset, XStatus.NG, mddb_session_id, XErrorCode.JSON_PARSE_ERROR);
                        }
                    } else {
                        try {
                            // When rows exist but no counts came back, the handler answers NG with
                            // RDB_ERROR instead of building a partial body.
                            if(countResults != null && !countResults.isEmpty()) {
                                resultJSON = objectsToJson(rdbConditionMetadata, cameraIDGUIDRelation, rdbResults, countResults);
                            } else {
                                return new NullBodyResponse(defaultCharset, XStatus.NG, mddb_session_id, XErrorCode.RDB_ERROR);
                            }
                        } catch (JsonProcessingException e) {
                            logger.logWrite("0091", e);
                            return new NullBodyResponse(defaultCharset, XStatus.NG, mddb_session_id, XErrorCode.JSON_PARSE_ERROR);
                        }
                    }
                    StringBody stringBody = new StringBody(defaultCharset);
                    stringBody.setContent(resultJSON);
                    response = new HttpResponse(defaultCharset, HttpStatusCode.OK);
                    // A successful response carries the session ID, X-Status OK and a JSON content
                    // type around the serialized result.
                    response.getHeader().add("X-Mddb-Session-Id", mddb_session_id);
                    response.getHeader().add("X-Status", XStatus.OK.realName());
                    response.getHeader().setContentType(MediaType.APPLICATION_JSON, Charset.forName("utf-8"));
                    response.setBody(stringBody);

                } catch (InterruptedException e) {
                    logger.logWrite("ERROR", e);
                    // An interrupt during either join ends the request with a body-less response
                    // that carries the session ID.
                    return new NullBodyResponse(defaultCharset, XStatus.OK, mddb_session_id);
                } catch (Exception e) {
                    logger.logWrite("ERROR", e);
                    // Any other exception leaves the response null, which the dispatcher answers
                    // with 500 and X-Status NG; the performance measurement end below still runs.
                    response = null;
                } finally {
                    // The unlock sits in finally, so the lock is released on every path once
                    // tryLock has succeeded, including the early returns above.
                    this.lock.unlock();
                }
            } else {
                // ロック取得出来なかった場合=処理中の場合
                response = new NullBodyResponse(defaultCharset, XStatus.BUSSY, mddb_session_id);
            }

        } catch (InterruptedException e) {
            // This outer catch covers an interrupt raised by tryLock itself, before the lock is
            // held, so nothing is unlocked here.
            logger.logWrite("0091", e);
            response = new NullBodyResponse(defaultCharset, XStatus.NG, mddb_session_id);
        }

        // 性能計測の終了
        ((Logger) this.logger).endPerformanceMeasurement(mID, startTime, null);

        // The response is null only when the generic Exception branch ran; the other paths return
        // early or set a response.
        return response;
    }

}
