/*
 * Runs one MDDB match search limited to a given list of target data IDs on a worker thread, and
 * leaves the outcome in the inherited results and e fields. run() builds a parameter map holding
 * the retrieveMDDBByIDList method and the SearchCondition from createSearchCondition(). It points
 * a connection parameter at the configured database and passes both to
 * MetaDataManager.retrieveXML. A missing result or a non-zero result code becomes a
 * MetaDBHandlerException, which is stored, like any other Throwable raised on the way, rather than
 * thrown. Any scene list that came back is then sorted by score, highest first.
 */
package com.zennolor.pss.lgn.adaptor.metastoragemanager.event.thread;

import com.zennolor.pss.common.lgn.adaptor.manager.MetaDataManager;
import com.zennolor.pss.common.lgn.adaptor.manager.metadbhandler.MetaDBConnectionParameter;
import com.zennolor.pss.common.lgn.adaptor.manager.metadbhandler.MetaDBHandlerException;
import com.zennolor.pss.common.lgn.adaptor.manager.metadbhandler.MetaDBQueryResult;
import com.zennolor.pss.common.lgn.adaptor.manager.metadbhandler.mddb.MDDBParameterKey;
import com.zennolor.pss.common.lgn.adaptor.manager.util.BaseSearchThread;
import com.zennolor.pss.common.lgn.mddb.condition.DeepRefiner;
import com.zennolor.pss.common.lgn.mddb.condition.SearchCondition;
import com.zennolor.pss.common.lgn.mddb.def.MDDBDef;
import com.zennolor.pss.common.lgn.mddb.def.MDDBSearchMethod;
import com.zennolor.pss.common.lgn.mddb.def.Operand;
import com.zennolor.pss.common.lgn.mddb.def.QueryType;
import com.zennolor.pss.common.lgn.mddb.def.ScoreType;
import com.zennolor.pss.common.lgn.mddb.def.SortType;
import com.zennolor.pss.common.lgn.mddb.result.ResultData;
import com.zennolor.pss.common.lgn.mddb.result.SceneData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**************
 * 同定対象データIDを指定してMDDBの検索を行うクラス
 * 
 * マルチDBから正常にデータが取得できる場合は、取得したデータをスコア順に並べて検索結果に格納
 * 　マルチDBから正常にデータが取得できない場合は、例外を保持する
 *
 */
public class MDDBSearchByIDListThread extends BaseSearchThread<ResultData> {
    // MDDBのセッションID
    private String mddbSessionId;
    // MDDBメタデータアクセサ
    private MetaDataManager manager;
    // XWEBからのリクエストの情報
    private Map<String, Object> content;
    // MDDBの設定ファイルパス
    private String configFilePath;
    // MDDBのエンジンID
    private String mddbInstanceId;
    // MDDBの同定対象データID
    private List<String> objectIDList;
    // MDDBの比較特徴情報
    private Map<String, byte[]> fvArray;

    // MDDBのデータベースパス
    private String mddbPath;

    /**
     * When null or empty, run() rescales each scene score before comparing; any other value sorts
     * on the raw scores.
     */
    private String fvModePath;

    /**
     * Constructor
     * 
     * @param manager MetaDataManager
     * @param mddbSessionId MDDBセッションID
     * @param content XWEBから要求されたコンテント
     * @param objectIDList MDDBの同定対象データID
     * @param configFilePath MDDBの設定ファイルパス
     * @param mddbInstanceId MDDBのエンジンID
     * @param mddbPath MDDBのデータベースパス
     * @param fvModePath 空でない場合はスコアを変換せずに並べ替える
     * @param fvArray MDDBの比較特徴情報
     */
    public MDDBSearchByIDListThread(MetaDataManager manager, String mddbSessionId,
            Map<String, Object> content, List<String> objectIDList,
            String configFilePath, String mddbInstanceId, String mddbPath,
            String fvModePath, Map<String, byte[]> fvArray) {
        // References are only stored here. Nothing is checked until run(), so a null map or a
        // non-numeric session ID shows up there as a stored Throwable.
        this.manager = manager;
        this.mddbSessionId = mddbSessionId;
        this.content = content;
        this.objectIDList = objectIDList;
        this.configFilePath = configFilePath;
        this.mddbInstanceId = mddbInstanceId;
        this.mddbPath = mddbPath;
        this.fvModePath = fvModePath;
        this.fvArray = fvArray;

        LOGGER.logWrite("0092", "MDDBSearchThread configFilePath:" + this.configFilePath
                + " mddbInstanceId:" + this.mddbInstanceId + " mddbPath:" + mddbPath);
    }

