/*
 * Checks the rules the ext01 jobs depend on, one rule per test: per-person thresholds after the
 * camera adjustment, deduplication by check key, track end and the lower thumbnail count, age and
 * sex without averaging, thumbnails without a feature, an alarm retried after a failed cache
 * write, and a standby node. It uses the same fixture and shared helpers as Ext01JobsTest,
 * starting one monitor per test and waiting on Redis, table or log state.
 */
package com.zennolor.psn.ffss.ext01.core;

import static com.zennolor.psn.ffss.ext01.core.Ext01Fixture.CAM;
import static com.zennolor.psn.ffss.ext01.core.Ext01Fixture.CAMERA_DIR;
import static com.zennolor.psn.ffss.ext01.core.Ext01Fixture.DB;
import static com.zennolor.psn.ffss.ext01.core.Ext01Fixture.RCV_DB;
import static com.zennolor.psn.ffss.ext01.core.Ext01Fixture.ROOT;
import static com.zennolor.psn.ffss.ext01.core.Ext01Fixture.face;
import static com.zennolor.psn.ffss.ext01.core.Ext01Fixture.matchingInfo;
import static com.zennolor.psn.ffss.ext01.core.Ext01Fixture.negative;
import static com.zennolor.psn.ffss.ext01.core.Ext01Fixture.processKey;
import static com.zennolor.psn.ffss.ext01.core.Ext01JobsTest.START;
import static com.zennolor.psn.ffss.ext01.core.Ext01JobsTest.rows;
import static com.zennolor.psn.ffss.ext01.core.Ext01JobsTest.send;
import static com.zennolor.psn.ffss.ext01.core.Ext01JobsTest.unregistDetectionPool;
import static com.zennolor.psn.ffss.ext01.core.Ext01JobsTest.work;
import static com.zennolor.test.TestSupport.await;
import static com.zennolor.test.TestSupport.column;
import static com.zennolor.test.TestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zennolor.test.TestSupport.LogCapture;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * ジョブが拠る規則: 人物ごとの閾値、発報済みの判定、トラックの終了、年齢・性別の平均、特徴量のないサムネイル、待機系
 */
class Ext01RulesTest {

	@Test
	void thresholdIsPerPersonAfterTheCameraAdjustment() throws Exception {
		try (Ext01Fixture f = new Ext01Fixture()) {
			Path registered = face(ROOT.resolve("registered/p0.jpg"), 0, 0);
			matchingInfo(801, 1, 950, registered, "L1");
			matchingInfo(802, 2, 1001, registered, "L2");
			f.receive(11, START, send(200), 1, face(CAMERA_DIR.resolve("r1/a.jpg"), 0, 2), "21000000");
			String adjusted = f.receive(12, START, send(400), 2, face(CAMERA_DIR.resolve("r1/b.jpg"), 0, 2), "21000000");
			// The adjustment is written on the receive hash of the second face only, so the two
			// faces differ in nothing but the threshold used.
			f.redis.hset("rcvdat:" + adjusted, "adjust_threshold", "40");
			f.start(new Ext01FaceFeatureGenerateMonitor());

			// スコア 979: 閾値 950 の人物 1 は発報、1001 の人物 2 は発報しない。カメラの補正 40 を引くと 939 で発報しない
			assertTrue(await(() -> f.list(RCV_DB, "tmprcv2").contains(adjusted), 15000));
			// Only the unadjusted face is reserved, and it is matched to user 1.
			assertEquals(List.of(processKey(11, START, send(200), 1)), f.list(DB, "reserve"));
			assertEquals("1", f.hash(DB, processKey(11, START, send(200), 1)).get("user_id"));
		}
	}

