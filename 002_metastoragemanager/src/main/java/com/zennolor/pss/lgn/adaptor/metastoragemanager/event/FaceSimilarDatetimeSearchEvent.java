/*
 * Runs a face similarity search whose results are ordered by date and time, under a lock that is
 * tried without waiting. execute parses the JSON request body and resolves camera numbers and core
 * file information through worker threads, each started and then joined in turn. It also reads a
 * parameter that decides whether an MDDB search runs alongside the RDB search. When an image
 * condition is given, it derives eye positions and feature values from temporary thumbnail files,
 * then merges any MDDB rows into the RDB rows up to MDDBDef.MAX_NR times MDDBDef.MAX_PAGES and
 * returns them as JSON. Lookup and validation failures reply through NullBodyResponse, which also
 * uses HTTP 200 and adds an X-Error-code header; the finally block deletes the thumbnails and
 * releases the lock.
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * 顔類似検索(日時順)のイベントクラス。
 */
public class FaceSimilarDatetimeSearchEvent extends MetastorageManagerEvent
{

    /**
     * コンストラクタ。
     * @throws DataTransmissionException 送受信電文で不正。
     */
    public FaceSimilarDatetimeSearchEvent() throws DataTransmissionException
    {

    }

    /**
     * イベントを実行します。
     *
     * @param httpRequest リクエスト。
     * @return レスポンス。
     * @throws DataTransmissionException 送受信電文で不正。
     */
    @Override
    public HttpResponse execute(HttpRequest<?> httpRequest) throws DataTransmissionException
    {
        // The measurement is closed only at the end of the method, so only paths that fall through
        // to there record it: the merged success reply, the busy reply and an interrupted lock
        // attempt. Every return inside the locked block bypasses the end call.
        long mID = ((Logger) this.logger).startPerformanceMeasurement();

        // The session id is echoed in the X-Mddb-Session-Id header of every response this method
        // builds, error replies included.
        String xMddbSessionId = this.request.getHeader().getHeaderValue("X-Mddb-Session-Id");

        MDDBRDBSearchThread mddbRdbSearchThread = null;

        MddbInfoSearchThread mddbInfoSearchThread = null;

        HttpResponse response;

        // Becomes true once any MDDB core file path contains "_V1". Together with the MDDB enable
        // parameter, it decides whether V1 thumbnails are made and which feature array the MDDB
        // thread receives.
        boolean fUseV1Core = false;

        try
        {
            // A zero wait makes this a non-blocking attempt: a request that finds the lock held
            // gets BUSSY at once instead of queueing. An interrupt here reaches the outermost
            // catch and gives NG with no error code.
            if(lock.tryLock(0, TimeUnit.MILLISECONDS))
            {
                // 一時サムネイルファイルのパス
                Path thumbnailFilePath1 = null;
                // These paths are declared outside the inner try so the finally block can delete
                // whatever was created; null means that file was never made.
                Path thumbnailFilePath2 = null;
                Path thumbnailFilePath1_v1 = null;
                Path thumbnailFilePath2_v1 = null;

                RDBSearchThread rdbSearchThread = null;

                try
                {
                    // This map is the request state shared by the later steps. camera_id_list and
                    // feature_eyes_1/2 are added to it, and it is then handed to the camera, RDB
                    // and MDDB threads.
                    Map<String, Object> content = null;

                    try
                    {
                        // リクエストボディのJSONをパースする。
                        content = (Map<String, Object>) this.om.readValue((String) this.request.getBody().getContent(),
                                Map.class);
                    }
                    catch(IOException e)
                    {
                        this.logger.logWrite("0091", e);
                        // Jackson signals malformed JSON with JsonProcessingException, a subclass
                        // of IOException, so it ends here with JSON_PARSE_ERROR. The finally block
                        // still runs and releases the lock.
                        return new NullBodyResponse(defaultCharset, XStatus.NG, xMddbSessionId, XErrorCode.JSON_PARSE_ERROR);
                    }

                    // Calling start and then join at once makes the lookup effectively
                    // synchronous; the results below are read only after join returns.
                    CameraNoSearchThread cameraNoSearchThread = new CameraNoSearchThread(this.MANAGER, this.PUBLISHER,
                            content);

                    // process Thread start
                    cameraNoSearchThread.start();

                    // result get
                    cameraNoSearchThread.join();

                    int[] ids = null;
                    List<Integer> cameraIDs = new ArrayList<Integer>();
                    Map<String, String> cameraIDGUIDRelation = null;

                    try
                    {
                        // A failure inside the thread surfaces as ExecutionException from
                        // getResult and is mapped to RDB_ERROR. The ids array is also passed
                        // unchanged to the MDDB thread later.
                        ids = (int[]) cameraNoSearchThread.getResult();
                        cameraIDGUIDRelation = cameraNoSearchThread.getCameraIDGUIDRelation();
                    }
                    catch(ExecutionException e)
                    {
                        this.logger.logWrite("0091", e);
                        return new NullBodyResponse(defaultCharset, XStatus.NG, xMddbSessionId, XErrorCode.RDB_ERROR);
                    }

                    // Boxes each camera id into the list. An empty array leaves the list empty,
                    // but the key is still written below.
                    if(ids.length > 0)
                    {
                        for(int id : ids)
                        {
                            cameraIDs.add(new Integer(id));
                        }
                    }

                    // put replaces any camera_id_list that came in the request body, so the
                    // resolved ids always win.
                    content.put("camera_id_list", cameraIDs);

                    // These first core-info rows feed the existence check below, and the first
                    // row's core_file_path selects the feature values used by the RDB search.
                    mddbInfoSearchThread = new MddbInfoSearchThread("MSM00005", this.MANAGER, this.PUBLISHER);

                    mddbInfoSearchThread.start();

                    mddbInfoSearchThread.join();

                    List<Map<String, String>> mddbInfos = new ArrayList<Map<String, String>>();
                    try
                    {
                        mddbInfos = (List<Map<String, String>>) mddbInfoSearchThread
                                .getResult();
                    }
                    catch(ExecutionException e )
                    {
                        this.logger.logWrite("0091", e);
                        return new NullBodyResponse(defaultCharset, XStatus.NG, xMddbSessionId, XErrorCode.RDB_ERROR);
                    }

                    // An empty result is treated the same as a failed lookup, giving RDB_ERROR.
                    if(mddbInfos.isEmpty())
                    {
                        return new NullBodyResponse(defaultCharset, XStatus.NG, xMddbSessionId, XErrorCode.RDB_ERROR);
                    }

                    // コアファイルが存在するかチェックする。
                    for(Map<String, String> mddbInfoMap : mddbInfos)
                    {
                        // One missing core file in the list fails the whole request, even if the
                        // other files exist.
                        File coreFile = new File(mddbInfoMap.get("core_file_path"));
                        if(!coreFile.exists())
                        {
                            return new NullBodyResponse(defaultCharset, XStatus.NG, xMddbSessionId, XErrorCode.RDB_ERROR);
                        }
                    }

                    // MDDB用のコア情報を取得し、V1コアを使用するか判定する。
                    mddbInfoSearchThread = new MddbInfoSearchThread("MSM00016", this.MANAGER, this.PUBLISHER);

                    // The same variable is reused for a second lookup. Its rows drive the V1
                    // decision and are passed whole to the MDDB thread.
                    mddbInfoSearchThread.start();

                    mddbInfoSearchThread.join();

                    // These rows go through the same empty and existence checks as the first list,
                    // each mapped to RDB_ERROR.
                    List<Map<String, String>> mddbInfosMDDB = new ArrayList<Map<String, String>>();
                    try
                    {
                        mddbInfosMDDB = (List<Map<String, String>>) mddbInfoSearchThread.getResult();
                    }
                    catch(ExecutionException e)
                    {
                        this.logger.logWrite("0091", e);
                        return new NullBodyResponse(defaultCharset, XStatus.NG, xMddbSessionId, XErrorCode.RDB_ERROR);
                    }

                    if(mddbInfosMDDB.isEmpty())
                    {
                        return new NullBodyResponse(defaultCharset, XStatus.NG, xMddbSessionId, XErrorCode.RDB_ERROR);
                    }

                    for(Map<String, String> mddbInfoMap : mddbInfosMDDB)
                    {
                        File coreFile = new File(mddbInfoMap.get("core_file_path"));
                        if(!coreFile.exists())
                        {
                            return new NullBodyResponse(defaultCharset, XStatus.NG, xMddbSessionId, XErrorCode.RDB_ERROR);
                        }
                        // This is a substring test on the whole path. One matching row is enough,
                        // and later rows never reset the flag.
                        if(coreFile.toString().contains("_V1"))
                        {
                            fUseV1Core = true;
                        }
                    }

                    // MDDB検索の有効/無効をパラメータから取得する。
                    Boolean fMDDBEnable = false;
                    // The lookup is keyed by this section/name pair; the thread returns the
                    // setting as a string.
                    Map<String, String> paramContent = new HashMap<String, String>();
                    paramContent.put("key1","msm_search");
                    paramContent.put("key2","mddb_enable");

                    ParameterInfoSearchThread parameterInfoSearchThread = new ParameterInfoSearchThread("MSM00004",paramContent);

                    parameterInfoSearchThread.start();

                    try
                    {
                        parameterInfoSearchThread.join();

                        try
                        {
                            String strEnable = (String) parameterInfoSearchThread.getResult();
                            // Only the value 1 enables MDDB; 0 or any other number disables it. An
                            // ExecutionException or interrupt is logged and leaves the flag false,
                            // so the request continues with RDB only. A non-numeric or null value
                            // throws NumberFormatException, which reaches the generic catch below.
                            if(Integer.valueOf(strEnable).intValue() == 1)
                            {
                                fMDDBEnable = true;
                                this.logger.logWrite("0057", "★★★MDDB search: Enable");
                            }
                            else
                            {
                                this.logger.logWrite("0057", "★★★MDDB search: Disable");
                            }

                        }
                        catch(ExecutionException e)
                        {
                            this.logger.logWrite("0091", e);
                        }
                    }
                    catch(InterruptedException e)
                    {
                        this.logger.logWrite("0091", e);
                    }

                    // All three stay null when no image condition is given. The RDB thread then
                    // gets a null fvArray and no MDDB thread is started.
                    Map<String, Map<String, byte[]>> fvMap = null;
                    Map<String, byte[]> fvArray = null;
                    Map<String, byte[]> fvArrayV1 = null;

                    // 画像条件が指定されている場合は特徴量を求める。
                    if(content.containsKey("img_cond_1") || content.containsKey("img_cond_2"))
                    {
                        EyeLocation eyepos1 = null;
                        EyeLocation eyepos2 = null;

                        try
                        {
                            // The path is assigned before getEyePosition runs, so the file is
                            // still recorded for deletion in finally if eye location throws.
                            if(content.containsKey("img_cond_1"))
                            {
                                thumbnailFilePath1 = createPath(xMddbSessionId, 1);
                                eyepos1 = getEyePosition( thumbnailFilePath1, content, 1 );
                            }
                            // The key is written even when its value is null, so both feature_eyes
                            // keys exist whenever either image condition is present.
                            content.put("feature_eyes_1", eyepos1);

                            if(content.containsKey("img_cond_2"))
                            {
                                thumbnailFilePath2 = createPath(xMddbSessionId, 2);
                                eyepos2 = getEyePosition( thumbnailFilePath2, content, 2 );
                            }
                            content.put("feature_eyes_2", eyepos2);
                        }
                        catch( EyeLocationException e )
                        {
                            this.logger.logWrite("0091", e);
                            // An eye-location failure on either image gives EYE_LOCATE_ERROR,
                            // while a native-call failure gives MDDB_ERROR; both still delete any
                            // thumbnails already created.
                            return new NullBodyResponse(defaultCharset, XStatus.NG, xMddbSessionId,XErrorCode.EYE_LOCATE_ERROR);
                        }
                        catch( JNIException e )
                        {
                            this.logger.logWrite("0091", e);
                            return new NullBodyResponse(defaultCharset, XStatus.NG, xMddbSessionId, XErrorCode.MDDB_ERROR);
                        }

                        // V1コア用の特徴量を求める。
                        if( fMDDBEnable && fUseV1Core )
                        {
                            // V1 copies are made only when MDDB is enabled and a V1 core is
                            // present. Their paths are kept so finally can delete them as well.
                            thumbnailFilePath1_v1 = copyThumbnailFileForV1( content, thumbnailFilePath1, 1 );
                            thumbnailFilePath2_v1 = copyThumbnailFileForV1( content, thumbnailFilePath2, 2 );

                            // The returned map is keyed by core file path. Only the entry for the
                            // first MDDB core row is used.
                            fvMap = setFeatureConditionV1(content, thumbnailFilePath1_v1, thumbnailFilePath2_v1);

                            // 先頭のコアファイルに対応する特徴量を使用する。
                            Iterator<Map<String, String>> mddbInfoIterator = mddbInfosMDDB.iterator();
                            if(mddbInfoIterator.hasNext())
                            {
                                Map<String, String> mddbInfoMap = mddbInfoIterator.next();
                                String key = null;
                                key = mddbInfoMap.get("core_file_path");
                                // If the first row's path has no entry in the map, Map.get yields
                                // null and the MDDB thread receives null features.
                                fvArrayV1 = fvMap.get(key);
                            }
                        }

                        // This reassignment drops the V1 map, so the V1 extraction above must
                        // happen before this line.
                        fvMap = setFeatureCondition(content, thumbnailFilePath1, thumbnailFilePath2);

                        // 先頭のコアファイルに対応する特徴量を使用する。
                        Iterator<Map<String, String>> mddbInfoIterator = mddbInfos.iterator();
                        if(mddbInfoIterator.hasNext())
                        {
                            Map<String, String> mddbInfoMap = mddbInfoIterator.next();
                            String key = null;
                            key = mddbInfoMap.get("core_file_path");
                            this.logger.logWrite("0092", "System.getProperty("+key+"):"+System.getProperty("java.library.path"));

                            // The RDB features come from the first row of the first lookup, which
                            // may differ from the MDDB row used above.
                            fvArray = fvMap.get(key);
                        }

                        // The MDDB thread runs only when an image condition exists and the
                        // parameter enabled it. Otherwise mddbRdbSearchThread stays null and the
                        // merge below is skipped.
                        if( fMDDBEnable )
                        {
                            if( fUseV1Core )
                            {
                                // The two constructions differ only in the feature array: the V1
                                // values here, the regular values in the else branch.
                                mddbRdbSearchThread = new MDDBRDBSearchThread(this.MANAGER, this.PUBLISHER, content,
                                        ids, "core_file_path", "config_file_path", "mddb_instance_id", "mddb_path",
                                        this.THREAD_TIME_OUT,
                                        mddbInfosMDDB, fvArrayV1, SortType.BY_DATETIME);
                            }
                            else
                            {
                            mddbRdbSearchThread = new MDDBRDBSearchThread(this.MANAGER, this.PUBLISHER, content,
                                    ids, "core_file_path", "config_file_path", "mddb_instance_id", "mddb_path",
                                    this.THREAD_TIME_OUT,
                                    mddbInfosMDDB, fvArray, SortType.BY_DATETIME);
                            }
                            // The thread is started without a join so it runs alongside the RDB
                            // search started next.
                            mddbRdbSearchThread.start();
                            this.logger.logWrite("0057", "★★★mddbRdbSearchThread start");
                        }
                    }

                    // The RDB search always runs and always gets the regular fvArray, even when
                    // the MDDB thread uses V1 features.
                    rdbSearchThread = new RDBSearchThread(this.MANAGER, this.PUBLISHER, content, fvArray, SortType.BY_DATETIME);

                    rdbSearchThread.start();

                    // Thread.join(long) waits at most THREAD_TIME_OUT milliseconds. The MDDB join
                    // below has its own limit, so the total wait can reach about twice that value.
                    rdbSearchThread.join(this.THREAD_TIME_OUT);
                    List<Map<String, String>> rdbResults = null;
                    List<Map<String, String>> mddbRdbResults = null;

                    if( mddbRdbSearchThread != null )
                    {
                        mddbRdbSearchThread.join(this.THREAD_TIME_OUT);
                        this.logger.logWrite("0057", "★★★mddbRdbSearchThread end");

                        // A null MDDB result leaves mddbRdbResults null, which skips the merge.
                        mddbRdbResults = (List<Map<String, String>>) mddbRdbSearchThread.getResult();
                        if(mddbRdbResults != null)
                        {
                            this.logger.logWrite("0057","★★★mddbRdbResults.size()="+mddbRdbResults.size());
                        }
                    }

                    try
                    {
                        // An RDB failure gives RDB_ERROR even when the MDDB search succeeded, so
                        // MDDB rows are never returned on their own.
                        rdbResults = (List<Map<String, String>>) rdbSearchThread.getResult();
                        this.logger.logWrite("0057","★★★rdbResults.size()="+rdbResults.size());
                    }
                    catch(ExecutionException e)
                    {
                        this.logger.logWrite("0091", e);

                        return new NullBodyResponse(defaultCharset, XStatus.NG, xMddbSessionId, XErrorCode.RDB_ERROR);
                    }

                    // RDBの検索結果にMDDBの検索結果をマージする。
                    if( (mddbRdbSearchThread != null) && (mddbRdbResults != null) )
                    {
                        // dataCount starts at 0, so when the RDB list is empty the merged count is
                        // just the number of MDDB rows.
                        Boolean fSkip = false;
                        int dataCount = 0;

                        if( ! rdbResults.isEmpty() )
                        {
                            String str;

                            // The total is read from the first row only. parseInt throws
                            // NumberFormatException on a missing or non-numeric value, which
                            // reaches the generic catch below.
                            str = rdbResults.get(0).get("fullcount");
                            dataCount = Integer.parseInt( str );
                            this.logger.logWrite("0057","★★★RDB new results size()="+rdbResults.size()+
                                                                   " fullcount="+dataCount);
                            // For example, if the cap were 1000 and the RDB returned 1000 rows,
                            // the MDDB rows would be dropped and fullcount left unchanged.
                            if( rdbResults.size() >= MDDBDef.MAX_NR*MDDBDef.MAX_PAGES )
                            {
                                // RDBの結果だけで上限に達している場合はマージしない。
                                fSkip = true;
                            }
                        }

                        if(! fSkip)
                        {
                            // MDDB rows are appended after the RDB rows, so RDB rows keep their
                            // positions; no re-sorting or duplicate removal happens here.
                            rdbResults.addAll(mddbRdbResults);
                            // All MDDB rows are counted before trimming. For example, with a cap
                            // of 1000, an RDB fullcount of 900 and 300 MDDB rows, 1200 rows are
                            // trimmed to 1000 but fullcount becomes 1200.
                            dataCount += mddbRdbResults.size();

                            // 上限を超えた分を切り捨てる。
                            if(rdbResults.size() > (MDDBDef.MAX_NR*MDDBDef.MAX_PAGES))
                            {
                                int fromIdx = MDDBDef.MAX_NR*MDDBDef.MAX_PAGES;
                                // Clearing the subList view removes the tail from rdbResults
                                // itself, so the list the thread returned must be mutable.
                                rdbResults.subList(fromIdx,rdbResults.size()).clear();

                                this.logger.logWrite("0057","★★★After sublist.clear() rdbResults.size()="+rdbResults.size());
                            }

                            // 先頭レコードのfullcount値をマージ後の件数に更新する。
                            if( ! rdbResults.isEmpty() )
                            {
                                // Map.replace changes only a key that already exists. If the RDB
                                // list was empty, the first row is now an MDDB row and is updated
                                // only if it has a fullcount key.
                                rdbResults.get(0).replace( "fullcount", String.valueOf(dataCount) );
                            }

                            this.logger.logWrite("0057","★★★Merged MDDB results. rdbResults.size()="+rdbResults.size());
                        }
                    }

                    // When no rows remain after the merge, the reply is an OK status with the
                    // no-data JSON instead of an error.
                    if(rdbResults.isEmpty())
                    {
                        String retJson = null;

                        try
                        {
                            retJson = noDataToJson();
                        }
                        catch(JsonProcessingException e)
                        {
                            this.logger.logWrite("0091", e);
                            return new NullBodyResponse(defaultCharset, XStatus.NG, xMddbSessionId, XErrorCode.JSON_PARSE_ERROR);
                        }

                        StringBody body = new StringBody(defaultCharset);
                        body.setContent(retJson);

                        // Success replies use HTTP 200 with X-Status OK, the same HTTP status as
                        // the error replies; clients must read X-Status to tell them apart.
                        response = new HttpResponse(defaultCharset, HttpStatusCode.OK);
                        response.getHeader().add("X-Mddb-Session-Id", xMddbSessionId);
                        response.getHeader().add("X-Status", XStatus.OK.realName());
                        response.getHeader().setContentType(MediaType.APPLICATION_JSON, Charset.forName("utf-8"));

                        response.setBody(body);
                        return response;
                    }
                    else
                    {
                        String retJson = null;

                        try
                        {
                            // The JSON is built from the merged rows together with the request
                            // content and the camera-ID-to-GUID map returned by the camera lookup.
                            if(!rdbResults.isEmpty())
                            {
                                retJson = objectsToJsonRdbWithSimilarity(content, cameraIDGUIDRelation, rdbResults);
                            }
                            else
                            {
                                retJson = noDataToJson();
                            }
                        }
                        catch(JsonProcessingException e)
                        {
                            this.logger.logWrite("0091", e);
                            return new NullBodyResponse(defaultCharset, XStatus.NG, xMddbSessionId, XErrorCode.JSON_PARSE_ERROR);
                        }

                        StringBody body = new StringBody(defaultCharset);
                        body.setContent(retJson);

                        // The response is stored rather than returned, so finally runs, the method
                        // falls through to the end measurement, and then the response is returned.
                        response = new HttpResponse(defaultCharset, HttpStatusCode.OK);
                        response.getHeader().add("X-Mddb-Session-Id", xMddbSessionId);
                        response.getHeader().add("X-Status", XStatus.OK.realName());
                        response.getHeader().setContentType(MediaType.APPLICATION_JSON, Charset.forName("utf-8"));
                        response.setBody(body);
                    }
                }
                catch(InterruptedException e)
                {
                    // This is reached when any join in the block is interrupted. The MSM00013
                    // statement is published and sent through MANAGER.retrieveXML with the rdb
                    // meta type, and the caller then gets null instead of a response.
                    this.logger.logWrite("ERROR", e);
                    try
                    {
                        // MSM00013のSQLを発行する。
                        SQLParameter sqlParam = this.PUBLISHER.publish("MSM00013");
                        MetaDBConnectionParameter connectionParameter = new MetaDBConnectionParameter();
                        connectionParameter.setMetaType("rdb");
                        Map<Object, Object> rdbParam = new HashMap<Object, Object>();
                        rdbParam.put(RDBParameterKey.SQL_PARAMETER, sqlParam);
                        this.MANAGER.retrieveXML(connectionParameter, rdbParam);
                        // This null is returned only after finally has deleted the thumbnails and
                        // released the lock; a FILE_CLOSE_ERROR from finally would replace it.
                        return null;
                    }
                    catch(Throwable e2)
                    {
                        this.logger.logWrite("ERROR", e2);
                        return null;
                    }
                }
                catch(Exception e)
                {
                    // Every other exception, runtime ones such as NumberFormatException included,
                    // gets the same MSM00013 call and a null return. A Throwable from that call is
                    // only logged.
                    this.logger.logWrite("ERROR", e);
                    try
                    {
                        // MSM00013のSQLを発行する。
                        SQLParameter sqlParam = this.PUBLISHER.publish("MSM00013");
                        MetaDBConnectionParameter connectionParameter = new MetaDBConnectionParameter();
                        connectionParameter.setMetaType("rdb");
                        Map<Object, Object> rdbParam = new HashMap<Object, Object>();
                        rdbParam.put(RDBParameterKey.SQL_PARAMETER, sqlParam);
                        this.MANAGER.retrieveXML(connectionParameter, rdbParam);
                        return null;
                    }
                    catch(Throwable e2)
                    {
                        this.logger.logWrite("ERROR", e2);
                        return null;
                    }
                }
                finally
                {
                    // 一時サムネイルファイルを削除し、ロックを解放する。
                    boolean fileCloseError = false;
                    try
                    {
                        // A failed deletion is logged; both pairs are still tried and the lock
                        // released before FILE_CLOSE_ERROR is returned.
                        if(thumbnailFilePath1 != null)
                        {
                            // deleteIfExists keeps an already missing file from raising an error;
                            // only real I/O failures set fileCloseError.
                            Files.deleteIfExists(thumbnailFilePath1);
                        }
                        if(thumbnailFilePath2 != null)
                        {
                            Files.deleteIfExists(thumbnailFilePath2);
                        }
                    }
                    catch(IOException e)
                    {
                        this.logger.logWrite("0091", e);
                        fileCloseError = true;
                    }
                    try
                    {
                        if(thumbnailFilePath1_v1 != null)
                        {
                            Files.deleteIfExists(thumbnailFilePath1_v1);
                        }
                        if(thumbnailFilePath2_v1 != null)
                        {
                            Files.deleteIfExists(thumbnailFilePath2_v1);
                        }
                    }
                    catch(IOException e)
                    {
                        this.logger.logWrite("0091", e);
                        fileCloseError = true;
                    }
                    // The unlock must stay paired with the successful tryLock above. A return
                    // inside finally replaces any response or exception already on its way out
                    // of the try block.
                    lock.unlock();
                    // For example, a finished success response is discarded here and
                    // FILE_CLOSE_ERROR is returned instead when any thumbnail could not be
                    // deleted.
                    if(fileCloseError)
                    {
                        return new NullBodyResponse(defaultCharset, XStatus.NG, xMddbSessionId, XErrorCode.FILE_CLOSE_ERROR);
                    }
                }
            }
            else
            {
                // ロックを取得できなかった場合はビジー応答とする。
                response = new NullBodyResponse(defaultCharset, XStatus.BUSSY, xMddbSessionId);
            }
        }
        catch(InterruptedException e)
        {
            // This is reached only when tryLock is interrupted. The lock was never taken, so no
            // unlock is needed on this path.
            this.logger.logWrite(e);
            response = new NullBodyResponse(defaultCharset, XStatus.NG, xMddbSessionId);
        }

        ((Logger) this.logger).endPerformanceMeasurement(mID, Long.valueOf(mID), null);

        // Here response holds the merged success reply, the BUSSY reply or the NG reply from an
        // interrupted lock attempt.
        return response;
    }
}
