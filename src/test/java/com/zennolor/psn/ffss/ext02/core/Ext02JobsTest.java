/*
 * Runs the ext02 retention and purge jobs against the database and a temporary folder tree,
 * through a pool from ThreadPoolFactory whose properties the test overrides. setUp points the
 * image paths in parameter_info at the temporary folders, empties the tables and drops every daily
 * partition, so each test starts from a known state. Some tests start the whole pool and poll with
 * await, while others call one task directly and check its result at once. FaceMdDeleteTable.sql
 * in the working directory is shared with the face metadata purge, so each test must leave it
 * removed.
 */
package com.zennolor.psn.ffss.ext02.core;

import static com.zennolor.test.TestSupport.await;
import static com.zennolor.test.TestSupport.column;
import static com.zennolor.test.TestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zennolor.psn.common.ffss.core.BatchContext;
import com.zennolor.psn.common.ffss.core.DBAccessibleTask;
import com.zennolor.psn.common.ffss.core.ThreadPoolFactory;
import com.zennolor.test.TestSupport.LogCapture;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Ext02JobsTest {

	/**
	 * Relative to the working directory, where the face metadata purge writes its file.
	 */
	private static final Path SQL_FILE = Paths.get("FaceMdDeleteTable.sql");
	/**
	 * Lists the daily partitions in the current schema: tables ending in an underscore and six
	 * digits, such as reporter_detection_statistical_info_yyMMdd.
	 */
	private static final String PARTITIONS = "SELECT tablename FROM pg_tables WHERE schemaname = current_schema()"
			+ " AND tablename ~ '_[0-9]{6}$' ORDER BY tablename";
	/**
	 * Dates are taken in UTC, matching the time difference of 0 that the pool uses by default.
	 */
	private static final LocalDate TODAY = LocalDate.now(ZoneOffset.UTC);

	@TempDir
	Path dir;
	private Path camera;
	private Path alarm;
	private Path storage;
	private Ext02ThreadPool pool;

	@BeforeEach
	void setUp() throws Exception {
		camera = Files.createDirectories(dir.resolve("camera"));
		alarm = Files.createDirectories(dir.resolve("alarm_history"));
		storage = dir.resolve("delete");
		// The storage folder is not created here, so the purges themselves must create it.
		sql("DELETE FROM parameter_info",
				"INSERT INTO parameter_info(use_class,key1,key2,value) VALUES (1,'img_save_path','camera','" + camera + "'),"
						+ "(1,'img_save_path','alarm_history','" + alarm + "'),"
						+ "(1,'img_save_path','ext02_delete_file_storage_directory','" + storage + "')",
				"TRUNCATE rt_alarm_history, rt_alarm_history_thumbnail_delete, measure_latency_statistical_info,"
						+ " age_and_sex_statistical_info, mddb_info, measure_latency_statistical_history,"
						+ " reporter_detection_statistical_info, face_md_data_related_info, face_md_data_related_info_low",
				"DO $$ DECLARE t text; BEGIN FOR t IN " + PARTITIONS + " LOOP EXECUTE 'DROP TABLE ' || quote_ident(t);"
						+ " END LOOP; END $$");
		Files.deleteIfExists(SQL_FILE);
	}

	@AfterEach
	void tearDown() throws Exception {
		if (pool != null) {
			pool.shutdown();
		}
		// 顔画像メタデータ削除のたびに起動される FaceMdDelete.exe（代替）の終了を待つ
		await(() -> !Files.exists(SQL_FILE), 10000);
		// Removes a file the wait above may have left behind after timing out, so the next test
		// starts without it.
		Files.deleteIfExists(SQL_FILE);
	}

	/** プロパティ（保持期間10日、時差0、実行時間帯 0〜24時）を上書きしたプールを、ThreadPoolFactory で作る */
	private Ext02ThreadPool pool(String... props) throws Exception {
		// Assigned to the field so tearDown shuts the pool down. The base values are applied first
		// and then props, so a name in props wins. For example,
		// ("faceMdDataDeleteExecutionTimeEnd", "0") first sets 24 and then 0.
		pool = (Ext02ThreadPool) ThreadPoolFactory.getInstance("ext02");
		String[] base = { "timeDifference", "0", "faceMdDataDeleteExecutionTimeStart", "0",
				"faceMdDataDeleteExecutionTimeEnd", "24", "measureLatencyStatisticalInfoRetentionPeriod", "10",
				"measureLatencyStatisticalHistoryRetentionPeriod", "10", "ageAndSexStatisticalInfoRetentionPeriod", "10",
				"rtAlarmHistoryRetentionPeriod", "10", "faceMdDataRelatedInfoRetentionPeriod", "10" };
		for (String[] p : new String[][] { base, props }) {
			for (int i = 0; i < p.length; i += 2) {
				pool.getBatchConfig().getProperties().setProperty(p[i], p[i + 1]);
			}
		}
		return pool;
	}

	private void start(String... props) throws Exception {
		pool(props).doProcess();
	}

	private static String partition(String parent, LocalDate day) throws Exception {
		// Returns the partition name that add_daily_partition creates, so tests can check it by
		// exact name.
		return column("SELECT add_daily_partition('" + parent + "', DATE '" + day + "')").get(0);
	}

	/** 11日前の High の顔1行（Low なし）と、それを持つ MDDB インスタンス（更新日時 2000-01-01） */
	private static void faceRowOfMddb(Path mddbPath) throws Exception {
		sql("INSERT INTO face_md_data_related_info(date_ge, object_id, mddb_instance_id, mddb_id) VALUES ('"
				+ TODAY.minusDays(11) + " 12:00', 7, 1, 70)",
				"INSERT INTO mddb_info(mddb_instance_id, mddb_path, update_datetime) VALUES (1, '" + mddbPath + "', '2000-01-01')");
	}

	private static String join(String query) throws Exception {
		// Joins the column with commas, and an empty result gives "".
		return String.join(",", column(query));
	}

	private static Path file(Path parent, String... names) throws Exception {
		// Creates the parent folders and writes a single byte, returning the new file's path.
		Path p = parent.resolve(String.join("/", names));
		Files.createDirectories(p.getParent());
		return Files.write(p, new byte[] { 1 });
	}

	@Test
	void retentionDeletesExpiredRowsDropsEmptyPartitionsAndAggregates() throws Exception {
		LocalDate old = TODAY.minusDays(20);
		LocalDate recent = TODAY.minusDays(1);
		partition("measure_latency_statistical_history", old);
		String kept = partition("measure_latency_statistical_history", recent);
		partition("reporter_detection_statistical_info", old);
		sql("INSERT INTO measure_latency_statistical_history VALUES (1, '" + old + " 10:00', 50), (1, '" + recent
				+ " 10:00', 100), (1, '" + recent + " 10:30', 300)",
				"INSERT INTO rt_alarm_history(event_timestamp, thumbnail_file_path) VALUES ('" + old + " 10:00', 'old.jpg'),"
						+ " ('" + recent + " 10:00', 'new.jpg')",
				"INSERT INTO measure_latency_statistical_info(camera_id, statistical_datetime, data_count) VALUES (9, '" + old
						+ "', 1)",
				"INSERT INTO age_and_sex_statistical_info(camera_id, statistical_datetime, sex, age, data_count) VALUES"
						+ " (1, '" + old + "', 1, 20, 3), (1, '" + recent + "', 1, 20, 4)");
		// 同時に起動するアラームサムネイル削除が、ここで積まれる old.jpg の行を先に処理して消さないよう、
		// その実行の排他ロックを持っておく（前回の実行中と同じく、その回は何もせずに終わる）
		Field field = Ext02AlarmHistoryThumbnailDeleteMonitor.class.getDeclaredField("lock");
		field.setAccessible(true);
		// The lock is read from a static field, hence get(null). It is released in the finally
		// block so a failed assertion doesn't keep it held.
		ReentrantLock alarmThumbnailRun = (ReentrantLock) field.get(null);
		alarmThumbnailRun.lock();
		try {
			start();

			assertTrue(await(() -> {
				try {
					return "new.jpg".equals(join("SELECT thumbnail_file_path FROM rt_alarm_history"));
				} catch (Exception e) {
					return false;
				}
			}, 10000));
			// The expired row's thumbnail path is queued for deletion in place of the removed
			// history row.
			assertEquals("old.jpg", join("SELECT thumbnail_file_path FROM rt_alarm_history_thumbnail_delete"));
		} finally {
			alarmThumbnailRun.unlock();
		}
		// Of the age and sex rows, only the 20-day-old one with a count of 3 is deleted.
		assertEquals("4", join("SELECT data_count FROM age_and_sex_statistical_info"));
		// 空になった古いパーティションは消え、集計で当日分の通報者別パーティションができる
		assertEquals(kept + ",reporter_detection_statistical_info_" + recent.format(DateTimeFormatter.ofPattern("yyMMdd")),
				join(PARTITIONS));
		assertEquals("1 " + recent + " 00:00:00 2 200.000 300", join("SELECT concat_ws(' ', camera_id, statistical_datetime,"
				+ " data_count, latency_average, latency_max) FROM measure_latency_statistical_info"));
		assertEquals("2", join("SELECT detection_count FROM reporter_detection_statistical_info"));
	}

	@Test
	void faceMdPurgeDropsPartitionsPastTheCutOffThroughTheStandIn() throws Exception {
		String high = partition("face_md_data_related_info", TODAY.minusDays(11));
		String low = partition("face_md_data_related_info_low", TODAY.minusDays(11));
		String keptHigh = partition("face_md_data_related_info", TODAY.minusDays(10));
		String keptLow = partition("face_md_data_related_info_low", TODAY.minusDays(10));
		String today = partition("face_md_data_related_info", TODAY);
		// High と Low の件数が合わない日は MDDB 側の削除対象になり、mddb_info が更新される
		faceRowOfMddb(dir.resolve("mddb1"));

		start();

		assertTrue(await(() -> {
			try {
				return !join(PARTITIONS).contains(high) && !Files.exists(SQL_FILE);
			} catch (Exception e) {
				return false;
			}
		}, 10000));
		// ORDER BY tablename sorts the digit suffixes before the "_low" tables, which gives kept
		// High, today's High, then kept Low.
		assertEquals(String.join(",", keptHigh, today, keptLow), join(PARTITIONS));
		assertFalse(join(PARTITIONS).contains(low));
		// A date after 2001 shows the row has been updated since its seeded 2000-01-01.
		assertEquals("t", join("SELECT update_datetime > '2001-01-01' FROM mddb_info"));
	}

	@Test
	void aFailedMddbDeleteFailsTheTaskAndLeavesMddbInfoUnmarked() throws Exception {
		partition("face_md_data_related_info", TODAY.minusDays(11));
		partition("face_md_data_related_info_low", TODAY.minusDays(11));
		// MDDB の置き場所のフォルダが無いので、MDDB 側の削除は失敗する
		faceRowOfMddb(dir.resolve("missing/mddb1"));

		try (LogCapture log = new LogCapture()) {
			start();
			// The failure shows up as a log line that starts with one message code and contains
			// another.
			assertTrue(await(() -> log.lines.stream().anyMatch(l -> l.startsWith("0058") && l.contains("0074")), 10000));
		}
		// The update date is still the seeded one, so the failed run didn't mark the MDDB as
		// processed.
		assertEquals("f", join("SELECT update_datetime > '2001-01-01' FROM mddb_info"));
	}

	@Test
	void cameraThumbnailPurgeMovesOnlyEarlierDaysWhosePartitionIsGone() throws Exception {
		Path gone = file(camera, "a", "b", "c", "2020", "01", "01", "00", "2020010100_1.jpg");
		Path stays = file(camera, "a", "b", "c", "2020", "01", "02", "00", "2020010200_1.jpg");
		partition("face_md_data_related_info", LocalDate.of(2020, 1, 2));
		String now = LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyyMMddHH"));
		Path current = file(camera, "a", "b", "c", now.substring(0, 4), now.substring(4, 6), now.substring(6, 8),
				now.substring(8), now + "_1.jpg");

		// With a start and end of 0 the hour window is empty, so the retention purges are skipped
		// while the camera thumbnail purge still runs.
		start("faceMdDataDeleteExecutionTimeEnd", "0");

		// 保管先は「<保管ディレクトリ>\yyyyMMddhh」（コードの Windows の区切り文字のまま）
		Path moved = Paths.get(storage + "\\2020010100");
		assertTrue(await(() -> Files.exists(moved.resolve("2020010100_1.jpg")), 10000));
		// 空になったフォルダは保管ディレクトリの直下へ移す
		assertTrue(await(() -> Files.isDirectory(storage.resolve("00")) && Files.isDirectory(storage.resolve("01")), 5000));
		// The emptied day folder is moved away, while the day that still has a partition and the
		// current hour are left alone.
		assertFalse(Files.exists(gone.getParent()));
		assertTrue(Files.exists(stays));
		assertTrue(Files.exists(current));
	}

	@Test
	void alarmThumbnailPurgeMovesListedFilesAndDeletesTheirRows() throws Exception {
		Path listed = file(alarm, "cam1", "20200101", "a.jpg");
		Path other = file(alarm, "cam1", "20200102", "b.jpg");
		sql("INSERT INTO rt_alarm_history_thumbnail_delete(thumbnail_file_path) VALUES ('" + listed + "')");

		start("faceMdDataDeleteExecutionTimeEnd", "0");

		assertTrue(await(() -> Files.exists(storage.resolve("a.jpg")), 10000));
		assertTrue(await(() -> Files.isDirectory(storage.resolve("20200101")), 5000));
		assertEquals("", join("SELECT thumbnail_file_path FROM rt_alarm_history_thumbnail_delete"));
		assertFalse(Files.exists(listed.getParent()));
		assertTrue(Files.exists(other));
	}

	@Test
	void outsideTheHourWindowNothingIsDeleted() throws Exception {
		// 終了時は含まない: 終了 = 現在の時 なら時間帯の外
		String hour = String.valueOf(LocalDateTime.now(ZoneOffset.UTC).getHour());
		String high = partition("face_md_data_related_info", TODAY.minusDays(20));
		sql("INSERT INTO rt_alarm_history(event_timestamp) VALUES ('" + TODAY.minusDays(20) + "')");
		BatchContext ctx = pool("faceMdDataDeleteExecutionTimeEnd", hour).createBatchContext();

		// Each task is called directly on this thread and gives null. The second task gets a copy
		// of the context.
		assertNull(new DBAccessibleTask(1L, ctx).call());
		assertNull(new Ext02FaceMdDeleteTask(1L, ctx.copy()).call());

		assertTrue(await(() -> !Files.exists(SQL_FILE), 10000));
		// The 20-day-old partition and history row are both still there.
		assertEquals(high, join(PARTITIONS));
		assertEquals("1", join("SELECT count(*) FROM rt_alarm_history"));
	}

	@Test
	void existingSqlFileSkipsTheFaceMdPurge() throws Exception {
		String high = partition("face_md_data_related_info", TODAY.minusDays(20));
		Files.write(SQL_FILE, "-- pending".getBytes());
		BatchContext ctx = pool().createBatchContext();

		// An existing file makes the task give up without touching it or the partitions.
		assertNull(new Ext02FaceMdDeleteTask(1L, ctx).call());

		assertEquals("-- pending", new String(Files.readAllBytes(SQL_FILE)));
		assertEquals(high, join(PARTITIONS));
		// The test removes the file itself so the wait in tearDown doesn't run out.
		Files.delete(SQL_FILE);
	}

	@Test
	void retentionCutOffIsLocalMidnightLessThePeriod() throws Exception {
		// 時差 +9 時間: 現地の当日0時（UTC では前日15時）から10日前より古い行だけを消す
		String limit = "date_trunc('day', now() AT TIME ZONE 'UTC' + interval '9 hours') - interval '9 hours'"
				+ " - interval '10 days'";
		sql("INSERT INTO rt_alarm_history(event_timestamp, thumbnail_file_path) VALUES (" + limit
				+ " - interval '1 second', 'before'), (" + limit + ", 'at')");
		BatchContext ctx = pool("timeDifference", "9").createBatchContext();

		assertNull(new DBAccessibleTask(1L, ctx).call());

		// The row one second older than the limit is deleted and the row exactly at the limit
		// stays, so only rows strictly older than the cut-off are removed.
		assertEquals("at", join("SELECT thumbnail_file_path FROM rt_alarm_history"));
	}
}
