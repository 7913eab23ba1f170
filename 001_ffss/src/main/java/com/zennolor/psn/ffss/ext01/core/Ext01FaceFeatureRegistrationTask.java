/*
 * Runs one slice of face feature registration. The constructor copies the row list, the sub-row
 * map keyed by process_key and the measurement ID from the batch context into the command context.
 * mainProcessing then loads the command class by name, gives it the batch context and this task's
 * DB accessor, and runs it between two log entries.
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

public class Ext01FaceFeatureRegistrationTask extends DBAccessibleTask {

	/**
	 * コマンドクラス名
	 */
	private static final String COMMAND_CLASS_NAME = "com.zennolor.psn.ffss.ext01.command.Ext01FaceFeatureRegistrationCommand";

	/**
	 * コンストラクタ
	 *
	 * @param id ID
	 * @param bctx バッチコンテキスト
	 * @throws CanNotContinueException
	 */
	public Ext01FaceFeatureRegistrationTask(Long id, BatchContext bctx) throws CanNotContinueException {
		super(id, bctx);
		CommandContext cctx = bctx.getCommandContext();
		// These keys must match the ones the monitor sets on each new batch context, or the
		// command receives null.
		cctx.set("key_facial_feature_regis_proc_data", bctx.get("key_facial_feature_regis_proc_data"));
		//測定IDを設定
		cctx.set("batchMID", (Long) getBatchContext().get("batchMID"));
		cctx.set("key_facial_feature_regis_proc_sub_data", bctx.get("key_facial_feature_regis_proc_sub_data"));
		
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see
	 * com.zennolor.psn.common.ffss.core.DBAccessibleTask#mainProcessing()
	 */
	@Override
	protected void mainProcessing() throws CanContinueException, CanNotContinueException {	
		
		// 測定ID取得
		long mID = ((Logger) logger).startPerformanceMeasurement();

		Command cmd = null;
		try {
			cmd = (Command) Class.forName(COMMAND_CLASS_NAME).newInstance();

		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
			// A failure to load or create the command records error data and stops the batch
			// instead of skipping this slice.
			SetErrorManager.setErrorData(ctx, "0058", "21", "02");
			// ★例外処理 ClassNotFoundException、InstantiationExceptionもしくはIllegalAccessExceptionのエラーです
			logger.logWrite("0058", e);
			throw new CanNotContinueException(e, logger.getErrorLogMessage("0058"));
		}

		// コマンドにバッチコンテキストを設定します。
		cmd.setBatchContext(getBatchContext());
		// DB接続新後Accessor
		if (cmd instanceof AbstractDBAccessibleCommand) {
			((AbstractDBAccessibleCommand) cmd).setDBAccessor(accessor);
		}

		logger.logWrite("0262", COMMAND_CLASS_NAME);
		cmd.execute();	
		logger.logWrite("0263", COMMAND_CLASS_NAME);
		((Logger) logger).endPerformanceMeasurement(
				Long.valueOf(mID),
				(Long) getBatchContext().getCommandContext().get(
						"batchMID"));


	}

}
