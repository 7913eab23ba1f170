package com.zennolor.psn.common.ffss.core.monitor;

import com.zennolor.psn.common.ffss.core.CanContinueException;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.common.ffss.core.DefaultThreadPool;
import com.zennolor.psn.common.ffss.util.redis.RedisManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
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
				Map<String, String> status = new LinkedHashMap<String, String>();
				status.put("alive_status", String.valueOf(bctx.get("alive_status")));
				status.put("update_datetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
				try (RedisManager redis = new RedisManager()) {
					redis.hsetData(Integer.parseInt((String) bctx.get("cacheDbIndex")),
							DefaultThreadPool.STATUS_KEY + bctx.get("serviceName"), status);
				} catch (RuntimeException e) {
					logger.logWrite("024D", e);
				}
			}
		}, 0L, pool.getBatchConfig().getExecutionIntervalMills());
	}
}
