/*
 * Creates a fresh SQLParameter for a SQL id from the shared map of parsed statements, so callers
 * never share bind state, while the parsed parts themselves are shared.
 */
package com.zennolor.psn.ffss.db;

import java.util.List;
import java.util.Map;

/**
 * SQLパラメータ発行<br>
 * DB接続定義ファイルのSQLをIDで引き、新しいSQLパラメータを返す。
 */
public class SQLParameterPublisher {

	private final Map<String, List<SQLParameter.Part>> statements;

	SQLParameterPublisher(Map<String, List<SQLParameter.Part>> statements) {
		this.statements = statements;
	}

	/**
	 * @param sqlId SQL ID
	 * @return 新しいSQLパラメータ
	 * @throws IllegalArgumentException 定義されていないSQL ID
	 */
	public SQLParameter publish(String sqlId) {
		List<SQLParameter.Part> statement = statements.get(sqlId);
		if (statement == null) {
			// An id absent from the definition file fails here, before any SQL is built.
			throw new IllegalArgumentException("SQL ID is not defined: " + sqlId);
		}
		return new SQLParameter(sqlId, statement);
	}
}
