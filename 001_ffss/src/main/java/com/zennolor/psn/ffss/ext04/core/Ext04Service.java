/*
 * Adapts ext04 to the Windows service launcher: starting obtains the ext04 thread pool and runs
 * it, and stopping shuts that pool down.
 */
package com.zennolor.psn.ffss.ext04.core;

import com.zennolor.psn.common.ffss.core.CanContinueException;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.common.ffss.core.ThreadPoolFactory;
import com.zennolor.psn.ffss.service.windows.launcher.Service;

/**
  * Windowsサービス起動用のクラスです。
  *
  */
public class Ext04Service extends Service {

	/** スレッドプール*/
	private Ext04ThreadPool pool;

	/* (非 Javadoc)
	 * @see com.zennolor.psn.ffss.service.windows.launcher.Service#startService()
	 */
	@Override
	protected void startService(String[] args) {

		try {
			//get thread pool and batch context
			pool = (Ext04ThreadPool)ThreadPoolFactory.getInstance("ext04");
			//do the process
			pool.doProcess();

		} catch (CanNotContinueException | CanContinueException e) {


			e.printStackTrace();
			// If getting or running the pool fails, the trace is printed and stopService shuts
			// down whatever pool was obtained.
			stopService(args);
		}
	}

	/* (非 Javadoc)
	 * @see com.zennolor.psn.ffss.service.windows.launcher.Service#stopService()
	 */
	@Override
	protected void stopService(String[] args) {
		// There is nothing to shut down when start never obtained a pool, for example when
		// getInstance threw; shutdown errors are only printed.
		if (pool == null) {
			return;
		}
		try {

			pool.shutdown();

		} catch (CanNotContinueException e) {
			e.printStackTrace();
		}
	}

}
