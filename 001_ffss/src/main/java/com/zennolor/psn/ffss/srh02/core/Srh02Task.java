/*
 * Runs one unit of batch work as a Callable, wrapping pre-, main- and post-processing in a
 * performance measurement and handing back any batch exception as the result instead of throwing
 * it.
 */
package com.zennolor.psn.ffss.srh02.core;

import com.zennolor.psn.common.ffss.core.BatchContext;
import com.zennolor.psn.common.ffss.core.BatchException;
import com.zennolor.psn.common.ffss.core.CanContinueException;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.common.ffss.core.DefaultTask;
import com.zennolor.psn.ffss.logger.Logger;

import java.util.concurrent.Callable;

public class Srh02Task extends DefaultTask implements Callable<BatchException> {

	public Srh02Task(Long no , BatchContext bctx) throws CanNotContinueException {
		super(no, bctx);
	}

	@Override
	public BatchException call() {
		try {
			Long mID = ((Logger) logger).startPerformanceMeasurement();
			// The measurement id sits in the command context under "currentMID" while the three
			// steps run; clear() below removes it.
			getCommandContext().set("currentMID", mID);
			preProcessing();
			mainProcessing();
			postProcessing();
			getCommandContext().clear();
			((Logger) logger).endPerformanceMeasurement(mID, mID);
			// A null result means success, so a caller of the Callable tells the outcomes apart by
			// null versus a returned exception.
			return null;
		} catch (CanContinueException | CanNotContinueException e) {
			logger.logWrite("007C", e);
			// On failure clear() and endPerformanceMeasurement are skipped; the exception is
			// logged with code "007C" and returned.
			return (BatchException) e;
		}
	}

}
