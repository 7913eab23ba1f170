/*
 * Thread-safe key/value store for data passed between the commands of one task run; keys may hold
 * null, so get cannot tell absent from null.
 */
package com.zennolor.psn.common.ffss.command;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * コマンドコンテキスト<br>
 * タスク内でコマンドに受け渡す情報（null値も可）を保持する。
 */
public class CommandContext {

	private final Map<String, Object> values = Collections.synchronizedMap(new HashMap<String, Object>());

	public Object get(String key) {
		return values.get(key);
	}

	public void set(String key, Object value) {
		values.put(key, value);
	}

	public void clear() {
		values.clear();
	}
}
