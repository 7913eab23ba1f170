/*
 * Fixed-size executor with an unbounded queue whose workers block before each task while paused,
 * until resume wakes them.
 */
package com.zennolor.psn.common.ffss.core;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 一時停止できるタスク実行スレッドプール
 */
public class PausableThreadPoolExecutor extends ThreadPoolExecutor {

	private final ReentrantLock pauseLock = new ReentrantLock();
	private final Condition unpaused = pauseLock.newCondition();
	private volatile boolean paused;

	public PausableThreadPoolExecutor(int poolSize) {
		super(poolSize, poolSize, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
	}

	@Override
	protected void beforeExecute(Thread t, Runnable r) {
		super.beforeExecute(t, r);
		pauseLock.lock();
		try {
			// The loop guards against spurious wakeups; on interrupt the flag is restored on the
			// worker and the task still runs.
			while (paused) {
				unpaused.await();
			}
		} catch (InterruptedException e) {
			t.interrupt();
		} finally {
			pauseLock.unlock();
		}
	}

	public boolean isPaused() {
		return paused;
	}

	public void pause() {
		// Needs no lock: paused is volatile, and only resume has to signal the waiters.
		paused = true;
	}

	public void resume() {
		pauseLock.lock();
		try {
			paused = false;
			unpaused.signalAll();
		} finally {
			pauseLock.unlock();
		}
	}
}
