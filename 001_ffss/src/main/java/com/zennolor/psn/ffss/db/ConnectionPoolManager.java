/*
 * Lends JDBC connections with auto-commit off and keeps returned ones in a bounded idle deque for
 * reuse. getConnection hands out the most recently returned valid connection, or else opens a new
 * one. release rolls the connection back and parks it, closing it when the deque is full or the
 * connection is broken. Only idle connections are bounded; borrowed ones are not tracked.
 */
package com.zennolor.psn.ffss.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * コネクションプール<br>
 * 返却された接続を最大 maxIdle 個まで保持して再利用する。
 */
public class ConnectionPoolManager {

	private final String url;
	private final String user;
	private final String password;
	private final LinkedBlockingDeque<Connection> idle;

	ConnectionPoolManager(String url, String user, String password, int maxIdle) {
		this.url = url;
		this.user = user;
		this.password = password;
		// A maxIdle of 0 or less still keeps one idle slot.
		this.idle = new LinkedBlockingDeque<Connection>(Math.max(1, maxIdle));
	}

	/** 自動コミットを切った接続を取得する */
	Connection getConnection() throws SQLException {
		Connection con;
		while ((con = idle.pollFirst()) != null) {
			// isValid waits at most 1 second. A stale connection is closed and the next idle one
			// is tried.
			if (con.isValid(1)) {
				return con;
			}
			closeQuietly(con);
		}
		con = DriverManager.getConnection(url, user, password);
		con.setAutoCommit(false);
		return con;
	}

	/** 接続を返却する（未確定のトランザクションはロールバックする） */
	void release(Connection con) {
		try {
			if (!con.isClosed()) {
				con.rollback();
				if (idle.offerFirst(con)) {
					return;
				}
			}
		} catch (SQLException e) {
			// 壊れた接続は破棄する
		}
		closeQuietly(con);
	}

	/** 保持している接続をすべて閉じる */
	public void close() {
		Connection con;
		while ((con = idle.pollFirst()) != null) {
			closeQuietly(con);
		}
	}

	private static void closeQuietly(Connection con) {
		try {
			con.close();
		} catch (SQLException e) {
			// 閉じられない接続は捨てる
		}
	}
}
