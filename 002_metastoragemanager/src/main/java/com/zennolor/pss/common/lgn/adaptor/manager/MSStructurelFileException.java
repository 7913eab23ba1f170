/*
 * Checked exception wrapping the cause when the DB connection definition cannot be loaded.
 */
package com.zennolor.pss.common.lgn.adaptor.manager;

/**
 * MetaStorageの構成定義（DB接続定義ファイル）を読み込めない
 */
public class MSStructurelFileException extends Exception {

	private static final long serialVersionUID = 1L;

	public MSStructurelFileException(Throwable cause) {
		super(cause);
	}
}
