/*
 * Runs one metadata search against the relational store on a worker thread and keeps the rows for
 * the caller. run() picks one of three query builders: a feature-vector search when fvArray was
 * given, otherwise an all-data or a paged search, depending on whether content holds
 * "search_all_data". Each builder gets a SQLParameter template by id from the publisher, switches
 * on optional fragments with compileDML, binds values in call order, and hands it to the manager's
 * retrieveXML with meta type "rdb". Any failure is kept in the field e inherited from
 * BaseSearchThread, and getCountResults rethrows it wrapped in ExecutionException; only the two
 * non-feature searches also run a count query, whose rows are kept in countResults.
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
import com.zennolor.pss.common.lgn.mddb.def.SortType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

public class RDBSearchThread extends BaseSearchThread<List<Map<String, String>>> {
    private MetaDataManager manager;
    private SQLParameterPublisher publisher;
    private Map<String, Object> content;
    /**
     * Filled only by searchRDBOnly and searchRDBOnlyAllData from the MSM00003 count query; it
     * stays null after a feature-vector search or when run failed before the count query returned.
     */
    private List<Map<String, String>> countResults;
    /**
     * A null map sends run to the plain metadata searches; a non-null map sends it to
     * searchByFvArray. Only the first two entries in the map's iteration order are used.
     */
    private Map<String, byte[]> fvArray = null;
    /**
     * Read only by searchByFvArray, where it picks the template and the ordering fragment; null is
     * treated like any non-BY_DATETIME value for the template and enables no ordering fragment.
     */
    private SortType sortType;

    static {
        // Set default TimeZone to UTC
        TimeZone.setDefault(TimeZone.getTimeZone("UTC")); //$NON-NLS-1$
    }

    /**
     * Leaves fvArray and sortType null, so run always takes one of the metadata-only searches. The
     * content map is stored by reference, so later changes by the caller are seen when run reads
     * it.
     */
    public RDBSearchThread(MetaDataManager manager, SQLParameterPublisher publisher, Map<String, Object> content) {
        this.manager = manager;
        this.publisher = publisher;
        this.content = content;
    }

    /**
     * Passing a non-null fvArray makes run take the feature-vector search; passing null here
     * behaves like the three-argument constructor.
     */
    public RDBSearchThread(MetaDataManager manager, SQLParameterPublisher publisher, Map<String, Object> content, Map<String, byte[]> fvArray, SortType sortType) {
        this.manager = manager;
        this.publisher = publisher;
        this.content = content;
        this.fvArray = fvArray;
        this.sortType = sortType;
    }

    /**
     * Catches Throwable, errors included, so the thread always ends normally and the failure is
     * only visible through e; callers must check it, for example via getCountResults, before
     * trusting results.
     */
    @Override
    public void run() {
        try {
            if (this.fvArray == null) {
                if (this.content.containsKey("search_all_data")) { //$NON-NLS-1$
                    this.searchRDBOnlyAllData();
                } else {
                    this.searchRDBOnly();
                }
            } else {
                this.searchByFvArray();
            }
        } catch (Throwable e) {
            this.e = e;
        }
    }

    /**
     * Builds the similarity query: each descriptor is bound twice, as a 256-byte prefix and in
     * full, between the date, camera and threshold filters; optional attribute filters, ordering
     * and combination fragments follow, then limit and offset.
     */
    private void searchByFvArray() throws Throwable {
        SQLParameter sqlParam = null;
        Integer ageLowerLimit = null;
        Integer ageUpperLimit = null;
        Integer sex = null;
        Integer race = null;

        byte[] highFv1 = null;
        byte[] highFv2 = null;
        byte[] lowFv1 = null;
        byte[] lowFv2 = null;

        if (fvArray == null || fvArray.isEmpty()) {
            throw new IllegalStateException("fvArray is null or empty"); //$NON-NLS-1$
        }

        // only the first two descriptors are used
        int count = 0;
        // For a HashMap the iteration order is not insertion order, so which descriptor becomes
        // highFv1 depends on the map type the caller passed; a third or later entry is counted but
        // ignored.
        for (String key : this.fvArray.keySet()) {
            if (count == 0) {
                highFv1 = this.fvArray.get(key);
            } else if (count == 1) {
                highFv2 = this.fvArray.get(key);
            }
            count++;
        }

        // first 256 bytes of each descriptor
        lowFv1 = Arrays.copyOfRange(highFv1, 0, 256);
        // copyOfRange pads with zero bytes when a descriptor is shorter than 256 bytes, and a null
        // value stored under the first key makes the copy of highFv1 throw NullPointerException,
        // which run stores in e.
        if (null != highFv2) {
            lowFv2 = Arrays.copyOfRange(highFv2, 0, 256);
        }

        // Four templates: BY_DATETIME selects MSM00014 or MSM00015, any other sort type including
        // null selects MSM00011 or MSM00012; the second id of each pair is used when a second
        // descriptor is present.
        if (this.sortType == SortType.BY_DATETIME) {
            if (highFv2 == null) {
                sqlParam = publisher.publish("MSM00014"); //$NON-NLS-1$
            } else {
                sqlParam = publisher.publish("MSM00015"); //$NON-NLS-1$
            }
        } else {
            if (highFv2 == null) {
                sqlParam = publisher.publish("MSM00011"); //$NON-NLS-1$
            } else {
                sqlParam = publisher.publish("MSM00012"); //$NON-NLS-1$
            }
        }

        // None of the set calls carries a position, so the order of calls in this method ties each
        // value to its placeholder; moving a block changes which value lands where.
        sqlParam.setByteArray(lowFv1);
        if (lowFv2 != null) {
            sqlParam.setByteArray(lowFv2);
        }

        // start date
        boolean hasStartDate = false;
        boolean hasEndDate = false;

        // The fragment is enabled before its value is bound; the date text goes to the query as
        // given, without parsing, and hasStartDate feeds the combination fragments further down.
        if (this.content.get("start_date") != null) { //$NON-NLS-1$
            LOGGER.logWrite("0056", "request_start_date:" + this.content.get("start_date")); //$NON-NLS-1$
            sqlParam.compileDML(0);
            sqlParam.setString((String) this.content.get("start_date")); //$NON-NLS-1$
            hasStartDate = true;
        }

        // end date
        if (this.content.get("end_date") != null) { //$NON-NLS-1$
            LOGGER.logWrite("0056", "request_end_date:" + this.content.get("end_date")); //$NON-NLS-1$
            sqlParam.compileDML(1);
            sqlParam.setString((String) this.content.get("end_date")); //$NON-NLS-1$
            hasEndDate = true;
        }

        // camera_id
        boolean hasCameraIDs = false;
        // expandInteger fills fragment 11 with one entry per id, e.g. ids [3, 7] give a
        // two-element array; a missing list is only logged and the search runs with no camera
        // filter.
        if (this.content.get("camera_id_list") != null) { //$NON-NLS-1$
            @SuppressWarnings("unchecked")
            List<Integer> ids = (List<Integer>) this.content.get("camera_id_list"); //$NON-NLS-1$
            Integer[] cameraIDs = new Integer[ids.size()];
            for (int i = 0; i < ids.size(); i++) {
                cameraIDs[i] = ids.get(i);
                LOGGER.logWrite("0056", "request_camera:" + ids.get(i)); //$NON-NLS-1$
            }
            hasCameraIDs = true;
            sqlParam.compileDML(11);
            sqlParam.expandInteger(11, cameraIDs);
        } else {
            LOGGER.logWrite("ERROR", "request_camera Not Found"); //$NON-NLS-1$
        }

        // The full descriptors are bound after the filters, in the same first-then-second order as
        // their 256-byte prefixes above.
        sqlParam.setByteArray(highFv1);
        if (highFv2 != null) {
            sqlParam.setByteArray(highFv2);
        }

        // similarity threshold
        String threshold = (String) this.content.get("degree_of_similarity"); //$NON-NLS-1$
        LOGGER.logWrite("0056", "degree_of_similarity:" + threshold); //$NON-NLS-1$

        // The threshold is required: a missing key makes parseFloat throw NullPointerException and
        // non-numeric text throws NumberFormatException, both ending in e. Example: "0.8" binds
        // 0.8f.
        sqlParam.compileDML(12);
        sqlParam.setFloat(Float.parseFloat(threshold));

        // age lower
        if (this.content.get("age_lower_limit") != null) { //$NON-NLS-1$
            // toString lets the value arrive as an Integer or a String; "30" becomes 30, while
            // text such as "abc" throws NumberFormatException and aborts the whole search.
            ageLowerLimit = new Integer(this.content.get("age_lower_limit").toString()); //$NON-NLS-1$
            LOGGER.logWrite("0057", "request_age_lower_limit:" + this.content.get("age_lower_limit")); //$NON-NLS-1$

            if (ageLowerLimit != null) {
                sqlParam.compileDML(2);

                sqlParam.setInteger(ageLowerLimit);
            }
        }

        // age upper
        if (this.content.get("age_upper_limit") != null) { //$NON-NLS-1$
            ageUpperLimit = new Integer(this.content.get("age_upper_limit").toString()); //$NON-NLS-1$
            LOGGER.logWrite("0057", "request_age_upper_limit:" + this.content.get("age_upper_limit")); //$NON-NLS-1$

            if (ageUpperLimit != null) {
                sqlParam.compileDML(3);

                sqlParam.setInteger(ageUpperLimit);
            }
        }

        // sex
        if (this.content.get("sex") != null) { //$NON-NLS-1$
            sex = new Integer(this.content.get("sex").toString()); //$NON-NLS-1$
            LOGGER.logWrite("0057", "request_sex:" + this.content.get("sex")); //$NON-NLS-1$

            if (sex != null) {
                sqlParam.compileDML(4);

                sqlParam.setInteger(sex);
            }
        }

        // race
        if (this.content.get("race") != null) { //$NON-NLS-1$
            race = new Integer(this.content.get("race").toString()); //$NON-NLS-1$
            LOGGER.logWrite("0057", "request_race:" + this.content.get("race")); //$NON-NLS-1$

            if (race != null) {
                sqlParam.compileDML(5);

                sqlParam.setInteger(race);
            }
        }

        // sort order
        if (this.sortType == SortType.BY_DATETIME) {
            // BY_DATETIME enables fragment 6 and BY_SCORE fragment 7; any other value, including
            // null, enables neither.
            sqlParam.compileDML(6);
        } else if (this.sortType == SortType.BY_SCORE) {
            sqlParam.compileDML(7);
        }

        // Fragments 8 to 10 depend on which filters were bound: 8 when any date or camera filter
        // exists, 9 when both dates exist, 10 when a date and cameras exist. Example: start date
        // plus camera ids enables 8 and 10 but not 9.
        if (hasStartDate || hasEndDate || hasCameraIDs) {
            sqlParam.compileDML(8);
        }

        if (hasStartDate && hasEndDate) {
            sqlParam.compileDML(9);
        }

        if ((hasStartDate || hasEndDate) && hasCameraIDs) {
            sqlParam.compileDML(10);
        }

        // limit and offset
        int maxNr = MDDBDef.MAX_NR;
        // "page" is required; a missing key throws NullPointerException. Its value is bound
        // unchanged as the offset right after the MAX_NR limit, so it is not multiplied by MAX_NR
        // here.
        int page = new Integer(this.content.get("page").toString()); //$NON-NLS-1$
        sqlParam.setInteger(maxNr);
        LOGGER.logWrite("0092", "offset:" + page); //$NON-NLS-1$
        sqlParam.setInteger(page);

        // Called once, after the last value of this query has been bound.
        sqlParam.addValueList();

        LOGGER.logWrite("0092", "search SQL:" + sqlParam.toDmlString());//$NON-NLS-1$

        Map<Object, Object> rdbParam = new HashMap<Object, Object>();
        rdbParam.put(RDBParameterKey.SQL_PARAMETER, sqlParam);

        LOGGER.logWrite("0056", "retrieveXML(MSM00011-15) start"); //$NON-NLS-1$

        MetaDBConnectionParameter connectionParameter = new MetaDBConnectionParameter();
        connectionParameter.setMetaType("rdb"); //$NON-NLS-1$
        // The timing covers only retrieveXML; when sortType is neither BY_DATETIME nor BY_SCORE
        // the measured time is not logged.
        long start = System.currentTimeMillis();
        MetaDBQueryResult rdbQueryResult = this.manager.retrieveXML(connectionParameter, rdbParam);
        long end = System.currentTimeMillis();
        if (this.sortType == SortType.BY_DATETIME) {
            LOGGER.logWrite("0056", "RDB ACCESS TIME BY DATETIME(ms):" + (end - start)); //$NON-NLS-1$
        } else if (this.sortType == SortType.BY_SCORE) {
            LOGGER.logWrite("0056", "RDB ACCESS TIME BY SCORE(ms):" + (end - start)); //$NON-NLS-1$
        }

        LOGGER.logWrite("0056", "retrieveXML(MSM00011-15) end"); //$NON-NLS-1$

        // The cast is unchecked, so result data of another shape is not rejected here and would
        // only fail where callers read the elements.
        this.results = (List<Map<String, String>>) rdbQueryResult.getResultData();
    }

    /**
     * Builds the paged row query MSM00002 and the count query MSM00003 with the same filters, so
     * both see identical conditions; each filter is enabled on both templates in the same step.
     */
    private void searchRDBOnly() throws Throwable {
        SQLParameter sqlParam = this.publisher.publish("MSM00002"); //$NON-NLS-1$
        SQLParameter sqlCountParam = this.publisher.publish("MSM00003"); //$NON-NLS-1$

        // The first active filter without a camera list uses the odd fragment (1, 3, 5, 7, 9),
        // later ones the even fragment (2, 4, 6, 8, 10). Example: only age lower limit and sex
        // enable 5 then 10.
        boolean isPutWhere = false;

        Integer ageLowerLimit = null;
        Integer ageUpperLimit = null;
        Integer sex = null;

        // cameraID
        if (this.content.get("camera_id_list") != null) { //$NON-NLS-1$
            @SuppressWarnings("unchecked")
            List<Integer> ids = (List<Integer>) this.content.get("camera_id_list"); //$NON-NLS-1$
            Integer[] cameraIDs = new Integer[ids.size()];
            for (int i = 0; i < ids.size(); i++) {
                cameraIDs[i] = ids.get(i);
                LOGGER.logWrite("DEBUG", "request_camera:" + ids.get(i)); //$NON-NLS-1$

            }

            // A camera list, when present, is always the first filter, so every later filter takes
            // its even fragment.
            isPutWhere = true;

            sqlParam.compileDML(0);
            sqlParam.expandInteger(0, cameraIDs);

            sqlCountParam.compileDML(0);
            sqlCountParam.expandInteger(0, cameraIDs);
        }

        // start date
        if (this.content.get("start_date") != null) { //$NON-NLS-1$

            if (!isPutWhere) {
                sqlParam.compileDML(1);
                sqlCountParam.compileDML(1);

                isPutWhere = true;
            } else {
                sqlParam.compileDML(2);
                sqlCountParam.compileDML(2);
            }
            // The same date string is bound to both queries, keeping their placeholder sequences
            // aligned.
            sqlParam.setString((String) this.content.get("start_date")); //$NON-NLS-1$
            sqlCountParam.setString((String) this.content.get("start_date")); //$NON-NLS-1$

        }

        // end date
        if (this.content.get("end_date") != null) { //$NON-NLS-1$

            if (!isPutWhere) {
                sqlParam.compileDML(3);
                sqlCountParam.compileDML(3);

                isPutWhere = true;
            } else {
                sqlParam.compileDML(4);
                sqlCountParam.compileDML(4);
            }
            sqlParam.setString((String) this.content.get("end_date")); //$NON-NLS-1$
            sqlCountParam.setString((String) this.content.get("end_date")); //$NON-NLS-1$

        }

        // age lower
        if (this.content.get("age_lower_limit") != null) { //$NON-NLS-1$
            // Parsing throws NumberFormatException for non-numeric text, which skips both queries
            // and ends in e.
            ageLowerLimit = new Integer(this.content.get("age_lower_limit").toString()); //$NON-NLS-1$

            if (ageLowerLimit != null) {

                if (!isPutWhere) {
                    sqlParam.compileDML(5);
                    sqlCountParam.compileDML(5);

                    isPutWhere = true;
                } else {
                    sqlParam.compileDML(6);
                    sqlCountParam.compileDML(6);
                }

                sqlParam.setInteger(ageLowerLimit);
                sqlCountParam.setInteger(ageLowerLimit);

            }
        }

        // age upper
        if (this.content.get("age_upper_limit") != null) { //$NON-NLS-1$
            ageUpperLimit = new Integer(this.content.get("age_upper_limit").toString()); //$NON-NLS-1$

            if (ageUpperLimit != null) {

                if (!isPutWhere) {
                    sqlParam.compileDML(7);
                    sqlCountParam.compileDML(7);

                    isPutWhere = true;
                } else {
                    sqlParam.compileDML(8);
                    sqlCountParam.compileDML(8);
                }

                sqlParam.setInteger(ageUpperLimit);
                sqlCountParam.setInteger(ageUpperLimit);

            }
        }

        // sex
        if (this.content.get("sex") != null) { //$NON-NLS-1$
            // Sex is bound as an integer code parsed from text; no range is checked here.
            sex = new Integer(this.content.get("sex").toString()); //$NON-NLS-1$

            if (sex != null) {
                if (!isPutWhere) {
                    sqlParam.compileDML(9);
                    sqlCountParam.compileDML(9);

                    isPutWhere = true;
                } else {
                    sqlParam.compileDML(10);
                    sqlCountParam.compileDML(10);
                }

                sqlParam.setInteger(sex);
                sqlCountParam.setInteger(sex);

            }
        }

        // The limit is bound to both queries, but the page offset only to the row query, so the
        // count query gets one value fewer at the end.
        int maxNr = MDDBDef.MAX_NR;
        int page = new Integer(this.content.get("page").toString()); //$NON-NLS-1$
        sqlParam.setInteger(maxNr);
        sqlCountParam.setInteger(maxNr);
        LOGGER.logWrite("DEBUG", "request_limit:" + maxNr); //$NON-NLS-1$
        sqlParam.setInteger(page);
        LOGGER.logWrite("DEBUG", "request_offset:" + page); //$NON-NLS-1$

        // Both parameter sets are finished before either query runs.
        sqlParam.addValueList();
        sqlCountParam.addValueList();

        Map<Object, Object> rdbParam = new HashMap<Object, Object>();
        rdbParam.put(RDBParameterKey.SQL_PARAMETER, sqlParam);
        Map<Object, Object> rdbCountParam = new HashMap<Object, Object>();
        rdbCountParam.put(RDBParameterKey.SQL_PARAMETER, sqlCountParam);

        MetaDBConnectionParameter connectionParameter = new MetaDBConnectionParameter();
        connectionParameter.setMetaType("rdb"); //$NON-NLS-1$

        LOGGER.logWrite("0092", "retrieveXML(MSM00002)"); //$NON-NLS-1$
        // The row query runs first and the count query second, in separate retrieveXML calls with
        // the same connection parameter.
        MetaDBQueryResult rdbQueryResult = this.manager.retrieveXML(connectionParameter, rdbParam);
        LOGGER.logWrite("0092", "retrieveXML(MSM00003)"); //$NON-NLS-1$
        MetaDBQueryResult rdbCountResult = this.manager.retrieveXML(connectionParameter, rdbCountParam);
        this.results = (List<Map<String, String>>) rdbQueryResult.getResultData();
        this.countResults = (List<Map<String, String>>) rdbCountResult.getResultData();
    }

    /**
     * Same filter building and fragment numbering as searchRDBOnly, but with row template MSM00006
     * and no offset: a single query returns up to MAX_NR * MAX_PAGES rows.
     */
    private void searchRDBOnlyAllData() throws Throwable {
        SQLParameter sqlParam = this.publisher.publish("MSM00006"); //$NON-NLS-1$
        SQLParameter sqlCountParam = this.publisher.publish("MSM00003"); //$NON-NLS-1$

        boolean isPutWhere = false;

        Integer ageLowerLimit = null;
        Integer ageUpperLimit = null;
        Integer sex = null;

        // cameraID
        if (this.content.get("camera_id_list") != null) { //$NON-NLS-1$
            @SuppressWarnings("unchecked")
            List<Integer> ids = (List<Integer>) this.content.get("camera_id_list"); //$NON-NLS-1$
            // toArray gives an array of the same length as ids, so the logging loop can read
            // ids.get(i) for every index.
            Integer[] cameraIDs = ids.toArray(new Integer[0]);
            for (int i = 0; i < cameraIDs.length; i++) {
                LOGGER.logWrite("DEBUG", "request_camera:" + ids.get(i)); //$NON-NLS-1$
            }

            // As in the paged search, a camera list makes every later filter take its even
            // fragment.
            isPutWhere = true;

            sqlParam.compileDML(0);
            sqlParam.expandInteger(0, cameraIDs);

            sqlCountParam.compileDML(0);
            sqlCountParam.expandInteger(0, cameraIDs);
        }

        // start date
        if (this.content.get("start_date") != null) { //$NON-NLS-1$

            if (!isPutWhere) {
                sqlParam.compileDML(1);
                sqlCountParam.compileDML(1);

                isPutWhere = true;
            } else {
                sqlParam.compileDML(2);
                sqlCountParam.compileDML(2);
            }

            // Bound to both the row query and the count query so their conditions stay the same.
            sqlParam.setString((String) this.content.get("start_date")); //$NON-NLS-1$
            sqlCountParam.setString((String) this.content.get("start_date")); //$NON-NLS-1$

        }

        // end date
        if (this.content.get("end_date") != null) { //$NON-NLS-1$

            if (!isPutWhere) {
                sqlParam.compileDML(3);
                sqlCountParam.compileDML(3);

                isPutWhere = true;
            } else {
                sqlParam.compileDML(4);
                sqlCountParam.compileDML(4);
            }
            sqlParam.setString((String) this.content.get("end_date")); //$NON-NLS-1$
            sqlCountParam.setString((String) this.content.get("end_date")); //$NON-NLS-1$

        }

        // age lower
        if (this.content.get("age_lower_limit") != null) { //$NON-NLS-1$
            // A null limit leaves the age filter off; invalid text throws NumberFormatException
            // and the search ends in e.
            ageLowerLimit = new Integer(this.content.get("age_lower_limit").toString()); //$NON-NLS-1$

            if (ageLowerLimit != null) {

                if (!isPutWhere) {
                    sqlParam.compileDML(5);
                    sqlCountParam.compileDML(5);

                    isPutWhere = true;
                } else {
                    sqlParam.compileDML(6);
                    sqlCountParam.compileDML(6);
                }

                sqlParam.setInteger(ageLowerLimit);
                sqlCountParam.setInteger(ageLowerLimit);

            }
        }

        // age upper
        if (this.content.get("age_upper_limit") != null) { //$NON-NLS-1$
            ageUpperLimit = new Integer(this.content.get("age_upper_limit").toString()); //$NON-NLS-1$

            if (ageUpperLimit != null) {

                if (!isPutWhere) {
                    sqlParam.compileDML(7);
                    sqlCountParam.compileDML(7);

                    isPutWhere = true;
                } else {
                    sqlParam.compileDML(8);
                    sqlCountParam.compileDML(8);
                }

                sqlParam.setInteger(ageUpperLimit);
                sqlCountParam.setInteger(ageUpperLimit);

            }
        }

        // sex
        if (this.content.get("sex") != null) { //$NON-NLS-1$
            // Both templates receive the same sex code, keeping the count aligned with the rows.
            sex = new Integer(this.content.get("sex").toString()); //$NON-NLS-1$

            if (sex != null) {
                if (!isPutWhere) {
                    sqlParam.compileDML(9);
                    sqlCountParam.compileDML(9);

                    isPutWhere = true;
                } else {
                    sqlParam.compileDML(10);
                    sqlCountParam.compileDML(10);
                }

                sqlParam.setInteger(sex);
                sqlCountParam.setInteger(sex);

            }

        }

        // limit covering all pages
        int maxNr = MDDBDef.MAX_NR * MDDBDef.MAX_PAGES;
        // The product is int arithmetic and must stay below Integer.MAX_VALUE; the same value is
        // bound as the limit of both queries.
        sqlParam.setInteger(maxNr);
        sqlCountParam.setInteger(maxNr);

        sqlParam.addValueList();
        sqlCountParam.addValueList();

        Map<Object, Object> rdbParam = new HashMap<Object, Object>();
        rdbParam.put(RDBParameterKey.SQL_PARAMETER, sqlParam);
        Map<Object, Object> rdbCountParam = new HashMap<Object, Object>();
        rdbCountParam.put(RDBParameterKey.SQL_PARAMETER, sqlCountParam);

        MetaDBConnectionParameter connectionParameter = new MetaDBConnectionParameter();
        connectionParameter.setMetaType("rdb"); //$NON-NLS-1$
        LOGGER.logWrite("0092", "retrieveXML(MSM00006)"); //$NON-NLS-1$
        // Rows are fetched before the count; a failure in the row query means the count query
        // never runs and countResults stays null.
        MetaDBQueryResult rdbQueryResult = this.manager.retrieveXML(connectionParameter, rdbParam);

        LOGGER.logWrite("0092", "retrieveXML(MSM00003)"); //$NON-NLS-1$
        MetaDBQueryResult rdbCountResult = this.manager.retrieveXML(connectionParameter, rdbCountParam);
        this.results = (List<Map<String, String>>) rdbQueryResult.getResultData();
        this.countResults = (List<Map<String, String>>) rdbCountResult.getResultData();

    }

    /**
     * A stored failure is rethrown wrapped in ExecutionException before anything is returned;
     * otherwise the result is the count rows, which are null for a feature-vector search.
     */
    public List<Map<String, String>> getCountResults() throws ExecutionException {
        if (this.e != null) {
            throw new ExecutionException(e);
        }

        return this.countResults;
    }
}
