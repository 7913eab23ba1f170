/*
 * Reuses the inherited constructor and mainProcessing of Ext01FaceFeatureGenerateTask unchanged
 * and overrides only the command class name that mainProcessing instantiates by reflection.
 */
package com.zennolor.psn.ffss.ext01.core;

import com.zennolor.psn.common.ffss.core.BatchContext;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;

public class Ex01UnregistDetectionTask extends Ext01FaceFeatureGenerateTask {
	public Ex01UnregistDetectionTask(Long id, BatchContext ctx) throws CanNotContinueException {
		super(id, ctx);
	}
	@Override
	protected String getCommandClassName() {
		return "com.zennolor.psn.ffss.ext01.command.Ext01UnregistDetectionGenerateCommand";
	}

}
