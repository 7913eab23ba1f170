/*
 * Single entry point for meta-database access. getInstance loads the DB connection definition
 * once, from the paths in the environment, and keeps the connection pool and SQL publisher built
 * from it. retrieveXML and deleteXML dispatch on the meta type: "rdb" borrows a pooled connection
 * per call to run the published SQL, and "mddb" calls the MDDBDriver singleton. Any other type
 * throws MetaDBHandlerException, as does any type but "mddb" for cancelRetrieveXML.
 */
package com.zennolor.pss.common.lgn.adaptor.manager;

import com.zennolor.psn.common.ffss.util.JNIException;
import com.zennolor.psn.common.ffss.util.LoggerBuilder;
import com.zennolor.psn.ffss.db.ConnectionPoolManager;
import com.zennolor.psn.ffss.db.ConnectionPoolManagerLoader;
import com.zennolor.psn.ffss.db.DBAccessor;
import com.zennolor.psn.ffss.db.DBConnection;
import com.zennolor.psn.ffss.db.SQLParameter;
import com.zennolor.psn.ffss.db.SQLParameterPublisher;
import com.zennolor.pss.common.lgn.adaptor.manager.metadbhandler.MetaDBConnectionParameter;
import com.zennolor.pss.common.lgn.adaptor.manager.metadbhandler.MetaDBHandlerException;
import com.zennolor.pss.common.lgn.adaptor.manager.metadbhandler.MetaDBQueryResult;
import com.zennolor.pss.common.lgn.adaptor.manager.metadbhandler.mddb.MDDBParameterKey;
import com.zennolor.pss.common.lgn.adaptor.manager.metadbhandler.rdb.RDBConnection;
import com.zennolor.pss.common.lgn.adaptor.manager.metadbhandler.rdb.RDBParameterKey;
import com.zennolor.pss.common.lgn.mddb.MDDBDriver;
import com.zennolor.pss.common.lgn.mddb.condition.SearchCondition;
import com.zennolor.pss.common.lgn.mddb.def.DeleteType;
import com.zennolor.pss.common.lgn.mddb.def.MDDBSearchMethod;
import com.zennolor.pss.mdw.common.menvironment.IEnvironment;

import java.io.File;
import java.sql.SQLException;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * メタデータの接続を管理するクラス<br>
 * MetaDBへのアクセスはすべて当クラスを経由する。メタタイプ "rdb" はDB接続定義（環境定義 db-conf-xsd, db-conf-xml）の
 * コネクションプールでSQLを実行し、"mddb" はプロセスで開いたMDDBインスタンスを呼ぶ。
 */
public class MetaDataManager {

	private static final String RDB = "rdb";
	private static final String MDDB = "mddb";

	/**
	 * Written only inside the synchronized getInstance.
	 */
	private static MetaDataManager instance;

	private final ConnectionPoolManager pool;
	private final SQLParameterPublisher publisher;

	private MetaDataManager(ConnectionPoolManagerLoader loader) {
		this.pool = loader.newConnectionPoolManager();
		this.publisher = loader.newSQLParameterPublisher();
	}

	/**
	 * @return インスタンス（初回にDB接続定義を読み込む）
	 * @throws MSStructurelFileException DB接続定義を読み込めない
	 */
	public static synchronized MetaDataManager getInstance() throws MSStructurelFileException {
		if (instance == null) {
			IEnvironment env = LoggerBuilder.getEnv();
			ConnectionPoolManagerLoader loader = new ConnectionPoolManagerLoader();
			try {
				// A SAXException is wrapped as MSStructurelFileException and instance stays null,
				// so the next call tries the load again.
				loader.load(new File(env.getValue("db-conf-xsd")), new File(env.getValue("db-conf-xml")));
			} catch (SAXException e) {
				throw new MSStructurelFileException(e);
			}
			instance = new MetaDataManager(loader);
		}
		return instance;
	}

	/** DB接続定義のSQLを発行するパブリッシャ */
	public SQLParameterPublisher getSQLParameterPublisher() {
		return publisher;
	}

