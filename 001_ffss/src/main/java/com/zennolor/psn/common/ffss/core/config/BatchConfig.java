/*
 * Wraps one batch definition properties file, found by a case-insensitive name match in conf/batch
 * and read as UTF-8; the getters parse values on each call and fall back to defaults when a key is
 * absent.
 */
package com.zennolor.psn.common.ffss.core.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * バッチ定義<br>
 * conf/batch/&lt;バッチ定義ID&gt;.properties（IDの大文字・小文字は区別しない）から読み込む。
 * プール・モニタ・タスク・コマンドのクラス名、実行間隔、DB接続定義ファイルと、各サービスのプロパティを保持する。
 */
public class BatchConfig {

	/** バッチ定義ファイルの格納ディレクトリ */
	public static final File BATCH_DIR = new File("conf", "batch");

	private final String batchID;
	private final Properties properties;

	private BatchConfig(String batchID, Properties properties) {
		this.batchID = batchID;
		this.properties = properties;
	}

	/**
	 * バッチ定義を読み込む
	 * @param id バッチ定義ID
	 * @return バッチ定義
	 * @throws IOException 定義ファイルがない、または読めない
	 */
	public static BatchConfig load(String id) throws IOException {
		// Listing the directory makes the case-insensitive match possible; a missing directory
		// yields null and ends in the IOException below.
		File[] files = BATCH_DIR.listFiles();
		if (files != null) {
			for (File file : files) {
				// If several names differ only by case, the first in listing order wins.
				if (file.getName().equalsIgnoreCase(id + ".properties")) {
					Properties props = new Properties();
					try (Reader reader = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
						props.load(reader);
					}
					// A batchId property overrides the requested ID.
					return new BatchConfig(props.getProperty("batchId", id), props);
				}
			}
		}
		throw new IOException("batch definition not found: " + new File(BATCH_DIR, id + ".properties"));
	}

	public Properties getProperties() {
		return properties;
	}

	public String getBatchID() {
		return batchID;
	}

	public long getExecutionIntervalMills() {
		// Absent means 1000 ms; surrounding spaces are trimmed, and a non-number throws
		// NumberFormatException.
		return Long.parseLong(properties.getProperty("executionIntervalMills", "1000").trim());
	}

	public FileInfo getDbConfFileInfo() {
		// Relative default paths resolve against the working directory.
		return new FileInfo(new File(properties.getProperty("dbConfXsd", "conf/db-definition.xsd")),
				new File(properties.getProperty("dbConfXml", "conf/db-definition.xml")));
	}

	public String getPoolClassName() {
		return properties.getProperty("poolClass", "com.zennolor.psn.common.ffss.core.DefaultThreadPool").trim();
	}

	public String getTaskClassName() {
		return properties.getProperty("taskClass", "com.zennolor.psn.common.ffss.core.DefaultTask").trim();
	}

	public List<String> getMonitorClassNames() {
		return list("monitorClasses");
	}

	public List<String> getCommandClassNames() {
		return list("commandClasses");
	}

	/** スレッドプールのスレッド数 */
	public int getPoolSize() {
		return Integer.parseInt(properties.getProperty("poolSize", "4").trim());
	}

	/** 汎用モニタが1回に生成するタスク数 */
	public int getTaskCount() {
		// Absent means 1; read anew on each loop check in DefaultExceptionMonitor.
		return Integer.parseInt(properties.getProperty("taskCount", "1").trim());
	}

	/**
	 * Splits on commas, trims and drops blanks, so " A, ,B " gives [A, B] and an absent key gives
	 * an empty list.
	 */
	private List<String> list(String key) {
		List<String> names = new ArrayList<String>();
		for (String name : properties.getProperty(key, "").split(",")) {
			if (!name.trim().isEmpty()) {
				names.add(name.trim());
			}
		}
		return names;
	}
}
