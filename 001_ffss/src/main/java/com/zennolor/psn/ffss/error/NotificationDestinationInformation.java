/*
 * Reads the notification.* settings from the given properties. The destination list is built once
 * in the constructor, while the other getters read the properties on each call and return null for
 * absent keys.
 */
package com.zennolor.psn.ffss.error;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * エラー通知の設定（ロガー設定 conf/logger.properties の notification.* ）<br>
 * 監視・保存ディレクトリ、通知ファイル接頭辞と、DBから取得できないときの通知先・ヘッダ値。
 * 通知先は notification.destination.&lt;n&gt;.&lt;列名&gt; （n = 1, 2, ...）。
 */
public class NotificationDestinationInformation {

	private final Properties props;
	private final List<Map<String, String>> destinations = new ArrayList<Map<String, String>>();

	public NotificationDestinationInformation(Properties props) {
		this.props = props;
		for (int n = 1;; n++) {
			Map<String, String> destination = new LinkedHashMap<String, String>();
			for (String key : props.stringPropertyNames()) {
				// The prefix ends with a dot, so for n = 1 a key like
				// notification.destination.10.url does not match. notification.destination.1.url=x
				// gives the entry url → x.
				if (key.startsWith(prefix(n))) {
					destination.put(key.substring(prefix(n).length()), props.getProperty(key));
				}
			}
			// Scanning stops at the first number with no keys, so with destinations 1, 2 and 4
			// only 1 and 2 are read.
			if (destination.isEmpty()) {
				break;
			}
			destinations.add(destination);
		}
	}

	private static String prefix(int n) {
		return "notification.destination." + n + ".";
	}

	public List<Map<String, String>> getDestinations() {
		return destinations;
	}

	public String getUserAgent() {
		return props.getProperty("notification.userAgent");
	}

	public String getServerVersion() {
		return props.getProperty("notification.serverVersion");
	}

	public String getIpAddress() {
		return props.getProperty("notification.ipAddress");
	}

	public String getWatchDir() {
		return props.getProperty("notification.watchDir");
	}

	public String getStoreDir() {
		return props.getProperty("notification.storeDir");
	}

	public String getErrorNotificationFilePrefix() {
		return props.getProperty("notification.errorNotificationFilePrefix");
	}
}