	/**
	 * 検索する
	 * @param connectionParameter 接続パラメータ
	 * @param parameter RDB: {SQL_PARAMETER}, MDDB: {EXECUTE_METHOD, ...}
	 * @return RDBは行のリスト、MDDBは検索結果またはセッションID
	 */
	@SuppressWarnings("unchecked")
	public MetaDBQueryResult retrieveXML(MetaDBConnectionParameter connectionParameter, Map<Object, Object> parameter)
			throws MetaDBHandlerException {
		// The constant is on the left, so a null meta type falls through to the exception instead
		// of throwing NullPointerException.
		if (RDB.equals(connectionParameter.getMetaType())) {
			return new MetaDBQueryResult(rdb(parameter, false));
		}
		if (MDDB.equals(connectionParameter.getMetaType())) {
			try {
				// Reference comparison: only the retrieveMultiQuerySession constant opens a
				// session, using the index name and core file path. Any other or missing method
				// runs a retrieve with the search condition.
				if (parameter.get(MDDBParameterKey.EXECUTE_METHOD) == MDDBSearchMethod.retrieveMultiQuerySession) {
					return new MetaDBQueryResult(MDDBDriver.getInstance().openSession(connectionParameter.getMddbInstanceId(),
							(String) parameter.get(MDDBParameterKey.INDEX_NAME), (String) parameter.get(MDDBParameterKey.CORE_FILE_PATH)));
				}
				return new MetaDBQueryResult(MDDBDriver.getInstance().retrieve(connectionParameter.getMddbInstanceId(),
						(SearchCondition) parameter.get(MDDBParameterKey.SEARCH_CONDITION)));
			} catch (JNIException e) {
				throw new MetaDBHandlerException(e);
			}
		}
		throw new MetaDBHandlerException("unknown meta type: " + connectionParameter.getMetaType());
	}

	/**
	 * 削除する（RDBは更新系SQLを実行して確定する）
	 * @param connectionParameter 接続パラメータ
	 * @param parameter RDB: {SQL_PARAMETER}, MDDB: {INDEX_NAME, OBJECT_ID_ARRAY, LAST_OBJECT_ID, DATE_TIME, DEL_TYPE}
	 * @return RDBは値リストごとの件数、MDDBは削除した件数
	 */
	public Object deleteXML(MetaDBConnectionParameter connectionParameter, Map<Object, Object> parameter)
			throws MetaDBHandlerException {
		if (RDB.equals(connectionParameter.getMetaType())) {
			return rdb(parameter, true);
		}
		if (MDDB.equals(connectionParameter.getMetaType())) {
			try {
				// The MDDB delete takes the index name, object IDs, last object ID, date time and
				// delete type from the map; the connection's instance ID is not passed.
				return MDDBDriver.getInstance().delete((String) parameter.get(MDDBParameterKey.INDEX_NAME),
						(String[]) parameter.get(MDDBParameterKey.OBJECT_ID_ARRAY), (String) parameter.get(MDDBParameterKey.LAST_OBJECT_ID),
						(String) parameter.get(MDDBParameterKey.DATE_TIME), (DeleteType) parameter.get(MDDBParameterKey.DEL_TYPE));
			} catch (JNIException e) {
				throw new MetaDBHandlerException(e);
			}
		}
		throw new MetaDBHandlerException("unknown meta type: " + connectionParameter.getMetaType());
	}

	/**
	 * 実行中の検索をキャンセルする
	 * @param connectionParameter 接続パラメータ
	 * @param parameter MDDB: {MDDB_SESSION_ID, INDEX_NAME}
	 */
	public void cancelRetrieveXML(MetaDBConnectionParameter connectionParameter, Map<Object, Object> parameter)
			throws MetaDBHandlerException {
		if (!MDDB.equals(connectionParameter.getMetaType())) {
			throw new MetaDBHandlerException("unknown meta type: " + connectionParameter.getMetaType());
		}
		// Only the session ID is read from the map; INDEX_NAME is not used here.
		MDDBDriver.getInstance().cancel((String) parameter.get(MDDBParameterKey.MDDB_SESSION_ID));
	}

	/**
	 * RDBでSQLを実行する（検索は行のリスト、更新は確定して値リストごとの件数）
	 */
	private Object rdb(Map<Object, Object> parameter, boolean update) throws MetaDBHandlerException {
		SQLParameter sql = (SQLParameter) parameter.get(RDBParameterKey.SQL_PARAMETER);
		// Each call gets a fresh pooled connection, and finally closes it on success and on
		// SQLException alike.
		DBConnection connection = new DBConnection();
		try {
			connection.setConnection(pool);
			DBAccessor accessor = new DBAccessor(connection);
			if (!update) {
				return accessor.executeQuery(sql);
			}
			int[] counts = accessor.executeUpdate(sql);
			// The commit follows executeUpdate directly, and a SQLException before it skips the
			// commit and is rethrown wrapped; the returned array holds one count per value list.
			connection.commit();
			return counts;
		} catch (SQLException e) {
			throw new MetaDBHandlerException(e);
		} finally {
			connection.close();
		}
	}

	/**
	 * @param connectionParameter 接続パラメータ
	 * @return RDBはコネクションプール（RDBConnection）
	 */
	public Object getConnection(MetaDBConnectionParameter connectionParameter) throws MetaDBHandlerException {
		if (RDB.equals(connectionParameter.getMetaType())) {
			// Returns a wrapper around the shared pool rather than one open connection; only "rdb"
			// is supported.
			return new RDBConnection(pool);
		}
		throw new MetaDBHandlerException("unknown meta type: " + connectionParameter.getMetaType());
	}
}
