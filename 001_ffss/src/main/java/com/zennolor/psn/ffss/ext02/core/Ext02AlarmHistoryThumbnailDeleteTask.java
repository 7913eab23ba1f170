/*
 * Runs one command, loaded by class name, as the task the alarm thumbnail monitor submits.
 * mainProcessing gets the command from getCommandsClass and gives it the task's batch context.
 * When the command is a database command, it also gets the task's accessor. The command then
 * executes between start and end log entries, inside a performance measurement closed with the
 * batchMID taken from the command context.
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
import java.util.Iterator;
import java.util.List;

/**
 * <PRE>
 * Project	: FF-SuperStreaming
 * Module	: BatchServer
 * Program	: Ext02AlarmHistoryThumbnailDeleteTask.java
 * Function	: アラーム履歴サムネイルファイル削除処理
 * </PRE>
 *
 */
public class Ext02AlarmHistoryThumbnailDeleteTask  extends  DBAccessibleTask {

    /** 実行するコマンドクラス名 */
    private static final String COMMAND_CLASS_NAME_01 = 
        "com.zennolor.psn.ffss.ext02.command.Ext0201AlarmHistoryThumbnailDeleteCommand";
	
    /**
     * Task Contructor
     * Constructor of Task.
     * @param id タスクID
     * @param ctx タスク実行に必要なコンテキスト
     * @throws CanNotContinueException
     *          タスクの作成に失敗した場合
     */
    public Ext02AlarmHistoryThumbnailDeleteTask(Long id, BatchContext ctx)
        throws CanNotContinueException {
        super(id, ctx);
    }

    /**
     * (非 Javadoc)
     * @see com.zennolor.psn.common.ffss.core.DBAccessibleTask#mainProcessing()
     */
    @Override
	protected void mainProcessing() 
    		throws CanContinueException, CanNotContinueException {
    	
        // This measurement id is paired with the end call after the loop. If a command throws, the
        // exception leaves the method and the end call is skipped.
        long mID = ((Logger) logger).startPerformanceMeasurement();
        AbstractDBAccessibleCommand dbCommand;        
        List<Command> commands = new ArrayList<Command>();
        commands = getCommandsClass();
        for (Iterator<Command> it = commands.iterator(); it.hasNext();) {
        	Command cmd = it.next();
        	cmd.setBatchContext(getBatchContext());
        	// Only commands extending AbstractDBAccessibleCommand receive the accessor this task
        	// holds. Other commands run with the context alone.
        	if (cmd instanceof AbstractDBAccessibleCommand) {
        		dbCommand = (AbstractDBAccessibleCommand) cmd;
        		dbCommand.setDBAccessor(accessor);
        	}
            // Log 0262 is written before execute and 0263 after it, both with the command class
            // name. A 0262 entry without a matching 0263 means execute did not return normally.
            logger.logWrite("0262", cmd.getClass().getName());
        	cmd.execute();
            logger.logWrite("0263", cmd.getClass().getName());
        }
        ((Logger) logger).endPerformanceMeasurement(mID, 
                                    (Long) getBatchContext().getCommandContext().get("batchMID"));
    }
    
    /**
     * Fetch a List of Commands
     *
     * @return List<Command>  List of Command.
     * @throws CanNotContinueException 
     */
    private List<Command> getCommandsClass()
    	throws CanNotContinueException{
    	
        List<Command> commands = new ArrayList<Command>();
        Command cmd;
        try{       
            // newInstance needs a public no-argument constructor. Any failure to load or build the
            // command sets error data 0058 with 22 and 03 and throws CanNotContinueException, so
            // no command runs.
            cmd = (Command)Class.forName(COMMAND_CLASS_NAME_01).newInstance();
            commands.add(cmd);            

        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
        	
            SetErrorManager.setErrorData(ctx, "0058", "22", "03");
    		throw new CanNotContinueException(e, logger.getErrorLogMessage("0058"));
		} 
        
        return commands;
    }
}
