/*
 * Runs one pass of the ext04 main command: it fetches the StreamingDataProcessController from the
 * batch context, waits until that controller reports it has started, then polls for entries that
 * failed. Any failed entries are stopped and restarted. A missing controller or any process or JNI
 * failure during stop or restart is raised as CanNotContinueException.
 */
package com.zennolor.psn.ffss.ext04.command;

import com.zennolor.psn.common.ffss.command.AbstractDBAccessibleCommand;
import com.zennolor.psn.common.ffss.core.BatchContext;
import com.zennolor.psn.common.ffss.core.CanContinueException;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.common.ffss.util.JNIException;
import com.zennolor.psn.ffss.ext04.core.Ext04ContextKey;
import com.zennolor.psn.ffss.ext04.jni.ProcessException;
import com.zennolor.psn.ffss.ext04.jni.StreamingDataProcessController;
import com.zennolor.psn.ffss.ext04.jni.UnknownProcessIDException;
import com.zennolor.psn.ffss.logger.ThrowableLogger;

import java.util.List;
import java.util.Map;

/**
 * <Pre>
 * Ext04のメインバッチ処理コマンドクラスです。
 * </Pre>
 */
public class Ext0401Command extends AbstractDBAccessibleCommand {

	/** スレッドごとのログファイル出力部*/
	private ThrowableLogger logger;

	@Override
	public void execute() throws CanContinueException, CanNotContinueException {
		BatchContext bctx = this.getBatchContext();
		// The logger is taken from the batch context on every run and is used below to record the
		// failure count.
		logger = bctx.getLogger();

		// The controller is stored in the context under its class name; if it is absent the
		// command cannot go on.
		StreamingDataProcessController sdpc = (StreamingDataProcessController)this.getBatchContext().get(Ext04ContextKey.STREAMING_DATA_CONTROLLER);

		if(sdpc ==null){
			throw new CanNotContinueException("StreamingDataProcessController is null.");
		}
		try{
			// Checks every 3 seconds until getKidoFlg is true; an interrupt ends the wait early,
			// its trace is only printed, and the method still goes on to poll.
			while(!sdpc.getKidoFlg()){
				Thread.sleep(3 * 1000);
			}
		}catch(InterruptedException e1){
			e1.printStackTrace();
		}

		// A null or empty result means there is nothing to handle, and the method returns without
		// logging.
		List<Map<String, String>> errorIDList = sdpc.poll();


		if(errorIDList != null && !errorIDList.isEmpty()){
			try {
				logger.logWrite("0092", "errorIDList.size:"+errorIDList.size());

				// The same list goes first to stopReceiverProsesses and then to restart; if either
				// throws, the remaining step is skipped and the command aborts.
				sdpc.stopReceiverProsesses(errorIDList);
				sdpc.restart(errorIDList);
			}catch (ProcessException|JNIException|UnknownProcessIDException e) {
				throw new CanNotContinueException(e,"Can not stop process.");
			}
		}
	}
}
