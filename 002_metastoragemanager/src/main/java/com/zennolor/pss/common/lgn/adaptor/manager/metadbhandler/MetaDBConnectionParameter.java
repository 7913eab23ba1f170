/*
 * Mutable holder of the settings for reaching one metadata store; the search threads set only the
 * meta type, "rdb", and leave the three MDDB fields null.
 */
package com.zennolor.pss.common.lgn.adaptor.manager.metadbhandler;

/**
 * MetaDBの接続パラメータ<br>
 * メタタイプ "rdb" はDB接続定義のRDB、"mddb" はMDDBインスタンス（パス・インスタンスID・設定ファイル）を指す。
 */
public class MetaDBConnectionParameter {

	/**
	 * Chooses the store kind; the MDDB path, instance ID and config file path describe the mddb
	 * kind.
	 */
	private String metaType;
	private String mddbPath;
	private String mddbInstanceId;
	private String configFilePath;

	public String getMetaType() {
		return metaType;
	}

	public void setMetaType(String metaType) {
		this.metaType = metaType;
	}

	public String getMddbPath() {
		return mddbPath;
	}

	public void setMddbPath(String mddbPath) {
		this.mddbPath = mddbPath;
	}

	public String getMddbInstanceId() {
		return mddbInstanceId;
	}

	public void setMddbInstanceId(String mddbInstanceId) {
		this.mddbInstanceId = mddbInstanceId;
	}

	public String getConfigFilePath() {
		return configFilePath;
	}

	public void setConfigFilePath(String configFilePath) {
		this.configFilePath = configFilePath;
	}
}
