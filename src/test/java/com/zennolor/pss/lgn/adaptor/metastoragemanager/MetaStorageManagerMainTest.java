/*
 * Runs MetaStorageManagerMain as a separate process through MsmProcess. It checks the attribute
 * search, session cancel and busy answers, the EXT02 and SRH01 pools the server hosts, and how it
 * answers malformed HTTP and bad JSON. start() seeds cameras 9101 to 9103, six detailed rows and
 * 130 bare rows for camera C, and one human row, then launches the server. stop() closes the
 * server and checks that the shutdown hook logged. The tests only read the shared data, except the
 * cancel test, which holds a table lock in its own transaction until it rolls back.
 */
package com.zennolor.pss.lgn.adaptor.metastoragemanager;

import static com.zennolor.test.TestSupport.await;
import static com.zennolor.test.TestSupport.column;
import static com.zennolor.test.TestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zennolor.pss.tcpip.http.HttpResponse;
import com.zennolor.test.TestSupport;

import java.sql.Connection;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * MetaStorageManagerMain が起動したサーバへの属性検索・キャンセル、同じプロセスの EXT02・SRH01、電文の規則
 */
class MetaStorageManagerMainTest {

	/** 昨日（UTC）: EXT02 の保持期間内 */
	private static final LocalDate DAY = LocalDate.now(ZoneOffset.UTC).minusDays(1);
	private static final String D = DAY.format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
	/**
	 * Unterminated JSON naming camera A; each request appends its fields and the closing brace.
	 */
	private static final String CAMERAS = "{\"sect_camera\":[{\"guid\":\"MSM-CAM-A\"}]";
	private static MsmProcess msm;

	@BeforeAll
	static void start() throws Exception {
		// Camera A (9101) has five rows, detect_ids 11..15, with sex 0 only on 13. Camera B has a
		// single row with a null uri, and camera C gets 230-101+1 = 130 rows from generate_series.
		sql("DELETE FROM camera WHERE camera_id IN (9101, 9102, 9103)", "DELETE FROM face_md_data_related_info WHERE camera_no IN (9101, 9102, 9103)",
				"DELETE FROM mddb_info", "DELETE FROM human",
				"DELETE FROM parameter_info WHERE key1 IN ('img_save_path', 'msm_search')",
				"INSERT INTO parameter_info(use_class,key1,key2,value) VALUES (1,'img_save_path','URI','http://srv/ASF900')"
						+ MsmProcess.EXT02_ROWS,
				"INSERT INTO camera(camera_id, guid) VALUES (9101, 'MSM-CAM-A'), (9102, 'MSM-CAM-B'), (9103, 'MSM-CAM-C')",
				"SELECT add_daily_partition('face_md_data_related_info', '" + DAY + "')",
				"INSERT INTO face_md_data_related_info(object_id, scene_id, detect_id, camera_no, date_ge, age, sex, race, uri,"
						+ " face_frame_rect, mddb_instance_id) VALUES"
						+ " (1, 1, 11, 9101, '" + DAY + " 10:00:00', 30, 1, 2, 'C:\\img\\a1.jpg', '10,20,30,40', 1),"
						+ " (2, 2, 12, 9101, '" + DAY + " 11:00:00', 31, 1, 2, 'C:\\img\\a2.jpg', '10,20,30,40', 1),"
						+ " (3, 3, 13, 9101, '" + DAY + " 12:00:00', 32, 0, 2, 'C:\\img\\a3.jpg', null, 1),"
						+ " (4, 4, 14, 9101, '" + DAY + " 13:00:00', 33, 1, 2, 'C:\\img\\a4.jpg', '1,2,3,4', 1),"
						+ " (5, 5, 15, 9101, '" + DAY + " 23:30:00', 34, 1, 2, 'C:\\img\\a5.jpg', null, 1),"
						+ " (6, 6, 16, 9102, '" + DAY + " 12:30:00', 35, 1, 2, null, null, 1)",
				"INSERT INTO face_md_data_related_info(object_id, camera_no, date_ge, uri) SELECT g, 9103, '" + DAY + " 10:00:00', 'c.jpg'"
						+ " FROM generate_series(101, 230) g",
				"INSERT INTO human(camera_id,date_ge,date_le,uri,retry_count) VALUES (9101,'" + DAY + " 00:00:00','" + DAY + " 00:00:00','h.jpg',0)");
		msm = new MsmProcess("msm-main-test");
	}

