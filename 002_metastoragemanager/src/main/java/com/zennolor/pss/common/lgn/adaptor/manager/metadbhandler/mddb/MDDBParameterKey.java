package com.zennolor.pss.common.lgn.adaptor.manager.metadbhandler.mddb;

/**
 * MDDBアクセスのパラメータのキー
 */
public enum MDDBParameterKey {
	/** 実行するメソッド（MDDBSearchMethod） */
	EXECUTE_METHOD,
	/** 検索条件 */
	SEARCH_CONDITION,
	/** インデックス名（mddb_path） */
	INDEX_NAME,
	/** コアファイルのパス */
	CORE_FILE_PATH,
	/** MDDBセッションID */
	MDDB_SESSION_ID,
	/** 削除するオブジェクトIDの配列 */
	OBJECT_ID_ARRAY,
	/** 削除する最後のオブジェクトID */
	LAST_OBJECT_ID,
	/** 削除する日時 */
	DATE_TIME,
	/** 削除種別 */
	DEL_TYPE
}
