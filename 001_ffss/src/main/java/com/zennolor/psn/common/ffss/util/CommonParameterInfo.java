/*
 * Looks up one parameter value by use class and two keys with a batch-specific SQL, borrowing a
 * pooled connection that is returned on every path. A missing row or a database error is logged
 * and becomes CanNotContinueException.
 */
package com.zennolor.psn.common.ffss.util;

import com.zennolor.psn.common.ffss.core.BatchContext;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.ffss.db.DBAccessor;
import com.zennolor.psn.ffss.db.DBConnection;
import com.zennolor.psn.ffss.db.SQLParameter;
import com.zennolor.psn.ffss.logger.ThrowableLogger;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * パラメータ情報（利用種別, KEY1, KEY2 → 値）の取得
 */
public class CommonParameterInfo {

	/**
	 * @param sqlId 各バッチのパラメータ情報取得SQL ID
	 * @return 値
	 * @throws CanNotContinueException DBエラー、または該当行がない
	 */
	public static String getParameterInfo(String sqlId, BatchContext bctx, short useClass, String key1, String key2)
			throws CanNotContinueException {
		ThrowableLogger logger = bctx.getLogger();
		DBConnection con = new DBConnection();
		try {
			con.setConnection(bctx.getConnectionPoolManager());
			SQLParameter param = bctx.getSQLParameterPublisher().publish(sqlId);
			// Binds are positional, so the SQL named by sqlId must have its three placeholders in
			// the order use class, KEY1, KEY2.
			param.setShort(useClass);
			param.setString(key1);
			param.setString(key2);
			param.addValueList();
			List<Map<String, String>> rows = new DBAccessor(con).executeQuery(param);
			if (rows.isEmpty()) {
				logger.logWrite("007F", key1 + "/" + key2);
				throw new CanNotContinueException(logger.getErrorLogMessage("007F"));
			}
			// Only the first row is used. The value comes from the column labelled "value" and is
			// null if no such label exists.
			return rows.get(0).get("value");
		} catch (SQLException e) {
			logger.logWrite("006A", e);
			throw new CanNotContinueException(e, logger.getErrorLogMessage("006A"));
		} finally {
			// Returns the connection to the pool even when the query fails or the not-found
			// exception leaves the method.
			con.close();
		}
	}
}