	@AfterAll
	static void stop() throws Exception {
		msm.close();
		// Log code 0088 must appear after close(), because the termination request runs the
		// server's shutdown hook.
		assertTrue(msm.logged("0088 "), "the server was closed by the shutdown hook");
		sql("DELETE FROM face_md_data_related_info WHERE camera_no IN (9101, 9102, 9103)", "DELETE FROM camera WHERE camera_id IN (9101, 9102, 9103)",
				"DELETE FROM human");
	}

	private static JsonNode json(HttpResponse response) throws Exception {
		return new ObjectMapper().readTree((String) response.getBody().getContent());
	}

	@Test
	void attributeSearchByDateAnswersTheCameraRowsNewestFirstFromTheOffset() throws Exception {
		// page acts as a row offset. Sex 1 within 09:00..20:00 matches 10:00, 11:00 and 13:00
		// (three rows), newest first; skipping 1 leaves two rows, starting at 11:00.
		HttpResponse response = msm.post("AttributeInfoDatetimeSearchEvent", "1001", CAMERAS
				+ ",\"start_date\":\"" + D + " 09:00:00\",\"end_date\":\"" + D + " 20:00:00\",\"sex\":1,\"page\":1}");
		assertEquals(200, response.getStatusCode());
		assertEquals("0", response.getHeader().getHeaderValue("X-Status"));
		assertEquals("1001", response.getHeader().getHeaderValue("X-Mddb-Session-Id"));
		JsonNode body = json(response);
		assertEquals(3, body.get("data_count").asInt());
		assertEquals(1, body.get("page_num").asInt());
		assertEquals("2", body.get("page_data_no").asText());
		JsonNode first = body.get("sect_result").get(0);
		assertEquals("MSM-CAM-A", first.get("guid").asText());
		assertEquals(D + " 11:00:00", first.get("shot_date").asText());
		assertEquals("http://srv/ASF900/img/a2.jpg", first.get("thumbnail_img_binary").asText());
		// An attribute-only search has no score, so it answers "-".
		assertEquals("-", first.get("degree_of_similarity").asText());
		// face_x is the first number of face_frame_rect '10,20,30,40'.
		assertEquals("10", first.get("face_x").asText());
		assertEquals(D + " 10:00:00", body.get("sect_result").get(1).get("shot_date").asText());
	}

	@Test
	void dataCountIsTheNumberOfAllMatchingRowsBeyondTheFirstPage() throws Exception {
		JsonNode body = json(msm.post("AttributeInfoDatetimeSearchEvent", "1001", "{\"sect_camera\":[{\"guid\":\"MSM-CAM-C\"}],\"page\":100}"));
		// Offset 100 of 130 rows leaves 30 on the page, while data_count still counts all 130.
		assertEquals(130, body.get("data_count").asInt());
		assertEquals("30", body.get("page_data_no").asText());
	}

