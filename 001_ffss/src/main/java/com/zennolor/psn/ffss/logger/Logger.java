/*
 * Writes catalog-driven log lines through java.util.logging. Each message ID is looked up in
 * conf/messages.properties as "level,notice code,text". write picks the level, formats the text
 * with the parameters, appends a stack trace if one is given, and emits one record through a
 * shared console handler. That handler's formatter prints a timestamp, the level and the thread
 * name. The same catalog answers getErrorLogMessage and getNoticeCode. A start/end pair of
 * measurement calls logs elapsed milliseconds at FINE, keyed by IDs from a counter.
 */
package com.zennolor.psn.ffss.logger;

import com.zennolor.psn.ffss.error.NotificationDestinationInformation;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * ロガー<br>
 * メッセージカタログ conf/messages.properties（ID=レベル,通知コード,文言）に従い、
 * java.util.logging のロガー "com.zennolor.psn.ffss" に1行で出力する。
 * レベル名（INFO, ERROR, DEBUG, WARN）もIDとして使える。
 */
public class Logger implements ThrowableLogger {

	/** 出力先 */
	public static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger("com.zennolor.psn.ffss");

	private static final Path MESSAGES = Paths.get("conf", "messages.properties");
	private static final Path LOGGER_CONF = Paths.get("conf", "logger.properties");

	private static final ConsoleHandler HANDLER = new ConsoleHandler();

	private final Properties messages = load(MESSAGES);
	private final NotificationDestinationInformation notificationDestinationInformation =
			new NotificationDestinationInformation(load(LOGGER_CONF));
	private final AtomicLong measurementIds = new AtomicLong();
	private final Map<Long, Long> measurementStarts = new ConcurrentHashMap<Long, Long>();

	static {
		// Parent handlers are turned off so each record goes only through HANDLER and is not
		// printed a second time by the root logger's console handler.
		LOG.setUseParentHandlers(false);
		HANDLER.setFormatter(new Formatter() {
			@Override
			public String format(LogRecord r) {
				return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(r.getMillis())) + " "
						+ r.getLevel() + " [" + Thread.currentThread().getName() + "] " + r.getMessage()
						+ System.lineSeparator();
			}
		});
		LOG.addHandler(HANDLER);
	}

	@Override
	public void logWrite(String msgId) {
		write(msgId, null);
	}

	@Override
	public void logWrite(String msgId, String param1) {
		write(msgId, null, param1);
	}

	@Override
	public void logWrite(String msgId, String param1, String param2) {
		write(msgId, null, param1, param2);
	}

	@Override
	public void logWrite(String msgId, Throwable t) {
		write(msgId, t);
	}

	@Override
	public void logWrite(Throwable t) {
		write("ERROR", t);
	}

	@Override
	public String getErrorLogMessage(String msgId) {
		return msgId + ":" + field(msgId, 2);
	}

	/** 例外メッセージに使う、メッセージIDの文言（引数を埋める） */
	public String getLogMessage(String msgId, String... params) {
		// Single quotes are doubled so MessageFormat keeps them as literal apostrophes instead of
		// quoting; text "can't open {0}" with "a.txt" gives "can't open a.txt".
		return msgId + ":" + MessageFormat.format(field(msgId, 2).replace("'", "''"), (Object[]) params);
	}

	@Override
	public String getNoticeCode(String msgId) {
		String code = field(msgId, 1);
		return code.isEmpty() ? null : code;
	}

	@Override
	public NotificationDestinationInformation getNotificationDestinationInformation() {
		return notificationDestinationInformation;
	}

	/** 性能測定を開始し、測定IDを返す */
	public long startPerformanceMeasurement() {
		long mID = measurementIds.incrementAndGet();
		// 出力しないときは記録しない（終了しなかった測定が残らないように）
		if (LOG.isLoggable(Level.FINE)) {
			measurementStarts.put(mID, System.nanoTime());
		}
		return mID;
	}

	public void endPerformanceMeasurement(Long mID, Long parentMID) {
		endPerformanceMeasurement(mID, parentMID, null);
	}

	/** 性能測定を終了し、経過時間を出力する */
	public void endPerformanceMeasurement(Long mID, Long parentMID, String label) {
		// remove returns null for an ID that was never recorded because FINE was off at start, so
		// nothing is logged then.
		Long start = mID == null ? null : measurementStarts.remove(mID);
		if (start != null) {
			LOG.fine("PERF id=" + mID + " parent=" + parentMID + " " + (label == null ? "" : label + " ")
					+ (System.nanoTime() - start) / 1000000 + "ms");
		}
	}

	private void write(String msgId, Throwable t, Object... params) {
		Level level = level(msgId);
		if (!LOG.isLoggable(level)) {
			return;
		}
		String text = field(msgId, 2);
		StringBuilder line = new StringBuilder(msgId);
		if (!text.isEmpty()) {
			line.append(' ').append(MessageFormat.format(text.replace("'", "''"), params));
		}
		// When the text is empty or has no "{" placeholder, the parameters are appended after it
		// with spaces, so values are not lost; ID "INFO" with no catalog entry and "abc" prints
		// "INFO abc".
		if (text.isEmpty() || !text.contains("{")) {
			for (Object param : params) {
				line.append(' ').append(param);
			}
		}
		if (t != null) {
			StringWriter trace = new StringWriter();
			t.printStackTrace(new PrintWriter(trace));
			line.append(System.lineSeparator()).append(trace.toString().trim());
		}
		// 終了時は LogManager がハンドラを外すため、停止処理（シャットダウンフック）のログ用に付け直す
		if (!Arrays.asList(LOG.getHandlers()).contains(HANDLER)) {
			LOG.addHandler(HANDLER);
		}
		LOG.log(level, line.toString());
	}

	private Level level(String msgId) {
		// An ID found in the catalog uses its first field; otherwise the ID itself is read as a
		// level name, so logWrite(Throwable) passes "ERROR" and logs at SEVERE, and anything
		// unrecognised logs at INFO.
		String name = messages.containsKey(msgId) ? field(msgId, 0) : msgId;
		switch (name) {
		case "E":
		case "ERROR":
			return Level.SEVERE;
		case "W":
		case "WARN":
			return Level.WARNING;
		case "D":
		case "DEBUG":
			return Level.FINE;
		default:
			return Level.INFO;
		}
	}

	/** カタログの項目（0:レベル, 1:通知コード, 2:文言） */
	private String field(String msgId, int index) {
		// The limit of 3 keeps commas inside the text field: "E,21,failed, retry" gives "E", "21",
		// "failed, retry". An unknown ID splits to a single empty field, so index 1 or 2 returns
		// "".
		String[] fields = messages.getProperty(msgId, "").split(",", 3);
		return fields.length > index ? fields[index].trim() : "";
	}

	/**
	 * A missing file yields empty properties, and a read error is logged while the properties are
	 * still returned; with an empty catalog every ID is treated as a level name or as INFO.
	 */
	private static Properties load(Path path) {
		Properties props = new Properties();
		if (Files.exists(path)) {
			try (Reader reader = new InputStreamReader(Files.newInputStream(path), StandardCharsets.UTF_8)) {
				props.load(reader);
			} catch (IOException e) {
				LOG.log(Level.SEVERE, "cannot read " + path, e);
			}
		}
		return props;
	}
}
