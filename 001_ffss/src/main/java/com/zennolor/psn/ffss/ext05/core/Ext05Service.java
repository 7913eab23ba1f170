/*
 * Runs the ext05 pool as a Windows service. startService gets the pool from ThreadPoolFactory and
 * calls doProcess. If either startup exception occurs, it prints the stack trace and calls
 * stopService. stopService calls pool.shutdown and prints any CanNotContinueException instead of
 * rethrowing it.
 */
package com.zennolor.psn.ffss.ext05.core;

import com.zennolor.psn.common.ffss.core.CanContinueException;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.common.ffss.core.ThreadPoolFactory;
import com.zennolor.psn.ffss.service.windows.launcher.Service;

/**
 * プッシュ通知サービスクラス<br/>
 * Windowsサービスを登録する<br/>
 * 
 *
 */
public class Ext05Service extends Service {

	/** Thread Pool */
	private Ext05ThreadPool pool;

	/**
	 * サービス起動処理<br/>
	 * @param args
	 */
	@Override
	protected void startService(String[] args) {
		try {
			pool = (Ext05ThreadPool) ThreadPoolFactory.getInstance("ext05");
			pool.doProcess();
		} catch (CanNotContinueException | CanContinueException e) {
			e.printStackTrace();
			this.stopService(args);
		}
	}

	/**
	 * サービス停止処理<br/>
	 * @param args
	 */
	@Override
	protected void stopService(String[] args) {
		try {
			pool.shutdown();
		} catch (CanNotContinueException e) {
			e.printStackTrace();
		}
	}
}
