/*
 * Runs a two-stage search. It opens a multi-query session on each mddb row in mddbInfos, starts
 * one MDDBSearchThread per session and merges their scene lists. It can sort the merged list by
 * score and cuts out one page of scenes. Those scenes go to an RDBSearchByMddbThread, and each
 * returned row is tagged with the row count and the scene's score. Failures are kept in the
 * inherited field e, and the inherited results field is set only on full success. Sessions opened
 * so far are tracked so they can be cancelled when a later step fails. Loading the class sets the
 * JVM default time zone to UTC.
 */
package com.zennolor.pss.lgn.adaptor.metastoragemanager.event.thread;

import com.zennolor.psn.ffss.db.SQLParameterPublisher;
import com.zennolor.pss.common.lgn.adaptor.manager.MetaDataManager;
import com.zennolor.pss.common.lgn.adaptor.manager.metadbhandler.MetaDBConnectionParameter;
import com.zennolor.pss.common.lgn.adaptor.manager.metadbhandler.MetaDBHandlerException;
import com.zennolor.pss.common.lgn.adaptor.manager.metadbhandler.MetaDBQueryResult;
import com.zennolor.pss.common.lgn.adaptor.manager.metadbhandler.mddb.MDDBParameterKey;
import com.zennolor.pss.common.lgn.adaptor.manager.util.BaseSearchThread;
import com.zennolor.pss.common.lgn.mddb.def.MDDBDef;
import com.zennolor.pss.common.lgn.mddb.def.MDDBSearchMethod;
import com.zennolor.pss.common.lgn.mddb.def.SortType;
import com.zennolor.pss.common.lgn.mddb.result.ResultData;
import com.zennolor.pss.common.lgn.mddb.result.SceneData;
import com.zennolor.pss.lgn.adaptor.metastoragemanager.event.MetastorageManagerEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.function.ToIntBiFunction;

/**
 * Search mddb,rdb thread
 */
public class MDDBRDBSearchThread extends BaseSearchThread<List<Map<String, String>>> {

