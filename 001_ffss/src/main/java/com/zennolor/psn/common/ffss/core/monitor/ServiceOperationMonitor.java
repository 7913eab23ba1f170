/*
 * Replaces the task loop with a periodic write of the context's alive_status to the cache status
 * entry of the service.
 */
package com.zennolor.psn.common.ffss.core.monitor;

import com.zennolor.psn.common.ffss.core.CanContinueException;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.common.ffss.util.redis.SetErrorManager;

import java.util.TimerTask;

/**
 * サービス稼働監視<br>
 * 実行間隔ごとに、コンテキストの稼働状態（alive_status）をキャッシュのハッシュ "status:&lt;serviceName&gt;" に書く。
 */
public class ServiceOperationMonitor extends DefaultExceptionMonitor {

	@Override
	public void startsMonitoring() throws CanContinueException, CanNotContinueException {
		schedule(new TimerTask() {
			@Override
			public void run() {
				// Catching keeps the timer alive, since an uncaught exception ends a Timer's
				// thread; a missing or non-numeric cacheDbIndex lands here, while a missing
				// alive_status is written as null.
				try {
					SetErrorManager.setStatusData(Integer.parseInt((String) bctx.get("cacheDbIndex")),
							(String) bctx.get("serviceName"), String.valueOf(bctx.get("alive_status")));
				} catch (RuntimeException e) {
					logger.logWrite("024D", e);
				}
			}
		}, 0L, pool.getBatchConfig().getExecutionIntervalMills());
	}
}
