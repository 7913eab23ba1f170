package com.zennolor.pss.common.lgn.adaptor.manager.metadbhandler.rdb;

/**
 * RDBアクセスのパラメータのキー
 */
public enum RDBParameterKey {
	/** 実行するSQLパラメータ */
	SQL_PARAMETER
}
