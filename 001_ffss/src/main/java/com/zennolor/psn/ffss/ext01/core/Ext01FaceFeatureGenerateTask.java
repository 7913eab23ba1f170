/*
 * Runs one business command per task pass, with performance measurement around it. The constructor
 * copies key_facial_feature and batchMID from the batch context into the command context.
 * mainProcessing creates the class named by getCommandClassName through its public no-argument
 * constructor. It gives that command the batch context and, for DB-accessible commands, the task's
 * accessor, then executes it between start and end log lines. Subclasses swap the command by
 * overriding getCommandClassName, and getProcessId feeds the error record.
 */
package com.zennolor.psn.ffss.ext01.core;

import com.zennolor.psn.common.ffss.command.AbstractDBAccessibleCommand;
import com.zennolor.psn.common.ffss.command.Command;
import com.zennolor.psn.common.ffss.command.CommandContext;
import com.zennolor.psn.common.ffss.core.BatchContext;
import com.zennolor.psn.common.ffss.core.CanContinueException;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.common.ffss.core.DBAccessibleTask;
import com.zennolor.psn.common.ffss.util.redis.SetErrorManager;
import com.zennolor.psn.ffss.logger.Logger;

/**
 * 顔特徴抽出バッチスレッドクラス
 */
public class Ext01FaceFeatureGenerateTask extends DBAccessibleTask
{
	/**
	 * コンストラクタ
	 *
	 * @param id 処理ID
	 * @param ctx コンテキスト情報
	 * @throws CanNotContinueException 実行継続不可能例外が発生した場合
	 */
	public Ext01FaceFeatureGenerateTask(final Long id, final BatchContext ctx) throws CanNotContinueException {
		super(id, ctx);
		CommandContext cctx = ctx.getCommandContext();
		cctx.set("key_facial_feature", ctx.get("key_facial_feature"));
		cctx.set("batchMID", (Long)getBatchContext().get("batchMID"));
	}

	/**
	 * 個別処理
	 *
	 * @throws CanContinueException 実行継続可能な例外が発生した場合
	 * @throws CanNotContinueException 実行継続不可能例外が発生した場合
	 */
	@Override
	protected void mainProcessing() throws CanContinueException, CanNotContinueException {


		final String COMMAND_CLASS_NAME = getCommandClassName();
		long mID =0;
		mID = ((Logger) logger).startPerformanceMeasurement();

		// サービスクラスのインスタンス生成
		Command cmd = null;
		try {
			cmd = (Command)(Class.forName(COMMAND_CLASS_NAME).newInstance());
		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
			// An instantiation failure records error 0058 with "21" and the process id, logs it,
			// and stops the task with CanNotContinueException. A class that is not a Command fails
			// at the cast instead, outside this catch.
			SetErrorManager.setErrorData(ctx, "0058", "21", getProcessId());
			logger.logWrite("0058", e);
			throw new CanNotContinueException(e, logger.getErrorLogMessage("0058"));
		}
		cmd.setBatchContext(getBatchContext());
		if(cmd instanceof AbstractDBAccessibleCommand)
		{
				((AbstractDBAccessibleCommand)cmd).setDBAccessor(accessor);
		}

		// ビジネスロジック実行
		logger.logWrite("0262", COMMAND_CLASS_NAME);
		// If execute throws, the end log and endPerformanceMeasurement below are skipped.
		cmd.execute();
		logger.logWrite("0263", COMMAND_CLASS_NAME);
		((Logger) logger).endPerformanceMeasurement(Long.valueOf(mID), (Long)getBatchContext().getCommandContext().get("batchMID"));
	}

	/**
	 * コマンドクラス名を返す。
	 *
	 * @return コマンドクラス名
	 */
	protected String getCommandClassName() {
		return "com.zennolor.psn.ffss.ext01.command.Ext01FaceFeatureGenerateCommand";
	}

	/**
	 * 処理IDを返す。
	 *
	 * @return 処理ID
	 */
	protected String getProcessId() {
		return "01";
	}

}
