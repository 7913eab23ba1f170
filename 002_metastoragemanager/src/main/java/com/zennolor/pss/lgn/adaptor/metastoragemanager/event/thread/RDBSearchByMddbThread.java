/*
 * Runs one relational-database search for a request and keeps the rows for the caller. run picks a
 * path. If MDDB scene data was passed in, it queries MSM00001 for those scene and object IDs. If
 * the request map has a search_all_data key, it queries MSM00006 over all pages plus the MSM00003
 * count; otherwise it queries one MSM00002 page plus the same count. Each path enables optional
 * filter fragments on SQLParameter objects from the publisher, binds values in a fixed order and
 * sends them through MetaDataManager.retrieveXML with meta type rdb. Rows go to the inherited
 * results field, counts to countResults and scene data to mddbResultsMap, while any Throwable goes
 * to the inherited e, which the getters rethrow inside ExecutionException.
 */
package com.zennolor.pss.lgn.adaptor.metastoragemanager.event.thread;

import com.zennolor.psn.ffss.db.SQLParameter;
import com.zennolor.psn.ffss.db.SQLParameterPublisher;
import com.zennolor.pss.common.lgn.adaptor.manager.MetaDataManager;
import com.zennolor.pss.common.lgn.adaptor.manager.metadbhandler.MetaDBConnectionParameter;
import com.zennolor.pss.common.lgn.adaptor.manager.metadbhandler.MetaDBQueryResult;
import com.zennolor.pss.common.lgn.adaptor.manager.metadbhandler.rdb.RDBParameterKey;
import com.zennolor.pss.common.lgn.adaptor.manager.util.BaseSearchThread;
import com.zennolor.pss.common.lgn.mddb.def.MDDBDef;
import com.zennolor.pss.common.lgn.mddb.result.SceneData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

/**
 * RDBを検索するThread
 *
 */
