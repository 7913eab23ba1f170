/*
 * Integration tests for the ext05 thread pool, run against three local HTTP stubs (two brokers and
 * a pair node) and the test database. setUp points parameter_info at the stub ports and gives
 * every stub a default route. Each test then overrides only the routes it needs and calls start to
 * configure and launch the pool. It checks the request bodies the stubs recorded, the database
 * rows, the written image files and the alive-monitoring XML. tearDown shuts the pool down before
 * stopping the stubs.
 */
package com.zennolor.psn.ffss.ext05.core;

import static com.zennolor.test.TestSupport.await;
import static com.zennolor.test.TestSupport.column;
import static com.zennolor.test.TestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.common.ffss.core.ThreadPoolFactory;
import com.zennolor.psn.common.ffss.util.AliveMonitoringInfo;
import com.zennolor.test.TestSupport;
import com.zennolor.test.TestSupport.LogCapture;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.IntFunction;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Ext05SyncTest {

	/**
	 * Base64 of a fixed ASCII payload, sent as the "img" field; tests read the decoded file back
	 * and compare it with the plain payload.
	 */
	private static final String IMG = Base64.getEncoder().encodeToString("JPEG-BYTES".getBytes(StandardCharsets.UTF_8));

	/** HTTPの相手（ブローカ・ペアFMノード）: URIごとに n 回目の応答 {X-Status, X-Syncronism-Flg, JSON} を返し、本文を記録する */
	static final class Peer {
		final HttpServer server;
		/**
		 * Request bodies keyed by URI path in arrival order; the per-path list is created on the
		 * first request and is safe to read while the server thread appends.
		 */
		final Map<String, List<String>> calls = new ConcurrentHashMap<String, List<String>>();
		/**
		 * Reply builders per path; each receives the 1-based count of calls to that path,
		 * including the current one.
		 */
		final Map<String, IntFunction<String[]>> routes = new ConcurrentHashMap<String, IntFunction<String[]>>();

		Peer() throws Exception {
			server = TestSupport.httpServer();
			server.createContext("/", ex -> {
				// The body is recorded before the route is chosen, so list.size() is already 1 on
				// the first request; this is why routes test n == 1 for the first reply.
				List<String> list = calls.computeIfAbsent(ex.getRequestURI().getPath(), k -> new CopyOnWriteArrayList<String>());
				list.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				IntFunction<String[]> route = routes.get(ex.getRequestURI().getPath());
				// An unrouted path answers X-Status 0, no sync flag and an empty JSON object.
				String[] r = route == null ? new String[] { "0", null, "{}" } : route.apply(list.size());
				// A null in the first or second slot leaves that header out entirely.
				if (r[0] != null) {
					ex.getResponseHeaders().add("X-Status", r[0]);
				}
				if (r[1] != null) {
					ex.getResponseHeaders().add("X-Syncronism-Flg", r[1]);
				}
				byte[] body = r[2].getBytes(StandardCharsets.UTF_8);
				// The HTTP status is always 200; the outcome is signalled only through X-Status
				// and X-Syncronism-Flg.
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
				ex.close();
			});
		}

		void route(String uri, IntFunction<String[]> reply) {
			routes.put(uri, reply);
		}

		List<String> calls(String uri) {
			// A path never called yields a fresh empty list that is not stored, so callers can use
			// isEmpty or size without null checks.
			return calls.getOrDefault(uri, new ArrayList<String>());
		}

		int port() {
			return server.getAddress().getPort();
		}
	}

	@TempDir
	Path dir;
	private Peer broker1;
	private Peer broker2;
	private Peer pair;
	private Ext05ThreadPool pool;
	private Path xml;

	@BeforeEach
	void setUp() throws Exception {
		broker1 = new Peer();
		broker2 = new Peer();
		pair = new Peer();
		// Defaults: both brokers report server_state 0 and no update dates, and the pair reports
		// no alarm history keys.
		for (Peer b : new Peer[] { broker1, broker2 }) {
			b.route("/server_state/get", n -> new String[] { "0", null, "{\"server_state\":\"0\"}" });
			b.route("/update_datetime/get", n -> new String[] { "0", null, "{\"sect_result\":[]}" });
		}
		pair.route("/rt_alarm_history/synchronization/get", n -> new String[] { "0", null, "{\"kye_item_list\":[]}" });
		xml = dir.resolve("alive.xml");
		// Clears the tables and seeds the broker and pair addresses on loopback with the stub
		// ports, server id 7 and the pair timeout. The alarm image root under the temp directory
		// ends with a slash, so relative paths sent by the broker are appended to it.
		sql("DELETE FROM parameter_info", "DELETE FROM camera", "DELETE FROM rt_alarm_matching_info",
				"DELETE FROM rt_alarm_history",
				"INSERT INTO parameter_info(use_class,key1,key2,value) VALUES (1,'broker_1','ip_address','127.0.0.1'),"
						+ "(1,'broker_1','port','" + broker1.port() + "'),(1,'broker_2','ip_address','127.0.0.1'),"
						+ "(1,'broker_2','port','" + broker2.port() + "'),(1,'request','user_agent','UA-test'),"
						+ "(1,'server','id','7'),(1,'img_save_path','alarm','" + dir.resolve("alarm") + "/'),"
						+ "(1,'pair_fmnode','ip_address','127.0.0.1'),(1,'pair_fmnode','port','" + pair.port() + "'),"
						+ "(1,'pair_fmnode','timeout','3000')");
	}

	@AfterEach
	void tearDown() throws Exception {
		if (pool != null) {
			pool.shutdown();
		}
		broker1.server.stop(0);
		broker2.server.stop(0);
		pair.server.stop(0);
	}

	/**
	 * The alive delay and interval take the same value. A value of 600000 ms is longer than any
	 * test, so that monitor does not fire again, while values such as 200 make it fire repeatedly.
	 * The properties must be set before doProcess, because startup synchronisation runs inside it.
	 */
	private void start(String aliveIntervalMills, String syncIntervalMills) throws Exception {
		pool = (Ext05ThreadPool) ThreadPoolFactory.getInstance("ext05");
		pool.getBatchConfig().getProperties().setProperty("aliveMonitoringInfoXmlFile", xml.toString());
		pool.getBatchConfig().getProperties().setProperty("aliveMonitorDelayMills", aliveIntervalMills);
		pool.getBatchConfig().getProperties().setProperty("aliveMonitorExecutionIntervalMills", aliveIntervalMills);
		pool.getBatchConfig().getProperties().setProperty("alarmHistorySyncMonitorExecutionIntervalMills", syncIntervalMills);
		pool.doProcess();
	}

	private void writeState(String state) throws Exception {
		// Fixes the node state and final date that the pool reads at start.
		new AliveMonitoringInfo(xml.toString()).updateFile(state, "2024-01-01 00:00:00.000");
	}

	private static AliveMonitoringInfo readState(Path xml) throws Exception {
		AliveMonitoringInfo info = new AliveMonitoringInfo(xml.toString());
		info.loadFile();
		return info;
	}

	private static String[] ok(String json) {
		return new String[] { "0", null, json };
	}

	@Test
	void startupSynchronisesWithTheActiveBrokerAndTellsThePair() throws Exception {
		sql("INSERT INTO camera(camera_id, guid) VALUES (5, 'old'), (6, 'gone')",
				"INSERT INTO parameter_info(use_class,key1,key2,value) VALUES (1,'gcs','host','old')",
				"UPDATE parameter_info SET value='localhost' WHERE key1='broker_2' AND key2='ip_address'");
		// ブローカ1は待機中、ブローカ2（IPアドレスは別表記）は最初の応答が壊れていて、次に稼働中と答える
		broker1.route("/server_state/get", n -> ok("{\"server_state\":\"1\"}"));
		// The first call to broker2 returns non-JSON text and only later calls report state 0, so
		// the assertions on broker2 require startup to query it again after the bad reply.
		broker2.route("/server_state/get", n -> ok(n == 1 ? "broken" : "{\"server_state\":\"0\"}"));
		// Kinds 0, 1 and 6 carry update dates far in the future, which the test expects to trigger
		// a pull from /synchronization/get. Kind 2 supplies the alive state and date that end up
		// in the XML and in the body sent to the pair.
		broker2.route("/update_datetime/get", n -> ok("{\"sect_result\":[{\"kind\":\"0\",\"update_datetime\":\"2099-01-01 00:00:00.000\"},"
				+ "{\"kind\":\"1\",\"update_datetime\":\"2099-01-01 00:00:00.000\"},{\"kind\":\"6\",\"update_datetime\":\"2099-01-01 00:00:00.000\"},"
				+ "{\"kind\":\"2\",\"server_state\":\"0\",\"update_datetime\":\"2024-01-01 00:00:00.000\"}]}"));
		String who = "\"create_user\":\"b\",\"create_datetime\":\"2024-03-03 00:00:00.000\",\"update_user\":\"b\",\"update_datetime\":\"2024-03-03 00:00:00.000\"";
		// Camera 5 updates the existing row, camera 7 is new with an empty adjust_threshold, and
		// camera 6 is flagged deleted. The matching info has a relative thumbnail path and an
		// image, and the parameter rows replace gcs/host and add node/no.
		broker2.route("/synchronization/get", n -> ok("{\"sect_camera\":["
				+ "{\"camera_id\":\"5\",\"guid\":\"g5\",\"port\":\"80\",\"adjust_threshold\":\"3\",\"delete_flg\":\"0\"," + who + "},"
				+ "{\"camera_id\":\"7\",\"guid\":\"g7\",\"adjust_threshold\":\"\",\"delete_flg\":\"0\"," + who + "},"
				+ "{\"camera_id\":\"6\",\"delete_flg\":\"1\"}],"
				+ "\"sect_matching_info\":[{\"data_count\":\"1\",\"rt_alarm_matching_info_id\":\"9\",\"user_id\":\"3\","
				+ "\"thumbnail_file_path\":\"m/9.jpg\",\"matching_status\":\"1\",\"first_name\":\"Taro\",\"last_name\":\"Y\",\"age\":\"\","
				+ "\"sex\":\"1\",\"remarks\":\"r\",\"delete_flg\":\"0\",\"threshold\":\"80\",\"matching_list_id\":\"L1\","
				+ "\"right_eye_x_position\":\"10\",\"img_id\":\"1\",\"category\":\"2\",\"img\":\"" + IMG + "\"," + who + "}],"
				+ "\"sect_parameter_info\":[{\"use_class\":\"1\",\"key1\":\"gcs\",\"key2\":\"host\",\"value\":\"new\",\"delete_flg\":\"0\"," + who + "},"
				+ "{\"use_class\":\"1\",\"key1\":\"node\",\"key2\":\"no\",\"value\":\"2\",\"delete_flg\":\"0\"," + who + "}]}"));
		// The pair replies with sync flag 0 and its own state 0; the final assertion expects the
		// stored state to become the opposite value, 1, with the pair's date.
		pair.route("/server_state/update", n -> new String[] { "0", "0", "{\"server_state\":\"0\",\"update_datetime\":\"2024-02-02 00:00:00.000\"}" });

		// The preemptive timeout bounds a startup that retries broker calls.
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> start("600000", "600000"));

		// The update_datetime body carries server id 7 from parameter_info; broker1 answered
		// standby and is never asked.
		assertEquals("{\"alive_monitoring_info_id\":\"7\"}", broker2.calls("/update_datetime/get").get(0));
		assertTrue(broker1.calls("/update_datetime/get").isEmpty());
		// The empty adjust_threshold becomes NULL, the missing port stays NULL, and camera 6 is
		// gone.
		assertEquals(List.of("5 g5 80 3", "7 g7 null null"),
				column("SELECT camera_id||' '||guid||' '||coalesce(port,'null')||' '||coalesce(adjust_threshold::text,'null') FROM camera ORDER BY 1"));
		// The thumbnail path is the alarm root followed by the relative path, and the empty age
		// becomes NULL.
		assertEquals(List.of("Taro " + dir.resolve("alarm") + "/m/9.jpg 10 null"),
				column("SELECT first_name||' '||thumbnail_file_path||' '||right_eye_x_position||' '||coalesce(age::text,'null') FROM rt_alarm_matching_info"));
		assertEquals("JPEG-BYTES", Files.readString(dir.resolve("alarm/m/9.jpg")));
		assertEquals(List.of("new", "2"), column("SELECT value FROM parameter_info WHERE key1 IN ('gcs','node') ORDER BY key1"));
		// After camera 7 is inserted, the camera id sequence is expected to continue past the
		// highest synced id.
		assertEquals(List.of("8"), column("SELECT nextval('camera_camera_id_seq')"));
		// 生存監視情報はブローカの値で作られ、それをペアへ送り、ペアの状態（稼働）の逆（待機）で書き換わる
		assertEquals("{\"server_state\":\"0\",\"update_datetime\":\"2024-01-01 00:00:00.000\"}", pair.calls("/server_state/update").get(0));
		AliveMonitoringInfo info = readState(xml);
		assertEquals("1 2024-02-02 00:00:00.000", info.getState() + " " + info.getFinalDate());
	}

	@Test
	void aliveMonitorPostsTheStateAndRewritesItOnASynchronisedReply() throws Exception {
		writeState("0");
		// 起動時の1回目は X-Status=-1（記録のみ）、以降は同期応答（相手が稼働中）
		pair.route("/server_state/update", n -> n == 1 ? new String[] { "-1", null, "{}" }
				: new String[] { "0", "0", "{\"server_state\":\"0\",\"update_datetime\":\"2024-04-04 00:00:00.000\"}" });
		try (LogCapture log = new LogCapture()) {
			start("200", "600000");
			assertTrue(log.has("0223"));
			assertTrue(await(() -> pair.calls("/server_state/update").size() >= 2, 5000));
			// The monitor's first post still carries the date written by writeState, which shows
			// the -1 reply left the file unchanged.
			assertEquals("{\"server_state\":\"0\",\"update_datetime\":\"2024-01-01 00:00:00.000\"}", pair.calls("/server_state/update").get(1));
			// Polls until the synchronised reply flips the stored state to 1; readState may fail
			// while the file is being rewritten, so an exception counts as not yet.
			assertTrue(await(() -> {
				try {
					return "1".equals(readState(xml).getState());
				} catch (Exception e) {
					return false;
				}
			}, 5000));
		}
	}

	@Test
	void standbyNodeFetchesLostAlarmHistoryAndReportsItDone() throws Exception {
		// State 1 marks this node as standby, which the history sync needs in order to run.
		writeState("1");
		// 11:2 and 12:2 already exist locally, and 10:2 does not.
		sql("INSERT INTO rt_alarm_history(alarm_id, camera_id) VALUES ('11:2', 1), ('12:2', 1)");
		Path image = dir.resolve("history/a/10.jpg");
		// 起動時の同期では何もなく、モニタからの同期で 10:2（ない）と 12:2（ある）を返す
		pair.route("/rt_alarm_history/synchronization/get", n -> ok(n == 1 ? "{\"kye_item_list\":[]}"
				: "{\"kye_item_list\":[{\"alarm_id\":\"10:2\"},{\"alarm_id\":\"12:2\"}]}"));
		String row = "\"rt_alarm_matching_info_id\":\"9\",\"camera_id\":\"5\",\"human_count_id\":\"3\",\"event_timestamp\":\"2024-01-01 10:00:00.000\","
				+ "\"degree_of_similarity\":\"0.73\",\"create_user\":\"s\",\"create_datetime\":\"2024-01-01 10:00:00.000\",\"update_user\":\"s\","
				+ "\"update_datetime\":\"2024-01-01 10:00:00.000\",\"race\":\"1\",\"check_key\":\"ck\",\"img\":\"" + IMG + "\"";
		// 取得した詳細には、この間に別経路で入った 11:2 も含まれる（一意制約違反 → 同期完了フラグの更新）
		pair.route("/rt_alarm_history/get", n -> ok("{\"kye_item_list\":[{" + row + ",\"alarm_id\":\"10:2\",\"thumbnail_file_path\":\"" + image
				+ "\"},{" + row + ",\"alarm_id\":\"11:2\",\"thumbnail_file_path\":\"" + dir.resolve("history/b/11.jpg") + "\"}]}"));
		// History sync every 300 ms, while the alive monitor stays idle.
		start("600000", "300");

		assertTrue(await(() -> !pair.calls("/rt_alarm_history/synchronization/update").isEmpty(), 5000));
		// Only 10:2, the key missing locally, is requested in detail.
		assertEquals("{\"kye_item_list\":[{\"alarm_id\":\"10:2\"}]}", pair.calls("/rt_alarm_history/get").get(0));
		// 10:2 (inserted) and 11:2 (hit the unique constraint) are both reported done; 12:2 was
		// never fetched and is not reported.
		assertEquals("{\"kye_item_list\":[{\"alarm_id\":\"10:2\"},{\"alarm_id\":\"11:2\"}]}",
				pair.calls("/rt_alarm_history/synchronization/update").get(0));
		// 10:2 gets the full detail and the absolute thumbnail path, 11:2 keeps its local values
		// with only the completion flag set, and 12:2 is untouched.
		assertEquals(List.of("10:2 5 0.73 1 " + image, "11:2 1 null 1 null", "12:2 1 null 0 null"),
				column("SELECT alarm_id||' '||camera_id||' '||coalesce(degree_of_similarity::text,'null')||' '||sync_completion_flag||' '"
						+ "||coalesce(thumbnail_file_path,'null') FROM rt_alarm_history ORDER BY alarm_id"));
		assertEquals("JPEG-BYTES", Files.readString(image));
		// No image is written for the row that collided.
		assertFalse(Files.exists(dir.resolve("history/b/11.jpg")));
	}

	@Test
	void activeNodeAndIncompletePairRowsSkipTheHistorySync() throws Exception {
		// State 0 marks this node as active.
		writeState("0");
		try (LogCapture log = new LogCapture()) {
			start("600000", "200");
			// Message 0233 is logged on each tick of an active node, and after two ticks the pair
			// has still seen only the startup request.
			assertTrue(await(() -> log.lines.stream().filter(l -> l.startsWith("0233")).count() >= 2, 5000));
			assertEquals(1, pair.calls("/rt_alarm_history/synchronization/get").size());
			// Removing the pair timeout leaves the pair parameters incomplete; the test expects
			// 0228 and still no further sync request.
			sql("DELETE FROM parameter_info WHERE key1='pair_fmnode' AND key2='timeout'");
			assertTrue(await(() -> log.has("0228"), 5000));
			assertEquals(1, pair.calls("/rt_alarm_history/synchronization/get").size());
		}
	}

	@Test
	void startStopsOnAMissingInterfaceUriAndOnAFailedSynchronisation() throws Exception {
		try (LogCapture log = new LogCapture()) {
			pool = (Ext05ThreadPool) ThreadPoolFactory.getInstance("ext05");
			// Without this URI, doProcess fails with 0071 before any broker is contacted.
			pool.getBatchConfig().getProperties().remove("interfaceUriGetSynchronization");
			assertThrows(CanNotContinueException.class, pool::doProcess);
			assertTrue(log.has("0071"));
			assertTrue(broker1.calls.isEmpty());
			// The first pool is shut down before ThreadPoolFactory is asked again for the second
			// start.
			pool.shutdown();

			broker1.route("/update_datetime/get", n -> ok("{\"sect_result\":[{\"kind\":\"0\",\"update_datetime\":\"2099-01-01 00:00:00.000\"}]}"));
			// X-Status -1 on the synchronisation reply makes start throw and log 0223, and no
			// camera row from that reply is written.
			broker1.route("/synchronization/get", n -> new String[] { "-1", null, "{\"sect_camera\":[{\"camera_id\":\"5\",\"delete_flg\":\"0\"}]}" });
			assertThrows(CanNotContinueException.class, () -> start("600000", "600000"));
			assertTrue(log.has("0223"));
			assertEquals(List.of(), column("SELECT camera_id FROM camera"));
		}
	}

	@Test
	void startStopsWhenNoBrokerIsActive() throws Exception {
		// 両ブローカ（同じIPアドレス・別ポート）とも待機中と答える
		broker1.route("/server_state/get", n -> ok("{\"server_state\":\"1\"}"));
		broker2.route("/server_state/get", n -> ok("{\"server_state\":\"1\"}"));
		// Both brokers answer standby; start must fail within 10 seconds instead of waiting for an
		// active broker.
		assertTimeoutPreemptively(Duration.ofSeconds(10),
				() -> assertThrows(CanNotContinueException.class, () -> start("600000", "600000")));
	}
}
