/*
 * Looks up the camera ids for the GUIDs listed under the "sect_camera" entry of the content map by
 * running the published "MSM00000" statement through the manager's rdb path. The ids are stored as
 * an int array in the inherited results field, and a camera_id to guid map is kept alongside it.
 * run catches every Throwable and keeps it in the inherited field e. getCameraIDGUIDRelation
 * rethrows that failure, so it should be read only after run has finished.
 */
package com.zennolor.pss.lgn.adaptor.metastoragemanager.event.thread;

import com.zennolor.psn.ffss.db.SQLParameter;
import com.zennolor.psn.ffss.db.SQLParameterPublisher;
import com.zennolor.pss.common.lgn.adaptor.manager.MetaDataManager;
import com.zennolor.pss.common.lgn.adaptor.manager.metadbhandler.MetaDBConnectionParameter;
import com.zennolor.pss.common.lgn.adaptor.manager.metadbhandler.MetaDBHandlerException;
import com.zennolor.pss.common.lgn.adaptor.manager.metadbhandler.MetaDBQueryResult;
import com.zennolor.pss.common.lgn.adaptor.manager.metadbhandler.rdb.RDBParameterKey;
import com.zennolor.pss.common.lgn.adaptor.manager.util.BaseSearchThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * Get camera_guid List
 */
public class CameraNoSearchThread extends BaseSearchThread<int[]> {
    /** Manager */
    private MetaDataManager manager;

    /** SQL Statement */
    private SQLParameterPublisher publisher;

    /** Optional condition */
    private Map<String, Object> content;

    /** Relation of camera_id and guid */
    private Map<String, String> cameraIDGUIDRelation;

    /**
     * CameraNoSearchThread constructor
     * 
     * @param manager
     *            FFSS manager instance
     * @param publisher
     *            SQL param
     * @param content
     *            Content data
     */
    public CameraNoSearchThread(MetaDataManager manager,
            SQLParameterPublisher publisher, Map<String, Object> content) {
        this.manager = manager;
        this.publisher = publisher;
        this.content = content;
    }

    @SuppressWarnings("unchecked")
    public void run() {
        try {
            // content must hold a list of maps under "sect_camera"; each entry's "guid" value is
            // collected, and an entry without one adds null.
            List<Map<String, String>> cameraNumlist = (List<Map<String, String>>) content
                    .get("sect_camera");
            List<String> guids = new ArrayList<String>();
            for (Map<String, String> cameraNum : cameraNumlist) {
                guids.add(cameraNum.get("guid"));
            }
            SQLParameter sqlParam;
            sqlParam = publisher.publish("MSM00000");
            // The collected GUIDs are passed as one array to parameter index 0 of the published
            // statement.
            sqlParam.expandString(0, guids.toArray(new String[0]));
            sqlParam.addValueList();

            Map<Object, Object> rdbParam = new HashMap<Object, Object>();
            rdbParam.put(RDBParameterKey.SQL_PARAMETER, sqlParam);

            MetaDBConnectionParameter connectionParam = new MetaDBConnectionParameter();

            // The "rdb" meta type goes with the RDBParameterKey.SQL_PARAMETER entry placed in
            // rdbParam above.
            connectionParam.setMetaType("rdb");
            MetaDBQueryResult rdbQueryResult = manager.retrieveXML(
                    connectionParam, rdbParam);

            List<Map<String, String>> rdbResults = (List<Map<String, String>>) rdbQueryResult
                    .getResultData();

            // No matching rows counts as a failure: it is thrown here, caught below and kept in e,
            // and results is never set.
            if (rdbResults.isEmpty()) {
                LOGGER.logWrite("0160");
                throw new MetaDBHandlerException(LOGGER.getErrorLogMessage("0160"));
            }

            // Format result with cameraNo and guid relation map
            cameraIDGUIDRelation = new HashMap<String, String>(
                    rdbResults.size());
            // Rows are copied in the order they were returned; a camera_id that is not numeric
            // throws NumberFormatException, which is caught below. For example, rows (camera_id
            // "3", guid "a") and ("7", "b") give results [3, 7] and the map {3=a, 7=b}. If two
            // rows share a camera_id, the array holds both ids but the map keeps only the later
            // guid.
            results = new int[rdbResults.size()];
            int i = 0;
            String cameraID = null;
            for (Map<String, String> rdbResult : rdbResults) {
                cameraID = rdbResult.get("camera_id");
                cameraIDGUIDRelation.put(cameraID, rdbResult.get("guid"));
                ((int[]) results)[i++] = Integer.parseInt(cameraID);
            }
        } catch (Throwable e) {
            // No throwable leaves run; callers see a failure only through e.
            LOGGER.logWrite("0091", e);
            this.e = e;
        }
    }

    /**
     * Return relation of camera_id and guid
     * 
     * @return Relation of camera_id and guid
     * @throws ExecutionException
     *             If thread has error
     */
    public Map<String, String> getCameraIDGUIDRelation()
            throws ExecutionException {
        // If run has not yet filled the map, this returns null, because only run assigns it.
        if (e != null) {
            LOGGER.logWrite("0160");
            throw new ExecutionException(e);
        }
        return cameraIDGUIDRelation;
    }
}
