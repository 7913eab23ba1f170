/*
 * Runs each ext01 monitor end to end against Redis, the database and image files prepared through
 * Ext01Fixture, then checks what the job left behind in Redis hashes and lists, table rows, files
 * and log lines. Each test opens its own fixture with try-with-resources, seeds data, starts one
 * or more monitors with f.start, and polls with await until the expected state appears or the
 * timeout passes. The static helpers send, work, tmprcv, reserve, rows and unregistDetectionPool
 * are also used by Ext01RulesTest, so changing their output changes both test classes.
 */
package com.zennolor.psn.ffss.ext01.core;

import static com.zennolor.psn.ffss.ext01.core.Ext01Fixture.CAM;
import static com.zennolor.psn.ffss.ext01.core.Ext01Fixture.CAMERA_DIR;
import static com.zennolor.psn.ffss.ext01.core.Ext01Fixture.DB;
import static com.zennolor.psn.ffss.ext01.core.Ext01Fixture.GUID;
import static com.zennolor.psn.ffss.ext01.core.Ext01Fixture.HISTORY_DIR;
import static com.zennolor.psn.ffss.ext01.core.Ext01Fixture.RCV_DB;
import static com.zennolor.psn.ffss.ext01.core.Ext01Fixture.ROOT;
import static com.zennolor.psn.ffss.ext01.core.Ext01Fixture.face;
import static com.zennolor.psn.ffss.ext01.core.Ext01Fixture.negative;
import static com.zennolor.psn.ffss.ext01.core.Ext01Fixture.matchingInfo;
import static com.zennolor.psn.ffss.ext01.core.Ext01Fixture.processKey;
import static com.zennolor.test.TestSupport.await;
import static com.zennolor.test.TestSupport.column;
import static com.zennolor.test.TestSupport.read;
import static com.zennolor.test.TestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zennolor.psn.ffss.jni.JNIResults;
import com.zennolor.psn.ffss.jni.batch.FaceFeature;
import com.zennolor.psn.ffss.jni.batch.FaceVerifier;
import com.zennolor.psn.ffss.jni.batch.FaceVerifyResult;
import com.zennolor.test.TestSupport;
import com.zennolor.test.TestSupport.LogCapture;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * ext01 の各ジョブ: 受信データ・DB・画像を用意し、プールが組み立てるモニタ→タスク→コマンドで処理させて結果を見る
 */
class Ext01JobsTest {

	/**
	 * Capture start time shared by every track. Its digits without separators, 20240501100000000,
	 * are the first part of the check keys and reservation keys asserted below.
	 */
	static final String START = "2024-05-01 10:00:00.000";

	/**
	 * Builds a send time that is ms after START. For example, send(200) gives "2024-05-01
	 * 10:00:00.200" and send(1400) gives "10:00:01.400". Seconds take a single digit, so only 0 to
	 * 9999 ms give a well-formed time.
	 */
	static String send(int ms) {
		return String.format("2024-05-01 10:00:0%d.%03d", ms / 1000, ms % 1000);
	}

