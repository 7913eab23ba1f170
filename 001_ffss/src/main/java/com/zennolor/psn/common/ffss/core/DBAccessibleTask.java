/*
 * Wraps DefaultTask in one database transaction: preProcessing takes a connection and builds an
 * accessor, prepareCommand hands it to each AbstractDBAccessibleCommand, postProcessing commits,
 * and call rolls back on any failure and always closes the connection.
 */
package com.zennolor.psn.common.ffss.core;

import com.zennolor.psn.common.ffss.command.AbstractDBAccessibleCommand;
import com.zennolor.psn.common.ffss.command.Command;
import com.zennolor.psn.ffss.db.DBAccessor;
import com.zennolor.psn.ffss.db.DBConnection;

import java.sql.SQLException;

/**
 * DBアクセスを行うタスク<br>
 * 前処理で接続を取得し、コマンドがすべて成功すればコミット、失敗すればロールバックして接続を返す。
 */
public class DBAccessibleTask extends DefaultTask {

	protected DBAccessor accessor;
	private final DBConnection con = new DBConnection();

	public DBAccessibleTask(Long id, BatchContext ctx) throws CanNotContinueException {
		super(id, ctx);
	}

	@Override
	public BatchException call() {
		// Set only when super.call returns null, which needs postProcessing's commit to have
		// succeeded; a returned exception or a thrown RuntimeException leaves it false and
		// triggers the rollback.
		boolean committed = false;
		try {
			BatchException e = super.call();
			committed = e == null;
			return e;
		} finally {
			if (!committed) {
				try {
					con.rollback();
				} catch (SQLException e) {
					logger.logWrite("006A", e);
				}
			}
			// Runs on every path, after the rollback when there is one.
			con.close();
		}
	}

	@Override
	protected void preProcessing() throws CanContinueException, CanNotContinueException {
		try {
			con.setConnection(ctx.getConnectionPoolManager());
		} catch (SQLException e) {
			logger.logWrite("006A", e);
			throw new CanNotContinueException(e, logger.getErrorLogMessage("006A"));
		}
		accessor = new DBAccessor(con);
	}

	@Override
	protected void prepareCommand(Command cmd) {
		if (cmd instanceof AbstractDBAccessibleCommand) {
			((AbstractDBAccessibleCommand) cmd).setDBAccessor(accessor);
		}
	}

	@Override
	protected void postProcessing() throws CanContinueException, CanNotContinueException {
		try {
			con.commit();
		} catch (SQLException e) {
			logger.logWrite("006A", e);
			throw new CanNotContinueException(e, logger.getErrorLogMessage("006A"));
		}
	}
}
