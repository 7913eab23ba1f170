/*
 * Keeps a service's status code fresh in the cache. start writes the code at once and launches,
 * only once, a daemon thread that rewrites the current code every 5 seconds through
 * SetErrorManager.setStatusData, until stopRunning interrupts it. Calling start again only changes
 * the code, and the volatile field lets the loop see the change.
 */
package com.zennolor.pss.common.lgn.adaptor.manager;

import com.zennolor.psn.common.ffss.util.redis.SetErrorManager;


/**
 * 稼働状態の監視<br>
 * start(状態コード) から stopRunning までの間、キャッシュ（cacheDbIndex）のハッシュ "status:&lt;serviceName&gt;" に
 * 状態コード（alive_status）と更新日時を一定間隔で書く。<br>
 * 状態コード: "0" 起動中, "10" MDDBチェック, "11" MDDB修復, "12" 運用中（受付開始）, "1" 稼働中, "2" 停止中
 */
public class AliveMonitoringThread {

	/** 書込み間隔[ミリ秒] */
	private static final long INTERVAL = 5000;

	private final int dbIndex;
	private final String serviceName;
	private volatile String stateCode;
	private Thread thread;

	public AliveMonitoringThread(int dbIndex, String serviceName) {
		this.dbIndex = dbIndex;
		this.serviceName = serviceName;
	}

	/**
	 * 状態を書き、以後 stopRunning まで書き続ける
	 * @param stateCode 状態コード
	 */
	public synchronized void start(String stateCode) {
		this.stateCode = stateCode;
		write();
		if (thread == null) {
			thread = new Thread(this::keepWriting, "AliveMonitoring");
			thread.setDaemon(true);
			thread.start();
		}
	}

	/** 状態の書込みを止める */
	public synchronized void stopRunning() {
		if (thread != null) {
			thread.interrupt();
			// Clearing the reference lets a later start launch a new writer thread.
			thread = null;
		}
	}

	private void keepWriting() {
		try {
			while (!Thread.currentThread().isInterrupted()) {
				Thread.sleep(INTERVAL);
				write();
			}
		} catch (InterruptedException e) {
			// 停止
		}
	}

	private void write() {
		SetErrorManager.setStatusData(dbIndex, serviceName, stateCode);
	}
}
