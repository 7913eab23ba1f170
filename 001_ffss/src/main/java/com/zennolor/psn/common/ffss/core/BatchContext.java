/*
 * Holds what monitors, tasks and commands share: fixed references to the batch config, logger,
 * connection pool manager, SQL parameter publisher and task class, plus a synchronized value map
 * and a CommandContext of its own. DefaultThreadPool builds one and gives it to every monitor, and
 * copy yields a sibling with a snapshot of the values.
 */
package com.zennolor.psn.common.ffss.core;

import com.zennolor.psn.common.ffss.command.CommandContext;
import com.zennolor.psn.common.ffss.core.config.BatchConfig;
import com.zennolor.psn.ffss.db.ConnectionPoolManager;
import com.zennolor.psn.ffss.db.SQLParameterPublisher;
import com.zennolor.psn.ffss.logger.ThrowableLogger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * バッチコンテキスト<br>
 * モニタ・タスク・コマンド間で共有する情報（null値も可）を保持する。
 */
public class BatchContext {

	private final Map<String, Object> values;
	private final BatchConfig batchConfig;
	private final ThrowableLogger logger;
	private final ConnectionPoolManager connectionPoolManager;
	private final SQLParameterPublisher sqlParameterPublisher;
	private final Class<?> taskClass;
	private final CommandContext commandContext = new CommandContext();
	private long id;

	public BatchContext(BatchConfig batchConfig, ThrowableLogger logger, ConnectionPoolManager connectionPoolManager,
			SQLParameterPublisher sqlParameterPublisher, Class<?> taskClass, Map<String, Object> values) {
		this.batchConfig = batchConfig;
		this.logger = logger;
		this.connectionPoolManager = connectionPoolManager;
		this.sqlParameterPublisher = sqlParameterPublisher;
		this.taskClass = taskClass;
		// The incoming map is copied, so later changes to the caller's map are not seen here; null
		// values stay allowed.
		this.values = Collections.synchronizedMap(new HashMap<String, Object>(values));
	}

	/**
	 * 同じ設定と値を共有し、新しいコマンドコンテキストを持つコンテキストを生成する
	 */
	public BatchContext copy() {
		// Locks the synchronized map while the copy constructor iterates it, as
		// Collections.synchronizedMap requires; the copy gets its own snapshot, so later set calls
		// on either side are not shared, and its ID starts at 0.
		synchronized (values) {
			return new BatchContext(batchConfig, logger, connectionPoolManager, sqlParameterPublisher, taskClass, values);
		}
	}

	public Object get(String key) {
		return values.get(key);
	}

	public void set(String key, Object value) {
		values.put(key, value);
	}

	public BatchConfig getBatchConfig() {
		return batchConfig;
	}

	public CommandContext getCommandContext() {
		return commandContext;
	}

	public ConnectionPoolManager getConnectionPoolManager() {
		return connectionPoolManager;
	}

	public SQLParameterPublisher getSQLParameterPublisher() {
		return sqlParameterPublisher;
	}

	public ThrowableLogger getLogger() {
		return logger;
	}

	public Class<?> getTaskClass() {
		return taskClass;
	}

	/** タスク番号 */
	public long getID() {
		return id;
	}

	/**
	 * Package-private; DefaultTask writes its task number here, 0 when given null.
	 */
	void setID(long id) {
		this.id = id;
	}
}
