package com.zennolor.pss.common.lgn.adaptor.manager.util;

import com.zennolor.psn.common.ffss.util.LoggerBuilder;
import com.zennolor.psn.ffss.logger.Logger;

import java.util.concurrent.ExecutionException;

/**
 * 検索スレッド<br>
 * run で結果（results）または例外（e）を残し、join の後に getResult で受け取る。
 * @param <T> 結果の型
 */
public abstract class BaseSearchThread<T> extends Thread {

	/** ロガー */
	protected static final Logger LOGGER = (Logger) LoggerBuilder.getLogger();

	/** 検索結果 */
	protected T results;

	/** 検索中に発生した例外 */
	protected Throwable e;

	/**
	 * @return 検索結果
	 * @throws ExecutionException 検索中に例外が発生した
	 */
	public T getResult() throws ExecutionException {
		// Call only after join, which makes run's writes visible. A recorded exception takes
		// precedence over any result.
		if (e != null) {
			throw new ExecutionException(e);
		}
		return results;
	}
}