    static {
        // This runs once when the class is initialised and changes the default for the whole JVM.
        // From then on, any code that uses the default time zone sees UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    /** MetaDataManager	 */
    private MetaDataManager manager;
    /** SQLParameterPublisher	 */
    private SQLParameterPublisher publisher;
    /** content data	 */
    private Map<String, Object> content;
    /** fv array	 */
    private Map<String, byte[]> fvArray = new HashMap<String, byte[]>();
    /** sort type	 */
    private SortType sortType;
    /** mddb list	 */
    private List<Map<String, String>> mddbInfos;
    /** camera ids	 */
    private int[] cameraIDs;
    /** core file path key name	 */
    private String MDDB_INFO_CORE_FILE_PATH;
    /** config file path key name	 */
    private String MDDB_INFO_CONFIG_FILE_PATH;
    /** mddb instance key name	 */
    private String MDDB_INFO_MDDB_INSTANCE_ID;
    /** mddb path key name	 */
    private String MDDB_INFO_MDDB_PATH;
    /** time out	 */
    private long THREAD_TIME_OUT;
    /** mddb result	 */
    private Map<String, SceneData> mddbResultsMap;
    /** fv file paths	 */
    @SuppressWarnings("unused")
    private Map<String, String> fvFilePaths = null;

    /**
     * MDDBRDBSearchThread constructor
     * 
     * @param manager
     *            MetaDataManager
     * @param publisher
     *            SQLParameterPublisher
     * @param content
     *            content data
     * @param cameraIDs
     *            camera ids
     * @param MDDB_INFO_CORE_FILE_PATH
     *            core file path key name
     * @param MDDB_INFO_CONFIG_FILE_PATH
     *            config file path key name
     * @param MDDB_INFO_MDDB_INSTANCE_ID
     *            mddb instance key name
     * @param MDDB_INFO_MDDB_PATH
     *            mddb path key name
     * @param THREAD_TIME_OUT
     *            time out
     * @param mddbInfos
     *            mddb list
     * @param fvArray
     *            fv array
     * @param sortType
     *            sort type
     */
    public MDDBRDBSearchThread(MetaDataManager manager, SQLParameterPublisher publisher,
            Map<String, Object> content, int[] cameraIDs, String MDDB_INFO_CORE_FILE_PATH,
            String MDDB_INFO_CONFIG_FILE_PATH, String MDDB_INFO_MDDB_INSTANCE_ID,
            String MDDB_INFO_MDDB_PATH, long THREAD_TIME_OUT, List<Map<String, String>> mddbInfos,
            Map<String, byte[]> fvArray, SortType sortType) {
        this.manager = manager;
        this.publisher = publisher;
        this.content = content;
        this.cameraIDs = cameraIDs;
        // These four strings are key names used to read each mddbInfos row, not the paths or ids
        // themselves.
        this.MDDB_INFO_CORE_FILE_PATH = MDDB_INFO_CORE_FILE_PATH;
        this.MDDB_INFO_CONFIG_FILE_PATH = MDDB_INFO_CONFIG_FILE_PATH;
        this.MDDB_INFO_MDDB_INSTANCE_ID = MDDB_INFO_MDDB_INSTANCE_ID;
        this.MDDB_INFO_MDDB_PATH = MDDB_INFO_MDDB_PATH;
        // The timeout is given to join for each thread in turn. A thread still running when it
        // expires is not stopped, and its result is read anyway.
        this.THREAD_TIME_OUT = THREAD_TIME_OUT;
        this.mddbInfos = mddbInfos;
        this.fvArray = fvArray;
        this.sortType = sortType;
        // The map starts empty, so getMDDBResultsMap returns an empty map, not null, when the
        // search ends before the rdb stage.
        this.mddbResultsMap = new LinkedHashMap<String, SceneData>();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Thread#run()
     */
    @SuppressWarnings("unchecked")
    public void run() {
        try {
            // Anything thrown out of searchMddbRdb, including non-Exception throwables, is kept in
            // e.
            searchMddbRdb();
        } catch (Throwable e1) {
            this.e = e1;
        }
    }

    /**
     * Search the mddbs, then search the rdb with the scenes found
     * 
     * @throws Throwable
     *             If the search fails
     */
    @SuppressWarnings("unchecked")
    private void searchMddbRdb() throws Throwable {

        // Empty inputs end the search quietly: neither e nor results is set.
        if (mddbInfos.isEmpty()) {
            LOGGER.logWrite("0057", "No mddbInfos");
            return;
        }
        if (fvArray == null) {
            LOGGER.logWrite("0057", "No fvArray");
            return;
        }

        MetaDBConnectionParameter connectionParameter = new MetaDBConnectionParameter();
        connectionParameter.setMetaType("mddb");
        String mddbSessionID = null;
        List<String[]> openedSessions = new ArrayList<String[]>();
        boolean isDoneMDDBSearch = false;
        MDDBSearchThread[] mddbSearchThread = null;
        RDBSearchByMddbThread rdbSearchThread = null;
        String configFilePath = null;
        String mddbInstanceId = null;
        String[] mddbInstanceIds = null;
        String mddbPath = null;

        // Both arrays are sized to the row count, but only the first threadCnt slots are filled
        // and read.
        mddbSearchThread = new MDDBSearchThread[mddbInfos.size()];
        mddbInstanceIds = new String[mddbInfos.size()];
        List<SceneData> allDatas = new ArrayList<SceneData>();
        try {
            Map<String, ResultData> mddbResults = new HashMap<String, ResultData>();
            int threadCnt = 0;
            for (Map<String, String> row : mddbInfos) {
                String coreFilePath = null;
                coreFilePath = row.get(this.MDDB_INFO_CORE_FILE_PATH);
                LOGGER.logWrite("0092", "System.getProperty("
                        + coreFilePath + "):"+System.getProperty("java.library.path"));

                configFilePath = row.get(this.MDDB_INFO_CONFIG_FILE_PATH);
                mddbInstanceId = row.get(this.MDDB_INFO_MDDB_INSTANCE_ID);
                mddbPath = row.get(this.MDDB_INFO_MDDB_PATH);

                // Each mddb gets its own parameter map, but one connectionParameter is reused. Its
                // path, instance id and config path are overwritten for each row before the call.
                Map<Object, Object> param = new HashMap<Object, Object>();
                param.put(MDDBParameterKey.EXECUTE_METHOD,
                        MDDBSearchMethod.retrieveMultiQuerySession);
                param.put(MDDBParameterKey.INDEX_NAME, mddbPath);
                param.put(MDDBParameterKey.CORE_FILE_PATH, coreFilePath);

                MetaDBQueryResult mDBQueryResult = null;
                try {
                    connectionParameter.setMddbPath(mddbPath);
                    connectionParameter.setMddbInstanceId(mddbInstanceId);
                    connectionParameter.setConfigFilePath(configFilePath);

                    mDBQueryResult = manager.retrieveXML(connectionParameter, param);
                } catch (MetaDBHandlerException e1) {
                    LOGGER.logWrite("0091", e1);
                    this.e = e1;
                    // If any mddb fails to open a session, the whole search stops and the sessions
                    // already opened are cancelled.
                    MetastorageManagerEvent.cancelMDDBSessions(openedSessions, LOGGER);
                    return;
                }

                // The session id is stored with the path, instance id and config path that
                // cancelMDDBSessions needs to close it later.
                mddbSessionID = (String) mDBQueryResult.getResultData();
                openedSessions.add(new String[] {mddbSessionID, mddbPath, mddbInstanceId, configFilePath});

                mddbSearchThread[threadCnt] = new MDDBSearchThread(this.manager, this.cameraIDs,
                        mddbSessionID, this.content, configFilePath, mddbInstanceId, mddbPath,
                        this.fvArray, sortType);
                // Each search thread starts at once, so it runs while the loop opens the next
                // session.
                mddbSearchThread[threadCnt].start();
                mddbInstanceIds[threadCnt] = mddbInstanceId;
                threadCnt++;
                // This flag records that at least one session was opened; the catch blocks cancel
                // sessions only when it is set.
                isDoneMDDBSearch = true;
            }

            // The joins run one after another, so the total wait can reach threadCnt times the
            // timeout.
            for (int i = 0; i < threadCnt; i++) {
                mddbSearchThread[i].join(this.THREAD_TIME_OUT);
            }
            for(int i = 0; i < threadCnt; i++) {
                try {
                    // Results are keyed by instance id, so rows sharing an id keep only the last
                    // result. The first getResult that throws ends the search with e set; this
                    // return does not call cancelMDDBSessions.
                    mddbResults.put(mddbInstanceIds[i], (ResultData) mddbSearchThread[i].getResult());
                    ResultData mddbResultUnit = null;
                    mddbResultUnit = (ResultData) mddbSearchThread[i].getResult();
                    if(!mddbResultUnit.getSceneDataList().isEmpty()) {
                        allDatas.addAll(mddbResultUnit.getSceneDataList());
                    }
                } catch (ExecutionException e) {
                    LOGGER.logWrite("0091", e);
                    this.e = e;
                    return;
                }
            }

            // "page" is used as a starting offset into the merged scene list. For example, page 20
            // with 15 merged scenes ends here with no result. A value that is not numeric throws,
            // and the general catch below handles it.
            int page = new Integer(this.content.get("page").toString());
            if (allDatas.size() < page) {
                LOGGER.logWrite("0057", "No mddbSearchThread result Data(allDatas.size() < page)");
                return;
            }

            boolean mddbflg = false;
            if (!mddbResults.isEmpty()) {

                for (Map<String, String> row : mddbInfos) {
                    // The lookup uses the literal key "mddb_instance_id", not the configured
                    // MDDB_INFO_MDDB_INSTANCE_ID name. mddbflg becomes true if any mddb returned
                    // at least one scene.
                    ResultData res = mddbResults.get(row.get("mddb_instance_id"));
                    if(!res.getSceneDataList().isEmpty()) {
                        mddbflg = true;
                    }
                }
            }

            // Only BY_SCORE reorders the list. Otherwise scenes stay in mddbInfos order, and in
            // each mddb's own order within that.
            if(sortType == SortType.BY_SCORE && !allDatas.isEmpty()) {
                allDatas.sort((s1, s2)-> sortSceneData.applyAsInt(s1, s2));
            }

            if (!mddbResults.isEmpty() && mddbflg == true) {
                List<SceneData> sceneDataList = null;
                sceneDataList = new ArrayList<SceneData>();

                if (!allDatas.isEmpty()) {
                    // The page window covers indices start up to start + MDDBDef.MAX_NR, stopped
                    // early at the list size. For example, with 25 scenes and start 10, the copy
                    // ends at index 24 if the window would pass 25. When start equals the size,
                    // the window is empty and the search ends below.
                    int start = new Integer(this.content.get("page").toString());
                    int last = start + MDDBDef.MAX_NR;

                    for (int i = start; i < last; i++) {
                        if (i == allDatas.size()) {
                            break;
                        }
                        sceneDataList.add(allDatas.get(i));
                    }
                }

                if (sceneDataList.isEmpty()) {
                    LOGGER.logWrite("0057", "No sceneDataList");
                    return;
                }

                // The rdb thread receives an empty content map; it works only from the page of
                // scenes and mddbInfos.
                Map<String, Object> content2 = new HashMap<String, Object>();
                rdbSearchThread = new RDBSearchByMddbThread(this.manager, this.publisher,
                        content2, sceneDataList, this.mddbInfos);
                rdbSearchThread.start();
                rdbSearchThread.join(this.THREAD_TIME_OUT);
                List<Map<String, String>> rdbResults = null;
                // If getResult throws, mddbResultsMap is left as this fresh empty map.
                mddbResultsMap = new LinkedHashMap<String, SceneData>();

                try {
                    rdbResults = rdbSearchThread.getResult();
                    mddbResultsMap = rdbSearchThread.getMDDBResultsMap();
                } catch (ExecutionException e) {
                    LOGGER.logWrite("0091", e);
                    this.e = e;
                    return;
                }
                if (rdbResults.isEmpty()) {
                    LOGGER.logWrite("0057", "No rdbResults");
                    return;
                }


                // This repeats the outer check, which already passed to reach here.
                if (!mddbResults.isEmpty()) {
                    if (mddbResultsMap != null && !mddbResultsMap.isEmpty()) {
                        // fullcount is the same number of returned rows for every row.
                        // forEachOrdered handles the rows one at a time in list order, and each
                        // row map is changed in place with put.
                        final String listCount = String.valueOf(rdbResults.size());
                        rdbResults.parallelStream().forEachOrdered(element -> {
                                String key = element.get("object_id");
                                String dist_h = "0";
                                if (this.mddbResultsMap.containsKey(key)) {
                                    SceneData sData = this.mddbResultsMap.get(key);
                                    // The scene score is written with 17 decimals. For example, a
                                    // score of 0.5 becomes "0.50000000000000000" in a locale that
                                    // uses a dot. Rows whose object_id has no scene keep "0".
                                    dist_h = String.format("%.17f", sData.getScore());
                                }
                                element.put("fullcount", listCount);
                                element.put("dist_h", dist_h);
                            }
                        );

                        // This is the only path that sets results. Every other return leaves it
                        // unset; the failure returns also set e.
                        results = rdbResults;
                        return;
                    } else {
                        LOGGER.logWrite("0057", "No mddbResultsMap");
                        return;
                    }
                } else {
                    LOGGER.logWrite("0057", "No mddbResultsMap");
                    return;
                }
            } else {
                LOGGER.logWrite("0057", "No mddbResults");
                return;
            }
        } catch (InterruptedException e) {
            // An interrupt cancels the opened sessions but does not set e, so the caller sees the
            // same state as an empty search.
            LOGGER.logWrite("ERROR", e);
            // Every opened session is cancelled.
            if (isDoneMDDBSearch) {
                MetastorageManagerEvent.cancelMDDBSessions(openedSessions, LOGGER);
            }
        } catch (Exception e) {
            // Other exceptions set e and cancel the opened sessions; non-Exception throwables go
            // up to run instead.
            LOGGER.logWrite("ERROR", e);
            this.e = e;
            if (isDoneMDDBSearch) {
                MetastorageManagerEvent.cancelMDDBSessions(openedSessions, LOGGER);
            }
        }
    }

    /**
     * Return the execution results of MDDBRDBSearchThread
     * 
     * @return Execution results of MDDBRDBSearchThread
     * @throws ExecutionException
     *             If this thread has error
     */
    public Map<String, SceneData> getMDDBResultsMap() throws ExecutionException {
        // A failure stored in e is rethrown wrapped; otherwise the map set by the constructor or
        // the rdb thread is returned.
        if (e != null) {
            throw new ExecutionException(e);
        }
        return mddbResultsMap;
    }

    // Orders scenes by descending score
    protected ToIntBiFunction<SceneData, SceneData> sortSceneData = (s1, s2) -> {
            // The comparator returns 1 when s1 scores lower, so higher scores come first. For
            // example, scores 0.2 and 0.9 sort as 0.9 then 0.2. Equal scores return 0, and because
            // List.sort is stable, tied scenes keep their merged order.
            float s1Score = s1.getScore();
            float s2Score = s2.getScore();
            if (s1Score < s2Score) {
                return 1;
            }
            if (s1Score == s2Score) {
                return 0;
            }
            return -1;
        };
}
