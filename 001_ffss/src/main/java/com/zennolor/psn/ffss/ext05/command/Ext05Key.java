package com.zennolor.psn.ffss.ext05.command;

/**
 * インターフェース通信 関連データ定義
 */
public class Ext05Key {

    /** プロパティキー (PROP_KEY_BROKER1) */
    public static final String PROP_KEY_BROKER1 = "broker1";

    /** プロパティキー (PROP_KEY_BROKER2) */
    public static final String PROP_KEY_BROKER2 = "broker2";

    /** プロパティキー (PROP_KEY_INTERFACE_PORT) */
    public static final String PROP_KEY_INTERFACE_PORT = "interfacePort";

    /** プロパティキー (PROP_KEY_INTERFACE_URI_GET_SYNCHRONIZATION) */
    public static final String PROP_KEY_INTERFACE_URI_GET_SYNCHRONIZATION = "interfaceUriGetSynchronization";

    /** プロパティキー (interfaceUriGetUpdateDatetime) */
    public static final String PROP_KEY_INTERFACE_URI_GET_UPDATE_DATETIME = "interfaceUriGetUpdateDatetime";

    /** プロパティキー (PROP_KEY_INTERFACE_URI_GET_SERVER_STATE) */
    public static final String PROP_KEY_INTERFACE_URI_GET_SERVER_STATE = "interfaceUriGetServerState";

    /** プロパティキー (PROP_KEY_INTERFACE_URI_UPDATE_SERVER_STATE) */
    public static final String PROP_KEY_INTERFACE_URI_UPDATE_SERVER_STATE = "interfaceUriUpdateServerState";

    /** プロパティキー (interfaceUriRtAlarmHistoryGetSynchronization) */
    public static final String PROP_KEY_INTERFACE_URI_RT_ALARM_HISTORY_GET_SYNCHRONIZATION = "interfaceUriRtAlarmHistoryGetSynchronization";

    /** プロパティキー (interfaceUriGetRtAlarmHistory) */
    public static final String PROP_KEY_INTERFACE_URI_GET_RT_ALARM_HISTORY = "interfaceUriGetRtAlarmHistory";

    /** プロパティキー (interfaceUriRtAlarmHistoryUpdateSynchronization) */
    public static final String PROP_KEY_INTERFACE_URI_RT_ALARM_HISTORY_UPDATE_SYNCHRONIZATION = "interfaceUriRtAlarmHistoryUpdateSynchronization";

    /** プロパティキー(PROP_KEY_ALIVE_MONITORING_INFO_XML_FILE) */
    public static final String PROP_KEY_ALIVE_MONITORING_INFO_XML_FILE = "aliveMonitoringInfoXmlFile";

    /** プロパティキー(PROP_KEY_ALIVE_MONITOR_EXECUTION_INTERVAL_MILLS) */
    public static final String PROP_KEY_ALIVE_MONITOR_EXECUTION_INTERVAL_MILLS = "aliveMonitorExecutionIntervalMills";

    /** プロパティキー(PROP_KEY_ALIVE_MONITOR_DELAY_MILLS) */
    public static final String PROP_KEY_ALIVE_MONITOR_DELAY_MILLS = "aliveMonitorDelayMills";

    /** プロパティキー(alarmHistorySyncMonitorExecutionIntervalMills) */
    public static final String PROP_KEY_RT_ALARM_HISTORY_SYNC_MONITOR_EXECUTION_INTERVAL_MILLS = "alarmHistorySyncMonitorExecutionIntervalMills";

    /** 有効BrokerのIPAddressキー */
    public static final String ACTIVE_BROKER_IP_ADDRESS = "activeBrokerIpAddress";

    /** dataKind 「0：カメラ情報」設備情報 */
    public static final String DATA_KIND_CAMERA_INFO = "0";

    /** dataKind 「1：イベントマッチング情報」発報通報情報更新 */
    public static final String DATA_KIND_RT_ALARM_MATCHING_INFO = "1";

    /** dataKind 「2：生存監視情報」システム状態更新 */
    public static final String DATA_KIND_ALIVE_MONITORING_INFO = "2";

    /** dataKind 「6：パラメータ情報」 */
    public static final String DATA_KIND_PARAMETER_INFO = "6";

    /** 送信先FMノードIPアドレス */
    public static final String SEND_FMNODE_IP_ADDRESS = "sendFMNodeIPAddress";

    /** 送信先FMノードポート */
    public static final String SEND_FMNODE_PORT = "sendFMNodePort";

    /** 送信先FMノードタイムアウト */
    public static final String SEND_FMNODE_TIMEOUT = "sendFMNodeTimeout";

    /** DB保存時のユニークキー重複を表現するエラーコード */
    public static final String DUPLICATEKEY_ERROR_CODE = "23505";

    /** 生存監視パラメータ格納型キー Server状態Key */
    public static final String ALIVE_MONITORING_INFO_SERVER_STATE = "aliveMonitoringInfoServerState";

    /** 生存監視パラメータ格納型キー 最終更新日時Key 日付時刻文字列 */
    public static final String ALIVE_MONITORING_INFO_UPDATE_DATETIME = "aliveMonitoringInfoUpdateDatetime";

    /** XML 生存監視情報 output userAgent */
    public static final String USER_AGENT = "userAgent";

    /** XML パラメータ情報 output broker_1 */
    public static final String PARAMETER_KEY1_BROKER1 = "broker_1";

    /** XML パラメータ情報 output broker_2 */
    public static final String PARAMETER_KEY1_BROKER2 = "broker_2";
    
    /** XML パラメータ情報 output img_save_path */
    public static final String PARAMETER_KEY1_IMG_SAVE_PATH = "img_save_path";

    /** XML パラメータ情報 request */
    public static final String PARAMETER_KEY1_REQUEST = "request";

    /** XML パラメータ情報 pair_fmnode */
    public static final String PARAMETER_KEY1_PAIR_FMNODE = "pair_fmnode";

    /** XML パラメータ情報 pair_fmnode要素  ip_address*/
    public static final String PARAMETER_KEY2_IP_ADDRESS = "ip_address";

    /** XML パラメータ情報 pair_fmnode要素  port*/
    public static final String PARAMETER_KEY2_IP_PORT = "port";
    
    /** XML パラメータ情報 pair_fmnode要素  alarm*/
    public static final String PARAMETER_KEY2_ALARM = "alarm";

    /** XML パラメータ情報 pair_fmnode要素  user_agent*/
    public static final String PARAMETER_KEY2_USER_AGENT = "user_agent";


    /** イベントマッチング情報同期時の上限値*/
    public static final int RT_ALARM_MATCHING_INFO_SYNC_LIMIT = 20;

    
}
