/*
 * Tests the SRH02 pool, which watches work/notification for ErrorNotification XML files. It sends
 * each valid file to the destinations listed in notification_destination_info, here one HTTP stub
 * and one raw TCP listener, then moves it to work/notification-store. clean removes leftover
 * notification files from both directories before and after each test. tearDown shuts the pool
 * down before closing the receivers.
 */
package com.zennolor.psn.ffss.srh02.core;

import static com.zennolor.test.TestSupport.await;
import static com.zennolor.test.TestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zennolor.psn.common.ffss.core.ThreadPoolFactory;
import com.zennolor.test.TestSupport;
import com.zennolor.test.TestSupport.LogCapture;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** conf/logger.properties の監視ディレクトリ work/notification と保存先 work/notification-store/ を使う */
class Srh02NotificationTest {

	private static final Path WATCH = Paths.get("work", "notification");
	private static final Path STORE = Paths.get("work", "notification-store");

	private final List<String> http = new CopyOnWriteArrayList<String>();
	private final List<String> tcp = new CopyOnWriteArrayList<String>();
	private HttpServer httpReceiver;
	private ServerSocket tcpReceiver;
	private Srh02ThreadPool pool;

	@BeforeEach
	void setUp() throws Exception {
		Files.createDirectories(WATCH);
		Files.createDirectories(STORE);
		clean();
		httpReceiver = TestSupport.httpServer();
		httpReceiver.createContext("/", ex -> {
			http.add(ex.getRequestHeaders().getFirst("User-Agent") + " "
					+ new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		// Bound to loopback on an ephemeral port, which setUp stores in the destination row.
		tcpReceiver = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		// Each connection is read to EOF as one message. Closing the server socket in tearDown
		// makes accept throw, which ends the thread.
		new Thread(() -> {
			while (true) {
				try (Socket s = tcpReceiver.accept()) {
					tcp.add(new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
				} catch (IOException e) {
					return;
				}
			}
		}).start();
		// Destination 1 uses the HTTP creator and destination 2 the TCP creator. The basic_Message
		// ip_address appears in the TCP payload, and server_version appears in the HTTP payload.
		sql("DELETE FROM notification_destination_info",
				"INSERT INTO notification_destination_info(seq,host,port,method) VALUES "
						+ "(1,'127.0.0.1'," + httpReceiver.getAddress().getPort() + ",'com.zennolor.psn.common.ffss.core.HTTPMessageCreator'),"
						+ "(2,'127.0.0.1'," + tcpReceiver.getLocalPort() + ",'com.zennolor.psn.common.ffss.core.TCPIPMessageCreator')",
				"DELETE FROM parameter_info WHERE key1 IN ('request','basic_Message')",
				"INSERT INTO parameter_info(use_class,key1,key2,value) VALUES (1,'request','user_agent','UA-srh'),"
						+ "(1,'request','server_version','2.1'),(1,'basic_Message','ip_address','192.0.2.10')");
	}

	@AfterEach
	void tearDown() throws Exception {
		if (pool != null) {
			pool.shutdown();
		}
		httpReceiver.stop(0);
		tcpReceiver.close();
		clean();
	}

	private static void clean() throws IOException {
		for (Path dir : new Path[] { WATCH, STORE }) {
			// The glob limits deletion to notification files and leaves the directories
			// themselves.
			try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "ErrorNotification*.xml")) {
				for (Path f : files) {
					Files.delete(f);
				}
			}
		}
	}

	/** 通知ファイルを別の場所で書いてから監視ディレクトリへ移す */
	private static void drop(String name, String time, String code) throws IOException {
		Path tmp = Files.writeString(Paths.get("work", name), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<errorNotification>\n"
				+ "<occurrenceTime>" + time + "</occurrenceTime>\n<errorCode>" + code + "</errorCode>\n</errorNotification>\n");
		// An atomic move makes the file appear complete at once, so the watcher never reads a
		// partly written file.
		Files.move(tmp, WATCH.resolve(name), StandardCopyOption.ATOMIC_MOVE);
	}

	private void start() throws Exception {
		pool = (Srh02ThreadPool) ThreadPoolFactory.getInstance("srh02");
		pool.getBatchConfig().getProperties().setProperty("executionIntervalMills", "200");
		// The watcher poll and the execution interval are both short, so a dropped file is picked
		// up within the await timeout.
		pool.getBatchConfig().getProperties().setProperty("watcherPollMills", "200");
		pool.doProcess();
	}

	@Test
	void droppedFileGoesToHttpAndTcpDestinationsAndIsStored() throws Exception {
		start();
		// The test expects error code E0000058 to reach both payloads as E0058, the slashes in the
		// time to become dashes, and the log number to be 1.
		drop("ErrorNotification1.xml", "2024/01/01 00:00:00.000", "E0000058");
		assertTrue(await(() -> Files.exists(STORE.resolve("ErrorNotification1.xml")), 5000));
		// Comparing whole lists also asserts that exactly one message was sent to each
		// destination.
		assertEquals(List.of("UA-srh {\"notice_code\":\"E0058\",\"server_version\":\"2.1\"}"), http);
		assertEquals(List.of("{\"batch_id\":\"srh02\",\"event_timestamp\":\"2024-01-01 00:00:00.000\","
				+ "\"ip_address\":\"192.0.2.10\",\"log_no\":1,\"message\":\"E0058\"}\n"), tcp);
		// The file was moved to the store, not copied.
		assertTrue(Files.notExists(WATCH.resolve("ErrorNotification1.xml")));
	}

	@Test
	void filesWithoutNoticeCodeOrWithBadTimeAreNotSentAndStay() throws Exception {
		// Both files are in place before start, so the first scan sees them. The first has a code
		// without a notice code, and the second has a time that cannot be parsed.
		drop("ErrorNotification2.xml", "2024/01/01 00:00:00.000", "E0000262");
		drop("ErrorNotification3.xml", "yesterday", "E0000058");
		try (LogCapture log = new LogCapture()) {
			start();
			assertTrue(await(() -> log.has("0189"), 5000));
			// The extra wait gives further 200 ms rounds a chance to send these files, which must
			// not happen.
			Thread.sleep(500);
		}
		assertTrue(http.isEmpty() && tcp.isEmpty());
		assertTrue(Files.exists(WATCH.resolve("ErrorNotification2.xml")) && Files.exists(WATCH.resolve("ErrorNotification3.xml")));
	}

	@Test
	void fileWithEmptyErrorCodeDoesNotStopTheOthersOfTheRound() throws Exception {
		// An empty errorCode must not prevent the valid file in the same round from being sent.
		drop("ErrorNotification4.xml", "2024/01/01 00:00:00.000", "");
		drop("ErrorNotification5.xml", "2024/01/01 00:00:00.000", "E0000058");
		start();
		assertTrue(await(() -> Files.exists(STORE.resolve("ErrorNotification5.xml")), 5000));
		// Only the valid file reached the HTTP receiver.
		assertEquals(1, http.size());
	}
}
