/*
 * Runs one delete job as a task. It loads the face MD thumbnail delete command by class name
 * through reflection and gives it the task's batch context, plus the task's DB accessor when the
 * command can use the database. It then executes the command between a start and an end log entry,
 * all inside one performance measurement.
 */
package com.zennolor.psn.ffss.ext02.core;

import com.zennolor.psn.common.ffss.command.AbstractDBAccessibleCommand;
import com.zennolor.psn.common.ffss.command.Command;
import com.zennolor.psn.common.ffss.core.BatchContext;
import com.zennolor.psn.common.ffss.core.CanContinueException;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.common.ffss.core.DBAccessibleTask;
import com.zennolor.psn.common.ffss.util.redis.SetErrorManager;
import com.zennolor.psn.ffss.logger.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 顔MDサムネイル削除タスク
 *
 */
public class Ext02FaceMdThumbnailDeleteTask extends DBAccessibleTask {

    /**
     * 顔MDサムネイル削除コマンド
     */
    private static final String COMMAND_CLASS_NAME_01 = "com.zennolor.psn.ffss.ext02.command.Ext0201FaceMdThumbnailDeleteCommand";

    /**
     * コンストラクタ。
     *
     * @param id
     *            ジョブID
     * @param ctx
     *            バッチコンテキスト
     * @throws CanNotContinueException
     */
    public Ext02FaceMdThumbnailDeleteTask(Long id, BatchContext ctx)
            throws CanNotContinueException {
        super(id, ctx);
    }

    /**
     * Commands run in list order. An exception from execute leaves this method at once, so the
     * later commands, the "0263" log entry and the end of the measurement are all skipped.
     */
    protected void mainProcessing() throws CanContinueException,
            CanNotContinueException {
        // The measurement id returned here is handed back at the end, together with the "batchMID"
        // value read from the command context.
        long mID = ((Logger)logger).startPerformanceMeasurement();

        List<Command> cmds = new ArrayList<Command>();
        cmds = getCommandsClass();
        for (Command cmd : cmds) {
            cmd.setBatchContext(this.getBatchContext());
            // Only commands derived from AbstractDBAccessibleCommand receive the accessor; the
            // others run with just the batch context.
            if (cmd instanceof AbstractDBAccessibleCommand) {
                ((AbstractDBAccessibleCommand) cmd).setDBAccessor(accessor);
            }
            String commandName = cmd.getClass().getName();
            logger.logWrite("0262", commandName);
            cmd.execute();
            logger.logWrite("0263", commandName);
        }
        ((Logger)logger).endPerformanceMeasurement(mID, (Long)(this.getBatchContext().getCommandContext().get("batchMID")));
    }

    /**
     * 実行するコマンドのリストを生成する。
     * @return コマンドリスト
     * @throws CanNotContinueException
     */
    private List<Command> getCommandsClass() throws CanNotContinueException {
        List<Command> cmds = new ArrayList<Command>();

        // コマンド 01 : 顔MDサムネイル削除コマンド
        try {
            // The command class is resolved at run time, so a wrong name or a class without an
            // accessible no-argument constructor fails here instead of at compile time.
            Command cmd = (Command) Class.forName(COMMAND_CLASS_NAME_01).newInstance();
            cmds.add(cmd);
            return cmds;

        //インスタンス化に失敗
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
            // Error "0058" with the values "22" and "04" is recorded in the context before the
            // unrecoverable exception is raised.
            SetErrorManager.setErrorData(ctx, "0058",
                    "22", "04");
            throw new CanNotContinueException(e, logger.getErrorLogMessage("0058"));
        }
    }
}
