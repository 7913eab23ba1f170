/*
 * Static helpers shared by the tests. connect() reads the JDBC URL from conf/db-definition.xml,
 * and sql() and column() open a new connection on every call. LogCapture collects messages from
 * Logger.LOG until closed, and httpServer() starts an HTTP server on a free local port. java()
 * launches a child JVM with this test's classpath, while read() and await() let tests poll a
 * child's log file, or any other condition, within a time limit.
 */
package com.zennolor.test;

import com.sun.net.httpserver.HttpServer;
import com.zennolor.psn.ffss.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * テスト共通: 設定の接続先DBへのSQL、ログの捕捉、HTTPの相手、別のJVM、待ち合わせ
 */
public final class TestSupport {

	private TestSupport() {
	}

	/** conf/db-definition.xml の接続先に接続する */
	public static Connection connect() throws IOException, SQLException {
		String xml = new String(Files.readAllBytes(Paths.get("conf", "db-definition.xml")), "UTF-8");
		// Takes the first url attribute; if there is none, find() fails and m.group(1) throws
		// IllegalStateException.
		Matcher m = Pattern.compile("url=\"([^\"]+)\"").matcher(xml);
		m.find();
		// XML writes & as &amp; inside attributes, so it is turned back first; the login is
		// postgres with an empty password.
		return DriverManager.getConnection(m.group(1).replace("&amp;", "&"), "postgres", "");
	}

	/** SQLを順に実行する */
	public static void sql(String... statements) throws Exception {
		// All statements share one connection in autocommit mode, so each commits as it runs, and
		// a failing one leaves the earlier ones applied.
		try (Connection con = connect(); Statement st = con.createStatement()) {
			for (String s : statements) {
				st.execute(s);
			}
		}
	}

	/** 1列目の値を文字列で返す */
	public static List<String> column(String query) throws Exception {
		List<String> values = new ArrayList<String>();
		try (Connection con = connect(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(query)) {
			while (rs.next()) {
				// An SQL NULL becomes a null entry in the list.
				values.add(rs.getString(1));
			}
		}
		return values;
	}

	/** ロガーの出力を捕捉する（close で外す） */
	public static final class LogCapture extends Handler implements AutoCloseable {
		/**
		 * A CopyOnWriteArrayList is used because publish may be called from other threads while a
		 * test reads lines.
		 */
		public final List<String> lines = new CopyOnWriteArrayList<String>();

		public LogCapture() {
			Logger.LOG.addHandler(this);
		}

		@Override
		public void publish(LogRecord r) {
			// Stores the raw, unformatted message, so has() matches on its start.
			lines.add(r.getMessage());
		}

		public boolean has(String prefix) {
			return lines.stream().anyMatch(l -> l.startsWith(prefix));
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
			Logger.LOG.removeHandler(this);
		}
	}

	/** 127.0.0.1 の空きポートで待ち受けるHTTPサーバ */
	public static HttpServer httpServer() throws IOException {
		// Port 0 picks a free port and backlog 0 uses the system default; callers find the port
		// through getAddress().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
		return server;
	}

	/** このテストのクラスパスで別のJVMを起動する（出力は log へ。dir が null なら作業ディレクトリはリポジトリ直下） */
	public static Process java(File dir, Path log, String... args) throws IOException {
		// Uses the same java binary and classpath as the running test.
		List<String> command = new ArrayList<String>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java")
				.toString(), "-cp", System.getProperty("java.class.path")));
		command.addAll(Arrays.asList(args));
		// stderr is merged into stdout and written to log, replacing any earlier content;
		// directory(null) keeps the test's working directory.
		return new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(log.toFile()).start();
	}

	/** ファイルの中身（まだないか読めなければ空） */
	public static String read(Path file) {
		try {
			return Files.readString(file);
		} catch (IOException e) {
			// Any IOException, including a missing file or bytes that are not valid UTF-8, gives
			// an empty string, so polling a log before the child creates it does no harm.
			return "";
		}
	}

	/** 条件が成り立つまで待つ */
	public static boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
		// nanoTime is used because wall-clock changes do not affect it.
		long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis);
		while (System.nanoTime() < end) {
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
		}
		// One last check after the deadline lets a condition that became true during the final
		// sleep still count; a timeout returns false rather than throwing.
		return condition.getAsBoolean();
	}
}
