/*
 * Answers an HTTP face-similarity search. It parses the JSON body, looks up camera IDs and MDDB
 * core settings through helper threads, locates eyes in up to two query thumbnails and extracts
 * feature vectors. It then runs an RDB search and, when enabled, a concurrent MDDB search, whose
 * rows are merged, sorted by dist_h, capped and turned into JSON. The request body map is shared
 * state: camera_id_list and feature_eyes_1/2 are added to it before the search threads receive it.
 * While the inherited lock is held, other calls get a busy response, and temporary thumbnail files
 * are deleted before the lock is released.
 */
package com.zennolor.pss.lgn.adaptor.metastoragemanager.event;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.zennolor.psn.common.ffss.util.EyeLocationException;
import com.zennolor.psn.common.ffss.util.JNIException;
import com.zennolor.psn.ffss.db.SQLParameter;
import com.zennolor.psn.ffss.jni.EyeLocation;
import com.zennolor.psn.ffss.logger.Logger;
import com.zennolor.pss.common.lgn.adaptor.manager.event.XErrorCode;
import com.zennolor.pss.common.lgn.adaptor.manager.metadbhandler.MetaDBConnectionParameter;
import com.zennolor.pss.common.lgn.adaptor.manager.metadbhandler.rdb.RDBParameterKey;
import com.zennolor.pss.common.lgn.adaptor.manager.util.MddbInfoSearchThread;
import com.zennolor.pss.common.lgn.adaptor.manager.util.ParameterInfoSearchThread;
import com.zennolor.pss.common.lgn.mddb.def.MDDBDef;
import com.zennolor.pss.common.lgn.mddb.def.SortType;
import com.zennolor.pss.lgn.adaptor.metastoragemanager.event.thread.CameraNoSearchThread;
import com.zennolor.pss.lgn.adaptor.metastoragemanager.event.thread.MDDBRDBSearchThread;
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
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Takes the lock, JSON mapper, logger, MANAGER, PUBLISHER, default charset and THREAD_TIME_OUT
 * used below from its supertypes, since none of them is declared here.
 */
public class FaceSimilarDegreeSearchEvent extends MetastorageManagerEvent {


    public FaceSimilarDegreeSearchEvent() throws DataTransmissionException {
    }

