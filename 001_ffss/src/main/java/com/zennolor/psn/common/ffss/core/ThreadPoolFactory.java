/*
 * Loads a batch definition by ID, builds the configured pool class through its public no-argument
 * constructor and initializes it, turning any setup failure into CanNotContinueException.
 */
package com.zennolor.psn.common.ffss.core;

import com.zennolor.psn.common.ffss.core.config.BatchConfig;
import com.zennolor.psn.common.ffss.util.LoggerBuilder;
import com.zennolor.psn.ffss.logger.ThrowableLogger;

import java.io.IOException;

/**
 * スレッドプールの生成<br>
 * バッチ定義ID（大文字・小文字は区別しない）のバッチ定義を読み、そこに書かれたプールクラスを生成する。
 */
public class ThreadPoolFactory {

	/**
	 * @param id バッチ定義ID
	 * @return 未起動のスレッドプール
	 */
	public static DefaultThreadPool getInstance(String id) throws CanContinueException, CanNotContinueException {
		ThrowableLogger logger = LoggerBuilder.getLogger();
		try {
			BatchConfig config = BatchConfig.load(id);
			DefaultThreadPool pool = (DefaultThreadPool) Class.forName(config.getPoolClassName())
					.getConstructor().newInstance();
			pool.initialize(config, logger);
			return pool;
		} catch (IOException | ReflectiveOperationException | ClassCastException | IllegalArgumentException e) {
			logger.logWrite("0062", e);
			throw new CanNotContinueException(e, logger.getErrorLogMessage("0062"));
		}
	}
}