	@Test
	void alreadyAlarmedFacesAreNotReservedAgain() throws Exception {
		try (Ext01Fixture f = new Ext01Fixture()) {
			matchingInfo(801, 1, 900, face(ROOT.resolve("registered/p0.jpg"), 0, 0), "L1");
			// 同じ照合リスト・チェックキー（撮像開始日時:カメラ:人物）の履歴があれば発報済み
			sql("INSERT INTO rt_alarm_history(rt_alarm_matching_info_id, camera_id, check_key) VALUES (801, " + CAM
					+ ", '20240501100000000:" + CAM + ":21')");
			f.receive(21, START, send(200), 1, face(CAMERA_DIR.resolve("r2/a.jpg"), 0, 2), "21000000");
			// 同じトラックの2枚は同じチェックキー: 1回の処理で1件だけ
			f.receive(22, START, send(400), 2, face(CAMERA_DIR.resolve("r2/b.jpg"), 0, 2), "21000000");
			String last = f.receive(22, START, send(600), 3, face(CAMERA_DIR.resolve("r2/c.jpg"), 0, 1), "21000000");
			f.start(new Ext01FaceFeatureGenerateMonitor());

			// The last frame of track 22 reaching tmprcv2 means every frame has been processed.
			assertTrue(await(() -> f.list(RCV_DB, "tmprcv2").contains(last), 15000));
			List<String> reserved = f.list(DB, "reserve");
			assertEquals(1, reserved.size(), reserved.toString());
			// Reservation keys start with the camera, START without separators and the human count
			// id, so the prefix shows it is track 22's.
			assertTrue(reserved.get(0).startsWith(CAM + "_20240501100000000_22_"), reserved.toString());
		}
	}

	@Test
	void aTrackEndsOnTheFinalFrameAndNeedsTheLowerThumbnailCount() throws Exception {
		try (Ext01Fixture f = new Ext01Fixture(); LogCapture log = new LogCapture()) {
			sql("INSERT INTO area_info(area_id, area_name, detect_status) VALUES (7, 'gate', '0')");
			matchingInfo(811, 1, 990, face(ROOT.resolve("registered/p0.jpg"), 0, 0), "L1");
			// 送信前提 11000000（追跡完了）のフレームでトラックはすぐ終わる。サムネイルが下限（2）未満なので発報しない
			f.receive(32, START, send(200), 1, face(CAMERA_DIR.resolve("r3/a.jpg"), 3, 0), "11000000");
			// With a 60-second end time the timer can't end the track inside the wait, so the
			// track end must come from the final-frame flag.
			f.start(Ext01Fixture.pool("unregistDetectionThumbnailLowCntValue", "2", "unregistDetectionTrackEndTime", "60"),
					new Ex01UnregistDetectionMonitor());

			assertTrue(await(() -> log.lines.stream().anyMatch(l -> l.contains("ID:32 TRACK DEL")), 15000));
			assertTrue(log.lines.stream().anyMatch(l -> l.contains("ID:32 サムネイル格納数下限未満")));
			assertTrue(f.list(DB, "reserve").isEmpty());
		}
	}

	@Test
	void withoutAveragingEachFaceKeepsItsOwnAgeAndSex() throws Exception {
		try (Ext01Fixture f = new Ext01Fixture()) {
			// Face b has age and sex -1. With averaging off, both faces keep their own values, and
			// the work rows are aged one hour before the monitor starts.
			sql(work(52, "/w/a.jpg", 1, 30, 0, 50), work(52, "/w/b.jpg", 2, -1, -1, 50),
					"UPDATE face_regist_work SET create_datetime = now() - interval '1 hour'");
			// Redis の予約がなくても、受信が途絶えたワーク（EXT01061）は登録する
			f.start(Ext01Fixture.pool("averageProcessMode", "1", "faceFeatureRegistExecutionIntervalMills", "300"),
					new Ext01FaceFeatureRegistrationMonitor());

			assertTrue(await(() -> rows("SELECT count(*) FROM human").equals(List.of("2")), 10000));
			assertEquals(List.of("/w/a.jpg 30 0", "/w/b.jpg -1 -1"), column("SELECT uri || ' ' || age || ' ' || sex FROM human"
					+ " ORDER BY uri"));
			// Sorting by age puts -1 before 30, which shows the -1 values reached the statistics
			// unchanged.
			assertEquals(List.of("-1 -1", "30 0"), column("SELECT age || ' ' || sex FROM age_and_sex_statistical_info_detail"
					+ " ORDER BY age"));
		}
	}

