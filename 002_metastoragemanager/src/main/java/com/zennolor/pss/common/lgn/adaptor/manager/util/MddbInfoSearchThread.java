/*
 * Runs one RDB query with no bound values on its own thread: it publishes the SQL for the ID, asks
 * the manager for an "rdb" retrieval and keeps the row maps. A failure is logged and stored rather
 * than thrown, so callers start the thread, join it, then call getResult, which rethrows the
 * failure inside an ExecutionException.
 */
package com.zennolor.pss.common.lgn.adaptor.manager.util;

import com.zennolor.psn.ffss.db.SQLParameterPublisher;
import com.zennolor.pss.common.lgn.adaptor.manager.MetaDataManager;
import com.zennolor.pss.common.lgn.adaptor.manager.metadbhandler.MetaDBConnectionParameter;
import com.zennolor.pss.common.lgn.adaptor.manager.metadbhandler.rdb.RDBParameterKey;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * MDDB情報（mddb_info）の検索スレッド
 */
public class MddbInfoSearchThread extends BaseSearchThread<List<Map<String, String>>> {

	private final String sqlId;
	private final MetaDataManager manager;
	private final SQLParameterPublisher publisher;

	/**
	 * @param sqlId MDDB情報を検索するSQL ID（バインドなし）
	 * @param manager メタデータマネージャ
	 * @param publisher SQLパラメータ発行
	 */
	public MddbInfoSearchThread(String sqlId, MetaDataManager manager, SQLParameterPublisher publisher) {
		this.sqlId = sqlId;
		this.manager = manager;
		this.publisher = publisher;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void run() {
		try {
			Map<Object, Object> rdbParam = new HashMap<Object, Object>();
			rdbParam.put(RDBParameterKey.SQL_PARAMETER, publisher.publish(sqlId));
			MetaDBConnectionParameter connectionParam = new MetaDBConnectionParameter();
			connectionParam.setMetaType("rdb");
			// Only the List type is checked at runtime here; the key and value types of the row
			// maps are not.
			results = (List<Map<String, String>>) manager.retrieveXML(connectionParam, rdbParam).getResultData();
		} catch (Throwable e) {
			LOGGER.logWrite("0091", e);
			this.e = e;
		}
	}
}
