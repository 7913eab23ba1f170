/*
 * Wraps a connection pool manager; destroy, the only operation in this class, closes the pool.
 */
package com.zennolor.pss.common.lgn.adaptor.manager.metadbhandler.rdb;

import com.zennolor.psn.ffss.db.ConnectionPoolManager;

/**
 * RDBの接続（コネクションプール）
 */
public class RDBConnection {

	private final ConnectionPoolManager pool;

	public RDBConnection(ConnectionPoolManager pool) {
		this.pool = pool;
	}

	/** コネクションプールを破棄する（保持している接続を閉じる） */
	public void destroy() {
		pool.close();
	}
}
