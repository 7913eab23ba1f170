package com.zennolor.psn.ffss.ext02.command;

/**
 * Key definition class.
 */
public class Ext02Key {

    /**
     * Properties key:retentionPeriodMonths.
     */
    public static final String PROPERTIES_KEY_RETENTION_PERIOD_MONTHS = "retentionPeriodMonths";

    /**
     * MetaDB connection parameter.
     * */
    public static final String COMMAND_CONTEXT_KEY_META_DB_CONNECTION = "META_DB_CONNECTION";

    /**
     * MetaDB type.
     * */
    public static final String PROP_KEY_META_DB_TYPE = "metaDBType";

    /**
     * [DB Item name] Path under local
     */
    public static final String COMMAND_CONTEXT_KEY_TMP_RECEIVE_INFO_THUMBNAIL_FILE_PATH = "TMP_RECEIVE_INFO_THUMBNAIL_FILE_PATH";

    /**
     * Commandcontext mddb delete info.
     */
    public static final String COMMAND_CONTEXT_KEY_MDDB_DELETE_LIST = "MDDB_DELETE_LIST";

    /**
     * Properties key:errorNotificationFileRetentionPeriodMonths.
     */
    public static final String ERROR_NOTIFICATION_FILE_RETENTION_PERIOD_MONTHS = "errorNotificationFileRetentionPeriodMonths";

    /**
     * Properties key:tmpReceiveInfoRetentionPeriod.
     */
    public static final String PROP_KEY_TMP_RECEIVE_INFO_RETENTION_PERIOD = "tmpReceiveInfoRetentionPeriod";

    /**
     * Properties key:rtAlarmHistoryRetentionPeriod.
     */
    public static final String PROP_KEY_RT_ALARM_HISTORY_RETENTIONPERIOD = "rtAlarmHistoryRetentionPeriod";

    /**
     * Properties key:measureLatencyStatisticalInfoRetentionPeriod.
     */
    public static final String PROP_KEY_MEASURE_LATENCY_STATISTICAL_INFO_RETENTION_PERIOD = "measureLatencyStatisticalInfoRetentionPeriod";

    /**
     * Properties key:measureLatencyStatisticalHistoryRetentionPeriod.
     */
    public static final String PROP_KEY_MEASURE_LATENCY_STATISTICAL_HISTORY_RETENTION_PERIOD = "measureLatencyStatisticalHistoryRetentionPeriod";

    /**
     * Properties key:ageAndSexStatisticalInfoRetentionPeriod.
     */
    public static final String PROP_KEY_AGE_AND_SEX_STATISTICAL_INFO_RETENTION_PERIOD = "ageAndSexStatisticalInfoRetentionPeriod";

    /**
     * Properties key:faceMdDataRelatedInfoRetentionPeriod.
     */
    public static final String PROP_KEY_FACE_MD_DATA_RELATED_INFO_RETENTION_PERIOD = "faceMdDataRelatedInfoRetentionPeriod";

    /**
     * Properties key:tmpReceiveInfoRetryTimes.
     */
    public static final String PROP_KEY_TMP_RECEIVE_INFO_RETRY_TIMES = "tmpReceiveInfoRetryTimes";

    /**
     * Properties key:timeDifference.
     */
    public static final String PROP_KEY_TIME_DIFFERENCE = "timeDifference";

    /**
     * Properties key:deleteConditionFlag.
     */
    public static final String PROP_KEY_DELETE_CONDITION_FLAG = "deleteConditionFlag";


    /**
     * Properties key:faceMdDataRelatedInfoRetentionNumberr.
     */
    public static final String PROP_KEY_FACE_MD_DATA_RELATED_INFO_RETENTION_NUMBER = "faceMdDataRelatedInfoRetentionNumberr";


    /**
     * [Cnd, For Test] Delete 0
     */
    public static final String DELETE_CONDITION_FLAG_DELETE = "0";

    /**
     * Ext02::faceMdDataRelatedInfo deletion exectutive time (start).
     */
    public static final String FACE_MD_DATA_DELETE_EXECUTION_TIME_START = "faceMdDataDeleteExecutionTimeStart";

    /**
     * Ext02::faceMdDataRelatedInfo deletion exectutive time (end).
     */
    public static final String FACE_MD_DATA_DELETE_EXECUTION_TIME_END = "faceMdDataDeleteExecutionTimeEnd";

    /**
     * Ext02::faceMdDataRelatedInfo deletion interval time(mill second).
     */
    public static final String FACE_MD_DELETE_EXECUTION_INTERVAL_MILLS = "faceMdDeleteExecutionIntervalMills";

    /**
     * Image save path param key .
     */
    public static final String PARAMETER_KEY1_IMG_SAVE_PATH = "img_save_path";

    /**
     * Camera param key .
     */
    public static final String PARAMETER_KEY2_CAMERA = "camera";

    /**
     * Alarm history param key .
     */
    public static final String PARAMETER_KEY2_ALARM_HISTORY = "alarm_history";

    /**
     * Delete file storage directory param key .
     */
    public static final String PARAMETER_KEY2_EXT02_DELETE_FILE_STORAGE_DIRECTORY = "ext02_delete_file_storage_directory";

    /**
     * Thumbnail save path.
     */
    public static final String THUMBNAIL_SAVE_PATH = "thumbnailSavePath";

    /**
     * Alarm thumbnail save path.
     */
    public static final String ALARM_THUMBNAIL_SAVE_PATH = "alarmThumbnailSavePath";

    /**
     * RT alarm thumbnail deletion interval time(mill second).
     */
    public static final String RT_ALARM_THUMBNAIL_DELETE_EXECUTION_INTERVAL_MILLS = "rtAlarmThumbnailDeleteExecutionIntervalMills";

    /**
     * Face Md thumbnail deletion interval time(mill second).
     */
    public static final String FACE_MD_THUMBNAIL_DELETE_EXECUTION_INTERVAL_MILLS = "faceMdThumbnailDeleteExecutionIntervalMills";

    /**
     * Properties key:deleteFileStorageDirectory.
     */
    public static final String DELETE_FILE_STORAGE_DIRECTORY = "deleteFileStorageDirectory";


}
