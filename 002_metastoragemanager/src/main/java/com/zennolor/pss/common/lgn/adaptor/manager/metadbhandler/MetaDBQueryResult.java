/*
 * Wraps an untyped query result that callers cast, e.g. RDB callers cast it to a list of row maps.
 */
package com.zennolor.pss.common.lgn.adaptor.manager.metadbhandler;

/**
 * MetaDBへの問合せ結果<br>
 * RDBは行のリスト（列ラベル→文字列値）、MDDBは検索結果またはセッションID。
 */
public class MetaDBQueryResult {

	private final Object resultData;

	public MetaDBQueryResult(Object resultData) {
		this.resultData = resultData;
	}

	public Object getResultData() {
		return resultData;
	}
}