    @Override
    public void run() {
    	// The single try covers createSearchCondition() as well, so its parse or cast failures
    	// also end up in e. The sorting after the catch still runs whenever results was assigned.
    	try {
    		// マッピングの宣言
    		Map<Object, Object> param = new HashMap<Object, Object>();

    		// These eye and face positions from the request are only logged;
    		// createSearchCondition() does not put them into the search condition.
    		LOGGER.logWrite("0057", "右目X位置1 : " + content.get("cond1_right_x"));
    		LOGGER.logWrite("0057", "右目Y位置1 : " + content.get("cond1_right_y"));
    		LOGGER.logWrite("0057", "左目X位置1 : " + content.get("cond1_left_x"));
    		LOGGER.logWrite("0057", "左目Y位置1 : " + content.get("cond1_left_y"));
    		LOGGER.logWrite("0057", "右目X位置2 : " + content.get("cond2_right_x"));
    		LOGGER.logWrite("0057", "右目Y位置2 : " + content.get("cond2_right_y"));
    		LOGGER.logWrite("0057", "左目X位置2 : " + content.get("cond2_left_x"));
    		LOGGER.logWrite("0057", "左目Y位置2 : " + content.get("cond2_left_y"));
    		LOGGER.logWrite("0057", "顔枠X位置1 : " + content.get("cond1_face_x"));
    		LOGGER.logWrite("0057", "顔枠Y位置1 : " + content.get("cond1_face_y"));
    		LOGGER.logWrite("0057", "顔枠横幅1  : " + content.get("cond1_face_w"));
    		LOGGER.logWrite("0057", "顔枠高さ1　　 : " + content.get("cond1_face_h"));
    		LOGGER.logWrite("0057", "顔枠X位置2 : " + content.get("cond2_face_x"));
    		LOGGER.logWrite("0057", "顔枠Y位置2 : " + content.get("cond2_face_y"));
    		LOGGER.logWrite("0057", "顔枠横幅2  : " + content.get("cond2_face_w"));
    		LOGGER.logWrite("0057", "顔枠高さ2　　 : " + content.get("cond2_face_h"));

    		// MDDBの実行メソッド（MDDB内部処理識別子）を格納
    		param.put(MDDBParameterKey.EXECUTE_METHOD,
    				MDDBSearchMethod.retrieveMDDBByIDList);
    		// MDDBの検索条件を格納
    		param.put(MDDBParameterKey.SEARCH_CONDITION, this.createSearchCondition());
    		// MDDBの接続パラメータを格納（MDDBへのADLとして接続）
    		MetaDBConnectionParameter connectionParameter = new MetaDBConnectionParameter();
    		connectionParameter.setMetaType("mddb");
    		// MDDBのデータベース格納パスをセット
    		connectionParameter.setMddbPath(mddbPath);
    		// MDDBのエンジンIDをセット
    		connectionParameter.setMddbInstanceId(mddbInstanceId);
    		// MDDBの設定ファイルパスをセット
    		connectionParameter.setConfigFilePath(configFilePath);

    		// The result data is cast to ResultData; a ClassCastException here is caught like any
    		// other failure.
    		MetaDBQueryResult mDBQueryResult = manager.retrieveXML(connectionParameter, param);
    		// 検索結果を取得
    		results = (ResultData) mDBQueryResult.getResultData();

    		if(results != null){
    			// Only 0 counts as success. On any other code the exception is thrown but results
    			// keeps the returned data, so it is still sorted below.
    			int resultCode = Integer.valueOf(((ResultData) results).getMddbResultCode());
    			LOGGER.logWrite("INFO", "MDDBSearchByIDListThread結果コード:" + resultCode);
    			if (resultCode != 0){
    				// MDDB検索実行時エラーを送出
    				throw new MetaDBHandlerException(
    						"MDDBのマルチクエリに失敗しました。[errorCode:" + resultCode
    						+ "]");
    			}
    		}else{
    			// MDDB検索実行時エラーを送出
    			throw new MetaDBHandlerException(
    					"MDDBのマルチクエリに失敗しました。[ResultData is null.]");
    		}
    	} catch (Throwable e) {
    		// 上記で送出の例外は、Exception参照に格納し、呼び出し元で再送出
    		LOGGER.logWrite(e);
    		// Callers check e for the failure; results may still be non-null when the failure was
    		// a non-zero result code.
    		this.e = e;
    	}

    	// Skipped when no data came back or the scene list is empty; otherwise it runs whether or
    	// not e was set.
    	if (results != null && !((ResultData) results).getSceneDataList().isEmpty()) {
    		List<SceneData> sceneDataList = ((ResultData) results).getSceneDataList();
    		Function<SceneData, Float> scoreCalculator = (e) -> {
    			float score = e.getScore();
    			if (fvModePath == null || fvModePath.isEmpty()) {
    				// Maps a raw score to (2s − 1) × 4096, for example 0.75 → 2048, 0.5 → 0, 0 →
    				// −4096 and 1 → 4096.
    				score = ((2 * score) - 1) * 4096;
    			}
    			return score;
    		};
    		// スコアの降順に並べ替え
    		sceneDataList.sort((s1, s2) -> {
    			// The score is recomputed on each comparison. Returning 1 when s1 is lower puts
    			// higher scores first, and List.sort is stable, so equal scores keep their
    			// returned order.
    			float s1Score = scoreCalculator.apply(s1).floatValue();
    			float s2Score = scoreCalculator.apply(s2).floatValue();
    			if (s1Score < s2Score) {
    				return 1;
    			} else if (s1Score == s2Score) {
    				return 0;
    			} else {
    				return -1;
    			}
    		});
    		((ResultData) results).addAllSceneData(sceneDataList);
    	}
    		
    }


