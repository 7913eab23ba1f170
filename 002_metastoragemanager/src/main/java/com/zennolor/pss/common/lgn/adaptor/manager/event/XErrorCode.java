package com.zennolor.pss.common.lgn.adaptor.manager.event;

/**
 * HTTPヘッダ"X-Error-code"のenum（X-Status が NG のときの理由）
 */
public enum XErrorCode {
	/** リクエストのJSONを解析できない */
	JSON_PARSE_ERROR("1"),
	/** RDBのエラー（カメラ・MDDB情報なし、ファイルなしを含む） */
	RDB_ERROR("2"),
	/** MDDB・特徴量生成のエラー */
	MDDB_ERROR("3"),
	/** 目の位置を検出できない */
	EYE_LOCATE_ERROR("4"),
	/** 一時ファイルを削除できない */
	FILE_CLOSE_ERROR("5");

	/**
	 * Headers carry realName, not name(). For example, RDB_ERROR is sent as "2".
	 */
	private final String realName;

	XErrorCode(String realName) {
		this.realName = realName;
	}

	/** ヘッダに設定される値 */
	public String realName() {
		return realName;
	}
}
