/*
 * Looks up one parameter value on its own thread: it binds the content map's "key1" and "key2" to
 * the published SQL, runs an "rdb" retrieval through MetaDataManager.getInstance() and keeps the
 * "value" column of the first row. Every failure, an empty result included, is stored for
 * getResult after join.
 */
package com.zennolor.pss.common.lgn.adaptor.manager.util;

import com.zennolor.psn.ffss.db.SQLParameter;
import com.zennolor.pss.common.lgn.adaptor.manager.MetaDataManager;
import com.zennolor.pss.common.lgn.adaptor.manager.metadbhandler.MetaDBConnectionParameter;
import com.zennolor.pss.common.lgn.adaptor.manager.metadbhandler.MetaDBHandlerException;
import com.zennolor.pss.common.lgn.adaptor.manager.metadbhandler.rdb.RDBParameterKey;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * パラメータ情報の検索スレッド（KEY1・KEY2 の値。行がなければ失敗: 007F）
 */
public class ParameterInfoSearchThread extends BaseSearchThread<String> {

	private final String sqlId;
	private final Map<String, String> content;

	/**
	 * @param sqlId パラメータ情報を検索するSQL ID（KEY1, KEY2 をバインド）
	 * @param content "key1", "key2" の値
	 */
	public ParameterInfoSearchThread(String sqlId, Map<String, String> content) {
		this.sqlId = sqlId;
		this.content = content;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void run() {
		try {
			MetaDataManager manager = MetaDataManager.getInstance();
			SQLParameter sqlParam = manager.getSQLParameterPublisher().publish(sqlId);
			// Values are bound in call order, so key1 must come before key2.
			sqlParam.setString(content.get("key1"));
			sqlParam.setString(content.get("key2"));
			sqlParam.addValueList();
			Map<Object, Object> rdbParam = new HashMap<Object, Object>();
			rdbParam.put(RDBParameterKey.SQL_PARAMETER, sqlParam);
			MetaDBConnectionParameter connectionParam = new MetaDBConnectionParameter();
			connectionParam.setMetaType("rdb");
			List<Map<String, String>> rows = (List<Map<String, String>>) manager.retrieveXML(connectionParam, rdbParam)
					.getResultData();
			// No row fails the lookup: 007F is logged with the pair as key1/key2, e.g. "A/B", and
			// then thrown so the catch below stores it.
			if (rows.isEmpty()) {
				LOGGER.logWrite("007F", content.get("key1") + "/" + content.get("key2"));
				throw new MetaDBHandlerException(LOGGER.getErrorLogMessage("007F"));
			}
			// Extra rows are ignored; a first row with no "value" column gives a null result.
			results = rows.get(0).get("value");
		} catch (Throwable e) {
			LOGGER.logWrite("0091", e);
			this.e = e;
		}
	}
}
