/*
 * Runs the ext06 pool as a Windows service. startService gets the pool from ThreadPoolFactory
 * under "ext06" and calls doProcess. If either startup exception occurs, it prints the stack trace
 * and calls stopService. stopService calls pool.shutdown and prints, rather than rethrows, a
 * CanNotContinueException.
 */
package com.zennolor.psn.ffss.ext06.core;

import com.zennolor.psn.common.ffss.core.CanContinueException;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.common.ffss.core.ThreadPoolFactory;
import com.zennolor.psn.ffss.service.windows.launcher.Service;

/**
 * Alive Monitoring Broker Service
 * 
 *
 */
public class Ext06Service extends Service {

	/**
	 * Set by startService and read by stopService; stopService depends on startService having
	 * stored an instance here.
	 */
	private Ext06ThreadPool pool;

	/*
	 *  
	 * (非 Javadoc) 
	 * <p><h5>概要</h5>Alive Monitoring Brokerサーバを起動する</p>  
	 * @see com.zennolor.psn.ffss.service.windows.launcher.Service#startService
	 */ 
	protected void startService(String[] args) {
		try {
			pool = (Ext06ThreadPool) ThreadPoolFactory.getInstance("ext06");
			pool.doProcess();
		} catch (CanNotContinueException | CanContinueException e) {
			e.printStackTrace();
			this.stopService(args);
		}
	}

	/*
	 *  
	 * (非 Javadoc) 
	 * <p><h5>概要</h5>Alive Monitoring Brokerを停止する</p>  
	 * @see com.zennolor.psn.ffss.service.windows.launcher.Service#stopService
	 */ 
	protected void stopService(String[] args) {
		try {
			pool.shutdown();
		} catch (CanNotContinueException e) {
			e.printStackTrace();
		}
	}
	
}
