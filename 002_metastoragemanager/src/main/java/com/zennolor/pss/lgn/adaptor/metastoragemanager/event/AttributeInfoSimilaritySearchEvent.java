/*
 * Handles an attribute similarity search request while holding a shared lock, which it tries once
 * without waiting; a request that finds it taken gets a BUSSY response. The JSON body becomes a
 * condition map that a chain of helper threads enriches in order: camera IDs, then MDDB instance
 * rows, then relational-DB object IDs. If face-image conditions are present, eye positions and
 * features are computed and one multi-query MDDB search thread runs per instance; their scene data
 * is merged, sorted, paged and turned into JSON. Each failure inside the lock returns a
 * NullBodyResponse with an error code, and a finally block deletes temporary thumbnail files and
 * releases the lock.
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
import com.zennolor.pss.common.lgn.mddb.def.MDDBDef;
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * 属性情報類似検索 イベントを表すクラスです。
 */
public class AttributeInfoSimilaritySearchEvent
extends MetastorageManagerEvent
{

	/**
	 * コンストラクタです。
	 */
	public AttributeInfoSimilaritySearchEvent()
			throws DataTransmissionException {
		// 処理なし
	}
	
	/**
	 * Builds the response for one request. Only the paths that leave the outer try normally (the
	 * final OK, the BUSSY response or an outer exception) reach the performance-measurement end
	 * call, because every return inside the lock branch leaves the method directly.
	 */
	@Override
	public HttpResponse execute(final HttpRequest<?> request)
			throws DataTransmissionException {

		// The ID returned here is passed back to endPerformanceMeasurement just before the final
		// return, which pairs the start and end of the measurement.
		long mID = ((Logger) logger).startPerformanceMeasurement();

		/** セッションID */

		String xMddbSessionId = this.request.getHeader().getHeaderValue("X-Mddb-Session-Id");

		/** レスポンス */
		HttpResponse response = null;

		/**MetaDBへの接続パラメータ*/
		MetaDBConnectionParameter connectionParameter = new MetaDBConnectionParameter();

		// Only the meta type is fixed here; the MDDB path, instance ID and config path are
		// overwritten on this same object for each instance in the search loop.
		connectionParameter.setMetaType("mddb");

		// tryLock with a zero timeout never waits, so a concurrent request falls to the else
		// branch at once; any exception escaping the inner block is logged below and the method
		// returns whatever response was assigned, possibly null.
		try {
				/** ロック取得試行 */
				if(lock.tryLock(0, TimeUnit.MILLISECONDS)){

					/** MDDB検索を開始したか（キャンセル要否の判定用） */
					boolean isDoneMDDBSearch = false;

					// Sized later to the number of MDDB instance rows, but threads are created
					// only when an image condition is present.
					MDDBSearchByIDListThread[] mddbSearchThread = null;

					// Collects the scene data of every instance thread; it stays empty when the
					// request has no image condition.
					final List<SceneData> allDatas = new ArrayList<SceneData>();

					// Set only for image conditions that are present; the finally block deletes
					// just the non-null ones.
					Path thumbnailFilePath1 = null;
					Path thumbnailFilePath2 = null;

					/** セッションID */
					String mddbSessionID = null;
					// Each entry holds session ID, MDDB path, instance ID and config path in that
					// order, so every opened session can be cancelled with its own paths.
					List<String[]> openedMDDBSessions = new ArrayList<String[]>();
					/** 設定ファイルのパス*/
					String configFilePath = null;
					/** MDDBインスタンスID*/
					String mddbInstanceId = null;
					/** MDDBベースパス*/
					String mddbPath  = null;

					/** 検索の続行有無フラグ */

					String continue_flag = null;

					String retJson = null;

					// The finally of this try runs on every exit, early returns included, so
					// temporary files are always removed and the lock is always released.
					try{
						/** RequestをMapにする */
						Map<String, Object> cond;
						// A body that is not valid JSON raises an IOException
						// (JsonProcessingException is a subclass) and ends the request with
						// JSON_PARSE_ERROR.
						try {
							String content = (String) this.request.getBody().getContent();
							cond = om.readValue(content, Map.class);

						} catch (IOException e) {
							this.logger.logWrite("0091", e);
							return new NullBodyResponse(this.defaultCharset,XStatus.NG, xMddbSessionId, XErrorCode.JSON_PARSE_ERROR);
						}

						/** 中断有無フラグの取得 */
						this.logger.logWrite("0092", "continue_flag:" + cond.get("continue_flag"));
						// The flag must be a JSON string, because it is cast straight to String.
						continue_flag = (String)cond.get("continue_flag");
						// A missing or empty flag is treated as "1", which skips the timeout check
						// further down.
						if(continue_flag == null || continue_flag.isEmpty()){
							continue_flag = "1";
						}
						this.logger.logWrite("0092", "continue_flag:" + continue_flag.toString());

						// Only "0" and "1" go on; any other value, for example "2", gets an
						// empty-result JSON with HTTP 200 and X-Status NG.
						if(!((continue_flag.equals("0") || continue_flag.equals("1")) && continue_flag != null )){
							try {
								retJson = noDataToJson();
							} catch (JsonProcessingException e) {
								this.logger.logWrite("0091", e);
								return new NullBodyResponse(this.defaultCharset,XStatus.NG, xMddbSessionId, XErrorCode.JSON_PARSE_ERROR);
							}
							StringBody body = new StringBody(this.defaultCharset);
							body.setContent(retJson);
							response = new HttpResponse(this.defaultCharset, HttpStatusCode.OK);
							response.getHeader().add("X-Mddb-Session-Id", xMddbSessionId);
							response.getHeader().add("X-Status", XStatus.NG.realName());
							response.getHeader().setContentType(MediaType.APPLICATION_JSON,Charset.forName("utf-8"));
							response.setBody(body);
							this.logger.logWrite("0092", "response:" + response.toString());
							return response;
						}

						/** カメラIDリスト検索スレッド */
						final CameraNoSearchThread cameraNoSearchThread = new CameraNoSearchThread(MANAGER,PUBLISHER,cond);

						// start followed by an unbounded join makes the camera lookup synchronous,
						// and getResult must not be called before the join returns.
						cameraNoSearchThread.start();
						cameraNoSearchThread.join();

						/** 検索結果を格納 */
						int[] ids = null;
						List<Integer> cameraIDs = new ArrayList<Integer>();
						Map<String,String> cameraIDGUIDRelation = null;
						try {
							// A failure inside the thread comes back as ExecutionException and
							// becomes RDB_ERROR.
							ids = cameraNoSearchThread.getResult();
							cameraIDGUIDRelation = cameraNoSearchThread.getCameraIDGUIDRelation();
						} catch (ExecutionException e) {
							this.logger.logWrite("0091", e);
							return new NullBodyResponse(this.defaultCharset,XStatus.NG, xMddbSessionId, XErrorCode.RDB_ERROR);
						}

						/** 取得したカメラID */
						if(ids.length > 0){
							// An empty ID array still leaves an empty list, which is put into the
							// condition map for the later searches.
							for(int id : ids){
								cameraIDs.add(new Integer(id));
							}
						}

						/** MDDBの検索情報を格納 */
						cond.put("camera_id_list", cameraIDs);

						/** MDDBの検索情報取得スレッド */
						final MddbInfoSearchThread mddbInfoSearchThread = new MddbInfoSearchThread("MSM00005", MANAGER,PUBLISHER);
						// Joined without a timeout, like the camera thread, so the instance rows
						// are complete before they are checked.
						mddbInfoSearchThread.start();
						mddbInfoSearchThread.join();

						/** 検索結果を格納 */
						List<Map<String, String>> mddbInfos = new ArrayList<Map<String, String>>();
						try {
							mddbInfos = mddbInfoSearchThread.getResult();
						} catch (ExecutionException e) {
							this.logger.logWrite("0091", e);
							return new NullBodyResponse(this.defaultCharset,XStatus.NG, xMddbSessionId, XErrorCode.RDB_ERROR);
						}

						/**MDDB情報を取得できない*/
						if(mddbInfos.isEmpty()){
							return new NullBodyResponse(this.defaultCharset,XStatus.NG, xMddbSessionId, XErrorCode.RDB_ERROR);
						}

						// One slot per instance row, indexed by threadCnt in the same order as
						// mddbInfos.
						mddbSearchThread = new MDDBSearchByIDListThread[mddbInfos.size()];

						/**mddbPath、configFilePathのチェック*/
						for(Map<String,String> row:mddbInfos){
							File mddbPathFile = new File(row.get("mddb_path"));
							if(!mddbPathFile.exists()){
								return new NullBodyResponse(this.defaultCharset,XStatus.NG, xMddbSessionId, XErrorCode.RDB_ERROR);
							}

							File configFilePathFile = new File(row.get("config_file_path"));
							if(!configFilePathFile.exists()){
								return new NullBodyResponse(this.defaultCharset,XStatus.NG, xMddbSessionId, XErrorCode.RDB_ERROR);
							}
						}
						/** リレーションDBからObjectIDを取得 */
						cond.put("search_all_data", "");

						/** スレッド実行 */
						final RDBSearchThread rdbSearchThread = new RDBSearchThread(MANAGER,PUBLISHER,cond);
						// Unlike the earlier joins this one is bounded by THREAD_TIME_OUT, and the
						// results are read right after it.
						rdbSearchThread.start();
						rdbSearchThread.join(THREAD_TIME_OUT);

						/** 検索結果とカウントの格納 */
						List<Map<String, String>> rdbResults = null;
						List<Map<String, String>> countResults = null;
						try {
							rdbResults = rdbSearchThread.getResult();
							countResults = rdbSearchThread.getCountResults();
						} catch (ExecutionException e) {
							this.logger.logWrite("0091", e);
							return new NullBodyResponse(this.defaultCharset,XStatus.NG, xMddbSessionId, XErrorCode.RDB_ERROR);
						}

						// No matching object IDs is not an error: an empty-result JSON is returned
						// with X-Status OK.
						if (rdbResults.isEmpty()) {
							try {
								retJson = noDataToJson();
							} catch (JsonProcessingException e) {
								this.logger.logWrite("0091", e);
								return new NullBodyResponse(this.defaultCharset,XStatus.NG, xMddbSessionId, XErrorCode.JSON_PARSE_ERROR);
							}

							StringBody body = new StringBody(this.defaultCharset);
							body.setContent(retJson);
							response = new HttpResponse(this.defaultCharset, HttpStatusCode.OK);
							response.getHeader().add("X-Mddb-Session-Id", xMddbSessionId);
							response.getHeader().add("X-Status", XStatus.OK.realName());
							response.getHeader().setContentType(MediaType.APPLICATION_JSON, Charset.forName("utf-8"));
							response.setBody(body);
							return response;
						}

						/** 取得したキー数が取得先頭位置より小さければ終了 */
						int page = new Integer(cond.get("page").toString());
						// page is a start offset into the rows; for example 30 rows with page 50
						// returns an empty OK result instead of an empty slice.
						if(rdbResults.size()<page){
							try {
								retJson = noDataToJson();
							} catch (JsonProcessingException e) {
								this.logger.logWrite("0091", e);
								return new NullBodyResponse(this.defaultCharset,XStatus.NG, xMddbSessionId, XErrorCode.JSON_PARSE_ERROR);
							}
							StringBody body = new StringBody(this.defaultCharset);
							body.setContent(retJson);
							response = new HttpResponse(this.defaultCharset, HttpStatusCode.OK);
							response.getHeader().add("X-Mddb-Session-Id", xMddbSessionId);
							response.getHeader().add("X-Status", XStatus.OK.realName());
							response.getHeader().setContentType(MediaType.APPLICATION_JSON, Charset.forName("utf-8"));
							response.setBody(body);
							return response;
						}

						/** 検索時間がタイムアウトしていないかチェック */
						if (continue_flag.equals("0") && objectIdCheck(mddbInfos ,rdbResults)) {
							try {
								retJson = noDataToJson();
							} catch (JsonProcessingException e) {
								this.logger.logWrite("0091", e);
								return new NullBodyResponse(this.defaultCharset,XStatus.NG, xMddbSessionId, XErrorCode.JSON_PARSE_ERROR);
							}
							StringBody body = new StringBody(this.defaultCharset);
							body.setContent(retJson);
							response = new HttpResponse(this.defaultCharset, HttpStatusCode.OK);
							response.getHeader().add("X-Mddb-Session-Id", xMddbSessionId);
							response.getHeader().add("X-Status", XStatus.TIMELOSS.realName());
							response.getHeader().setContentType(MediaType.APPLICATION_JSON,Charset.forName("utf-8"));
							response.setBody(body);
							this.logger.logWrite("0092", "response:" + response.getHeader().getHeaderValue("X-Status") + " Status:" + XStatus.NG.realName());
							return response;
						}

						/** 一時変数： 属性検索にObjectIDが必要 */
						List<String> objectIDList = new ArrayList<String>();
						// Object IDs are taken in rdbResults order and handed to every instance
						// search thread.
						for(Map<String,String> row : rdbResults){
							objectIDList.add(row.get("object_id"));
						}

						/** 顔画像条件が存在するか判定 */
						if (cond.containsKey("img_cond_1") || cond.containsKey("img_cond_2")) {

							/** スレッドカウント */
							int threadCnt = 0;
							// Stay null for an absent image condition, and are still stored under
							// feature_eyes_1 or feature_eyes_2 so both keys always exist.
							EyeLocation eyeLocation1 = null;
							EyeLocation eyeLocation2 = null;

							// For each present condition a temporary file path is made and the eye
							// position is computed from it; eye-location failures map to
							// EYE_LOCATE_ERROR and JNI failures to MDDB_ERROR.
							try {
								if (cond.containsKey("img_cond_1")) {
									/** 一時ファイルを生成 */
									thumbnailFilePath1 = this.createPath(xMddbSessionId, 1);
									/** 画像条件番号 1 or 2 */
									eyeLocation1 = this.getEyePosition(thumbnailFilePath1, cond, 1);
								}
								/**取得後*/
								cond.put("feature_eyes_1",eyeLocation1);

								if (cond.containsKey("img_cond_2")) {
									/** 一時ファイルを生成 */
									thumbnailFilePath2 = this.createPath(xMddbSessionId, 2);
									/** 画像条件番号 1 or 2 */
									eyeLocation2 = this.getEyePosition(thumbnailFilePath2, cond, 2);
								}
								/**取得後*/
								cond.put("feature_eyes_2",eyeLocation2);

							} catch (EyeLocationException e) {
								/**目位置検出時エラー*/
								this.logger.logWrite("0091", e);
								return new NullBodyResponse(this.defaultCharset,XStatus.NG, xMddbSessionId, XErrorCode.EYE_LOCATE_ERROR);
							} catch (JNIException e) {
								/**特徴量作成時エラー*/
								this.logger.logWrite("0091", e);
								return new NullBodyResponse(this.defaultCharset,XStatus.NG, xMddbSessionId, XErrorCode.MDDB_ERROR);
							}

							/**
							* 画像条件の特徴量をコアファイルパス毎に設定
							*/
							Map<String, Map<String, byte[]>> fvMap = setFeatureCondition(cond, thumbnailFilePath1,thumbnailFilePath2);

							// Each MDDB instance gets its own multi-query session and search
							// thread. Every opened session is recorded in openedMDDBSessions with
							// its own paths and instance ID, and the cancel code below cancels
							// them all.
							for(Map<String,String> row : mddbInfos){
								/**設定ファイルのフォルダのパス*/
								configFilePath = row.get("config_file_path");
								/**MDDBインスタンスID*/
								mddbInstanceId = row.get("mddb_instance_id");
								/** コアファイルパス */
								String coreFilePath = null;
								// The core file path also selects this instance's feature arrays
								// from fvMap.
								coreFilePath = row.get("core_file_path");
								/**fvモデルファイルのパス*/
								String fvModePath  = null;
								fvModePath = row.get("fv_model_path");
								/**mddbPath*/
								mddbPath = row.get("mddb_path");

								/** MDDB検索パラメータ */
								Map<Object, Object> param = new HashMap<Object, Object>();
								// Feature arrays are keyed by core file path, so instances that
								// share a core file get the same features.
								Map<String, byte[]> fvArray = fvMap.get(coreFilePath);
								// The parameters ask retrieveXML to open a multi-query session on
								// this instance's index and core file.
								param.put(MDDBParameterKey.EXECUTE_METHOD,MDDBSearchMethod.retrieveMultiQuerySession);
								param.put(MDDBParameterKey.INDEX_NAME,mddbPath);
								param.put(MDDBParameterKey.CORE_FILE_PATH,coreFilePath);
								MetaDBQueryResult mDBQueryResult = null;
								// The shared connection parameter is pointed at this instance
								// before the call, so the session is opened against the right
								// MDDB.
								try{
									//接続パラメータを設定してmddbセッションIDを取得
									connectionParameter.setMddbPath(mddbPath);
									connectionParameter.setMddbInstanceId(mddbInstanceId);
									connectionParameter.setConfigFilePath(configFilePath);
									mDBQueryResult = MANAGER.retrieveXML(connectionParameter,param);
								}catch (MetaDBHandlerException e) {
									this.logger.logWrite("0091", e);
									// If a later instance fails, the sessions already opened for
									// earlier instances are cancelled before returning MDDB_ERROR.
									cancelMDDBSessions(openedMDDBSessions, logger);
									return new NullBodyResponse(this.defaultCharset,XStatus.NG, xMddbSessionId, XErrorCode.MDDB_ERROR);
								}
								mddbSessionID = (String)mDBQueryResult.getResultData();
								// The session is recorded before its thread starts, so an
								// interrupt or exception during the search still cancels it.
								openedMDDBSessions.add(new String[] {mddbSessionID, mddbPath, mddbInstanceId, configFilePath});
								// All threads receive the same cond map and objectIDList
								// instances, together with their own session, paths and feature
								// arrays.
								mddbSearchThread[threadCnt] = new MDDBSearchByIDListThread(MANAGER,mddbSessionID,cond,objectIDList,configFilePath,mddbInstanceId,mddbPath,fvModePath,fvArray);
								mddbSearchThread[threadCnt].start();

								// threadCnt equals the number of started threads, which bounds the
								// join and result loops below.
								threadCnt++;
								/** スレッド起動完了しここからはマルチクエリキャンセルが必要 */
								isDoneMDDBSearch = true;
							}

							/** スレッド終了待ち */
							for (int i = 0; i < threadCnt; i++) {
								// Joins run one after another, each bounded by THREAD_TIME_OUT, so
								// the total wait can reach threadCnt times that value.
								mddbSearchThread[i].join(THREAD_TIME_OUT);
							}

							/** スレッド結果チェック */
							for (int i = 0; i < threadCnt; i++) {
								try {

									ResultData mddbResultUnit = null;
									// A thread failure comes back as ExecutionException and ends
									// the request with MDDB_ERROR.
									mddbResultUnit = mddbSearchThread[i].getResult();
									if(!mddbResultUnit.getSceneDataList().isEmpty()){
										allDatas.addAll(mddbResultUnit.getSceneDataList());
									}

								} catch (ExecutionException e) {
									this.logger.logWrite("0091", e);
									return new NullBodyResponse(this.defaultCharset,XStatus.NG, xMddbSessionId, XErrorCode.MDDB_ERROR);
								}
							}

							/** 取得ソート後scene_idが空であれば終了する */
							if (!allDatas.isEmpty()) {
								/** 検索結果をソート */
								allDatas.sort((s1, s2) -> {
									// The order given by sortSceneData decides which results fall
									// into the requested page.
									return sortSceneData.applyAsInt(s1, s2);
								});
							}else{
								/**スレッド結果が空*/
								try {
									// Every instance returned nothing, so an empty-result JSON
									// with X-Status OK is sent.
									retJson = noDataToJson();
								} catch (JsonProcessingException e) {
									this.logger.logWrite("0091", e);
									return new NullBodyResponse(this.defaultCharset,XStatus.NG, xMddbSessionId, XErrorCode.JSON_PARSE_ERROR);
								}
								StringBody body = new StringBody(this.defaultCharset);
								body.setContent(retJson);
								response = new HttpResponse(this.defaultCharset, HttpStatusCode.OK);
								response.getHeader().add("X-Mddb-Session-Id", xMddbSessionId);
								response.getHeader().add("X-Status", XStatus.OK.realName());
								response.getHeader().setContentType(MediaType.APPLICATION_JSON, Charset.forName("utf-8"));
								response.setBody(body);
								return response;
							}
						}

						/** 宣言 */
						List<SceneData> sceneDataList = new ArrayList<SceneData>();
						List<String> sceneIDs = new ArrayList<String>();
						List<String> objectIDs = new ArrayList<String>();
						/**データの取得開始位置*/
						int start = new Integer(cond.get("page").toString());
						/** 取得数 */
						int last = start + MDDBDef.MAX_NR;

						// Takes indexes from start up to start + MDDBDef.MAX_NR, stopping early at
						// the end of allDatas; a start past the end yields an empty page.
						for(int i = start;i<last&&i< allDatas.size();i++){
							sceneDataList.add(allDatas.get(i));
						}

						/** オーダーを保持する為 LinkedHashMap型で定義 */
						Map<String , SceneData> mddbResultsMap = new LinkedHashMap<String , SceneData>();

						// Insertion order keeps the sorted order; a second scene with the same
						// object ID replaces the stored value but keeps the key's first position.
						for (SceneData sd : sceneDataList) {
							/** オブジェクトIDをキーにしてデータを保持する */
							String objectID = sd.getObjectID();
							sceneIDs.add(sd.getSceneId());
							objectIDs.add(objectID);
							mddbResultsMap.put(objectID, sd);
						}
						try {
							/**　Jsonオブジェクトに変換 */
							if (sceneDataList.isEmpty()) {
								// An empty page with count rows present leaves retJson null, and
								// the OK response below carries that content; without count rows
								// the request fails as an RDB error.
								if (countResults != null && !countResults.isEmpty()) {
									/** 1画像もヒットしなかった場合 */
								} else {
									return new NullBodyResponse(this.defaultCharset,XStatus.NG, xMddbSessionId, XErrorCode.RDB_ERROR);
								}
							} else {
								/** 全件数を取得 */
								int total = new Integer(countResults.get(0).get("count").toString());

								// The total is parsed from the count column of the first count
								// row.
								retJson = this.objectsToJsonBySimilarity(cond ,cameraIDGUIDRelation, rdbResults ,mddbResultsMap, total);
							}
						} catch (JsonProcessingException e) {
							this.logger.logWrite("0091", e);
							return new NullBodyResponse(this.defaultCharset,XStatus.NG, xMddbSessionId, XErrorCode.JSON_PARSE_ERROR);
						}

						// The normal success response; it is returned after the finally block has
						// deleted temp files and released the lock.
						StringBody body = new StringBody(this.defaultCharset);
						body.setContent(retJson);
						response = new HttpResponse(this.defaultCharset, HttpStatusCode.OK);
						response.getHeader().add("X-Mddb-Session-Id", xMddbSessionId);
						response.getHeader().add("X-Status", XStatus.OK.realName());
						response.getHeader().setContentType(MediaType.APPLICATION_JSON, Charset.forName("utf-8"));
						response.setBody(body);

					} catch (InterruptedException e) {
						/** 割り込み発生時 */
						this.logger.logWrite("ERROR", e);

						// Cancellation covers every opened session, each with its own paths.
						if (isDoneMDDBSearch) {
							/** 1度でもMDDBの検索が行われていればキャンセル処理を実行 */
							cancelMDDBSessions(openedMDDBSessions, logger);
						}
						// An interrupt cancels any sessions already opened and returns null; the
						// finally block still cleans up.
						return null;

					} catch (Exception e) {
						this.logger.logWrite("ERROR", e);

						if (isDoneMDDBSearch) {
							/** 1度でもMDDBの検索が行われていればキャンセル処理を実行 */
							cancelMDDBSessions(openedMDDBSessions, logger);
						}
						e.printStackTrace();
						// Any other exception is handled the same way: log it, cancel the opened
						// sessions, return null.
						return null;
					} finally {

						// Temporary face images are deleted on every exit from the lock branch.
						try {
							/** 一時顔画像を削除 */
							if (thumbnailFilePath1 != null) {
								Files.deleteIfExists(thumbnailFilePath1);
							}
							if (thumbnailFilePath2 != null) {
								Files.deleteIfExists(thumbnailFilePath2);
							}
						} catch (IOException e) {
							/** ファイル削除失敗 */
							this.logger.logWrite("0091", e);
							// On a delete failure the lock is released here and FILE_CLOSE_ERROR
							// is returned, which replaces any response the try block was
							// returning.
							lock.unlock();
							return new NullBodyResponse(this.defaultCharset,XStatus.NG, xMddbSessionId, XErrorCode.FILE_CLOSE_ERROR);
						}

						/** ロック解放 */
						lock.unlock();
					}
				} else {
					/**
					 * 排他制御中
					 */
					response = new NullBodyResponse(this.defaultCharset,XStatus.BUSSY, xMddbSessionId);

				}
		} catch (Exception e) {
			// The failure is only logged; the method goes on to return the response assigned so
			// far, which may be null.
			this.logger.logWrite("0091", e);
		}
		((Logger) logger).endPerformanceMeasurement(mID, mID,null);
		// Returns the BUSSY response, the normal OK response, or null if nothing was assigned.
		return response;
	}



	/**
	 * データの検索時間のタイムアウトをチェック
	 *
	 * @param	mddbInfos		リレーションDB側で取得した情報のリスト
	 * @param	rdbResults		リレーションDB側から取得した情報のリスト
	 * @return	timeOutFlag		タイムアウトの有無
	 */
	public boolean objectIdCheck(final List<Map<String, String>> mddbInfos,
			List<Map<String, String>> rdbResults) {

		/** ソート処理 */
		Collections.sort(rdbResults, new Comparator<Map<String, String>>() {

			// Orders rows by object_id parsed as long, so "9" sorts before "10"; a non-numeric ID
			// throws NumberFormatException, which reaches the caller's generic catch.
			@Override
			public int compare(Map<String, String> rdbResults1, Map<String, String> rdbResults2) {

				String object_id1 = rdbResults1.get("object_id").toString();
				String object_id2 = rdbResults2.get("object_id").toString();
				return Long.valueOf(object_id1).compareTo(Long.valueOf(object_id2));
			}
		});

		// After the ascending sort, the first row holds the smallest object ID; the caller has
		// already made sure rdbResults is not empty.
		Map<String,String> rdbResult = rdbResults.get(0);

		// Returns true as soon as any instance's to_data_id_mem is above the smallest object ID;
		// for example, a smallest ID of 100 with thresholds 50 and 150 gives true because of 150.
		for(Map<String,String> row : mddbInfos){
			if(Long.valueOf(rdbResult.get("object_id").toString()) < Long.valueOf(row.get("to_data_id_mem").toString()))
				return true;
		}
		// No instance threshold exceeds the smallest object ID, so the search may go on.
		return false;
	}
}
