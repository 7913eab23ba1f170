/*
 * Starts the ext05 batch: asks ThreadPoolFactory for the pool registered under "ext05", casts it
 * to Ext05ThreadPool and calls doProcess. Either checked exception leaves main unhandled.
 */
package com.zennolor.psn.ffss.ext05.core;

import com.zennolor.psn.common.ffss.core.CanContinueException;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.common.ffss.core.ThreadPoolFactory;

/**
 * プッシュ通知サーバMainクラス<br/>
 * スレッドプールのインスタンスを生成し、起動する。
 * 
 * 
 */
public class Ext05Main {
	
	/**
	 * スレッドプール起動処理<br/>
	 * Factoryからインスタンスを取得し、起動。
	 * 
	 * @param args
	 * @throws CanContinueException 起動に失敗した場合で、バッチを継続できる場合
	 * @throws CanNotContinueException バッチを継続できない場合
	 */
	public static void main(String[] args) throws CanContinueException, CanNotContinueException {
        Ext05ThreadPool pool = (Ext05ThreadPool)ThreadPoolFactory.getInstance("ext05");
        pool.doProcess();
	}

}