	@Test
	void cancelEndsTheSessionsRunningSearchAndAnotherSearchMeanwhileIsBusy() throws Exception {
		try (Connection con = TestSupport.connect(); Statement st = con.createStatement()) {
			// With autocommit off, the ACCESS EXCLUSIVE lock is held until rollback, so the
			// server's search for session 2002 blocks on it.
			con.setAutoCommit(false);
			st.execute("LOCK TABLE face_md_data_related_info IN ACCESS EXCLUSIVE MODE");
			CompletableFuture<HttpResponse> search = CompletableFuture.supplyAsync(() -> {
				try {
					return msm.post("AttributeInfoDatetimeSearchEvent", "2002", CAMERAS + ",\"page\":0}");
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
			// Waits up to 10 s until some backend waits on a lock, which shows the search has
			// reached the database.
			assertTrue(await(() -> {
				try {
					return !column("SELECT pid FROM pg_stat_activity WHERE wait_event_type = 'Lock'").isEmpty();
				} catch (Exception e) {
					return false;
				}
			}, 10000));

			// While session 2002 runs, another session (3003) gets X-Status -9.
			HttpResponse busy = msm.post("AttributeInfoDatetimeSearchEvent", "3003", CAMERAS + ",\"page\":0}");
			assertEquals("-9", busy.getHeader().getHeaderValue("X-Status"));

			// The cancel names the session through X-Mddb-Session-Id; the cancelled search still
			// answers 200 with status 0 and an empty body.
			HttpResponse cancel = msm.post("CancelEvent", "2002", "{}");
			assertEquals(200, cancel.getStatusCode());
			assertEquals("0", cancel.getHeader().getHeaderValue("X-Status"));
			HttpResponse cancelled = search.get();
			assertEquals(200, cancelled.getStatusCode());
			assertEquals("0", cancelled.getHeader().getHeaderValue("X-Status"));
			assertEquals("", cancelled.getBody().getContent());
			// Rolling back releases the lock before the repeat search.
			con.rollback();
		}
		HttpResponse again = msm.post("AttributeInfoDatetimeSearchEvent", "2002", CAMERAS + ",\"page\":0}");
		// The repeat for session 2002 succeeds and counts all five camera A rows.
		assertEquals(5, json(again).get("data_count").asInt());
	}

	@Test
	void theSrh01AndExt02PoolsRunInTheServersProcess() throws Exception {
		// Waits up to 15 s for the log line that reports a count of 1; start() put a single row
		// into human.
		assertTrue(await(() -> msm.logged("0080 登録ワークの件数 1"), 15000));
	}

	@Test
	void aRequestThatBreaksTheProtocolGetsTheStatusTheReceiveTaskGives() throws Exception {
		String path = MsmProcess.EVENT + "AttributeInfoDatetimeSearchEvent";
		// Each raw request breaks one rule. Expected codes: GET gives 501, HTTP/1.0 gives 505, an
		// unknown version gives 400, no Content-Length gives 411, chunked encoding gives 501, no
		// headers give 400, and Content-Length without Host or session id gives 500.
		assertEquals(501, msm.send("GET " + path + " HTTP/1.1\r\nHost: msm\r\n\r\n").getStatusCode());
		assertEquals(505, msm.send("POST " + path + " HTTP/1.0\r\nContent-Length: 2\r\n\r\n{}").getStatusCode());
		assertEquals(400, msm.send("POST " + path + " HTTP/9.9\r\nContent-Length: 2\r\n\r\n{}").getStatusCode());
		assertEquals(411, msm.send("POST " + path + " HTTP/1.1\r\nHost: msm\r\n\r\n").getStatusCode());
		assertEquals(501, msm.send("POST " + path + " HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n2\r\n{}\r\n0\r\n\r\n").getStatusCode());
		assertEquals(400, msm.send("POST " + path + " HTTP/1.1\r\n\r\n").getStatusCode());
		assertEquals(500, msm.send("POST " + path + " HTTP/1.1\r\nContent-Length: 2\r\n\r\n{}").getStatusCode());
		assertEquals(500, msm.post("NoSuchEvent", "4004", "{}").getStatusCode());
		// ヘッダの後に届いたボディも読む
		String body = CAMERAS + ",\"page\":0," + "\"x\":\"" + "x".repeat(9000) + "\"}";
		// Sent in two parts 200 ms apart: first the headers, then the body of more than 9000
		// characters.
		HttpResponse late = msm.send("POST " + path + " HTTP/1.1\r\nX-Mddb-Session-Id: 4004\r\nContent-Length: " + body.length() + "\r\n\r\n", body);
		assertEquals("0", late.getHeader().getHeaderValue("X-Status"));
		// 2回に分かれて届いたヘッダも終端まで読む
		HttpResponse split = msm.send("POST " + path + " HTTP/1.1\r\nX-Mddb-Session-Id: 4004\r\n", "Content-Length: " + body.length() + "\r\n\r\n" + body);
		assertEquals("0", split.getHeader().getHeaderValue("X-Status"));
		// 想定外の例外で終わったイベント（サムネイルの uri がない行）にも応答が返る
		HttpResponse failed = msm.post("AttributeInfoDatetimeSearchEvent", "4004", "{\"sect_camera\":[{\"guid\":\"MSM-CAM-B\"}],\"page\":0}");
		assertEquals(500, failed.getStatusCode());
		assertEquals("-1", failed.getHeader().getHeaderValue("X-Status"));
	}

	@Test
	void badJsonAndUnknownCamerasAnswerNgWithTheirErrorCode() throws Exception {
		// Truncated JSON answers HTTP 200 with X-Status -1 and error code 1; an unknown guid gives
		// error code 2.
		HttpResponse badJson = msm.post("AttributeInfoDatetimeSearchEvent", "5005", "{\"page\":");
		assertEquals(200, badJson.getStatusCode());
		assertEquals("-1", badJson.getHeader().getHeaderValue("X-Status"));
		assertEquals("1", badJson.getHeader().getHeaderValue("X-Error-code"));
		HttpResponse unknownCamera = msm.post("AttributeInfoDatetimeSearchEvent", "5005",
				"{\"sect_camera\":[{\"guid\":\"NO-SUCH\"}],\"page\":0}");
		assertEquals("-1", unknownCamera.getHeader().getHeaderValue("X-Status"));
		assertEquals("2", unknownCamera.getHeader().getHeaderValue("X-Error-code"));
	}
}
