package com.zennolor.psn.ffss.ext02.core;

import com.zennolor.psn.common.ffss.core.CanContinueException;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.common.ffss.core.ThreadPoolFactory;

/**
 * Entry point: builds the "ext02" pool (the same definition the MetaStorageManager asks for as "EXT02")
 * and starts its monitors.
 */
public class Ext02Main {

    /**
     * メイン処理
     * 
     * @param args
     *            引数
     * @throws CanNotContinueException
     * @throws CanContinueException
     */
    public static final void main(String[] args)
            throws CanNotContinueException, CanContinueException {
        Ext02ThreadPool pool = (Ext02ThreadPool) ThreadPoolFactory.getInstance("ext02");
        pool.doProcess();
    }
}
