/*
 * Per-thread task type for ext04 that adds nothing to DefaultTask; it only passes the task ID and
 * the shared batch context to the parent.
 */
package com.zennolor.psn.ffss.ext04.core;

import com.zennolor.psn.common.ffss.core.BatchContext;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.common.ffss.core.DefaultTask;

/**
 * Ext04で使用する、スレッド毎のインスタンス情報を格納します。
 */
public class Ext04Task extends DefaultTask {

	public Ext04Task(Long id, BatchContext bctx) throws CanNotContinueException {
		super(id, bctx);
	}
}
