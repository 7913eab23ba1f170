package com.zennolor.psn.ffss.srh01.command;

/**
 * SRH01向けキー値予約定数.
 *
 */
public class Srh01Key {

	/** REGISTERED_WORK_DATA. */
	public static final String REGISTERED_WORK_DATA = "REGISTERED_WORK_DATA";

	/** メタDBコネクションキー. バッチコンテキスト上にDBコネクションを退避するときのキー */
	public static final String META_DB_CONNECTION = "META_DB_CONNECTION";

	/** 抽出範囲の開始時刻(Date)リスト. */
	public static final String START_DATE_LIST = "START_DATE_LIST";
	/** end batch dispatcher.関連のプロパティキー. */
	/** プロパティキー値-META_DBの種類. */
	public static final String PROP_KEY_META_DB_TYPE = "metaDBType";
	/** プロパティキー値-リトライ回数(クエリ実行エラー時). */
	public static final String PROP_KEY_RETRY_COUNT = "retryCount";
	/** SRH01_DATA. */
	public static final String SRH01_DATA = "SRH01_DATA";
	/** プロパティキー 非稼働監視実行開始遅延時間(miliseconds). */
	public static final String PROP_KEY_UNLOAD_MONITOR_DELAY_MILLS = "unloadMonitorDelayMills";
	/** プロパティキー 非稼働監視実行インターバル(miliseconds). */
	public static final String PROP_KEY_UNLOAD_MONITOR_EXECUTION_INTERVAL_MILLS
	        = "unloadMonitorExecutionIntervalMills";
	/** TOP_DATA_ID_MEM_NON. */
	public static final String TOP_DATA_ID_MEM_NON = "FFFFFFFFFFFFFFFF";

	/** プロパティ・キー・平均化処理モード. */
	public static final String AVERAGE_PROCESS_MODE = "averageProcessMode";
	/** プロパティ値・平均化処理モード:平均化処理する. */
	public static final String AVERAGE_PROCESS_MODE_PROC = "0";
	/** プロパティ値・平均化処理モード:平均化処理しない. */
	public static final String AVERAGE_PROCESS_MODE_DO_NOT_PROC = "1";
	/** 使用先区分 サーバー向け. */
	public static final short USE_CLASS_SERVER = 1;

	/** SRH01保存フラグ取得用SQLに指定するパラメータ1. */
	public static final String PRM_KEY1_SRH01_SAVE_FLAG = "srh01_save_flag";
	/** SRH01保存フラグ取得用SQLに指定するパラメータ2. */
	public static final String PRM_KEY2_SRH01_SAVE_FLAG = "srh01_save_flag";
	/** SRH01間引き処理モード取得用SQLに指定するパラメータ2.  */
	public static final String PRM_KEY2_SRH01_CULLING_MODE = "srh01_culling_mode";

	/** SRH01DB空き容量エラーカウント取得用SQLに指定するパラメータ1.  */
	public static final String PRM_KEY_DB_ERROR_COUNT = "srh01_db_error_count";
	/** DB空き容量エラー発生回数上限値.  */
	public static final int MAX_DB_ERROR_COUNT = 10;
	/** DBエラー検出ファイルパス.　 */
	public static final String DB_ERROR_DETECT_FILEPATH = "C:\\ASF900\\htdocs\\ASF900\\DBErrorDetect.txt";

    /** PostgreSQL用顔画像IDシーケンス名. */
    public static final String SEQUENCE_FACE_IMAGE_ID = "face_image_face_image_id_seq";

    /** 顔画像IDシーケンスのDB名. */
    public static final String SEQUENCE_FACE_IMAGE_ID_DB_NAME =
            "MM";
}
