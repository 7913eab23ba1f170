/*
 * Runs two commands, loaded by class name, in a fixed order as the task the face metadata monitor
 * submits. mainProcessing gets the list from getCommandsClass and gives each command the task's
 * batch context. Database commands also get the task's accessor. The commands execute one after
 * another inside a performance measurement, with log entries before and after each, and the
 * measurement is closed with the batchMID from the command context.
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
 * Program	: Ext02FaceMdDeleteTask.java
 * Function	: 顔画像メタデータ削除処理
 * </PRE>
 *
 */
public class Ext02FaceMdDeleteTask  extends  DBAccessibleTask {
	
    /** 実行するコマンドクラス名 */
    private static final String COMMAND_CLASS_NAME_01 = 
        "com.zennolor.psn.ffss.ext02.command.Ext0201FaceMdDeleteCommand";
    /** 実行するコマンドクラス名 */
    private static final String COMMAND_CLASS_NAME_02 = 
        "com.zennolor.psn.ffss.ext02.command.Ext0202FaceMdDeleteCommand";
	
	
    /**
     * Task Contructor
     * Constructor of Task.
     * @param id タスクID
     * @param ctx タスク実行に必要なコンテキスト
     * @throws CanNotContinueException
     *          タスクの作成に失敗した場合
     */
    public Ext02FaceMdDeleteTask(Long id, BatchContext ctx)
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
    	
        // This measurement id is paired with the end call after the loop. An exception from any
        // command skips the end call.
        long mID = ((Logger) logger).startPerformanceMeasurement();
        AbstractDBAccessibleCommand dbCommand;        
        List<Command> commands = new ArrayList<Command>();
        commands = getCommandsClass();
        // Commands run in list order, 01 before 02. If the first throws, the exception leaves the
        // loop and the second never runs.
        for (Iterator<Command> it = commands.iterator(); it.hasNext();) {
        	Command cmd = it.next();
        	cmd.setBatchContext(getBatchContext());
        	// Only AbstractDBAccessibleCommand subclasses receive this task's accessor.
        	if (cmd instanceof AbstractDBAccessibleCommand) {
        		dbCommand = (AbstractDBAccessibleCommand) cmd;
        		dbCommand.setDBAccessor(accessor);
        	}
            // Log 0262 is written before execute and 0263 after it, with the class name. A 0262
            // entry without a matching 0263 marks the command that failed.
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
	        // Both commands are built before either one runs. Each needs a public no-argument
	        // constructor.
	        cmd = (Command)Class.forName(COMMAND_CLASS_NAME_01).newInstance();
	        commands.add(cmd);    
	        cmd = (Command)Class.forName(COMMAND_CLASS_NAME_02).newInstance();
	        commands.add(cmd);    

        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
            // If either class cannot be loaded or instantiated, the whole list is dropped, error
            // data 0058 with 22 and 02 is set, and CanNotContinueException is thrown, so neither
            // command runs.
            SetErrorManager.setErrorData(ctx, "0058", "22", "02");
    		throw new CanNotContinueException(e, logger.getErrorLogMessage("0058"));
		} 
        
        return commands;
    }
}
