/*
 * Runs face mask detection through the feature generate task. It names Ext01FaceMaskDetectCommand
 * as the command to run, with process ID "07", the same as its monitor.
 */
package com.zennolor.psn.ffss.ext01.core;

import com.zennolor.psn.common.ffss.core.BatchContext;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;

public class Ext01FaceMaskDetectTask extends Ext01FaceFeatureGenerateTask {
	
	/**コンストラクタです。
	 * @param id
	 * @param bctx
	 * @throws CanNotContinueException
	 */
	public Ext01FaceMaskDetectTask(Long id, BatchContext bctx)throws CanNotContinueException {
		super(id, bctx);
	}
	
	
	/**
	 * クラス名を取得します。
	 */
	@Override
	protected String getCommandClassName() {
		return "com.zennolor.psn.ffss.ext01.command.Ext01FaceMaskDetectCommand";
	}

	/**
	 * 処理分別を取得します。
	 */
	@Override
	protected String getProcessId() {
		return "07";
	}
	
}
