package com.zennolor.psn.ffss.ext01.core;

import com.zennolor.psn.common.ffss.core.BatchException;
import com.zennolor.psn.common.ffss.core.CanContinueException;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.common.ffss.core.ThreadPoolFactory;
import com.zennolor.psn.ffss.service.windows.launcher.Service;

/**
 * Window Services Wrapper
 *
 */
public class Ext01Service extends Service{
	
    /**
     * Set only by startService; stopService dereferences it, so a stop before a successful factory
     * lookup throws NullPointerException.
     */
    private Ext01ThreadPool pool;

    /**
     * Window Servics Start Trigger Method.<br>
     * 1.Get Ext01ThreadPool<br>
     * 2.Execute ThreadPool`s Process Method<br>
     * @param arg0 引数
     */
    protected void startService(String[] arg0) {
        try{
            pool = (Ext01ThreadPool) ThreadPoolFactory.getInstance("ext01");
            // プロセス実行
            pool.doProcess();
        }catch (CanNotContinueException | CanContinueException e) {
        	((BatchException)e).printStackTrace(); 
            // Both checked failures end the service through the normal stop path rather than
            // leaving a half-started pool running.
            this.stopService(arg0);
        } 
    }

    /**
     * Window Service Stop Trigger Method<br>
     * 1. Execute ThreadPool Shutdown
     *  @param arg0 引数
     */
    protected void stopService(String[] arg0) {
        try{
            // Only CanNotContinueException is caught here; pool is null if the factory call in
            // startService failed.
            pool.shutdown();
        }catch (CanNotContinueException e) {
            e.printStackTrace();
        }
    }

}
