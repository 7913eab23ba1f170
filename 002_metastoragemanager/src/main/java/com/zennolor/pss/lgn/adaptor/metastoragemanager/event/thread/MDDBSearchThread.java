/*
 * Runs one MDDB match search over feature vectors on a worker thread, limited to given camera IDs
 * and a date window, and leaves the outcome in the inherited results and e fields. run() packs the
 * retrieveMDDB method and the SearchCondition from createSearchCondition() into a parameter map.
 * It builds a connection parameter from the stored paths and engine ID, then calls
 * MetaDataManager.retrieveXML. A null result or a non-zero result code is logged as message 0162
 * or 0161 and turned into a MetaDBHandlerException. That exception, and any other Throwable, is
 * stored in e instead of propagating. Returned scenes are kept in the order the database gave
 * them.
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**************
 * MDDBの検索を行うクラス
 * 
 * マルチDBから正常にデータが取得できる場合は、取得したデータを検索結果に格納
 * 　マルチDBから正常にデータが取得できない場合は、例外を保持する
 *
 */
public class MDDBSearchThread extends BaseSearchThread<ResultData> {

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
    // MDDBのデータベースパス
    private String mddbPath;
    
    // MDDBの比較特徴情報
    private Map<String, byte[]> fvArray;
    //監視カメラID
    private int[] cameraIDs;
    //ソート方法
    private SortType sortType;

    /**
     * 一致度検索クラスの初期化
     * 
     * @param manager MetaDataManager
     * @param cameraIDs int[]
     * @param mddbSessionId MDDBセッションID
     * @param content XWEBから要求された情報
     * @param configFilePath MDDBの設定ファイルパス
     * @param mddbInstanceId MDDBのエンジンID
     * @param mddbPath MDDBのデータベースパス
     * @param fvArray 比較特徴情報
     * @param sortType SortType
     */
    public MDDBSearchThread(MetaDataManager manager, int[] cameraIDs,
            String mddbSessionId, Map<String, Object> content,
            String configFilePath,
            String mddbInstanceId, String mddbPath, Map<String, byte[]> fvArray,
            SortType sortType) {
        // 検索のリクエスト情報、セッションIDを保持
        this.manager = manager;
        // References are stored as given and not validated. A bad session ID, a null map or a null
        // content only fails inside run(), where the failure is captured in e.
        this.cameraIDs = cameraIDs;
        this.mddbSessionId = mddbSessionId;
        this.content = content;
        this.configFilePath = configFilePath;
        this.mddbInstanceId = mddbInstanceId;
        this.mddbPath = mddbPath;
        LOGGER.logWrite("0092", "MDDBSearchThread configFilePath:" + this.configFilePath +
        		" mddbInstanceId:" + this.mddbInstanceId + " mddbPath:" + mddbPath);
        // fvArray and sortType are assigned after the log line, which shows only the connection
        // settings.
        this.fvArray = fvArray;
        this.sortType = sortType;
    }

    /**
     * 一致度検索スレッド
     */
    public void run() {
    	// The try also wraps createSearchCondition(), so a NumberFormatException or
    	// ClassCastException raised while building the condition ends in e.
    	try {
    		// マッピングの宣言
    		Map<Object, Object> param = new HashMap<Object, Object>();
    		// MDDBの実行メソッド（MDDB内部処理識別子）を格納
    		param.put(MDDBParameterKey.EXECUTE_METHOD, MDDBSearchMethod.retrieveMDDB);
    		// MDDBの検索条件を格納
    		param.put(MDDBParameterKey.SEARCH_CONDITION, createSearchCondition());
    		// MDDBの接続パラメータを格納（MDDBへのADLとして接続）
    		MetaDBConnectionParameter connectionParameter = new MetaDBConnectionParameter();
    		connectionParameter.setMetaType("mddb");
    		// MDDBのデータベース格納パスをセット
    		connectionParameter.setMddbPath(mddbPath);
    		// MDDBのエンジンIDをセット
    		connectionParameter.setMddbInstanceId(mddbInstanceId);
    		// MDDBの設定ファイルパスをセット
    		connectionParameter.setConfigFilePath(configFilePath);
    		LOGGER.logWrite("MDDBSearchThread run manager.retrieveXML configFilePath:" + this.configFilePath +
    				" mddbInstanceId:" + this.mddbInstanceId);
    		MetaDBQueryResult mDBQueryResult = manager.retrieveXML(connectionParameter, param);
    		// 検索結果を取得
    		results = (ResultData) mDBQueryResult.getResultData();
    		
    		if(results != null){
    			// Only 0 is success. A non-zero code is logged and also formatted into the
    			// exception message. results stays assigned, so the caller can see both the data
    			// and e.
    			int resultCode = Integer.valueOf(((ResultData) results).getMddbResultCode());
    			if (resultCode != 0){
    				// MDDB検索実行時エラーを送出
    				LOGGER.logWrite("0161", Integer.toString(resultCode));
    				throw new MetaDBHandlerException(
    						LOGGER.getLogMessage("0161", Integer.toString(resultCode)));
    			}
    		}else{
    			// MDDB検索実行時エラーを送出
    			LOGGER.logWrite("0162");
    			throw new MetaDBHandlerException(
    					LOGGER.getLogMessage("0162"));
    		}
    	} catch (Throwable e) {
    		// 上記で送出の例外は、Exception参照に格納し、呼び出し元で再送出
    		LOGGER.logWrite("0091",e);
    		this.e = e;
    	}
    }

