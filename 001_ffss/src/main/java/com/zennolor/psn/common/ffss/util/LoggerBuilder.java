package com.zennolor.psn.common.ffss.util;

import com.zennolor.psn.ffss.logger.Logger;
import com.zennolor.psn.ffss.logger.ThrowableLogger;

/**
 * ロガーの生成（プロセスで1つ）
 */
public class LoggerBuilder {

	private static final Logger LOGGER = new Logger();

	public static ThrowableLogger getLogger() {
		return LOGGER;
	}
}
