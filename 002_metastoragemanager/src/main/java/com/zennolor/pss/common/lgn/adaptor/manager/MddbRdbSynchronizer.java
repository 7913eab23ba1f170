/*
 * Issues RDB statements that keep MDDB info and face metadata in step with a repaired MDDB index.
 * getInstance caches one object per MDDB-info SQL ID. Each method gets the MetaDataManager
 * singleton, publishes SQL by ID, binds values and runs it against the "rdb" meta type. A failure
 * to load the connection definition is wrapped as MetaDBHandlerException.
 */
package com.zennolor.pss.common.lgn.adaptor.manager;

import com.zennolor.psn.ffss.db.SQLParameter;
import com.zennolor.pss.common.lgn.adaptor.manager.metadbhandler.MetaDBConnectionParameter;
import com.zennolor.pss.common.lgn.adaptor.manager.metadbhandler.MetaDBHandlerException;
import com.zennolor.pss.common.lgn.adaptor.manager.metadbhandler.rdb.RDBParameterKey;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * MetaDB同期情報更新用のクラス<br>
 * MDDB情報（mddb_info）を取得し、MDDBインデックスの修復後にRDBの顔メタデータを修復した範囲に合わせる。
 * MDDB情報のSQL IDごとに1つのインスタンス。
 */
public class MddbRdbSynchronizer {

	/**
	 * A plain HashMap, read and written only inside the class-level synchronized getInstance.
	 */
	private static final Map<String, MddbRdbSynchronizer> INSTANCES = new HashMap<String, MddbRdbSynchronizer>();

	private final String mddbInfoSqlId;
	private final String deleteSqlId;
	private final String deleteLowSqlId;
	private final String updateSqlId;

	private MddbRdbSynchronizer(String mddbInfoSqlId, String deleteSqlId, String deleteLowSqlId, String updateSqlId) {
		this.mddbInfoSqlId = mddbInfoSqlId;
		this.deleteSqlId = deleteSqlId;
		this.deleteLowSqlId = deleteLowSqlId;
		this.updateSqlId = updateSqlId;
	}

	/**
	 * @param mddbInfoSqlId MDDB情報を検索するSQL ID
	 * @param deleteSqlId 修復範囲外の顔メタデータ（High）を削除するSQL ID（インスタンスID, 先頭ID, 最新ID）
	 * @param deleteLowSqlId 修復範囲外の顔メタデータ（Low）を削除するSQL ID（インスタンスID, 先頭ID, 最新ID）
	 * @param updateSqlId MDDB情報のメモリ上の先頭IDを更新するSQL ID（先頭ID, インスタンスID）
	 * @return MDDB情報のSQL IDごとのインスタンス
	 */
	public static synchronized MddbRdbSynchronizer getInstance(String mddbInfoSqlId, String deleteSqlId,
			String deleteLowSqlId, String updateSqlId) {
		// Keyed only by mddbInfoSqlId, so a later call with the same key but other delete or
		// update IDs gets the first instance with its original IDs.
		MddbRdbSynchronizer instance = INSTANCES.get(mddbInfoSqlId);
		if (instance == null) {
			instance = new MddbRdbSynchronizer(mddbInfoSqlId, deleteSqlId, deleteLowSqlId, updateSqlId);
			INSTANCES.put(mddbInfoSqlId, instance);
		}
		return instance;
	}

	/**
	 * @return MDDB情報（mddb_instance_id, mddb_path, config_file_path, data_count ...）
	 */
	@SuppressWarnings("unchecked")
	public List<Map<String, String>> getMddbInfo() throws MetaDBHandlerException {
		MetaDataManager manager = manager();
		return (List<Map<String, String>>) manager.retrieveXML(rdb(),
				param(manager.getSQLParameterPublisher().publish(mddbInfoSqlId))).getResultData();
	}

	/**
	 * 修復したインデックスの範囲 [先頭ID, 最新ID] の外にある、インスタンスの顔メタデータを削除する（Low, High の順）
	 * @param mddbInstanceId MDDBインスタンスID
	 * @param lastDataId 最新データイメージID（10進）
	 * @param topDataId 先頭データイメージID（10進）
	 */
	public void deleteFaceMdDataRelatedInfo(String mddbInstanceId, String lastDataId, String topDataId)
			throws MetaDBHandlerException {
		MetaDataManager manager = manager();
		// Low is deleted before High, each with the same binds in the order instance ID, top ID,
		// last ID; ("3", "250", "100") binds 3, 100L, 250L. A non-numeric string throws
		// NumberFormatException before the first statement runs.
		for (String sqlId : new String[] { deleteLowSqlId, deleteSqlId }) {
			SQLParameter sqlParam = manager.getSQLParameterPublisher().publish(sqlId);
			sqlParam.setInteger(Integer.valueOf(mddbInstanceId));
			sqlParam.setLong(Long.valueOf(topDataId));
			sqlParam.setLong(Long.valueOf(lastDataId));
			sqlParam.addValueList();
			manager.deleteXML(rdb(), param(sqlParam));
		}
	}

	/**
	 * MDDB情報の、メモリ上でインデックスしている先頭IDを更新する
	 * @param mddbInstanceId MDDBインスタンスID
	 * @param topDataIdMem 先頭ID（10進、なければnull）
	 */
	public void updateMddbInfo(String mddbInstanceId, String topDataIdMem) throws MetaDBHandlerException {
		MetaDataManager manager = manager();
		SQLParameter sqlParam = manager.getSQLParameterPublisher().publish(updateSqlId);
		// A null top ID is bound as a null Long instead of being parsed; the bind order is top ID,
		// then instance ID.
		sqlParam.setLong(topDataIdMem == null ? null : Long.valueOf(topDataIdMem));
		sqlParam.setInteger(Integer.valueOf(mddbInstanceId));
		sqlParam.addValueList();
		// The update goes through deleteXML because that path runs executeUpdate and commits,
		// while retrieveXML would run it as a query.
		manager.deleteXML(rdb(), param(sqlParam));
	}

	private static MetaDataManager manager() throws MetaDBHandlerException {
		try {
			return MetaDataManager.getInstance();
		} catch (MSStructurelFileException e) {
			throw new MetaDBHandlerException(e);
		}
	}

	private static MetaDBConnectionParameter rdb() {
		MetaDBConnectionParameter connectionParam = new MetaDBConnectionParameter();
		connectionParam.setMetaType("rdb");
		return connectionParam;
	}

	private static Map<Object, Object> param(SQLParameter sqlParam) {
		Map<Object, Object> rdbParam = new HashMap<Object, Object>();
		rdbParam.put(RDBParameterKey.SQL_PARAMETER, sqlParam);
		return rdbParam;
	}
}
