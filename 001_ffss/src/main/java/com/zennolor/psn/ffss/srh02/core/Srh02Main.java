/*
 * Starts the srh02 batch from the command line: it takes the pool registered under "srh02" from
 * the factory, runs it, and lets either checked batch exception propagate out of main.
 */
package com.zennolor.psn.ffss.srh02.core;

import com.zennolor.psn.common.ffss.core.CanContinueException;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.common.ffss.core.ThreadPoolFactory;

/***
 * srh02用のmainクラスです。
 *
 * srh02バッチ起動時のエントリーポイントとして利用されます。
 ***
 */
public class Srh02Main {

	/***
	 * srh02バッチを起動します。
	 *
	 * @param args コマンドライン引数
	 * @throws CanNotContinueException 処理の継続が不可能です。
	 * @throws CanContinueException 処理の継続が可能です。
	 */
	public static void main(String[] args) throws CanNotContinueException, CanContinueException {
		Srh02ThreadPool pool = (Srh02ThreadPool) ThreadPoolFactory.getInstance("srh02");
		pool.doProcess();
	}
}
