/*
 * Holds one process-wide logger and exposes the environment settings, turning the checked
 * environment-loading failure into IllegalStateException so callers need not declare it.
 */
package com.zennolor.psn.common.ffss.util;

import com.zennolor.psn.ffss.logger.Logger;
import com.zennolor.psn.ffss.logger.ThrowableLogger;
import com.zennolor.pss.mdw.common.menvironment.DefaultEnvironment;
import com.zennolor.pss.mdw.common.menvironment.EnvironmentException;
import com.zennolor.pss.mdw.common.menvironment.IEnvironment;

/**
 * ロガーの生成（プロセスで1つ）
 */
public class LoggerBuilder {

	/**
	 * Created once when the class is initialised; every getLogger call returns this same instance.
	 */
	private static final Logger LOGGER = new Logger();

	public static ThrowableLogger getLogger() {
		return LOGGER;
	}

	/**
	 * @return 環境定義（conf/environment.properties）
	 * @throws IllegalStateException 環境定義ファイルを読めない
	 */
	public static IEnvironment getEnv() {
		try {
			return DefaultEnvironment.getInstance();
		} catch (EnvironmentException e) {
			throw new IllegalStateException(e);
		}
	}
}
