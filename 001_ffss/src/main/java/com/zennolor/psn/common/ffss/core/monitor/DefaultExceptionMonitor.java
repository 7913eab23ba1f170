/*
 * Runs on its own Timer thread: startsMonitoring schedules a repeating job that, unless the pool
 * is paused or a previous run still holds the lock, builds taskCount tasks and runs them through
 * the pool's invokeAll. A task returning CanNotContinueException, or any throwable escaping the
 * run, shuts the pool down.
 */
package com.zennolor.psn.common.ffss.core.monitor;

import com.zennolor.psn.common.ffss.core.BatchContext;
import com.zennolor.psn.common.ffss.core.BatchException;
import com.zennolor.psn.common.ffss.core.CanContinueException;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.common.ffss.core.DefaultThreadPool;
import com.zennolor.psn.ffss.logger.ThrowableLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 汎用モニタ<br>
 * バッチ定義の実行間隔ごとに、タスククラスのタスクを taskCount 個（このモニタのコンテキストで）生成して実行する。
 * 前回の実行が終わっていなければその回は飛ばす。
 * タスクが継続不可能な例外を返したとき、または想定外のエラーではプールを停止する。
 */
public class DefaultExceptionMonitor extends Timer implements Monitor {

	protected DefaultThreadPool pool;
	protected BatchContext bctx;
	protected ThrowableLogger logger;

	private final ReentrantLock lock = new ReentrantLock();

	@Override
	public void setMonitoredPool(DefaultThreadPool pool, BatchContext bctx) {
		this.pool = pool;
		this.bctx = bctx;
		this.logger = bctx.getLogger();
	}

	@Override
	public void startsMonitoring() throws CanContinueException, CanNotContinueException {
		// Timer.schedule with a period is fixed-delay: the first run is immediate, later runs
		// follow about one interval after the previous one started.
		schedule(new TimerTask() {
			@Override
			public void run() {
				if (pool.isPaused() || !lock.tryLock()) {
					return;
				}
				try {
					runTasks();
				} catch (Throwable t) {
					logger.logWrite("0058", t);
					try {
						pool.shutdown();
					} catch (Throwable t2) {
						// Last resort when stopping the pool itself fails: the process exits with
						// status 10.
						System.exit(10);
					}
				} finally {
					lock.unlock();
				}
			}
		}, 0L, pool.getBatchConfig().getExecutionIntervalMills());
	}

	private void runTasks() throws Exception {
		List<Callable<BatchException>> tasks = new ArrayList<Callable<BatchException>>();
		for (long i = 0; i < bctx.getBatchConfig().getTaskCount(); i++) {
			// The task class needs a public (Long, BatchContext) constructor; tasks are numbered
			// from 0 and all get this monitor's context.
			@SuppressWarnings("unchecked")
			Callable<BatchException> task = (Callable<BatchException>) bctx.getTaskClass()
					.getConstructor(Long.class, BatchContext.class).newInstance(i, bctx);
			tasks.add(task);
		}
		List<Future<BatchException>> futures = pool.invokeAll(tasks);
		// Null means the pool was paused, shut down or interrupted, so the round is skipped.
		if (futures == null) {
			return;
		}
		for (Future<BatchException> future : futures) {
			// invokeAll has already waited, so get returns at once; a RuntimeException thrown
			// inside a task arrives as ExecutionException and reaches the handler in run.
			BatchException e = future.get(6000L, TimeUnit.MILLISECONDS);
			if (e instanceof CanNotContinueException) {
				logger.logWrite("0058", e);
				pool.shutdown((CanNotContinueException) e);
			}
		}
	}

	/** 監視の1回ごとの開始ログ */
	protected void monitorLogWrite(String msgId) {
		logger.logWrite(msgId);
	}

	/**
	 * このモニタのコンテキストの値を共有し、新しいコマンドコンテキストを持つタスク用コンテキストを生成する
	 */
	protected BatchContext createBatchContext() throws CanNotContinueException {
		return bctx.copy();
	}

	@Override
	public void shutdown() {
		// Cancels the timer; a run already in progress still finishes.
		cancel();
	}
}
