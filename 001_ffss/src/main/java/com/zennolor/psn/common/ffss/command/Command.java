/*
 * Unit of work a task runs: setBatchContext first, then execute; a CanNotContinueException from
 * execute leads the monitor to stop the pool.
 */
package com.zennolor.psn.common.ffss.command;

import com.zennolor.psn.common.ffss.core.BatchContext;
import com.zennolor.psn.common.ffss.core.CanContinueException;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;

/**
 * タスクから実行されるコマンド
 */
public interface Command {

	void setBatchContext(BatchContext bctx);

	void execute() throws CanContinueException, CanNotContinueException;
}
