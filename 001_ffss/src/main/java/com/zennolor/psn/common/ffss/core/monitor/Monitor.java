/*
 * Lifecycle as DefaultThreadPool drives it: setMonitoredPool, then startsMonitoring, then shutdown
 * when the pool stops.
 */
package com.zennolor.psn.common.ffss.core.monitor;

import com.zennolor.psn.common.ffss.core.BatchContext;
import com.zennolor.psn.common.ffss.core.CanContinueException;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.common.ffss.core.DefaultThreadPool;

/**
 * モニタ（定期的にタスクを生成・実行する）
 */
public interface Monitor {

	void setMonitoredPool(DefaultThreadPool pool, BatchContext bctx);

	void startsMonitoring() throws CanContinueException, CanNotContinueException;

	void shutdown();
}
