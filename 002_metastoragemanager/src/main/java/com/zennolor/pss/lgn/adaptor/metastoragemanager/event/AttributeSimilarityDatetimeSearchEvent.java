/*
 * Serves one search request that narrows candidate objects through relational lookups and then,
 * when image conditions are given, through similarity searches over every MDDB instance. Under a
 * non-blocking lock it parses the JSON body into a content map, runs the camera, instance and RDB
 * lookups one after another, and adds each lookup's output to that map so later threads read it.
 * Front searches (continue_flag "0") first check whether the oldest matching object predates an
 * instance's data. With image conditions it locates eyes in thumbnails, opens one MDDB session per
 * instance, runs the per-instance searches in parallel, merges and sorts their scenes and writes
 * the JSON reply. Each reply built here carries an X-Status header; the finally block deletes
 * thumbnails and releases the lock, and opened sessions are cancelled when the search is
 * interrupted or fails.
 */
package com.zennolor.pss.lgn.adaptor.metastoragemanager.event;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.zennolor.psn.common.ffss.util.EyeLocationException;
import com.zennolor.psn.common.ffss.util.JNIException;
import com.zennolor.psn.ffss.jni.EyeLocation;
import com.zennolor.psn.ffss.logger.Logger;
import com.zennolor.pss.common.lgn.adaptor.manager.event.XErrorCode;
import com.zennolor.pss.common.lgn.adaptor.manager.metadbhandler.MetaDBConnectionParameter;
import com.zennolor.pss.common.lgn.adaptor.manager.metadbhandler.MetaDBHandlerException;
import com.zennolor.pss.common.lgn.adaptor.manager.metadbhandler.MetaDBQueryResult;
import com.zennolor.pss.common.lgn.adaptor.manager.metadbhandler.mddb.MDDBParameterKey;
import com.zennolor.pss.common.lgn.adaptor.manager.util.MddbInfoSearchThread;
import com.zennolor.pss.common.lgn.mddb.def.MDDBSearchMethod;
import com.zennolor.pss.common.lgn.mddb.result.ResultData;
import com.zennolor.pss.common.lgn.mddb.result.SceneData;
import com.zennolor.pss.lgn.adaptor.metastoragemanager.event.thread.CameraNoSearchThread;
import com.zennolor.pss.lgn.adaptor.metastoragemanager.event.thread.MDDBSearchByIDListThread;
import com.zennolor.pss.lgn.adaptor.metastoragemanager.event.thread.RDBSearchThread;
import com.zennolor.pss.tcpip.DataTransmissionException;
import com.zennolor.pss.tcpip.http.HttpRequest;
import com.zennolor.pss.tcpip.http.HttpResponse;
import com.zennolor.pss.tcpip.http.body.StringBody;
import com.zennolor.pss.tcpip.http.constant.HttpStatusCode;
import com.zennolor.pss.tcpip.http.constant.MediaType;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class AttributeSimilarityDatetimeSearchEvent extends MetastorageManagerEvent {

    /**
     * constructor
     *
     * @throws DataTransmissionException
     */
    public AttributeSimilarityDatetimeSearchEvent() throws DataTransmissionException {
        super();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.zennolor.pss.common.lgn.adaptor.manager.event.ManagerEvent#
     * execute(com.zennolor.pss.tcpip.http.HttpRequest)
     */
    @Override
    public HttpResponse execute(HttpRequest<?> request_execute) throws DataTransmissionException {
        // Starts a timing measurement. Only paths that leave the try without returning (the full
        // result, BUSSY and outer exceptions) reach the matching end call before the final return;
        // every early return skips it.
        long mID = ((Logger) logger).startPerformanceMeasurement();
        // The session id is echoed back in the X-Mddb-Session-Id header of the responses built
        // below.
        String xMddbSessionId = request.getHeader().getHeaderValue("X-Mddb-Session-Id");
        HttpResponse response = null;

        /** Varibles and Instances for MetaDB connection **/
        MetaDBConnectionParameter connectionParameter;
        // One connection parameter object is reused for every MDDB instance. After the loop it
        // holds the last instance's path, id and config file. The cancel path below uses the
        // values recorded for each opened session.
        connectionParameter = new MetaDBConnectionParameter();
        /** MetaDB-Type is fixed to "mddb". **/
        connectionParameter.setMetaType("mddb");
        try {
            // A zero wait means a second concurrent request is not queued but answered at once
            // with BUSSY; once acquired, the lock is released in the inner finally.
            if (lock.tryLock(0, TimeUnit.MILLISECONDS)) {
                /** Variables for search **/
                Path thumbnailFilePath1 = null;
                Path thumbnailFilePath2 = null;
                // Becomes true once the first MDDB session has been opened; the interrupt and
                // exception handlers cancel sessions only when it is set.
                boolean isDoneMDDBSearch = false;
                MDDBSearchByIDListThread[] mddbSearchThread = null;
                RDBSearchThread rdbSearchThread = null;
                String mddbSessionId = null;
                // Each entry is {session id, mddb path, instance id, config file path}, in that
                // order, one per session opened by retrieveXML.
                List<String[]> openedMDDBSessions = new ArrayList<String[]>();

                // These three values are set per MDDB instance inside the search loop. They are
                // recorded with each opened session so the interrupt and exception handlers can
                // cancel every opened session.
                String configFilePath = null; // Get the config file path is "MSM00005" AND Using FOR delete session cancel process.
                String mddbInstanceId = null; // Get the instance id is "MSM00005" AND Using FOR delete session cancel process.
                String mddbPath = null; // Get the index file path is "MSM00005" AND Using FOR delete session cancel process.
                // Scenes gathered from all instance threads; it stays empty when no image
                // condition is given.
                List<SceneData> allDatas = new ArrayList<SceneData>();
                try {
                    Map<String, Object> content = null;
                    /** Convert JSON strings to classes. **/
                    try {
                        // A body that fails to parse yields NG with JSON_PARSE_ERROR before any
                        // lookup runs.
                        content = om.readValue((String) request.getBody().getContent(), Map.class);
                    } catch (IOException e) {
                        logger.logWrite("0091", e);
                        return new NullBodyResponse(defaultCharset, XStatus.NG, xMddbSessionId, XErrorCode.JSON_PARSE_ERROR);
                    }

                    String continue_flag = (String) content.get("continue_flag");
                    // A missing or empty flag defaults to "1", so only an explicit "0" selects the
                    // front-search staleness check below.
                    if ((continue_flag == null || continue_flag.isEmpty())) {
                        continue_flag = "1";
                    }
                    logger.logWrite("0092", "continue_flag:" + continue_flag.toString());

                    // Any value other than "0" or "1" gets HTTP 200 with a JSON no-data body and
                    // status NG, instead of the NullBodyResponse used for other errors.
                    if (!(continue_flag.equals("0") || continue_flag.equals("1")) || continue_flag == null) {
                        /** Report to Status "NG" if continue_flag is invalid. **/
                        String jsonStr = null;
                        try {
                            jsonStr = noDataToJson();
                        } catch (JsonProcessingException e) {
                            logger.logWrite("0091", e);
                            return new NullBodyResponse(defaultCharset, XStatus.NG, xMddbSessionId, XErrorCode.JSON_PARSE_ERROR);
                        }
                        StringBody body = new StringBody(defaultCharset);
                        body.setContent(jsonStr);
                        response = new HttpResponse(defaultCharset, HttpStatusCode.OK);
                        response.getHeader().add("X-Mddb-Session-Id", xMddbSessionId);
                        response.getHeader().add("X-Status", XStatus.NG.realName());
                        response.getHeader().setContentType(MediaType.APPLICATION_JSON, Charset.forName("utf-8"));
                        response.setBody(body);
                        logger.logWrite("0092", "response:" + response.getHeader().getHeaderValue("X-Status") + " Status" + ":" + XStatus.NG.realName());
                        return response;
                    }


                    /*****************************************************************************************
                     * 1.Camera Search EXECUTE
                     *****************************************************************************************/
                    CameraNoSearchThread cameraNoSearchThread = new CameraNoSearchThread(MANAGER, PUBLISHER, content);
                    // Started and joined at once with no timeout, so the camera search finishes
                    // before anything else runs; the thread receives the content map itself.
                    cameraNoSearchThread.start();
                    cameraNoSearchThread.join(); // Camera Search THREAD END.

                    /*****************************************************************************************
                     * 2.Get Camera_No List(Execute Result)
                     *****************************************************************************************/
                    int[] cameraList = null;
                    List<Integer> resultCameraID = new ArrayList<Integer>();
                    Map<String, String> cameraIDGUIDRelation = null;
                    try {
                        // A failure inside the camera thread surfaces here as ExecutionException
                        // and ends the request with RDB_ERROR.
                        cameraList = cameraNoSearchThread.getResult();
                        cameraIDGUIDRelation = cameraNoSearchThread.getCameraIDGUIDRelation();
                    } catch (ExecutionException e) {
                        logger.logWrite("0091", e);
                        return new NullBodyResponse(defaultCharset, XStatus.NG, xMddbSessionId, XErrorCode.RDB_ERROR);
                    }
                    // An empty camera list still stores an empty camera_id_list, so the key is
                    // present for the later searches.
                    if (cameraList.length > 0) {
                        for (int d : cameraList) {
                            resultCameraID.add(new Integer(d));
                        }
                    }
                    // content is the same map handed to the camera thread and later passed to the
                    // RDB and MDDB threads, so this key is visible to them.
                    content.put("camera_id_list", resultCameraID);

                    /*****************************************************************************************
                     * 3.MddbInfoSearch THREAD START.
                     *
                     * Get the target INSTANCE information
                     *****************************************************************************************/

                    MddbInfoSearchThread mddbInfoSearchThread = new MddbInfoSearchThread("MSM00005", MANAGER, PUBLISHER);
                    // Also joined without a timeout; the result holds one map per MDDB instance,
                    // whose keys mddb_path, config_file_path, core_file_path, fv_model_path,
                    // mddb_instance_id and to_data_id_mem are read later in this class.
                    mddbInfoSearchThread.start();
                    mddbInfoSearchThread.join();

                    /*****************************************************************************************
                     * 4.Get MDDB_Path List(Execute Result)
                     *****************************************************************************************/
                    List<Map<String, String>> mddbInfoList = new ArrayList<Map<String, String>>();
                    try {
                        // Like the camera lookup, a failed instance lookup ends the request with
                        // RDB_ERROR.
                        mddbInfoList = mddbInfoSearchThread.getResult();
                    } catch (ExecutionException e) {
                        logger.logWrite("0091", e);
                        return new NullBodyResponse(defaultCharset, XStatus.NG, xMddbSessionId, XErrorCode.RDB_ERROR);
                    }
                    // With no instances there is nothing to search, so the request fails with
                    // RDB_ERROR rather than returning empty data.
                    if (mddbInfoList.isEmpty()) {
                        /*****************************************************************************************
                         * Report to Status "NG" if there is no MDDB_Path
                         *****************************************************************************************/
                        return new NullBodyResponse(defaultCharset, XStatus.NG, xMddbSessionId, XErrorCode.RDB_ERROR);
                    }

                    /*****************************************************************************************
                     * 6.Create MDDBSearch THREAD ARRAY.
                     *
                     * One thread per MDDB instance.
                     *****************************************************************************************/
                    mddbSearchThread = new MDDBSearchByIDListThread[mddbInfoList.size()];

                    /*****************************************************************************************
                     * 7.List Corresponding INSTANCE information
                     * Chceck path
                     *****************************************************************************************/
                    File targetPathFile = null;
                    // All three paths of every instance are checked before any session is opened,
                    // so a missing file on any instance fails the whole request with nothing to
                    // cancel. A null value makes the File constructor throw NullPointerException,
                    // which the general handler below catches.
                    for (Map<String, String> map : mddbInfoList) {
                        targetPathFile = new File(map.get("mddb_path"));
                        if (!targetPathFile.exists()) {
                            /*****************************************************************************************
                             * Report to Status "NG" if there is no MDDB_Path
                             *****************************************************************************************/
                            return new NullBodyResponse(defaultCharset, XStatus.NG, xMddbSessionId, XErrorCode.RDB_ERROR);
                        }
                        targetPathFile = new File(map.get("config_file_path"));
                        if (!targetPathFile.exists()) {
                            /*****************************************************************************************
                             * Report to Status "NG" if there is no Config_File_Path
                             *****************************************************************************************/
                            return new NullBodyResponse(defaultCharset, XStatus.NG, xMddbSessionId, XErrorCode.RDB_ERROR);
                        }
                        targetPathFile = new File(map.get("core_file_path"));
                        if (!targetPathFile.exists()) {
                            /*****************************************************************************************
                             * Report to Status "NG" if there is no Core_File_Path
                             *****************************************************************************************/
                            return new NullBodyResponse(defaultCharset, XStatus.NG, xMddbSessionId, XErrorCode.RDB_ERROR);
                        }

                    }

                    /*****************************************************************************************
                     * 8.SEARCH AND COLLECT DATA(Total search result No)
                     *
                     * search condition identifier "search_all_data":need.
                     *****************************************************************************************/
                    content.put("search_all_data", "");
                    rdbSearchThread = new RDBSearchThread(MANAGER, PUBLISHER, content);
                    rdbSearchThread.start();
                    // Waits at most THREAD_TIME_OUT for the RDB search before its results are
                    // read.
                    rdbSearchThread.join(THREAD_TIME_OUT);
                    /*****************************************************************************************
                     * 9.Get RDB_info Search Result and Count Result.
                     *****************************************************************************************/
                    List<Map<String, String>> rdbResult = null;
                    List<Map<String, String>> countRDBResult = null;
                    // The thread supplies both the matching rows and separate count rows; the
                    // count rows are checked and used only when the final JSON is built.
                    try {
                        rdbResult = rdbSearchThread.getResult();
                        countRDBResult = rdbSearchThread.getCountResults();
                    } catch (ExecutionException e) {
                        logger.logWrite("0091", e);
                        return new NullBodyResponse(defaultCharset, XStatus.NG, xMddbSessionId, XErrorCode.RDB_ERROR);
                    }
                    // No matching rows returns OK with a no-data body, so neither the staleness
                    // check nor any MDDB session is reached.
                    if (rdbResult.isEmpty()) {
                        /*****************************************************************************************
                         * 10. Report no data with Status "OK" if there is no RDB Data
                         *****************************************************************************************/
                        String jsonStr = null;
                        try {
                            jsonStr = noDataToJson();
                        } catch (JsonProcessingException e) {
                            logger.logWrite("0091", e);
                            return new NullBodyResponse(defaultCharset, XStatus.NG, xMddbSessionId, XErrorCode.JSON_PARSE_ERROR);
                        }
                        StringBody body = new StringBody(defaultCharset);
                        body.setContent(jsonStr);
                        response = new HttpResponse(defaultCharset, HttpStatusCode.OK);
                        response.getHeader().add("X-Mddb-Session-Id", xMddbSessionId);
                        response.getHeader().add("X-Status", XStatus.OK.realName());
                        response.getHeader().setContentType(MediaType.APPLICATION_JSON, Charset.forName("utf-8"));
                        response.setBody(body);
                        return response;
                    }
                    /*****************************************************************************************
                     * 11. Front Search. ("continue_flag":0)
                     *****************************************************************************************/
                    if (continue_flag.equals("0")) {
                        // objectIdCheck sorts its argument in place, so the copy keeps rdbResult
                        // in its original order for the object id list and the JSON output.
                        List<Map<String, String>> rdbResultCopy = new ArrayList<Map<String, String>>(rdbResult);
                        boolean noticeStatus = objectIdCheck(mddbInfoList, rdbResultCopy);
                        // true means the smallest matching object id is below some instance's
                        // to_data_id_mem; the reply is then a no-data body with status TIMELOSS
                        // instead of a search.
                        if (noticeStatus) {
                            /*****************************************************************************************
                             * 12. Report to Status "TIMELOSS" if MDDB is Old Data.
                             *****************************************************************************************/
                            String jsonStr = null;
                            try {
                                jsonStr = noDataToJson();
                            } catch (JsonProcessingException e) {
                                logger.logWrite("0091", e);
                                return new NullBodyResponse(defaultCharset, XStatus.NG, xMddbSessionId, XErrorCode.JSON_PARSE_ERROR);
                            }
                            StringBody body = new StringBody(defaultCharset);
                            body.setContent(jsonStr);
                            response = new HttpResponse(defaultCharset, HttpStatusCode.OK);
                            response.getHeader().add("X-Mddb-Session-Id", xMddbSessionId);
                            response.getHeader().add("X-Status", XStatus.TIMELOSS.realName());
                            response.getHeader().setContentType(MediaType.APPLICATION_JSON, Charset.forName("utf-8"));
                            response.setBody(body);
                            logger.logWrite("0092", "response:" + response.toString());
                            return response;
                        }
                    }
                    /*****************************************************************************************
                     * 13.Check Image Search condition for this flow or continue
                     *****************************************************************************************/
                    List<String> targetObjectIDList = new ArrayList<String>();
                    // Object ids are taken in RDB row order; every MDDB thread receives this same
                    // list to restrict its search.
                    for (Map<String, String> data : rdbResult) {
                        targetObjectIDList.add(data.get("object_id"));
                    }
                    // Create Instance as required
                    if (content.containsKey("img_cond_1") || content.containsKey("img_cond_2")) {
                        int threadCnt = 0;
                        EyeLocation eyeLocation1 = null;
                        EyeLocation eyeLocation2 = null;
                        try {
                            if (content.containsKey("img_cond_1")) {
                                // createPath builds a per-session thumbnail path for slot 1; the
                                // finally block deletes it on every exit, including the early
                                // returns.
                                thumbnailFilePath1 = createPath(xMddbSessionId, 1);
                                eyeLocation1 = getEyePosition(thumbnailFilePath1, content, 1);
                            }
                            // The key is written even when slot 1 has no condition, so
                            // feature_eyes_1 is then present with a null value; feature_eyes_2
                            // below behaves the same way.
                            content.put("feature_eyes_1", eyeLocation1);

                            if (content.containsKey("img_cond_2")) {
                                thumbnailFilePath2 = createPath(xMddbSessionId, 2);
                                eyeLocation2 = getEyePosition(thumbnailFilePath2, content, 2);
                            }
                            content.put("feature_eyes_2", eyeLocation2);
                        } catch (EyeLocationException e) {
                            logger.logWrite("0091", e);
                            return new NullBodyResponse(defaultCharset, XStatus.NG, xMddbSessionId, XErrorCode.EYE_LOCATE_ERROR);
                        } catch (JNIException e) {
                            logger.logWrite("0091", e);
                            return new NullBodyResponse(defaultCharset, XStatus.NG, xMddbSessionId, XErrorCode.MDDB_ERROR);
                        }

                        // Returns feature vectors grouped by core file path, looked up below with
                        // each instance's core_file_path.
                        Map<String, Map<String, byte[]>> coreFVMap = setFeatureCondition(content, thumbnailFilePath1, thumbnailFilePath2);

                        // Sessions are opened one at a time, and each instance's search thread
                        // starts right after its session exists, so earlier threads run while
                        // later sessions are still being opened.
                        for (Map<String, String> mddbInfo : mddbInfoList) {
                            String coreFilePath = null;
                            coreFilePath = mddbInfo.get("core_file_path");
                            String fvModelPath = mddbInfo.get("fv_model_path");

                            // Logs the native library search path, labelled with this instance's
                            // core file path.
                            logger.logWrite("0092", "System.getProperty(" + coreFilePath + "):" + System.getProperty("java.library.path"));

                            /**
                             * (Using For MDDB SESSION CANCEL PROCESS).Get AND Set the config file path is "MSM00005" from Table(mddb_info)
                             **/
                            configFilePath = mddbInfo.get("config_file_path");
                            mddbInstanceId = mddbInfo.get("mddb_instance_id");
                            mddbPath = mddbInfo.get("mddb_path");

                            /** Create and set the Parameter for the search method **/
                            Map<Object, Object> parameter = new HashMap<Object, Object>();
                            Map<String, byte[]> coreFV = coreFVMap.get(coreFilePath);

                            // retrieveMultiQuerySession asks the handler to open a session over
                            // this instance's index; its result data is the session id string cast
                            // below.
                            parameter.put(MDDBParameterKey.EXECUTE_METHOD, MDDBSearchMethod.retrieveMultiQuerySession);
                            parameter.put(MDDBParameterKey.INDEX_NAME, mddbPath);
                            parameter.put(MDDBParameterKey.CORE_FILE_PATH, coreFilePath);
                            MetaDBQueryResult searchResult = null;
                            try {
                                // The shared connection parameter is overwritten for each instance
                                // before the call. A cancel after the loop uses the values recorded
                                // for each session.
                                connectionParameter.setMddbPath(mddbPath);
                                connectionParameter.setMddbInstanceId(mddbInstanceId);
                                connectionParameter.setConfigFilePath(configFilePath);
                                searchResult = MANAGER.retrieveXML(connectionParameter, parameter);

                            } catch (MetaDBHandlerException e) {
                                // Sessions opened for earlier instances are cancelled before the
                                // NG reply so they are not left open.
                                logger.logWrite("0091", e);
                                cancelMDDBSessions(openedMDDBSessions, logger);
                                return new NullBodyResponse(defaultCharset, XStatus.NG, xMddbSessionId, XErrorCode.MDDB_ERROR);
                            }
                            // mddbSessionId keeps only the latest session. Every opened session is
                            // recorded for the catch blocks to cancel.
                            mddbSessionId = (String) searchResult.getResultData();
                            openedMDDBSessions.add(new String[] {mddbSessionId, mddbPath, mddbInstanceId, configFilePath});
                            // Every thread shares the same content map and targetObjectIDList, and
                            // gets its own session, paths and feature vector map for its instance.
                            mddbSearchThread[threadCnt] = new MDDBSearchByIDListThread(MANAGER, mddbSessionId, content,
                                    targetObjectIDList, configFilePath, mddbInstanceId, mddbPath, fvModelPath, coreFV);
                            mddbSearchThread[threadCnt].start();
                            threadCnt++;
                            // Set only after a session is recorded, so a retrieveXML failure on
                            // the first instance leaves it false; that catch cancels the recorded
                            // list directly.
                            isDoneMDDBSearch = true;
                        }

                        // THREADS END.
                        for (int i = 0; i < threadCnt; i++) {
                            // Joins run one after another, each waiting up to THREAD_TIME_OUT, so
                            // with three threads the total wait can reach three times that limit.
                            mddbSearchThread[i].join(THREAD_TIME_OUT);
                        }

                        // MddbSearchResult
                        ResultData mddbResultUnit = null;
                        // Results are appended in instance order; the first thread whose result
                        // throws ends the request with MDDB_ERROR.
                        for (int i = 0; i < threadCnt; i++) {
                            try {
                                mddbResultUnit = mddbSearchThread[i].getResult();
                                // Only non-empty scene lists are appended.
                                if (!mddbResultUnit.getSceneDataList().isEmpty()) {
                                    allDatas.addAll(mddbResultUnit.getSceneDataList());
                                }
                            } catch (ExecutionException e) {
                                logger.logWrite("0091", e);
                                return new NullBodyResponse(defaultCharset, XStatus.NG, xMddbSessionId, XErrorCode.MDDB_ERROR);
                            }
                        }

                        /*****************************************************************************************
                         * Report no data with Status "OK" if there is no MDDB Data.
                         *****************************************************************************************/
                        if (allDatas.isEmpty()) {
                            // No scene from any instance replies OK with a no-data body, before
                            // any sorting.
                            String jsonStr = null;
                            try {
                                jsonStr = noDataToJson();
                            } catch (JsonProcessingException e) {
                                logger.logWrite("0091", e);
                                return new NullBodyResponse(defaultCharset, XStatus.NG, xMddbSessionId, XErrorCode.JSON_PARSE_ERROR);
                            }
                            StringBody body = new StringBody(defaultCharset);
                            body.setContent(jsonStr);
                            response = new HttpResponse(defaultCharset, HttpStatusCode.OK);
                            response.getHeader().add("X-Mddb-Session-Id", xMddbSessionId);
                            response.getHeader().add("X-Status", XStatus.OK.realName());
                            response.getHeader().setContentType(MediaType.APPLICATION_JSON, Charset.forName("utf-8"));
                            response.setBody(body);
                            return response;
                        }
                    }

                    /*****************************************************************************************
                     * 14. Execute Result for This Search.
                     *****************************************************************************************/
                    if (!allDatas.isEmpty()) {
                        // Ordering comes from the sortSceneData comparator; it fixes the order of
                        // resultMap below and so the order in the JSON.
                        allDatas.sort((s1, s2) -> sortSceneData.applyAsInt(s1, s2));
                    }
                    List<SceneData> result = null;
                    // result is the same list object as allDatas.
                    result = allDatas;

                    /*****************************************************************************************
                     * 15.CREATE LIST AND MapOBJECT ID MDDB DATA.
                     *
                     * Matching from the result of RDB_SQL.
                     *****************************************************************************************/
                    List<String> scene_ids = new ArrayList<String>();
                    List<String> target_object_ids = new ArrayList<String>();
                    // LinkedHashMap keeps the sorted order. Scenes are keyed by object id, so when
                    // two scenes share an id the later scene replaces the value while the key
                    // keeps the first one's position.
                    Map<String, SceneData> resultMap = new LinkedHashMap<String, SceneData>();
                    if (!result.isEmpty()) {
                        // Target object_ids
                        for (SceneData scene : result) {
                            String objectId = scene.getObjectID();
                            scene_ids.add(scene.getSceneId());
                            target_object_ids.add(objectId);
                            resultMap.put(objectId, scene);
                        }
                    }

                    /*****************************************************************************************
                     * 16. JSON IF Add
                     *****************************************************************************************/
                    String jsonStr = null;
                    try {
                        // With scenes present the full JSON is built; without them (no image
                        // condition) count rows must exist or the request fails with RDB_ERROR,
                        // otherwise an OK no-data body is sent.
                        if (!allDatas.isEmpty()) {
                            if (resultMap == null || resultMap.isEmpty()) {
                                return new NullBodyResponse(defaultCharset, XStatus.NG, xMddbSessionId, XErrorCode.MDDB_ERROR);
                            }
                            // Combines the request content, the camera id to GUID map, the RDB
                            // rows, the scenes keyed by object id and the count rows into the
                            // reply body.
                            jsonStr = objectsToJson(content, cameraIDGUIDRelation, rdbResult, resultMap, countRDBResult);
                        } else {
                            if (countRDBResult == null || countRDBResult.isEmpty()) {
                                return new NullBodyResponse(defaultCharset, XStatus.NG, xMddbSessionId, XErrorCode.RDB_ERROR);
                            }
                            jsonStr = noDataToJson();
                        }
                    } catch (JsonProcessingException e) {
                        logger.logWrite("0091", e);
                        return new NullBodyResponse(defaultCharset, XStatus.NG, xMddbSessionId, XErrorCode.JSON_PARSE_ERROR);
                    }
                    // This path leaves the try without returning, so the response goes through the
                    // finally, the performance log and the final return.
                    StringBody body = new StringBody(defaultCharset);
                    body.setContent(jsonStr);
                    response = new HttpResponse(defaultCharset, HttpStatusCode.OK);
                    response.getHeader().add("X-Mddb-Session-Id", xMddbSessionId);
                    response.getHeader().add("X-Status", XStatus.OK.realName());
                    response.getHeader().setContentType(MediaType.APPLICATION_JSON, Charset.forName("utf-8"));
                    response.setBody(body);

                } catch (InterruptedException e) {
                    // Raised when this thread is interrupted while blocked, as in the joins above;
                    // the header comment ties it to the cancel process. Opened sessions are
                    // cancelled and the reply is OK, marking the cancel as handled.
                    logger.logWrite("ERROR", e);
                    /**
                     * Interrupted by the cancel process. If MDDB search is processing, request to cancel the session.
                     **/
                    if (isDoneMDDBSearch) {
                        cancelMDDBSessions(openedMDDBSessions, logger);
                    }
                    // Create HttpResponse FOR CANCEL RESPONSE(STATUS=OK);
                    response = new NullBodyResponse(defaultCharset, XStatus.OK, xMddbSessionId);
                    return response;
                } catch (Exception e) {
                    // Any other failure, including runtime ones such as a non-numeric object id in
                    // objectIdCheck, cancels opened sessions and yields a null response.
                    logger.logWrite("ERROR", e);
                    /**
                     * Exception is occurred. If MDDB is search status is processing, request to delete the session.
                     **/
                    if (isDoneMDDBSearch) {
                        cancelMDDBSessions(openedMDDBSessions, logger);
                    }
                    return null;
                } finally {
                    try {
                        /** Delete temporary files **/
                        if (thumbnailFilePath1 != null) {
                            Files.deleteIfExists(thumbnailFilePath1);
                        }
                        if (thumbnailFilePath2 != null) {
                            Files.deleteIfExists(thumbnailFilePath2);
                        }
                    } catch (IOException e) {
                        logger.logWrite("0091", e);
                        // The return below skips the unlock at the end of this block, so the lock
                        // is released here first; a return from finally also replaces any response
                        // the try block was returning.
                        lock.unlock();
                        return new NullBodyResponse(defaultCharset, XStatus.NG, xMddbSessionId, XErrorCode.FILE_CLOSE_ERROR);
                    }
                    /** Making lockable **/
                    lock.unlock();
                }
            } else {
                /** Responds to initial request Status = "BUSSY" because lock acquisition fails **/
                response = new NullBodyResponse(defaultCharset, XStatus.BUSSY, xMddbSessionId);
            }
        } catch (Exception e) {
            // Catches failures outside the locked section, such as an interrupt during tryLock;
            // response is then null unless it was set before the failure.
            logger.logWrite("0091", e);
        }
        // *** PERF-LOG ***
        ((Logger) logger).endPerformanceMeasurement(mID, mID, null);
        return response;

    }
    
    /**
     * Decides whether a front search is answered TIMELOSS: it sorts the rows by numeric object_id,
     * takes the smallest and returns true if it is below any instance's to_data_id_mem. The list
     * must be non-empty, since get(0) throws otherwise; execute calls it only after the empty case
     * has returned. The list is sorted in place.
     */
    public boolean objectIdCheck(List<Map<String, String>> mddbInfoList ,List<Map<String, String>> rdbResultCopy) {

    	 /*****************************************************************************************
         * 11.2 SORT DATA
         *****************************************************************************************/
        Collections.sort(rdbResultCopy, new Comparator<Map<String, String>>() {
            // Compares as long values, so "9" sorts before "10", unlike plain string order.
            public int compare(Map<String, String> map1, Map<String, String> map2) {
                String vol1 = map1.get("object_id").toString();
                String vol2 = map2.get("object_id").toString();
                return Long.valueOf(vol1).compareTo(Long.valueOf(vol2));
            }
        });

    	 /*****************************************************************************************
         * 12.3 Comparing RDB & MDDB data
         *****************************************************************************************/
    	 boolean noticeStatus = false;
    	 // After the ascending sort, index 0 holds the smallest object id.
    	 Map<String, String>  rdbResultTop = rdbResultCopy.get(0);
    	 for (Map<String, String>mddbInfo : mddbInfoList) {
    		 // Both values must parse as long. A non-numeric or missing value throws, and the outer
    		 // handler in execute catches it.
    		 if((Long.valueOf(rdbResultTop.get("object_id").toString())) < (Long.valueOf(mddbInfo.get("to_data_id_mem").toString()))){
				 // Example: rows with ids 120, 45 and 300 give a top of 45; against instances with
				 // to_data_id_mem 30 and 50, 45 < 30 is false and 45 < 50 is true, so the result
				 // is true and the loop stops.
				 noticeStatus = true;
				 break;
			 }
    	 }
    	 return noticeStatus;
     }
}
