package com.zennolor.psn.ffss.db;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * SQLパラメータ発行<br>
 * DB接続定義ファイルのSQLをIDで引き、新しいSQLパラメータを返す。
 */
public class SQLParameterPublisher {

	private final Map<String, Element> statements;

	SQLParameterPublisher(Map<String, Element> statements) {
		this.statements = statements;
	}

	/**
	 * @param sqlId SQL ID
	 * @return 新しいSQLパラメータ
	 * @throws IllegalArgumentException 定義されていないSQL ID
	 */
	public SQLParameter publish(String sqlId) {
		Element statement = statements.get(sqlId);
		if (statement == null) {
			throw new IllegalArgumentException("SQL ID is not defined: " + sqlId);
		}
		return new SQLParameter(sqlId, statement);
	}
}
