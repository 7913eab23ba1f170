package com.zennolor.pss.mdw.common.menvironment;

/**
 * 環境定義
 */
public interface IEnvironment {

	/**
	 * @param key キー
	 * @return 値（定義されていなければnull）
	 */
	String getValue(String key);
}
