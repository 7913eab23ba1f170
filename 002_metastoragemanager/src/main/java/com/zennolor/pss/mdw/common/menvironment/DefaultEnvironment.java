/*
 * Reads conf/environment.properties, relative to the working directory, on the first getInstance
 * call and serves its values afterwards. On a read failure instance stays null, so the next call
 * tries the file again.
 */
package com.zennolor.pss.mdw.common.menvironment;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * 環境定義（conf/environment.properties）<br>
 * プロセスで1度だけ読み込む。
 */
public class DefaultEnvironment implements IEnvironment {

	/** 環境定義ファイル */
	public static final Path FILE = Paths.get("conf", "environment.properties");

	private static DefaultEnvironment instance;

	private final Properties properties;

	private DefaultEnvironment(Properties properties) {
		this.properties = properties;
	}

	/**
	 * @return 環境定義
	 * @throws EnvironmentException 環境定義ファイルがない、または読めない
	 */
	public static synchronized DefaultEnvironment getInstance() throws EnvironmentException {
		if (instance == null) {
			Properties props = new Properties();
			// The file is read as UTF-8 through a Reader, not as the ISO-8859-1 that Properties
			// applies to a raw stream.
			try (Reader reader = new InputStreamReader(Files.newInputStream(FILE), StandardCharsets.UTF_8)) {
				props.load(reader);
			} catch (IOException e) {
				throw new EnvironmentException("cannot read " + FILE, e);
			}
			instance = new DefaultEnvironment(props);
		}
		return instance;
	}

	@Override
	public String getValue(String key) {
		String value = properties.getProperty(key);
		// Trailing blanks are cut, e.g. "10 " gives "10".
		return value == null ? null : value.trim();
	}
}
