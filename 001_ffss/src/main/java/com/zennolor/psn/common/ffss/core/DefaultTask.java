/*
 * Runs one task: preProcessing, then each command named in the batch config in order, then
 * postProcessing, inside a performance measurement. Subclasses hook in through the protected phase
 * methods and prepareCommand; checked batch exceptions are returned as the Callable result instead
 * of thrown, so the monitor reads them from the Future.
 */
package com.zennolor.psn.common.ffss.core;

import com.zennolor.psn.common.ffss.command.Command;
import com.zennolor.psn.common.ffss.command.CommandContext;
import com.zennolor.psn.common.ffss.util.redis.SetErrorManager;
import com.zennolor.psn.ffss.logger.Logger;
import com.zennolor.psn.ffss.logger.ThrowableLogger;

import java.util.concurrent.Callable;

/**
 * タスク<br>
 * 前処理・メイン処理（バッチ定義のコマンドを順に実行）・後処理を行い、
 * 失敗したときはその例外を返す。
 */
public class DefaultTask implements Callable<BatchException> {

	protected ThrowableLogger logger;
	protected BatchContext ctx;

	public DefaultTask(Long id, BatchContext ctx) throws CanNotContinueException {
		this.ctx = ctx;
		this.logger = ctx.getLogger();
		// A null ID becomes 0; the number is written into the given context rather than kept in
		// the task.
		ctx.setID(id == null ? 0L : id);
	}

	public BatchContext getBatchContext() {
		return ctx;
	}

	public CommandContext getCommandContext() {
		return ctx.getCommandContext();
	}

	@Override
	public BatchException call() {
		try {
			// Needs the logger to be a Logger; the measurement ID goes into the command context
			// under currentMID for commands to read.
			Long mID = ((Logger) logger).startPerformanceMeasurement();
			getCommandContext().set("currentMID", mID);
			preProcessing();
			mainProcessing();
			postProcessing();
			// Clearing the command context and ending the measurement happen only when every phase
			// succeeded.
			getCommandContext().clear();
			((Logger) logger).endPerformanceMeasurement(mID, mID);
			return null;
		} catch (CanContinueException | CanNotContinueException e) {
			logger.logWrite("007C", e);
			return e;
		}
	}

	protected void preProcessing() throws CanContinueException, CanNotContinueException {
	}

	/**
	 * バッチ定義のコマンドを順に実行する
	 */
	protected void mainProcessing() throws CanContinueException, CanNotContinueException {
		for (String name : ctx.getBatchConfig().getCommandClassNames()) {
			Command cmd;
			try {
				// Each command is a new instance from its public no-argument constructor; a
				// missing class or constructor, or a class that is not a Command, records error
				// data and stops the task.
				cmd = (Command) Class.forName(name).getConstructor().newInstance();
			} catch (ReflectiveOperationException | ClassCastException e) {
				SetErrorManager.setErrorData(ctx, "0058", "00", "00");
				logger.logWrite("0058", e);
				throw new CanNotContinueException(e, logger.getErrorLogMessage("0058"));
			}
			cmd.setBatchContext(getBatchContext());
			prepareCommand(cmd);
			logger.logWrite("0262", name);
			cmd.execute();
			logger.logWrite("0263", name);
		}
	}

	/** コマンド実行前の準備（DBアクセスタスクはアクセサを渡す） */
	protected void prepareCommand(Command cmd) {
	}

	protected void postProcessing() throws CanContinueException, CanNotContinueException {
	}
}