    /**
     * 一致度検索条件を取得
     * 
     * @return SearchCondition
     */
    private SearchCondition createSearchCondition() {

        SearchCondition sc = new SearchCondition();

        // A non-numeric or null session ID throws NumberFormatException here, which propagates to
        // run().
        sc.setSession(Long.parseLong(mddbSessionId));
        sc.setQueryType(QueryType.TYPE1);
        sc.setSortType(sortType);

        // The sort type is compared as a number. When it is 1, the request dates are copied
        // verbatim and no time window is enforced; every other type goes through the
        // MAX_RANGE_TIME handling below.
        if(sc.getSortType() == 1){
            if (content.get("start_date") != null){
                sc.setDateStart((String) content.get("start_date"));
            }
            if (content.get("end_date") != null){
                sc.setDateEnd((String) content.get("end_date"));
            }
        }else{
        	// The limit is in hours, because it is applied with Calendar.HOUR; 0 turns the limit
        	// off and copies the dates verbatim.
        	int timeRange = MDDBDef.MAX_RANGE_TIME;
        	if(timeRange == 0){
        		//期間指定なしの場合
        		if (content.get("start_date") != null){
        			sc.setDateStart((String) content.get("start_date"));
        		}
        		if (content.get("end_date") != null){
        			sc.setDateEnd((String) content.get("end_date"));
        		}
        	}else{
        		//特徴画像の検索範囲を絞る場合
        		try {
        			// 日付型を指定フォーマットに変換する
        			Date startDate = null, endDate = null;
        			long dateTimeEnd = 0;
        			long dateTimeStart = 0;
        			long dayDiff = 0;
        			// Request dates must match yyyy/MM/dd HH:mm:ss. An unparseable string jumps to
        			// the catch before either date is set on the condition.
        			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        			Calendar cal = Calendar.getInstance();
        			
        			Date currentDate = new Date();
        			
        			if (content.get("start_date") != null){
        				startDate = sdf.parse((String) content.get("start_date"));
        			}
        			if (content.get("end_date") != null){
        				endDate = sdf.parse((String) content.get("end_date"));
        			}
        			
        			// A missing end date defaults to the current time.
        			if(endDate == null){
        				endDate = currentDate;
        			}
        			// A missing start date becomes end minus timeRange hours; for example, with
        			// timeRange 24 the start is 24 hours before the end.
        			if(startDate == null){
        				//検索期間開始がnullの場合、
        				//検索期間開始を検索期間終了からtimeRange設定時間分前とする
        				cal.setTime(endDate);
        				LOGGER.logWrite("0057", "  set_date: " + cal.getTime());
        				cal.add(Calendar.HOUR, (0 - timeRange));
        				startDate = cal.getTime();
        			}
        			
        			dateTimeEnd = endDate.getTime();
        			dateTimeStart = startDate.getTime();
        			// The span is in whole hours, truncated: 30 h 30 min gives 30 and 24 h 59 min
        			// gives 24. dayDiff therefore holds hours.
        			dayDiff = (dateTimeEnd - dateTimeStart) / (1000 * 60 * 60);
        			
        			// The start moves only when the span exceeds the limit. With a limit of 24, a
        			// 30-hour span gets its start moved to end − 24 h, while a 24 h 59 min span is
        			// kept. A start after the end gives a negative span and is left unchanged.
        			if (dayDiff > timeRange){
        				// 開始日時を終了日時-timeRangeに
        				dayDiff = timeRange;
        				cal.setTime(endDate);
        				cal.add(Calendar.HOUR, (0 - (int)dayDiff));
        				startDate = cal.getTime();
        			}

        			// Both dates are reformatted with the same pattern, including defaulted ones,
        			// so the condition always gets uniform strings.
        			sc.setDateStart(sdf.format(startDate));
        			sc.setDateEnd(sdf.format(endDate));
        			
        		} catch (ParseException e) {
        			// After a parse failure the trace is only printed. Neither date is set on the
        			// condition, and the search still goes ahead.
        			e.printStackTrace();
        		} finally {
        			// Logged whether or not parsing succeeded.
        			LOGGER.logWrite("0057", "FacialFeatureTimeRange Set!");
        		}
        	}
        }
        
        //検索対象カメラの指定を追加
        sc.setCameraNoArray(cameraIDs);
        
        // In this search the output cap is always MAX_NR × MAX_PAGES, whatever the request
        // contains.
        sc.setOutputNumber(MDDBDef.MAX_NR * MDDBDef.MAX_PAGES);
        
        int page = 1;

        try {
        	page = (new Integer(content.get("page").toString())) / MDDBDef.MAX_NR + 1;
        } catch(Exception e){
        	//指定ページが未定義なので、1ページとして処理
        	e.printStackTrace();
        }
        
        // The search always starts at the first page, and the page cap comes from MAX_RANGE_PAGES
        // rather than MAX_PAGES.
        sc.setPage(1);
        sc.setMaxPages(MDDBDef.MAX_RANGE_PAGES);
        sc.setPersonScoreWeight(1);
        sc.setPersonOperand(Operand.HI_OR);
        // A missing key passes null. A non-String value throws ClassCastException, which run()
        // stores in e.
        sc.setDegreeOfSimilarity((String)content.get("degree_of_similarity"));
        
        // Adds one face-score refiner per feature vector with OR combination and weight 1. Map
        // keys are ignored, the order follows the map's iteration order, and an empty map adds no
        // refiner.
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
