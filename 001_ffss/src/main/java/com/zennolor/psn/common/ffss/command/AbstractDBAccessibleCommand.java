/*
 * Base for commands that use the database: the running task injects the batch context and a
 * database accessor before execute, and does the commit or rollback itself.
 */
package com.zennolor.psn.common.ffss.command;

import com.zennolor.psn.common.ffss.core.BatchContext;
import com.zennolor.psn.ffss.db.DBAccessor;

/**
 * DBアクセスを行うコマンドの基底クラス<br>
 * コミット・ロールバックはタスクが行う。
 */
public abstract class AbstractDBAccessibleCommand implements Command {

	private BatchContext bctx;
	private DBAccessor accessor;

	public AbstractDBAccessibleCommand() {
	}

	@Override
	public void setBatchContext(BatchContext bctx) {
		this.bctx = bctx;
	}

	public BatchContext getBatchContext() {
		return bctx;
	}

	/**
	 * Needs setBatchContext to have been called first; DefaultTask does this before prepareCommand
	 * and execute.
	 */
	public CommandContext getCommandContext() {
		return bctx.getCommandContext();
	}

	public void setDBAccessor(DBAccessor accessor) {
		this.accessor = accessor;
	}

	public DBAccessor getDBAccessor() {
		return accessor;
	}
}
