package com.zennolor.psn.ffss.ext06.core;

import com.zennolor.psn.common.ffss.core.CanContinueException;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.common.ffss.core.ThreadPoolFactory;

/**
 * Alive Monitoring Broker用Main処理クラス
 * @see Ext06ThreadPool
 *
 */
public class Ext06Main {
	
	/**
	 * Alive Monitoring Brokerスレッドプール作成・呼出し処理<br>
	 * @param args なし
	 * @throws CanNotContinueException スレッドプール生成にて復旧を試みず回復不能な例外処理
	 * @throws CanContinueException スレッドプール生成時にエラー発生時の復旧を試みる例外処理
	 * <dt>事後条件：<dd>プロセスが終了されていること</dd></dt>
	 */
	public static void main(String[] args) throws CanNotContinueException, CanContinueException {
		
		// The cast assumes the factory maps the "ext06" key to an Ext06ThreadPool.
		Ext06ThreadPool pool = (Ext06ThreadPool) ThreadPoolFactory.getInstance("ext06");
		
		// Startup failures propagate out of main as the declared batch exceptions.
		pool.doProcess();

	}


}
