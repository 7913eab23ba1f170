/*
 * Runs the same srh02 pool as a resident service. startService creates and runs the pool, and
 * stopService shuts it down, with the pool field linking the two calls.
 */
package com.zennolor.psn.ffss.srh02.core;

import com.zennolor.psn.common.ffss.core.BatchException;
import com.zennolor.psn.common.ffss.core.CanContinueException;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.common.ffss.core.ThreadPoolFactory;
import com.zennolor.psn.ffss.service.windows.launcher.Service;

/***
 * srh02用のサービスを動作させるクラスです。
 *
 * srh02を常駐アプリとして動作させる際のエントリーポイントとして利用されます。
 ***
 */
public class Srh02Service extends Service {

	private Srh02ThreadPool pool;

	/***
	 * サービスの開始に必要な処理を行います。
	 */
	@Override
	protected void startService(String[] args) {
		try {
			pool = (Srh02ThreadPool) ThreadPoolFactory.getInstance("srh02");
			pool.doProcess();
		} catch (CanNotContinueException | CanContinueException e) {
			((BatchException) e).printStackTrace();
			stopService(args);
		}
	}

	/***
	 * サービスの停止に必要な処理を行います。
	 */
	@Override
	protected void stopService(String[] args) {
		try {
			pool.shutdown();
		} catch (CanNotContinueException e) {
			// A shutdown failure is only printed, so stopService returns normally.
			e.printStackTrace();
		}
	}

}