    @Override
    public HttpResponse execute(HttpRequest<?> request) throws DataTransmissionException {
        logger.logWrite("INFO", "FaceSimilarDegreeSearchEvent execute start");
        long mID = ((Logger) logger).startPerformanceMeasurement();
        HttpResponse response = null;
        // The session ID from the request header is echoed in every non-null response, success or
        // failure.
        String xMddbSessionId = request.getHeader().getHeaderValue("X-Mddb-Session-Id");
        Map<String, Object> content = null;
        Path thumbnailFilePath1 = null;
        Path thumbnailFilePath2 = null;
        Path thumbnailFilePath1_v1 = null;
        Path thumbnailFilePath2_v1 = null;
        // Starts as an empty map so that, when the request has no image condition, the RDB search
        // below still receives a map rather than null.
        Map<String, byte[]> fvArray = new HashMap<String, byte[]>();
        Map<String, byte[]> fvArrayV1 = null;
        EyeLocation eyeLocation1 = null;
        EyeLocation eyeLocation2 = null;
        RDBSearchThread rdbSearchThread = null;
        MDDBRDBSearchThread mddbRdbSearchThread = null;

        try {
            // A zero timeout makes tryLock return at once: if another search holds the lock, the
            // else branch answers BUSSY instead of waiting.
            if (lock.tryLock(0, TimeUnit.MILLISECONDS)) {
                logger.logWrite("INFO", "FaceSimilarDegreeSearchEvent execute get lock");

                try {
                    try {
                        // A body that cannot be parsed ends the request with JSON_PARSE_ERROR
                        // before any helper thread is started.
                        content = om.readValue((String) request.getBody().getContent(), Map.class);
                    } catch (IOException e) {
                        logger.logWrite("0091", e);
                        return new NullBodyResponse(defaultCharset, XStatus.NG, xMddbSessionId, XErrorCode.JSON_PARSE_ERROR);
                    }
                    // Calling start and then join at once runs the camera lookup synchronously, so
                    // getResult is read only after the thread has finished.
                    CameraNoSearchThread cameraNoSearchThread = new CameraNoSearchThread(MANAGER, PUBLISHER, content);
                    cameraNoSearchThread.start();
                    cameraNoSearchThread.join();
                    logger.logWrite("INFO", "FaceSimilarDegreeSearchEvent execute get cameraData");
                    int[] ids = null;
                    List<Integer> cameraIDs = new ArrayList<Integer>();
                    Map<String, String> cameraIDGUIDRelation = null;
                    try {
                        // An ExecutionException here ends the request with RDB_ERROR. The relation
                        // map read here is passed to the JSON conversion at the end.
                        ids = (int[]) cameraNoSearchThread.getResult();
                        cameraIDGUIDRelation = cameraNoSearchThread.getCameraIDGUIDRelation();

                    } catch (ExecutionException e) {
                        logger.logWrite("0091", e);
                        return new NullBodyResponse(defaultCharset, XStatus.NG, xMddbSessionId, XErrorCode.RDB_ERROR);
                    }

                    // Boxes the camera numbers so they can be stored in the content map; an empty
                    // array leaves camera_id_list empty.
                    if (ids.length > 0) {
                        for (int id : ids) {
                            cameraIDs.add(new Integer(id));
                        }
                    }

                    // content is added to here, before the eye, feature and search steps below
                    // receive it, so they all see the camera list.
                    content.put("camera_id_list", cameraIDs);

                    // The MSM00005 rows supply the core file whose feature vectors feed the RDB
                    // search; an empty result or any row whose core_file_path does not exist
                    // aborts with RDB_ERROR.
                    MddbInfoSearchThread mddbInfoSearchThread = new MddbInfoSearchThread("MSM00005", MANAGER, PUBLISHER);
                    mddbInfoSearchThread.start();
                    mddbInfoSearchThread.join();
                    logger.logWrite("INFO", "FaceSimilarDegreeSearchEvent execute get mddbInfo");
                    List<Map<String, String>> mddbInfos = new ArrayList<Map<String, String>>();
                    try {
                        mddbInfos = (List<Map<String, String>>) mddbInfoSearchThread.getResult();


                    } catch (ExecutionException e) {
                        logger.logWrite("0091", e);
                        return new NullBodyResponse(defaultCharset, XStatus.NG, xMddbSessionId, XErrorCode.RDB_ERROR);

                    }

                    if (mddbInfos.isEmpty()) {
                        return new NullBodyResponse(defaultCharset, XStatus.NG, xMddbSessionId, XErrorCode.RDB_ERROR);
                    } else {
                        for (Map<String, String> row : mddbInfos) {
                            File file = new File(row.get("core_file_path"));
                            if (!file.exists()) {
                                return new NullBodyResponse(defaultCharset, XStatus.NG, xMddbSessionId, XErrorCode.RDB_ERROR);
                            }
                        }
                    }

                    Boolean fUseV1Core = false;
                    // Reuses the variable for the MSM00016 query, whose rows are handed to the
                    // MDDB search thread; they are checked the same way, and any core path
                    // containing _V1 switches on the V1 core.
                    mddbInfoSearchThread = new MddbInfoSearchThread("MSM00016", MANAGER, PUBLISHER);
                    mddbInfoSearchThread.start();
                    mddbInfoSearchThread.join();
                    List<Map<String, String>> mddbInfosMDDB = new ArrayList<Map<String, String>>();
                    try {
                        mddbInfosMDDB = (List<Map<String, String>>) mddbInfoSearchThread.getResult();
                    } catch (ExecutionException e) {
                        logger.logWrite("0091", e);
                        return new NullBodyResponse(defaultCharset, XStatus.NG, xMddbSessionId, XErrorCode.RDB_ERROR);
                    }

                    if (mddbInfosMDDB.isEmpty()) {
                        return new NullBodyResponse(defaultCharset, XStatus.NG, xMddbSessionId, XErrorCode.RDB_ERROR);
                    } else {
                        for (Map<String, String> row : mddbInfosMDDB) {
                            File file = new File(row.get("core_file_path"));
                            if (!file.exists()) {
                                return new NullBodyResponse(defaultCharset, XStatus.NG, xMddbSessionId, XErrorCode.RDB_ERROR);
                            }
                            // a core file path containing "_V1" selects the V1 core
                            if (file.toString().contains("_V1")) {
                                fUseV1Core = true;
                            }
                        }
                    }

                    // MDDB search runs only when the msm_search/mddb_enable parameter is 1
                    Boolean fMDDBEnable = false;
                    Map<String, String> paramContent = new HashMap<String, String>();
                    paramContent.put("key1", "msm_search");
                    paramContent.put("key2", "mddb_enable");
                    // The parameter lookup is joined like the others, but a failure or
                    // interruption is only logged and leaves MDDB search disabled instead of
                    // ending the request.
                    ParameterInfoSearchThread parameterInfoSearchThread = new ParameterInfoSearchThread("MSM00004", paramContent);
                    parameterInfoSearchThread.start();
                    try {
                        parameterInfoSearchThread.join();
                        try {
                            String strEnable = (String) parameterInfoSearchThread.getResult();
                            // Integer.valueOf throws NumberFormatException for a null or
                            // non-numeric value, and the broad Exception handler below turns that
                            // into a null response.
                            if (Integer.valueOf(strEnable) == 1) {
                                fMDDBEnable = true;
                                logger.logWrite("0057", "★★★MDDB search: Enable");
                            } else {
                                logger.logWrite("0057", "★★★MDDB search: Disable");
                            }
                        } catch (ExecutionException e) {
                            logger.logWrite("0091", e);
                        }
                    } catch (InterruptedException e) {
                        logger.logWrite("0091", e);
                    }
                    // Eye location, feature extraction and the MDDB search happen only when at
                    // least one image condition is present; without one, only the RDB search runs,
                    // using the empty fvArray.
                    if ((content.containsKey("img_cond_1") || content.containsKey("img_cond_2"))) {
                        try {
                            if (content.containsKey("img_cond_1")) {
                                // The path is stored before the eye lookup, so if getEyePosition
                                // throws, the finally block can still delete the thumbnail; the
                                // index 1 or 2 selects which image condition is used.
                                thumbnailFilePath1 = createPath(xMddbSessionId, 1);
                                eyeLocation1 = getEyePosition(thumbnailFilePath1, content, 1);
                            }
                            // The key is set even when img_cond_1 is absent, in which case it
                            // holds null; the same holds for feature_eyes_2.
                            content.put("feature_eyes_1", eyeLocation1);

                            if (content.containsKey("img_cond_2")) {
                                thumbnailFilePath2 = createPath(xMddbSessionId, 2);
                                eyeLocation2 = getEyePosition(thumbnailFilePath2, content, 2);
                            }
                            content.put("feature_eyes_2", eyeLocation2);
                        } catch (EyeLocationException e) {
                            logger.logWrite("0091", e);
                            // Eye location failures map to EYE_LOCATE_ERROR, while native-library
                            // failures map to MDDB_ERROR.
                            return new NullBodyResponse(defaultCharset, XStatus.NG, xMddbSessionId, XErrorCode.EYE_LOCATE_ERROR);
                        } catch (JNIException e) {
                            logger.logWrite("0091", e);
                            return new NullBodyResponse(defaultCharset, XStatus.NG, xMddbSessionId, XErrorCode.MDDB_ERROR);
                        }
                        logger.logWrite("INFO", "FaceSimilarDegreeSearchEvent execute get EyePosition");
                        Map<String, Map<String, byte[]>> fvMap = null;
                        // With MDDB enabled on a V1 core, the thumbnails are copied for V1 and
                        // their features extracted separately; fvArrayV1 takes the vectors for the
                        // first MSM00016 row's core file.
                        if (fMDDBEnable && fUseV1Core) {
                            thumbnailFilePath1_v1 = copyThumbnailFileForV1(content, thumbnailFilePath1, 1);
                            thumbnailFilePath2_v1 = copyThumbnailFileForV1(content, thumbnailFilePath2, 2);
                            fvMap = setFeatureConditionV1(content, thumbnailFilePath1_v1, thumbnailFilePath2_v1);
                            // only the first row is used
                            for (Map<String, String> row : mddbInfosMDDB) {
                                String coreFilePath = null;
                                coreFilePath = row.get("core_file_path");
                                fvArrayV1 = fvMap.get(coreFilePath);
                                break;
                            }
                        }

                        // The standard extraction runs on every path through this branch because
                        // the RDB search, and the non-V1 MDDB search, use fvArray.
                        fvMap = setFeatureCondition(content, thumbnailFilePath1, thumbnailFilePath2);

                        // only the first row is used
                        for (Map<String, String> row : mddbInfos) {
                            String coreFilePath = null;
                            coreFilePath = row.get("core_file_path");
                            logger.logWrite("0092", new StringBuilder("System.getProperty(").append(coreFilePath).append("):").append(System.getProperty("java.library.path")).toString());
                            fvArray = fvMap.get(coreFilePath);
                            break;
                        }
                        if (fMDDBEnable) {
                            if (fUseV1Core) {
                                // The V1 search gets the V1 vectors and sorts by score; otherwise
                                // it gets the standard vectors and sorts by date and time.
                                mddbRdbSearchThread = new MDDBRDBSearchThread(MANAGER, PUBLISHER, content, ids,
                                        "core_file_path", "config_file_path", "mddb_instance_id", "mddb_path",
                                        THREAD_TIME_OUT, mddbInfosMDDB, fvArrayV1, SortType.BY_SCORE);
                            } else {
                                mddbRdbSearchThread = new MDDBRDBSearchThread(MANAGER, PUBLISHER, content, ids,
                                        "core_file_path", "config_file_path", "mddb_instance_id", "mddb_path",
                                        THREAD_TIME_OUT, mddbInfosMDDB, fvArray, SortType.BY_DATETIME);
                            }
                            // Started without join, so it runs at the same time as the RDB search
                            // started below.
                            mddbRdbSearchThread.start();
                            logger.logWrite("0057", "★★★mddbRdbSearchThread start");
                        }
                    }

                    rdbSearchThread = new RDBSearchThread(MANAGER, PUBLISHER, content, fvArray, SortType.BY_SCORE);
                    rdbSearchThread.start();
                    // join with a timeout waits at most THREAD_TIME_OUT; the MDDB thread then gets
                    // its own wait of the same length, so the two waits can add up to twice that.
                    rdbSearchThread.join(THREAD_TIME_OUT);

                    List<Map<String, String>> rdbResults = null;
                    List<Map<String, String>> mddbRdbResults = null;

                    if (mddbRdbSearchThread != null) {
                        mddbRdbSearchThread.join(THREAD_TIME_OUT);
                        logger.logWrite("0057", "★★★mddbRdbSearchThread end");
                        // A null result from the MDDB thread leaves the RDB results unmerged.
                        mddbRdbResults = (List<Map<String, String>>) mddbRdbSearchThread.getResult();
                        if (mddbRdbResults != null) {
                            logger.logWrite("0057", new StringBuilder("★★★mddbRdbResults.size()=").append(mddbRdbResults.size()).toString());
                        }
                    }

                    try {
                        // An RDB failure ends the request with RDB_ERROR even when the MDDB search
                        // returned rows.
                        rdbResults = (List<Map<String, String>>) rdbSearchThread.getResult();
                    } catch (ExecutionException e) {
                        logger.logWrite("0091", e);
                        return new NullBodyResponse(defaultCharset, XStatus.NG, xMddbSessionId, XErrorCode.RDB_ERROR);
                    }

                    // merge the MDDB results into the RDB results unless the RDB results already fill every page
                    if (mddbRdbSearchThread != null && mddbRdbResults != null) {
                        Boolean fSkip = false;
                        int dataCount = 0;
                        if (!rdbResults.isEmpty()) {
                            // The first RDB row carries the total hit count in fullcount, which
                            // seeds dataCount so that the merged total counts both sources.
                            dataCount = Integer.parseInt(rdbResults.get(0).get("fullcount"));
                            logger.logWrite("0057", new StringBuilder("★★★RDB new results size()=").append(rdbResults.size()).append(" fullcount=").append(dataCount).toString());
                            // MAX_NR times MAX_PAGES is the cap on returned rows; if the RDB rows
                            // alone reach it, no MDDB rows are merged and fullcount keeps the RDB
                            // value.
                            if (rdbResults.size() >= MDDBDef.MAX_NR * MDDBDef.MAX_PAGES) {
                                fSkip = true;
                            }
                        }
                        if (!fSkip) {
                            //case1: RDB search results exist
                            //case2: RDB search results is Nothing, but MDDB results is existing
                            rdbResults.addAll(mddbRdbResults);
                            // With a cap of 100, 60 RDB rows with fullcount 60 plus 70 MDDB rows
                            // give 130 rows and a dataCount of 130; after sorting, the list is
                            // trimmed to 100 while fullcount reports 130.
                            dataCount += mddbRdbResults.size();

                            //descending order base on dist_h
                            try {
                                // Sorts in place by dist_h, highest first. If sorting throws one
                                // of the exceptions caught below, the list keeps whatever order it
                                // was left in and processing continues.
                                rdbResults.sort(new Comparator<Map<String, String>>() {
                                    @Override
                                    public int compare(Map<String, String> o1, Map<String, String> o2) {
                                        float n1 = Float.valueOf(o1.get("dist_h"));
                                        float n2 = Float.valueOf(o2.get("dist_h"));
                                        int ret = 0;
                                        // Comparing the float difference with zero, rather than
                                        // casting it to int, keeps fractional gaps such as 0.3
                                        // from being treated as equal.
                                        if (n2 - n1 > 0) {
                                            ret = 1;
                                        } else if (n2 - n1 < 0) {
                                            ret = -1;
                                        }
                                        return ret;
                                    }
                                });
                            } catch (ClassCastException e) {
                                logger.logWrite("0091", e);
                            } catch (UnsupportedOperationException e) {
                                logger.logWrite("0091", e);
                            } catch (IllegalArgumentException e) {
                                logger.logWrite("0091", e);
                            }

                            if (rdbResults.size() > MDDBDef.MAX_NR * MDDBDef.MAX_PAGES) {
                                int fromIdx = MDDBDef.MAX_NR * MDDBDef.MAX_PAGES;
                                // Clearing the tail view removes those rows from rdbResults
                                // itself.
                                rdbResults.subList(fromIdx, rdbResults.size()).clear();
                                logger.logWrite("0057", new StringBuilder("★★★After sublist.clear() rdbResults.size()=").append(rdbResults.size()).toString());
                            }

                            if (!rdbResults.isEmpty()) {
                                //replace new fullcount to header row, first row.
                                rdbResults.get(0).replace("fullcount", String.valueOf(dataCount));
                            }
                            logger.logWrite("0057", new StringBuilder("★★★Merged MDDB results. rdbResults.size()=").append(rdbResults.size()).toString());
                        }

                    }

                    // No rows from either source still gives an OK response, with the body built
                    // by noDataToJson.
                    if (rdbResults.isEmpty()) {
                        String retJson = null;
                        try {
                            retJson = noDataToJson();
                        } catch (JsonProcessingException e) {
                            logger.logWrite("0091", e);
                            return new NullBodyResponse(defaultCharset, XStatus.NG, xMddbSessionId, XErrorCode.JSON_PARSE_ERROR);
                        }
                        StringBody body = new StringBody(defaultCharset);
                        body.setContent(retJson);
                        response = new HttpResponse(defaultCharset, HttpStatusCode.OK);
                        response.getHeader().add("X-Mddb-Session-Id", xMddbSessionId);
                        response.getHeader().add("X-Status", XStatus.OK.realName());
                        response.getHeader().setContentType(MediaType.APPLICATION_JSON, Charset.forName("utf-8"));
                        response.setBody(body);
                        return response;
                    }

                    String retJson = null;
                    try {
                        if (!rdbResults.isEmpty()) {
                            // The conversion receives the request content and the camera relation
                            // map from the first lookup along with the merged rows.
                            retJson = objectsToJsonRdbWithSimilarity(content, cameraIDGUIDRelation, rdbResults);
                        } else {
                            retJson = noDataToJson();
                        }
                    } catch (JsonProcessingException e) {
                        logger.logWrite("0091", e);
                        return new NullBodyResponse(defaultCharset, XStatus.NG, xMddbSessionId, XErrorCode.JSON_PARSE_ERROR);
                    }
                    StringBody body = new StringBody(defaultCharset);
                    body.setContent(retJson);
                    response = new HttpResponse(defaultCharset, HttpStatusCode.OK);
                    response.getHeader().add("X-Mddb-Session-Id", xMddbSessionId);
                    response.getHeader().add("X-Status", XStatus.OK.realName());
                    response.getHeader().setContentType(MediaType.APPLICATION_JSON, Charset.forName("utf-8"));
                    response.setBody(body);

                } catch (InterruptedException e) {
                    logger.logWrite("ERROR", e);
                    // run the MSM00013 query after a failed search
                    try {
                        SQLParameter sqlParam = PUBLISHER.publish("MSM00013");
                        MetaDBConnectionParameter connectionParameter = new MetaDBConnectionParameter();
                        connectionParameter.setMetaType("rdb");
                        Map<Object, Object> rdbParam = new HashMap<Object, Object>();
                        rdbParam.put(RDBParameterKey.SQL_PARAMETER, sqlParam);
                        MANAGER.retrieveXML(connectionParameter, rdbParam);
                    } catch (Throwable e2) {
                        logger.logWrite("ERROR", e2);
                    }
                    return null;
                } catch (Exception e) {
                    logger.logWrite("ERROR", e);
                    // run the MSM00013 query after a failed search
                    try {
                        SQLParameter sqlParam = PUBLISHER.publish("MSM00013");
                        MetaDBConnectionParameter connectionParameter = new MetaDBConnectionParameter();
                        connectionParameter.setMetaType("rdb");
                        Map<Object, Object> rdbParam = new HashMap<Object, Object>();
                        rdbParam.put(RDBParameterKey.SQL_PARAMETER, sqlParam);
                        MANAGER.retrieveXML(connectionParameter, rdbParam);
                    } catch (Throwable e2) {
                        logger.logWrite("ERROR", e2);
                    }
                    return null;
                } finally {
                    // Runs on every exit from the locked section, including the early returns
                    // above: it deletes the temporary thumbnails and then releases the lock that
                    // tryLock acquired.
                    boolean fileCloseError = false;
                    try {
                        if (thumbnailFilePath1 != null) {
                            Files.deleteIfExists(thumbnailFilePath1);
                        }

                        if (thumbnailFilePath2 != null) {
                            Files.deleteIfExists(thumbnailFilePath2);
                        }
                    } catch (IOException e) {
                        logger.logWrite("0091", e);
                        fileCloseError = true;
                    }
                    // The V1 copies are deleted in a separate try, so a failure while deleting the
                    // first pair does not stop their deletion.
                    try {
                        if (thumbnailFilePath1_v1 != null) {
                            Files.deleteIfExists(thumbnailFilePath1_v1);
                        }

                        if (thumbnailFilePath2_v1 != null) {
                            Files.deleteIfExists(thumbnailFilePath2_v1);
                        }
                    } catch (IOException e) {
                        logger.logWrite("0091", e);
                        fileCloseError = true;
                    }
                    // Unlocking comes before the return below, so the lock is released even when
                    // file deletion failed.
                    lock.unlock();
                    if (fileCloseError) {
                        // A return inside finally replaces whatever the try or catch was
                        // returning, so a failed delete turns even a successful search into
                        // FILE_CLOSE_ERROR.
                        return new NullBodyResponse(defaultCharset, XStatus.NG, xMddbSessionId, XErrorCode.FILE_CLOSE_ERROR);
                    }
                }

            } else {
                // The busy response carries no error code, only the BUSSY status and the session
                // ID.
                response = new NullBodyResponse(defaultCharset, XStatus.BUSSY, xMddbSessionId);
            }
        } catch (InterruptedException e) {
            // At this level only the lock wait can be interrupted, because interruptions during
            // the joins are handled by the inner catch; the NG response here carries no error
            // code.
            logger.logWrite(e);

            response = new NullBodyResponse(defaultCharset, XStatus.NG, xMddbSessionId);
        } finally {
            // Drops the references to the feature vectors and eye locations on every exit from the
            // outer try.
            fvArray = null;
            eyeLocation1 = null;
            eyeLocation2 = null;
        }
        ((Logger) logger).endPerformanceMeasurement(mID, mID, null);

        return response;
    }
}