	/**
	 * Three faces go through feature generation. Only the first, with human count id 11, reaches
	 * the matching info threshold and gets a reservation, while the other two are just written to
	 * the receive database.
	 */
	@Test
	void featuresAndRtAlarmMatching() throws Exception {
		try (Ext01Fixture f = new Ext01Fixture()) {
			matchingInfo(801, 1, 900, face(ROOT.resolve("registered/p0.jpg"), 0, 0), "L1");
			String a = f.receive(11, START, send(200), 1, face(CAMERA_DIR.resolve("j1/a.jpg"), 0, 2), "11000000");
			String b = f.receive(12, START, send(400), 2, face(CAMERA_DIR.resolve("j1/b.jpg"), 3, 0), "21000000");
			// 暗号化されたサムネイル（is_required_to_decrypt=1）は復号してから特徴量を作る
			Path encrypted = face(CAMERA_DIR.resolve("j1/c.jpg"), 4, 0);
			// Encrypts the thumbnail in place with Blowfish/ECB, so the job can only build a
			// feature if it honours the is_required_to_decrypt flag set on this face's receive
			// hash.
			Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("ext01-thumbnail-key".getBytes(StandardCharsets.UTF_8), "Blowfish"));
			Files.write(encrypted, cipher.doFinal(Files.readAllBytes(encrypted)));
			String c = f.receive(13, START, send(600), 3, encrypted, "21000000");
			f.redis.hset("rcvdat:" + c, "is_required_to_decrypt", "1");

			f.start(new Ext01FaceFeatureGenerateMonitor());
			// All three receive ids must reach the tmprcv2 list before the checks run, otherwise
			// they would race the monitor.
			assertTrue(await(() -> f.list(RCV_DB, "tmprcv2").containsAll(List.of(a, b, c)), 15000));

			Map<String, String> reserve = f.hash(DB, processKey(11, START, send(200), 1));
			assertEquals("1", reserve.get("user_id"));
			assertEquals("801", reserve.get("rt_alarm_matching_info_id"));
			assertEquals("0.98", reserve.get("degree_of_similarity"));
			assertEquals("2024-05-01 10:00:01.000", reserve.get("event_timestamp"));
			// The check key is START without separators, the camera and the human count id:
			// "20240501100000000", CAM and "11".
			assertEquals("20240501100000000:" + CAM + ":11", reserve.get("check_key"));
			// Exactly one entry in reserve and in tmprcv shows that the faces with human count ids
			// 12 and 13 raised no alarm.
			assertEquals(List.of(processKey(11, START, send(200), 1)), f.list(DB, "reserve"));
			assertEquals(List.of("tmprcv:" + processKey(11, START, send(200), 1)), f.list(DB, "tmprcv"));
			assertEquals("2", f.hash(DB, "ext01_face_feature_generate").get("status"));
			assertEquals("1", f.hash(RCV_DB, "rcvdat2:" + a).get("is_alarm"));
			assertEquals("0", f.hash(RCV_DB, "rcvdat2:" + b).get("is_alarm"));
			// The stored feature is a long string, so a length over 600 shows a real feature was
			// written and not an empty value.
			assertTrue(f.hash(RCV_DB, "rcvdat2:" + b).get("fv").length() > 600);
			// The thumbnail must decode as an image again after the job has run.
			assertNotNull(ImageIO.read(encrypted.toFile()));
			assertEquals("0", f.hash(RCV_DB, "rcvdat2:" + c).get("face_judgment"));
		}
	}

	/** 5枚で判定（下限2枚）、2秒で追跡終了の未登録検知のプール */
	static Ext01ThreadPool unregistDetectionPool() throws Exception {
		// Properties are given as name/value pairs: 5 thumbnails for a decision, a lower limit of
		// 2, and a track that ends after 2 seconds without frames.
		return Ext01Fixture.pool("unregistDetectionThumbnailCntValue", "5", "unregistDetectionThumbnailLowCntValue", "2",
				"unregistDetectionTrackEndTime", "2");
	}

	@Test
	void unregisteredPersonRaisesAReservationWhenTheTrackEnds() throws Exception {
		try (Ext01Fixture f = new Ext01Fixture(); LogCapture log = new LogCapture()) {
			sql("INSERT INTO area_info(area_id, area_name, detect_status) VALUES (7, 'gate', '0')");
			matchingInfo(811, 1, 990, face(ROOT.resolve("registered/p0.jpg"), 0, 0), "L1");
			// 登録顔との点数が 500 未満の別人も追跡する
			f.receive(31, START, send(200), 1, negative(face(CAMERA_DIR.resolve("j2/a.jpg"), 3, 0)), "21000000");
			f.receive(31, START, send(400), 2, negative(face(CAMERA_DIR.resolve("j2/b.jpg"), 3, 2)), "21000000");
			f.start(unregistDetectionPool(), new Ex01UnregistDetectionMonitor());

			// The send log line is awaited first. The track-end line must already be there,
			// because the reservation is only made once the track ends.
			assertTrue(await(() -> log.lines.stream().anyMatch(l -> l.contains("ALARM SEND COMPLETE")), 15000));
			assertTrue(log.lines.stream().anyMatch(l -> l.contains("ID:31 TRACK_END")));
			List<String> reserved = f.list(DB, "reserve");
			assertEquals(1, reserved.size());
			Map<String, String> reserve = f.hash(DB, reserved.get(0));
			assertEquals("1", reserve.get("detect_status"));
			assertEquals("/img/unregist_person.jpg", reserve.get("registed_img_path"));
			assertEquals("811", reserve.get("rt_alarm_matching_info_id"));
			// Deleting the track comes after the alarm, so it gets its own shorter wait.
			assertTrue(await(() -> log.lines.stream().anyMatch(l -> l.contains("ID:31 TRACK DEL")), 5000));
		}
	}

	@Test
	void maskDetectionFillsTheWorkTableAndDropsNonFaces() throws Exception {
		try (Ext01Fixture f = new Ext01Fixture()) {
			Path faceImage = face(CAMERA_DIR.resolve("j3/a.jpg"), 1, 0);
			Path noFace = face(CAMERA_DIR.resolve("j3/b.jpg"), -1, 0);
			String a = f.receive(41, START, send(200), 1, faceImage, "11000000");
			String b = f.receive(42, START, send(400), 2, noFace, "11000000");
			f.start(new Ext01FaceFeatureGenerateMonitor(), new Ext01FaceMaskDetectMonitor());

			// The no-face file being gone and both receive hashes of the face being empty mark
			// that both monitors have finished.
			assertTrue(await(() -> !Files.exists(noFace) && f.hash(RCV_DB, "rcvdat:" + a).isEmpty()
					&& f.hash(RCV_DB, "rcvdat2:" + a).isEmpty(), 15000));
			assertEquals(List.of(faceImage + " 41 26 1 0 11000000"), column("SELECT uri || ' ' || human_count_id || ' '"
					+ " || age || ' ' || sex || ' ' || is_mask_face || ' ' || bs_send_premise FROM face_regist_work"));
			assertTrue(f.hash(RCV_DB, "rcvdat:" + b).isEmpty() && f.hash(RCV_DB, "rcvdat2:" + b).isEmpty());
			// date_ge is the send time of send(200). The database prints 10:00:00.200 as
			// 10:00:00.2, so the expected string has no trailing zeros.
			assertEquals(List.of("2024-05-01 10:00:00.2 90 50 140 140"), column("SELECT date_ge || ' ' || bs_thumbnail_frame_info_x"
					+ " || ' ' || bs_thumbnail_frame_info_y || ' ' || bs_thumbnail_frame_info_w || ' ' || bs_thumbnail_frame_info_h"
					+ " FROM face_regist_work"));
		}
	}

	/** 登録ワーク1行（年齢・性別・両目の検出スコアを指定） */
	static String work(int hc, String uri, int n, int age, int sex, int eyeScore) {
		// One face_regist_work row for track hc. Frame n is sent at 200*n ms, so n = 3 gives
		// date_ge and date_le of 10:00:00.600. area_id is hc, content_number and bs_chase_time are
		// n, the right-eye score comes from eyeScore and the left-eye score is fixed at 50.
		return "INSERT INTO face_regist_work(camera_id, date_ge, date_le, uri, fv, age, sex, race, right_eye_detection_score,"
				+ " left_eye_detection_score, human_count_id, start_time, face_frame_rect, bs_chase_time, create_datetime, area_id,"
				+ " content_number, is_mask_face, is_alarm, is_position_center, between_eye_pixel, face_direct) VALUES (" + CAM
				+ ", '" + send(200 * n) + "', '" + send(200 * n) + "', '" + uri + "', 'AAAA', " + age + ", " + sex + ", 1, "
				+ eyeScore + ", 50, " + hc + ", '" + START + "', '1,2,3,4', " + n + ", now(), " + hc + ", " + n + ", 0, 0, 1, 40, 0)";
	}

	/** 登録モニタが読む tmprcv（ZSET）の1件 */
	static void tmprcv(Ext01Fixture f, int hc, int n) {
		// The process key uses the same send time and content number as work(hc, ..., n, ...), so
		// the entry points at those work rows.
		String pk = processKey(hc, START, send(200 * n), n);
		// The fixture connection may be left on another database by earlier calls, so it is
		// selected before writing.
		f.redis.select(DB);
		f.redis.zadd("tmprcv", System.currentTimeMillis() / 1000, "tmprcv:" + pk);
		// This map has exactly ten pairs, the most Map.of accepts. One more field would need
		// Map.ofEntries, as reserve() uses.
		f.redis.hset("tmprcv:" + pk, Map.of("start_time", START, "content_number", Integer.toString(n), "send_time",
				send(200 * n), "human_count_id", Integer.toString(hc), "create_datetime", START, "kbn", "0", "camera_id", CAM,
				"area_id", Integer.toString(hc), "bs_chase_time", Integer.toString(n), "process_key", pk));
	}

	@Test
	void finishedTracksBecomeHumanRowsWithAveragedAgeAndSex() throws Exception {
		try (Ext01Fixture f = new Ext01Fixture()) {
			sql(work(51, "/w/a.jpg", 1, 30, 0, 50), work(51, "/w/b.jpg", 2, 31, 1, 50), work(51, "/w/c.jpg", 3, 60, 0, 5));
			tmprcv(f, 51, 1);
			// ext04 の受信データ（rcvdat:）が残っているトラックはまだ登録しない
			String pending = "rcvdat:" + f.receive(51, START, send(800), 4, Path.of("/w/d.jpg"), "21000000");
			f.start(Ext01Fixture.pool("faceFeatureRegistExecutionIntervalMills", "300"), new Ext01FaceFeatureRegistrationMonitor());
			// At a 300 ms interval this leaves time for several runs, so an empty human table
			// shows that the pending rcvdat hash really holds the track back.
			Thread.sleep(1500);
			assertEquals(List.of("0"), column("SELECT count(*) FROM human"));
			f.redis.select(RCV_DB);
			f.redis.del(pending);

			assertTrue(await(() -> rows("SELECT count(*) FROM human").equals(List.of("3")), 10000));
			// 両目の検出スコアが閾値（10）以上の顔だけで平均: 年齢 30.5→31、性別 0.5→1
			assertEquals(List.of("/w/a.jpg 31 1 2024-05-01 10:00:00.2", "/w/b.jpg 31 1 2024-05-01 10:00:00.4",
					"/w/c.jpg 31 1 2024-05-01 10:00:00.6"), column("SELECT uri || ' ' || age || ' ' || sex || ' ' || date_ge"
							+ " FROM human ORDER BY uri"));
			// One statistics detail row per track, carrying the averaged sex and age.
			assertEquals(List.of(CAM + " 1 31"), column("SELECT camera_id || ' ' || sex || ' ' || age FROM"
					+ " age_and_sex_statistical_info_detail"));
			assertEquals(List.of("0"), column("SELECT count(*) FROM face_regist_work"));
			// Registered tracks are removed from the tmprcv sorted set. Members are matched on the
			// camera prefix because their full keys are not kept here.
			assertTrue(await(() -> f.list(DB, "tmprcv").stream().noneMatch(m -> m.contains(CAM + "_")), 5000));
		}
	}

	@Test
	void registersEveryWaitingTrackInOneRunWithOneRowPerTask() throws Exception {
		try (Ext01Fixture f = new Ext01Fixture()) {
			sql(work(52, "/w/a.jpg", 1, 30, 0, 50), work(53, "/w/b.jpg", 1, 40, 1, 50));
			tmprcv(f, 52, 1);
			tmprcv(f, 53, 1);
			// タスク1件あたり1行: 2件目も別のタスクで同じ回に登録する
			f.start(Ext01Fixture.pool("faceFeatureRegistExecutionIntervalMills", "300", "faceFeatureRegistTheNumberOfPerTask", "1"),
					new Ext01FaceFeatureRegistrationMonitor());
			assertTrue(await(() -> rows("SELECT count(*) FROM human").equals(List.of("2")), 5000));
		}
	}

	/**
	 * Turns column's checked exception into an unchecked one so the query can sit inside an await
	 * predicate.
	 */
	static List<String> rows(String query) {
		try {
			return column(query);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	void rtAlarmFaceListFollowsTheMatchingInfo() throws Exception {
		try (Ext01Fixture f = new Ext01Fixture()) {
			Path p0 = face(ROOT.resolve("registered/p0.jpg"), 0, 0);
			Path p1 = face(ROOT.resolve("registered/p1.jpg"), 1, 0);
			matchingInfo(801, 1, 900, p0, "L1");
			f.start(Ext01Fixture.pool("rTAlarmFaceRegistExecutionIntervalMills", "300"), new Ext01RTAlarmMonitor());
			matchingInfo(802, 2, 880, p1, "L1");
			sql("DELETE FROM rt_alarm_matching_info WHERE rt_alarm_matching_info_id = 801");

			// bef_rt_alarm_info in the shared context shows which matching rows the last refresh
			// loaded.
			assertTrue(await(() -> ids(f).equals(List.of("802")), 10000));
			assertEquals(Map.of("2", "880"), f.ctx.get("threshold_per_person"));
			FaceVerifier verifier = (FaceVerifier) f.ctx.get("key_face_feature_core");
			// Both registered images are used as probes against the verifier that the monitor left
			// in the context. p1 must match user 2 with a score of 1000, and p0 must no longer
			// match user 1.
			List<Map<String, String>> probes = List.of(Map.of("thumbnail_file_path", p0.toString(), "bs_frame", "100,60,120,120"),
					Map.of("thumbnail_file_path", p1.toString(), "bs_frame", "100,60,120,120"));
			JNIResults<Map<String, FaceFeature>> features = verifier.generate(probes);
			Map<String, FaceVerifyResult[]> results = verifier.verify("RT_ALARM", probes, features.getResults()).getResults();
			assertEquals(1000, results.get(p1.toString())[0].getScore());
			assertEquals(2, results.get(p1.toString())[0].getUserID());
			assertTrue(Arrays.stream(results.get(p0.toString())).noneMatch(r -> r.getUserID() == 1));
		}
	}

	@SuppressWarnings("unchecked")
	static List<String> ids(Ext01Fixture f) {
		// The context stores untyped values, so the list is cast here and only its ids are kept.
		return ((List<Map<String, String>>) f.ctx.get("bef_rt_alarm_info")).stream()
				.map(r -> r.get("rt_alarm_matching_info_id")).toList();
	}

	/** notify の予約（reserve）1件 */
	static String reserve(Ext01Fixture f, Path thumbnail, int hc) {
		// Writes one reservation hash in DB under the process key of hc's first frame and adds
		// that key to the reserve sorted set, scored with the current epoch seconds. Fifteen
		// fields are more than Map.of accepts, hence Map.ofEntries.
		String pk = processKey(hc, START, send(200), 1);
		f.redis.select(DB);
		f.redis.hset(pk, Map.ofEntries(Map.entry("camera_id", CAM), Map.entry("guid", GUID), Map.entry("send_time", send(200)),
				Map.entry("human_count_id", Integer.toString(hc)), Map.entry("thumbnail_file_path", thumbnail.toString()),
				Map.entry("event_timestamp", "2024-05-01 10:00:01.000"), Map.entry("degree_of_similarity", "0.98"),
				Map.entry("race", "1"), Map.entry("check_key", "20240501100000000:" + CAM + ":" + hc),
				Map.entry("rt_alarm_matching_info_id", "801"), Map.entry("category", "0"), Map.entry("extension_10", ""),
				Map.entry("registed_img_path", "/img/p0.jpg"), Map.entry("detect_status", "0"),
				Map.entry("face_frame_rect", "90,50,140,140")));
		f.redis.zadd("reserve", System.currentTimeMillis() / 1000, pk);
		return pk;
	}

	@Test
	void reservationsBecomeHistoryAndNotifications() throws Exception {
		// Both lists are filled from server threads and read by the test thread, so they use
		// copy-on-write lists.
		List<String> tcp = new CopyOnWriteArrayList<String>();
		List<String> http = new CopyOnWriteArrayList<String>();
		HttpServer server = TestSupport.httpServer();
		// Records each request as its path, User-Agent and body, then answers 200 with no body.
		server.createContext("/", ex -> {
			http.add(ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("User-Agent") + " "
					+ new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		try (ServerSocket listener = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
				Ext01Fixture f = new Ext01Fixture()) {
			// Accepts a single connection and keeps its first line, or the exception text if
			// reading fails, so a failure shows up in the assertion message.
			Thread accept = new Thread(() -> {
				try (Socket s = listener.accept();
						BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
					tcp.add(in.readLine());
				} catch (Exception e) {
					tcp.add(e.toString());
				}
			});
			accept.start();
			int port = server.getAddress().getPort();
			int closed;
			// The port is bound and then released at once, so destination 4 points to a port where
			// nothing listens.
			try (ServerSocket s = new ServerSocket(0)) {
				closed = s.getLocalPort();
			}
			sql("INSERT INTO notification_destination_info(seq, host, port, rt_alarm_notification_division) VALUES"
					+ " (1, '127.0.0.1', " + listener.getLocalPort() + ", '1'), (2, '127.0.0.1', " + port + ", '0'),"
					+ " (3, '127.0.0.1', " + port + ", '5')",
					// VI 拡張アラーム（区分 6）とメール（mail_enable 99）の通知は名前で起動するプログラム（stubs/bin の代替）へ
					"INSERT INTO notification_destination_info(seq, host, port, rt_alarm_notification_division, vi_enhanced_alarm,"
							+ " vi_enhanced_alarm_port, vi_enhanced_alarm_ssl, vms_user, vms_pw, vms_keyno) VALUES"
							+ " (4, '127.0.0.1', " + closed + ", '6', '1', '8443', '1', 'vms', 'secret', 'k1')",
					"UPDATE camera SET vi_camera_id = 'vi-7', mail_enable = '99', mail_image_sending = '4',"
							+ " dest_mail_address = 'task1,viuser,vipass', alarm_mail_tmplate_path = 'tmpl-1'");
			Path stubLogs = Path.of("work", "stubs");
			// Old stub logs are deleted so the checks below only see output from this run.
			Files.deleteIfExists(stubLogs.resolve("ViAlarmSender.log"));
			Files.deleteIfExists(stubLogs.resolve("InsightAPITaskSender.log"));
			matchingInfo(801, 1, 900, face(ROOT.resolve("registered/p0.jpg"), 0, 0), "L1");
			Path thumbnail = face(CAMERA_DIR.resolve("j6/a.jpg"), 0, 2);
			String pk = reserve(f, thumbnail, 61);
			f.start(new Ext01RTAlarmNotifyMonitor());

			// One TCP message and two HTTP requests are expected. Destinations 2 and 3 share one
			// port and are told apart by their request path.
			assertTrue(await(() -> tcp.size() == 1 && http.size() == 2, 10000));
			String id = column("SELECT rt_alarm_history_id FROM rt_alarm_history").get(0);
			// alarm_id is the history id with ":3" appended, and the thumbnail path now points
			// into HISTORY_DIR, where the file must also exist.
			assertEquals(List.of(id + ":3 " + HISTORY_DIR.resolve("j6/a.jpg") + " 0.98 0"), column("SELECT alarm_id || ' ' ||"
					+ " thumbnail_file_path || ' ' || degree_of_similarity || ' ' || detect_status FROM rt_alarm_history"));
			assertTrue(Files.exists(HISTORY_DIR.resolve("j6/a.jpg")));
			assertTrue(tcp.get(0).contains("\"message\":\"" + GUID + "\"") && tcp.get(0).contains("\"batch_id\":\"ext01\"")
					&& tcp.get(0).contains("\"log_no\":1"), tcp.get(0));
			String plain = http.stream().filter(h -> h.startsWith("/cgi-bin/alarm ")).findFirst().get();
			assertTrue(plain.contains("EXT01-test") && plain.contains("\"guid\":\"" + GUID + "\""), plain);
			String extended = http.stream().filter(h -> h.startsWith("/cgi-bin/alarm_msg ")).findFirst().get();
			assertTrue(extended.contains("\"camera_ip_address\":\"127.0.0.9\"") && extended.contains("\"first_name\":\"name1\"")
					&& extended.contains("\"image_url\":\"http://gcs.example:8081/j6/a.jpg\""), extended);
			// After notifying, the key must be gone from the reserve set and its hash emptied.
			assertFalse(f.list(DB, "reserve").contains(pk));
			assertTrue(await(() -> read(stubLogs.resolve("ViAlarmSender.log")).contains("<vi_camera_id>vi-7</vi_camera_id>")
					&& read(stubLogs.resolve("InsightAPITaskSender.log")).contains("task=task1 user=viuser"), 5000));
			assertTrue(read(stubLogs.resolve("ViAlarmSender.log")).contains("keyno=k1 xml="));
			assertTrue(f.hash(DB, pk).isEmpty());
		} finally {
			// The HTTP server is outside the try-with-resources, so it is stopped here even when
			// the fixture fails to close.
			server.stop(0);
		}
	}

	@Test
	void ageAndSexStatisticsAreAggregatedEachInterval() throws Exception {
		try (Ext01Fixture f = new Ext01Fixture()) {
			sql("INSERT INTO age_and_sex_statistical_info_detail(camera_id, send_time, sex, age) VALUES (" + CAM
					+ ", '2024-05-01 10:10:00', 1, 31), (" + CAM + ", '2024-05-01 10:50:00', 1, 38), (" + CAM
					+ ", '2024-05-01 11:05:00', 0, 52)");
			f.start(new Ext01AgeAndSexStatisticalMonitor());
			assertTrue(await(() -> rows("SELECT count(*) FROM age_and_sex_statistical_info_detail").equals(List.of("0")), 10000));
			assertEquals(List.of("2024-05-01 10:00:00 1 30 2", "2024-05-01 11:00:00 0 50 1"), column("SELECT statistical_datetime"
					+ " || ' ' || sex || ' ' || age || ' ' || data_count FROM age_and_sex_statistical_info ORDER BY 1"));
		}
	}

	@Test
	void cleanupDeletesWhatItsSqlSelects() throws Exception {
		try (Ext01Fixture f = new Ext01Fixture()) {
			String tmp = "INSERT INTO tmp_receive_info(camera_id, send_time, content_number, human_count_id, area_id,"
					+ " invalid_flag, thumbnail_file_path, create_datetime) VALUES (" + CAM + ", '2024-05-01 10:00:00.200', ";
			sql(tmp + "1, 1, 1, '0', '/x/done.jpg', now())", tmp + "2, 2, 2, '0', '/x/old.jpg', now() - interval '30 days')",
					tmp + "3, 3, 3, '0', '/x/fresh.jpg', now())",
					"INSERT INTO human(camera_id, date_ge, date_le, uri) VALUES (" + CAM + ", now(), now(), '/x/done.jpg')",
					work(1, "/x/done.jpg", 1, 30, 0, 50),
					"INSERT INTO rt_process_history_tmp(camera_id, send_time, content_number, human_count_id, area_id) VALUES ("
							+ CAM + ", '2024-05-01 10:00:00.200', 1, 1, 1)");
			f.start(new Ext01RDBDeleteMonitor());
			assertTrue(await(() -> rows("SELECT string_agg(thumbnail_file_path, ',') FROM tmp_receive_info")
					.equals(List.of("/x/fresh.jpg")), 10000));
			assertEquals(List.of("0 0"), column("SELECT (SELECT count(*) FROM face_regist_work) || ' ' ||"
					+ " (SELECT count(*) FROM rt_process_history_tmp)"));
		}
	}
}
