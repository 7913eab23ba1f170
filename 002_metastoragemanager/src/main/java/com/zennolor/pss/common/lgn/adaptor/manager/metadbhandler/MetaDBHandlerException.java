/*
 * Checked exception for a failed metadata store access, built from either a message or a wrapped
 * cause.
 */
package com.zennolor.pss.common.lgn.adaptor.manager.metadbhandler;

/**
 * MetaDB（RDB・MDDB）へのアクセスに失敗した
 */
public class MetaDBHandlerException extends Exception {

	private static final long serialVersionUID = 1L;

	public MetaDBHandlerException(String message) {
		super(message);
	}

	public MetaDBHandlerException(Throwable cause) {
		super(cause);
	}
}