public class RDBSearchByMddbThread extends
        BaseSearchThread<List<Map<String, String>>> {

    static {
        // Sets the JVM-wide default time zone to UTC when this class is first loaded, so from then
        // on every piece of code in the process that relies on the default zone uses UTC, not just
        // this class; the date values themselves are bound here as plain strings without
        // conversion.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    /** 固定文字列配列 */
    private static final String[] TO_ARRAY_STRING_PARAM = new String[0];

    /** MetaDataManager */
    private MetaDataManager manager;

    /** SQLParameterPublisher */
    private SQLParameterPublisher publisher;

    /** パラメータ */
    private Map<String, Object> content;

    /** MDDBの検索結果 */
    private List<SceneData> seanDataList;

    /** MDDBの検索結果Map <objectID, SceneData> */
    private Map<String, SceneData> mddbResultsMap;

    /** Counter結果リスト */
    private List<Map<String, String>> countResults;

    /** MDDBインスタンス情報 */
    private List<Map<String, String>> mddbInfos;

    /**
     * コンストラクタ
     * 
     * @param manager MetaDataManager
     * @param publisher SQLParameterPublisher
     * @param content パラメータ
     * @param seanDataList MDDBの検索結果
     * @param mddbInfos MDDBインスタンス情報
     */
    public RDBSearchByMddbThread(MetaDataManager manager,
            SQLParameterPublisher publisher, Map<String, Object> content,
            List<SceneData> seanDataList, List<Map<String, String>> mddbInfos) {
        // References are kept as passed, so the request map and lists are read later, during run,
        // not at construction time.
        this.manager = manager;
        this.publisher = publisher;
        this.content = content;
        this.seanDataList = seanDataList;
        // Starts empty and is filled only by searchByMDDBResults, so after either RDB-only path
        // getMDDBResultsMap returns an empty map rather than null; LinkedHashMap keeps the order
        // of seanDataList.
        this.mddbResultsMap = new LinkedHashMap<String, SceneData>();
        this.mddbInfos = mddbInfos;
    }

    /**
     * Exactly one path runs: a non-empty MDDB result list wins over search_all_data, and that flag
     * is tested by key presence only, so it counts even when its value is null or false.
     */
    @Override
    public void run() {
        // Catching Throwable keeps every failure in e instead of ending the run abruptly, e.g.
        // NumberFormatException from a non-numeric age, ClassCastException from a mistyped date or
        // NullPointerException from a missing page value.
        try {
            if (seanDataList != null && !seanDataList.isEmpty()) {
                // MDDBの検索情報がある場合、MDDBの検索結果を元にRDBを検索します
                // SQL : MSM00001
                searchByMDDBResults();
            } else if (content.containsKey("search_all_data")) {
                // 全件取得時RDBのみの検索を実行します 
                // SQL : MSM00006 / MSM00003
                searchRDBOnlyAllData();
            } else {
                // MDDBの検索情報がない場合、RDBのみの検索を実行します
                // SQL : MSM00002 / MSM00003
                searchRDBOnly();
            }

        } catch (Throwable e) {
            // In every path results and countResults are assigned only after the last query
            // returns, so a failure leaves both unassigned by this run and the getters report the
            // stored cause instead.
            this.e = e;
        }

    }

    /**
     * MDDBの検索結果を元にRDBの検索を実行します
     * 
     * @throws Throwable
     *             SQLエラー
     */
    private void searchByMDDBResults() throws Throwable {
        // This path uses expansion slots 0 and 1 for the scene and object ID lists and fragment
        // indices 0 to 5 for the optional filters; it issues no count query, so countResults stays
        // null.
        SQLParameter sqlParam = publisher.publish("MSM00001");
        List<String> sceneIDs = new ArrayList<String>();
        List<String> objectIDs = new ArrayList<String>();
        Integer ageLowerLimit = null;
        Integer ageUpperLimit = null;
        Integer sex = null;
        Integer race = null;

        // MDDBの結果を配列へ格納します
        for (SceneData sd : seanDataList) {
            // sceneIDs and objectIDs grow in step, so position k in both comes from the same
            // SceneData. Duplicates stay in the lists, but the map keeps one entry per object ID:
            // object IDs A, B, A give lists of three and a map of A and B, with A holding the
            // third element.
            String objectID = sd.getObjectID();
            sceneIDs.add(sd.getSceneId());
            objectIDs.add(objectID);
            mddbResultsMap.put(objectID, sd);
        }

        // SQLにMDDBの結果を格納します
        sqlParam.expandString(0, sceneIDs.toArray(TO_ARRAY_STRING_PARAM));
        sqlParam.expandString(1, objectIDs.toArray(TO_ARRAY_STRING_PARAM));

        // SQLに開始日時を格納します
        if (content.get("start_date") != null) {
            LOGGER.logWrite("0057", "request_start_date:"
                    + content.get("start_date"));

            // Each optional filter enables its fragment before binding its value, so values are
            // bound in the order start date, end date, age lower, age upper, sex, race, and only
            // for keys whose value is not null.
            sqlParam.compileDML(0);
            // The cast requires start_date to be a String; any other type throws
            // ClassCastException, which run stores in e.
            sqlParam.setString((String) content
                    .get("start_date"));
        }

        // SQLに終了日時を格納します
        if (content.get("end_date") != null) {
            LOGGER.logWrite("0057", "request_end_date:"
                    + content.get("end_date"));

            sqlParam.compileDML(1);
            sqlParam.setString((String) content
                    .get("end_date"));
        }

        // SQLに年齢下限を格納します
        if (content.get("age_lower_limit") != null) {
            // Any object type is accepted because its toString text is parsed, so Integer 20 and
            // String 20 both give 20, while text such as abc throws NumberFormatException, stored
            // by run.
            ageLowerLimit = new Integer(
                    content.get("age_lower_limit")
                            .toString()).intValue();

            LOGGER.logWrite("0057", "request_age_lower_limit:"
                    + content.get("age_lower_limit"));

            if (ageLowerLimit != null) {
                sqlParam.compileDML(2);
                sqlParam.setInteger(ageLowerLimit);
            }
        }

        // SQLに年齢上限を格納します
        if (content.get("age_upper_limit") != null) {
            ageUpperLimit = new Integer(
                    content.get("age_upper_limit").toString())
                    .intValue();

            LOGGER.logWrite("0057", "request_age_upper_limit:"
                    + content.get("age_upper_limit"));

            if (ageUpperLimit != null) {
                sqlParam.compileDML(3);
                sqlParam.setInteger(ageUpperLimit);
            }
        }

        // SQLに性別を格納します
        if (content.get("sex") != null) {
            sex = new Integer(content.get("sex")
                    .toString()).intValue();

            LOGGER.logWrite("0057", "request_sex:"
                    + content.get("sex"));

            if (sex != null) {
                sqlParam.compileDML(4);
                sqlParam.setInteger(sex);
            }
        }

        // SQLに人種を格納します
        if (content.get("race") != null) {
            // Race has fragment 5 in MSM00001; neither RDB-only path reads the race key.
            race = new Integer(content.get("race")
                    .toString()).intValue();

            LOGGER.logWrite("0057", "request_race:"
                    + content.get("race"));

            if (race != null) {
                sqlParam.compileDML(5);
                sqlParam.setInteger(race);
            }
        }

        // SQLパラメータを組み立てる
        sqlParam.addValueList();
        Map<Object, Object> rdbParam = new HashMap<Object, Object>();

        rdbParam.put(RDBParameterKey.SQL_PARAMETER, sqlParam);
        LOGGER.logWrite("0092", "retrieveXML(MSM00001)");

        MetaDBConnectionParameter connectionParameter = new MetaDBConnectionParameter();
        connectionParameter.setMetaType("rdb");

        // The unchecked cast assumes the manager returns a list of string maps; a different shape
        // would only fail later, when callers read the rows.
        MetaDBQueryResult rdbQueryResult = manager
                .retrieveXML(connectionParameter, rdbParam);
        this.results = (List<Map<String, String>>) rdbQueryResult
                .getResultData();

    }

    /**
     * RDBのみの検索を実行します
     * 
     * @throws Throwable
     *             SQLエラー
     */
    private void searchRDBOnly() throws Throwable {
        // Both parameters receive the same fragment indices and values in the same order, so the
        // count matches the same conditions as the page query; only the page query also gets the
        // offset.
        SQLParameter sqlParam = publisher.publish("MSM00002");
        SQLParameter sqlCountParam = publisher.publish("MSM00003");
        
        //WHERE句存在判断用
        boolean isPutWhere = false;
        // SQLに年齢下限を格納します
        Integer ageLowerLimit = null;
        // SQLに年齢上限を格納します
        Integer ageUpperLimit = null;
        // SQLに性別を格納します
        Integer sex = null;

        // SQLにカメラIDを格納します
        if (content.get("camera_id_list") != null) {
            // Camera IDs use fragment 0 with no alternate index because they are checked first, so
            // no earlier condition can exist; their values go through expansion slot 0, not a
            // positional set call.
            @SuppressWarnings("unchecked")
            List<Integer> ids = (List<Integer>) content
                    .get("camera_id_list");
            Integer[] cameraIDs = new Integer[ids.size()];

            for (int i = 0; i < ids.size(); i++) {
                // Each element is cast to Integer on retrieval, so a list holding other number
                // types throws ClassCastException; an empty list gives a zero-length array yet
                // still enables fragment 0 and sets the flag.
                cameraIDs[i] = ids.get(i);
            }
            
            isPutWhere=true;
            
            sqlParam.compileDML(0);
            sqlParam.expandInteger(0, cameraIDs);
            sqlCountParam.compileDML(0);
            sqlCountParam.expandInteger(0, cameraIDs);
            
        }

        // SQLに開始日時を格納します
        if (content.get("start_date") != null) {
            // Example: with no camera list but with start_date and sex present, start_date takes
            // fragment 1 and sets the flag, then the sex filter takes 10 instead of 9.
            if(!isPutWhere){
                sqlParam.compileDML(1);
                sqlCountParam.compileDML(1);
                isPutWhere=true;
            }else{
                sqlParam.compileDML(2);
                sqlCountParam.compileDML(2);
            }
            
            sqlParam.setString((String) content
                    .get("start_date"));
            sqlCountParam.setString((String) content
                    .get("start_date"));
            
        }

        // SQLに終了日時を格納します
        if (content.get("end_date") != null) {
            
            // From start_date on, each filter has a pair of fragment indices. The odd one is used when
            // no condition has been added yet, and the even one once isPutWhere is true. After the
            // first condition is added, the flag stays true.
            if(!isPutWhere){
                sqlParam.compileDML(3);
                sqlCountParam.compileDML(3);
                isPutWhere=true;
            }else{
                sqlParam.compileDML(4);
                sqlCountParam.compileDML(4);
            }
            
            sqlParam.setString((String) content
                    .get("end_date"));
            sqlCountParam.setString((String) content
                    .get("end_date"));
            
        }

        // SQLに年齢下限を格納します
        if (content.get("age_lower_limit") != null) {
            ageLowerLimit = new Integer(
                    content.get("age_lower_limit")
                    .toString()).intValue();

            if (ageLowerLimit != null) {
                
                if(!isPutWhere){
                    sqlParam.compileDML(5);
                    sqlCountParam.compileDML(5);
                    isPutWhere=true;
                }else{
                    sqlParam.compileDML(6);
                    sqlCountParam.compileDML(6);
                }
                sqlParam.setInteger(ageLowerLimit);
                sqlCountParam.setInteger(ageLowerLimit);
                
            }
        }

        // SQLに年齢上限を格納します
        if (content.get("age_upper_limit") != null) {
            ageUpperLimit = new Integer(
                    content.get("age_upper_limit").toString())
                    .intValue();

            if (ageUpperLimit != null) {
                
                if(!isPutWhere){
                    sqlParam.compileDML(7);
                    sqlCountParam.compileDML(7);
                    isPutWhere=true;
                }else{
                    sqlParam.compileDML(8);
                    sqlCountParam.compileDML(8);
                }
                sqlParam.setInteger(ageUpperLimit);
                sqlCountParam.setInteger(ageUpperLimit);
                
            }
        }

        // SQLに性別を格納します
        if (content.get("sex") != null) {
            sex = new Integer(content.get("sex").toString())
                    .intValue();

            if (sex != null) {
                
                if(!isPutWhere){
                    sqlParam.compileDML(9);
                    sqlCountParam.compileDML(9);
                    isPutWhere=true;
                }else{
                    sqlParam.compileDML(10);
                    sqlCountParam.compileDML(10);
                }
                sqlParam.setInteger(sex);
                sqlCountParam.setInteger(sex);
                
            }
        }

        // MDDBインスタンス情報がある場合、MDDBインスタンスIDを格納します
        if (mddbInfos != null) {
            // Each row's mddb_instance_id text is parsed with Integer.valueOf, so a missing key
            // gives null and a NumberFormatException. A non-null empty mddbInfos still enables
            // fragment 13 or 14 with a zero-length expansion, whereas a null list adds no instance
            // condition.
            Integer[] instanceIds = new Integer[mddbInfos.size()];
            int i = 0;
            String instanceId = null;
            for (Map<String, String> row : mddbInfos) {
                instanceId = row.get("mddb_instance_id");
                instanceIds[i++]=Integer.valueOf(instanceId);
            }
            // Indices 13 and 14 follow the same first-or-later rule as the other filters; the IDs
            // go to expansion slot 1, separate from the camera IDs in slot 0.
            if(!isPutWhere){
                sqlParam.compileDML(13);
                sqlCountParam.compileDML(13);
                isPutWhere=true;
            }else{
                sqlParam.compileDML(14);
                sqlCountParam.compileDML(14);
            }
            sqlParam.expandInteger(1, instanceIds);
            sqlCountParam.expandInteger(1, instanceIds);
        }

        // The limit is bound on both parameters after every filter value, so it always follows the
        // last condition in binding order.
        int maxNr = MDDBDef.MAX_NR;
        // The page key must be present, since toString on a missing value throws
        // NullPointerException; its number is bound as given and logged as the offset, with no
        // multiplication by the limit in this method.
        int page = new Integer(content.get("page").toString());
        sqlParam.setInteger(maxNr);
        sqlCountParam.setInteger(maxNr);
        LOGGER.logWrite("DEBUG", "request_limit:" + maxNr);

        // Bound on the page query only, after the limit, so the count query ends its bindings with
        // the limit.
        sqlParam.setInteger(page);
        LOGGER.logWrite("DEBUG", "request_offset:" + page);

        // SQLパラメータを組み立てる
        sqlParam.addValueList();
        sqlCountParam.addValueList();

        Map<Object, Object> rdbParam = new HashMap<Object, Object>();
        rdbParam.put(RDBParameterKey.SQL_PARAMETER, sqlParam);

        Map<Object, Object> rdbCountParam = new HashMap<Object, Object>();
        rdbCountParam.put(RDBParameterKey.SQL_PARAMETER, sqlCountParam);

        MetaDBConnectionParameter connectionParameter = new MetaDBConnectionParameter();
        connectionParameter.setMetaType("rdb");

        LOGGER.logWrite("0092", "retrieveXML(MSM00002)");
        // The page query runs before the count query, and neither field is assigned until both
        // have returned.
        MetaDBQueryResult rdbQueryResult = manager
                .retrieveXML(connectionParameter, rdbParam);

        LOGGER.logWrite("0092", "retrieveXML(MSM00003)");
        MetaDBQueryResult rdbCountResult = manager
                .retrieveXML(connectionParameter, rdbCountParam);

        this.results = (List<Map<String, String>>) rdbQueryResult
                .getResultData();
        this.countResults = (List<Map<String, String>>) rdbCountResult
                .getResultData();

    }

    /**
     * RDBのみの全件取得検索を実行します
     * 
     * @throws Throwable
     *             SQLエラー
     */
    private void searchRDBOnlyAllData() throws Throwable {
        // Uses the same filter scheme and indices as searchRDBOnly, but the row query is MSM00006
        // and takes no page offset, while the count still uses MSM00003.
        SQLParameter sqlParam = publisher.publish("MSM00006");
        SQLParameter sqlCountParam = publisher.publish("MSM00003");
        
        //WHERE句存在判断用
        boolean isPutWhere = false;
        // SQLに年齢下限を格納します
        Integer ageLowerLimit = null;
        // SQLに年齢上限を格納します
        Integer ageUpperLimit = null;
        // SQLに性別を格納します
        Integer sex = null;

        // SQLにカメラIDを格納します
        if (content.get("camera_id_list") != null) {
            @SuppressWarnings("unchecked")
            List<Integer> ids = (List<Integer>) content
                    .get("camera_id_list");
            // Copying with an Integer[] target means an element of another type throws
            // ArrayStoreException, which run stores in e; an empty list still enables fragment 0.
            Integer[] cameraIDs = ids.toArray(new Integer[0]);
            
            isPutWhere=true;
            
            sqlParam.compileDML(0);
            sqlParam.expandInteger(0, cameraIDs);
            sqlCountParam.compileDML(0);
            sqlCountParam.expandInteger(0, cameraIDs);
            
        }

        // SQLに開始日時を格納します
        if (content.get("start_date") != null) {
            if(!isPutWhere){
                sqlParam.compileDML(1);
                sqlCountParam.compileDML(1);
                isPutWhere=true;
            }else{
                sqlParam.compileDML(2);
                sqlCountParam.compileDML(2);
            }
            
            sqlParam.setString((String) content
                    .get("start_date"));
            sqlCountParam.setString((String) content
                    .get("start_date"));
            
        }

        // SQLに終了日時を格納します
        if (content.get("end_date") != null) {
            
            if(!isPutWhere){
                sqlParam.compileDML(3);
                sqlCountParam.compileDML(3);
                isPutWhere=true;
            }else{
                sqlParam.compileDML(4);
                sqlCountParam.compileDML(4);
            }
            
            sqlParam.setString((String) content
                    .get("end_date"));
            sqlCountParam.setString((String) content
                    .get("end_date"));
            
        }

        // SQLに年齢下限を格納します
        if (content.get("age_lower_limit") != null) {
            ageLowerLimit = new Integer(
                    content.get("age_lower_limit")
                    .toString()).intValue();

            if (ageLowerLimit != null) {
                
                if(!isPutWhere){
                    sqlParam.compileDML(5);
                    sqlCountParam.compileDML(5);
                    isPutWhere=true;
                }else{
                    sqlParam.compileDML(6);
                    sqlCountParam.compileDML(6);
                }
                sqlParam.setInteger(ageLowerLimit);
                sqlCountParam.setInteger(ageLowerLimit);
                
            }
        }

        // SQLに年齢上限を格納します
        if (content.get("age_upper_limit") != null) {
            ageUpperLimit = new Integer(
                    content.get("age_upper_limit").toString())
                    .intValue();

            if (ageUpperLimit != null) {
                
                if(!isPutWhere){
                    sqlParam.compileDML(7);
                    sqlCountParam.compileDML(7);
                    isPutWhere=true;
                }else{
                    sqlParam.compileDML(8);
                    sqlCountParam.compileDML(8);
                }
                sqlParam.setInteger(ageUpperLimit);
                sqlCountParam.setInteger(ageUpperLimit);
                
            }
        }

        // SQLに性別を格納します
        if (content.get("sex") != null) {
            sex = new Integer(content.get("sex").toString())
                    .intValue();

            if (sex != null) {
                
                if(!isPutWhere){
                    sqlParam.compileDML(9);
                    sqlCountParam.compileDML(9);
                    isPutWhere=true;
                }else{
                    sqlParam.compileDML(10);
                    sqlCountParam.compileDML(10);
                }
                sqlParam.setInteger(sex);
                sqlCountParam.setInteger(sex);
                
            }
        }

        // MDDBインスタンス情報がある場合、MDDBインスタンスIDを格納します
        if (mddbInfos != null) {
            // The instance-ID handling matches searchRDBOnly, including the NumberFormatException
            // on a missing mddb_instance_id and the zero-length expansion for an empty list.
            Integer[] instanceIds = new Integer[mddbInfos.size()];
            int i = 0;
            String instanceId = null;
            for (Map<String, String> row : mddbInfos) {
                instanceId = row.get("mddb_instance_id");
                instanceIds[i++]=Integer.valueOf(instanceId);
            }
            if(!isPutWhere){
                sqlParam.compileDML(13);
                sqlCountParam.compileDML(13);
                isPutWhere=true;
            }else{
                sqlParam.compileDML(14);
                sqlCountParam.compileDML(14);
            }
            sqlParam.expandInteger(1, instanceIds);
            sqlCountParam.expandInteger(1, instanceIds);
        }

        // One limit covers all pages at once, MAX_NR rows times MAX_PAGES pages, for instance 50
        // and 4 give 200. It is bound to both queries with no offset, so the row query starts at
        // the first match.
        int maxNr = MDDBDef.MAX_NR * MDDBDef.MAX_PAGES;
        sqlParam.setInteger(maxNr);
        sqlCountParam.setInteger(maxNr);

        // SQLパラメータを組み立てる
        sqlParam.addValueList();
        sqlCountParam.addValueList();

        Map<Object, Object> rdbParam = new HashMap<Object, Object>();
        rdbParam.put(RDBParameterKey.SQL_PARAMETER, sqlParam);

        Map<Object, Object> rdbCountParam = new HashMap<Object, Object>();
        rdbCountParam.put(RDBParameterKey.SQL_PARAMETER, sqlCountParam);

        MetaDBConnectionParameter connectionParameter = new MetaDBConnectionParameter();
        connectionParameter.setMetaType("rdb");

        LOGGER.logWrite("0092", "retrieveXML(MSM00006)");
        MetaDBQueryResult rdbQueryResult = manager
                .retrieveXML(connectionParameter, rdbParam);

        LOGGER.logWrite("0092", "retrieveXML(MSM00003)");
        // As in searchRDBOnly, the row query runs first and neither field is set unless both
        // queries return.
        MetaDBQueryResult rdbCountResult = manager
                .retrieveXML(connectionParameter, rdbCountParam);

        this.results = (List<Map<String, String>>) rdbQueryResult
                .getResultData();
        this.countResults = (List<Map<String, String>>) rdbCountResult
                .getResultData();

    }

    /**
     * MDDBの検索結果を返却します
     * 
     * @return MDDBの検索結果
     * @throws ExecutionException
     *             スレッド例外
     */
    public Map<String, SceneData> getMDDBResultsMap() throws ExecutionException {
        // A stored failure is rethrown wrapped, so callers never receive a map that a failed MDDB
        // path filled before its query failed; after an RDB-only path the map is empty, not null.
        if (e != null)
            throw new ExecutionException(e);
        return mddbResultsMap;
    }

    /**
     * Counter結果リストを返却します
     * 
     * @return Counter結果リスト
     * @throws ExecutionException
     *             スレッド例外
     */
    public List<Map<String, String>> getCountResults()
            throws ExecutionException {
        // Rethrows a stored failure first; otherwise it returns null after the MDDB path, which
        // runs no count query, and the MSM00003 rows after either RDB-only path.
        if (e != null)
            throw new ExecutionException(e);
        return countResults;
    }
}
