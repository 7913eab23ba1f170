package com.zennolor.psn.ffss.ext02.core;

import com.zennolor.psn.common.ffss.core.CanContinueException;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;

/**
 * Entry point with an empty body; calling main does nothing and returns at once.
 */
public class Ext02Main {

    /**
     * メイン処理（何もしない）
     * 
     * @param args
     *            引数
     * @throws CanNotContinueException
     * @throws CanContinueException
     */
    public static final void main(String[] args)
            throws CanNotContinueException, CanContinueException {
    }
}