	@Test
	void thumbnailsWithoutAFeatureAreDeletedWithTheirReceiveData() throws Exception {
		try (Ext01Fixture f = new Ext01Fixture()) {
			// Three bytes that aren't an image, so no feature can be made from them.
			Path broken = CAMERA_DIR.resolve("r5/a.jpg");
			Files.createDirectories(broken.getParent());
			Files.write(broken, new byte[] { 1, 2, 3 });
			String id = f.receive(61, START, send(200), 1, broken, "21000000");
			// 同じタスクの読める顔は特徴量を保つ
			Path good = face(CAMERA_DIR.resolve("r5/b.jpg"), 0, 2);
			String goodId = f.receive(62, START, send(400), 2, good, "21000000");
			f.start(new Ext01FaceFeatureGenerateMonitor());

			assertTrue(await(() -> !Files.exists(broken) && f.hash(RCV_DB, "rcvdat:" + id).isEmpty(), 15000));
			// A thumbnail without a feature is deleted and never queued to tmprcv2, while the good
			// face in the same run still is.
			assertFalse(f.list(RCV_DB, "tmprcv2").contains(id));
			assertTrue(await(() -> f.list(RCV_DB, "tmprcv2").contains(goodId), 15000));
			assertTrue(Files.exists(good));
		}
	}

	@Test
	void anUnregisteredAlarmThatCouldNotBeCachedIsReservedOnALaterRun() throws Exception {
		try (Ext01Fixture f = new Ext01Fixture(); LogCapture log = new LogCapture()) {
			matchingInfo(811, 1, 990, face(ROOT.resolve("registered/p0.jpg"), 0, 0), "L1");
			f.receive(81, START, send(200), 1, negative(face(CAMERA_DIR.resolve("r7/a.jpg"), 3, 0)), "21000000");
			f.receive(81, START, send(400), 2, negative(face(CAMERA_DIR.resolve("r7/b.jpg"), 3, 2)), "21000000");
			// reserve が文字列のキーだと、キャッシュ登録は失敗する
			f.redis.select(DB);
			// A string value under reserve makes every sorted-set write to it fail with a
			// wrong-type error.
			f.redis.set("reserve", "x");
			try {
				f.start(unregistDetectionPool(), new Ex01UnregistDetectionMonitor());
				// The logged command name marks the failed cache write. The finally block removes
				// the string key so a later run can write the reservation.
				assertTrue(await(() -> log.lines.stream().anyMatch(l -> l.contains("Ext01UnregistDetectionMatchingSubCommand.run()")), 15000));
			} finally {
				f.redis.select(DB);
				f.redis.del("reserve");
			}
			assertTrue(await(() -> log.lines.stream().anyMatch(l -> l.contains("ALARM SEND COMPLETE")), 15000));
			// Exactly one reservation shows that the later run raised the alarm once and didn't
			// duplicate it.
			assertEquals(1, f.list(DB, "reserve").size());
		}
	}

	@Test
	void aStandbyNodeOnlyDropsTheReservations() throws Exception {
		try (Ext01Fixture f = new Ext01Fixture(); LogCapture log = new LogCapture()) {
			Ext01Fixture.alive("1");
			String pk = Ext01JobsTest.reserve(f, face(CAMERA_DIR.resolve("r6/a.jpg"), 0, 0), 71);
			f.start(new Ext01RTAlarmNotifyMonitor());

			assertTrue(await(() -> log.has("0219"), 10000));
			assertFalse(f.list(DB, "reserve").contains(pk));
			assertEquals(List.of("0"), column("SELECT count(*) FROM rt_alarm_history"));
		}
	}
}
