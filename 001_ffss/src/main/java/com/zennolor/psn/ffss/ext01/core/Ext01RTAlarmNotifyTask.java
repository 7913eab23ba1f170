/*
 * Runs the real-time alarm notify command as a database-accessible task. The constructor copies
 * the notify data, the camera info with alarm history and the batch measurement ID from the batch
 * context into the command context. mainProcessing then loads the command class by name, hands it
 * the batch context and passes it to prepareCommand. It then executes it with log lines before and
 * after, and closes a performance measurement whose parent is the batch measurement ID.
 */
package com.zennolor.psn.ffss.ext01.core;

import com.zennolor.psn.common.ffss.command.Command;
import com.zennolor.psn.common.ffss.command.CommandContext;
import com.zennolor.psn.common.ffss.core.BatchContext;
import com.zennolor.psn.common.ffss.core.CanContinueException;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.common.ffss.core.DBAccessibleTask;
import com.zennolor.psn.common.ffss.util.redis.SetErrorManager;
import com.zennolor.psn.ffss.logger.Logger;

/**
 * リアルタイムアラーム通知タスク<br>
 * モニタがバッチコンテキストに置いた通知データ・カメラ情報・測定IDをコマンドコンテキストに移し、
 * 通知コマンドをこのタスクのDBアクセサで実行する。
 */
public class Ext01RTAlarmNotifyTask extends DBAccessibleTask {

	/**
	 * コマンドクラス名
	 */
	private static final String COMMAND_CLASS_NAME = "com.zennolor.psn.ffss.ext01.command.Ext01RTAlarmNotifyCommand";

	/**
	 * コンストラクタ
	 *
	 * @param id ID
	 * @param bctx バッチコンテキスト
	 * @throws CanNotContinueException
	 */
	public Ext01RTAlarmNotifyTask(Long id, BatchContext bctx) throws CanNotContinueException {
		super(id, bctx);
		CommandContext cctx = bctx.getCommandContext();
		cctx.set("key_rt_alarm_notify_proc_data", bctx.get("key_rt_alarm_notify_proc_data"));
		cctx.set("key_cameraInfoWithRtAlarmHistory", bctx.get("key_cameraInfoWithRtAlarmHistory"));
		//測定IDを設定
		cctx.set("batchMID", (Long) getBatchContext().get("batchMID"));
	}

	/**
	 * 通知コマンドを実行します。
	 */
	@Override
	protected void mainProcessing() throws CanContinueException, CanNotContinueException {

		// 測定ID取得
		long mID = ((Logger) logger).startPerformanceMeasurement();

		Command cmd = null;
		try {
			// The command is built by reflection through its public no-argument constructor. Any
			// reflective failure records error data "0058" with codes "21"/"03" through
			// SetErrorManager, logs it and aborts the task with CanNotContinueException.
			cmd = (Command) Class.forName(COMMAND_CLASS_NAME).getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			SetErrorManager.setErrorData(ctx, "0058", "21", "03");
			logger.logWrite("0058", e);
			throw new CanNotContinueException(e, logger.getErrorLogMessage("0058"));
		}

		// コマンドにバッチコンテキストを設定します。
		cmd.setBatchContext(getBatchContext());
		prepareCommand(cmd);

		logger.logWrite("0262", COMMAND_CLASS_NAME);
		cmd.execute();
		logger.logWrite("0263", COMMAND_CLASS_NAME);
		((Logger) logger).endPerformanceMeasurement(Long.valueOf(mID),
				(Long) getBatchContext().getCommandContext().get("batchMID"));
	}
}
