/*
 * Wraps one connection borrowed from a ConnectionPoolManager and remembers that pool so close
 * returns the connection there. commit, rollback and close do nothing when no connection is held.
 */
package com.zennolor.psn.ffss.db;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * DB接続<br>
 * プールから接続を借り、close()で返す。close()後に再びsetConnectionで使える。
 */
public class DBConnection {

	private ConnectionPoolManager manager;
	private Connection connection;

	public void setConnection(ConnectionPoolManager manager) throws SQLException {
		// Any connection already held is returned before borrowing, so calling this again does not
		// leak one.
		close();
		this.manager = manager;
		this.connection = manager.getConnection();
	}

	public Connection getConnections() {
		return connection;
	}

	public void commit() throws SQLException {
		if (connection != null) {
			connection.commit();
		}
	}

	public void rollback() throws SQLException {
		if (connection != null) {
			connection.rollback();
		}
	}

	public void close() {
		if (connection != null) {
			manager.release(connection);
			connection = null;
		}
	}
}
