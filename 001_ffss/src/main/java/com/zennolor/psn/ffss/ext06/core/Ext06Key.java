/*
 * String constants for the ext06 alive-monitoring code. The property key and the four
 * batch-context keys are what Ext06Monitor reads to build its HTTP request. The remaining
 * constants name key1 and key2 values of parameter entries.
 */
package com.zennolor.psn.ffss.ext06.core;

/**
 * Alive Monitor定数クラス<br>
 * 定数を定義するクラス。<br>
 *
 */
public class Ext06Key {
	
	/* プロパティ Key */
	/** 業務システムinterfaceURI_アライブモニタ情報更新 */
	public static final String PROP_KEY_INTERFACE_URI_UPDATE_ALIVE_MONITORING_INFO = "interfaceUriUpdateAliveMonitoringInfo";

	/* BatchContext Key */
	/** BatchContext:Broker IPアドレス情報Key */
	public static final String BATCH_CONTEXT_KEY_BROKER_IP_ADDRESS = "bctxBrokerIPAddress";
	/** BatchContext:Broker ポート情報Key */
	public static final String BATCH_CONTEXT_KEY_BROKER_IP_PORT = "bctxBrokerPort";
	/** BatchContext:User-Agent情報Key */
	public static final String BATCH_CONTEXT_KEY_USER_AGENT = "bctxUserAgent";
	/** BatchContext:サーバID情報Key */
	public static final String BATCH_CONTEXT_KEY_SERVER_ID = "bctxServerID";

	/* パラメータ情報 Key1 */
	public static final String PARAMETER_KEY1_BROKER1 = "broker_1";
	public static final String PARAMETER_KEY1_REQUEST = "request";
	public static final String PARAMETER_KEY1_SERVER = "server";	
	/* パラメータ情報 Key2 */
	public static final String PARAMETER_KEY2_IP_ADDRESS = "ip_address";
	/**
	 * The "ip_address", "port" and "user_agent" strings match the key2 values that
	 * Ext05RTAlarmHistorySyncMonitor compares as literals.
	 */
	public static final String PARAMETER_KEY2_IP_PORT = "port";
	public static final String PARAMETER_KEY2_USER_AGENT = "user_agent";
	public static final String PARAMETER_KEY2_ID = "id";
	
}
