/*
 * Starts the SRH01 batch by obtaining the pool registered as "SRH01" from the factory and running
 * its processing.
 */
package com.zennolor.psn.ffss.srh01.core;

import com.zennolor.psn.common.ffss.core.CanContinueException;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.common.ffss.core.ThreadPoolFactory;

/**
 * SRH01 エントリポイント
 * 
 *
 */
public class Srh01Main {

    /**
     * エントリポイント
     * 
     * @param args
     * @throws CanNotContinueException 回復不可能な異常
     * @throws CanContinueException 回復可能な異常
     */
    public static final void main(String[] args) throws CanNotContinueException, CanContinueException {
        // The cast fails with ClassCastException if the factory returns another pool type.
        Srh01ThreadPool pool = (Srh01ThreadPool) ThreadPoolFactory.getInstance("SRH01");
        pool.doProcess();
    }
}