    /**
     * 一致度検索条件を取得
     * 
     * @return SearchCondition
     */
    private SearchCondition createSearchCondition() {

        SearchCondition sc = new SearchCondition();

        // A null or non-numeric session ID throws NumberFormatException. Because run() calls this
        // inside its try, the exception lands in e and no query is sent.
        sc.setSession(Long.parseLong(mddbSessionId));
        sc.setQueryType(QueryType.TYPE1);
        sc.setSortType(SortType.BY_SCORE); // SCORE検索
        // Only the presence of the key matters, not its value. When present, the output cap widens
        // from MAX_NR to MAX_NR × MAX_PAGES.
        if(content.containsKey("search_all_data")){
            sc.setOutputNumber(MDDBDef.MAX_NR * MDDBDef.MAX_PAGES);
        }else{
            sc.setOutputNumber(MDDBDef.MAX_NR);
        }
        sc.setPage(1);
        sc.setMaxPages(MDDBDef.MAX_PAGES);
        sc.setPersonScoreWeight(1);
        sc.setPersonOperand(Operand.HI_OR);
        sc.setDegreeOfSimilarity((String)content.get("degree_of_similarity"));
        // IDs are passed as an array in list order.
        sc.setObjectIDArray(objectIDList.toArray(new String[]{}));

        // Adds one face-score refiner per feature vector, each with OR combination, weight 1 and
        // the database path as index name. Map keys are ignored, the order follows the map's
        // iteration order, and an empty map adds none.
        Iterator<byte[]> ite = fvArray.values().iterator();
        while (ite.hasNext()) {
            DeepRefiner dr = new DeepRefiner();
            dr.setIndexName(mddbPath);
            dr.setOperand(Operand.HI_OR);
            dr.setScoreType(ScoreType.FACE);
            dr.setScoreWeight(1);
            dr.setFeatureData(ite.next());
            sc.addDeepRefiner(dr);
        }

        return sc;
    }

}
