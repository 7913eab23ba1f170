package com.zennolor.psn.ffss.ext04.core;

import com.zennolor.psn.common.ffss.core.CanContinueException;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.common.ffss.core.ThreadPoolFactory;

/**
 * ストリーミングデータ受信バッチのスタートアップを行う為のクラスです。
 *
 * ストリーミングデータ受信バッチクラス（ 以下、ext04）
 */
public class Ext04Main {
	/**
	 * 上流側カメラにより送信されるストリーミングデータ（arf）を
	 * 監視してデータの収集を行う。
	 * */
	public static void main(String[] args)
			throws CanNotContinueException, CanContinueException {
		//get thread pool and batch context
		Ext04ThreadPool pool = (Ext04ThreadPool)ThreadPoolFactory.getInstance("ext04");
		//do the process
		pool.doProcess();
	}
}
