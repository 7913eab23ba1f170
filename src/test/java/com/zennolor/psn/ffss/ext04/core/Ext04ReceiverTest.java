/*
 * End-to-end tests for ext04. They start `Ext04ThreadPool` for camera 9401, and sometimes 9402,
 * with the receiver executable from stubs/bin. They check the generated ini and command line with
 * the password masked in the log, and the receiver PID read back from "0092 strPid" log lines.
 * They check that face files dropped into the camera folder become `rcvdat` hashes, `tmprcv`
 * entries and `tmp_receive_info` rows. They also cover restarting a killed receiver, telling a
 * normally ended receiver from a running one, and a SIGTERM stop of a service launched in a
 * separate JVM. Output is read from `LogCapture` or the service's log file.
 */
package com.zennolor.psn.ffss.ext04.core;

import static com.zennolor.test.TestSupport.await;
import static com.zennolor.test.TestSupport.column;
import static com.zennolor.test.TestSupport.java;
import static com.zennolor.test.TestSupport.read;
import static com.zennolor.test.TestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zennolor.psn.common.ffss.core.ThreadPoolFactory;
import com.zennolor.test.TestSupport.LogCapture;

import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/**
 * ext04: 受信プログラムと収集プロセス（stubs の MVPF.exe・tasklist・JNIスタンドイン）をプールから動かす
 */
class Ext04ReceiverTest {

	/**
	 * This tree is deleted before every test.
	 */
	private static final Path WORK = Paths.get("target", "ext04-test");
	/** 1件目: 追跡中、2件目: 追跡完了・マスク着用（撮影時刻 2023-11-14 22:13:20.250 / 21.500 UTC） */
	private static final String FACES = "# camera output\n"
			+ "1700000000,250,1699999998,0,80,95,0,10,350,3,12,3,/data/c9401_00001.jpg,0,10,20,60,60,300,100,200,200,0\n"
			+ "1700000001,500,1699999998,0,82,96,1,370,-5,3,17,3,/data/c9401_00002.jpg,1,12,22,61,61,300,100,200,200,1\n";

	private Ext04ThreadPool pool;
	private LogCapture log;
	/**
	 * JUnit creates a new test instance per method, so each test opens its own connection and
	 * closes it in `tearDown`.
	 */
	private final Jedis jedis = new Jedis("127.0.0.1", 6379);
	/**
	 * tasklist（代替）はこのマシンで動くすべての MVPF.exe を挙げ（受信プロセスはその中のまだ自分のものでない最初のPIDを取る）、
	 * tmprcv もマシンで1つ（Redis のキャッシュDB 4）なので、同じマシンで同時に走る別のビルドのこのテストとは順番に動く
	 */
	private static FileChannel machineLock;

	@BeforeAll
	static void lockMachine() throws Exception {
		// `lock()` blocks until another JVM holding the same temp file lock releases it. The lock
		// is held until the channel closes after the last test.
		machineLock = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "Ext04ReceiverTest.lock"),
				StandardOpenOption.CREATE, StandardOpenOption.WRITE);
		machineLock.lock();
	}

	@AfterAll
	static void unlockMachine() throws Exception {
		machineLock.close();
	}

	@BeforeEach
	void setUp() throws Exception {
		deleteTree(WORK.toFile());
		// Everything below runs against database 4.
		jedis.select(4);
		clearRedis();
		// Receive rows are turned on with `save_tmp_receive_info` = '1'. Camera 9401 gets
		// credentials whose password must never appear in the log.
		sql("DELETE FROM camera", "DELETE FROM license", "DELETE FROM tmp_receive_info",
				"DELETE FROM parameter_info WHERE key1 = 'camera_receive'",
				"INSERT INTO parameter_info(use_class,key1,key2,value) VALUES (1,'camera_receive','save_tmp_receive_info','1')",
				"INSERT INTO camera(camera_id,guid,mac_address,ip_address,port,camera_user,camera_password,adjust_threshold,stream_aspect_ratio)"
						+ " VALUES (9401,'g-9401','00:11:22:33:44:55','127.0.0.1','8080','adm','pa55word',5,1)");
		log = new LogCapture();
	}

	@AfterEach
	void tearDown() throws Exception {
		if (pool != null) {
			// The pool is shut down first. `children()` then covers only direct children of this
			// JVM, not their descendants.
			pool.shutdown();
		}
		// 受信プログラムが残っていれば（このJVMが起動したものだけ）止める
		ProcessHandle.current().children().forEach(ProcessHandle::destroy);
		log.close();
		clearRedis();
		jedis.close();
	}

	private void start() throws Exception {
		pool = (Ext04ThreadPool) ThreadPoolFactory.getInstance("ext04");
		// The overrides are set after the factory builds the pool and before `doProcess`: a 500 ms
		// tick, this work directory, 300 ms waits and a 100 ms collector interval.
		pool.getBatchConfig().getProperties().setProperty("executionIntervalMills", "500");
		pool.getBatchConfig().getProperties().setProperty("streamingWorkDir", WORK.toString());
		pool.getBatchConfig().getProperties().setProperty("mvpfWaitMills", "300");
		pool.getBatchConfig().getProperties().setProperty("streamingDataCollectorProcessIntervalMills", "100");
		pool.doProcess();
	}

	/** カメラの受信プログラムのPID（ログ "strPid:<pid> mvpfId:<id>" の最後） */
	private long pid(String cameraId) {
		return pid(log.lines, cameraId);
	}

	private static long pid(List<String> lines, String cameraId) {
		long pid = -1;
		for (String line : lines) {
			// The match must end the line, so "mvpfId:9401" does not also match a longer id. The
			// last match wins, so after a restart the new PID is returned. If nothing matches the
			// result is -1.
			Matcher m = Pattern.compile("(^| )0092 strPid:(\\d+) mvpfId:" + cameraId + "$").matcher(line);
			if (m.find()) {
				pid = Long.parseLong(m.group(2));
			}
		}
		return pid;
	}

	/** 収集フォルダに顔ファイルを置く（書き終えてから .txt に改名） */
	private void drop(String cameraId, String name, String content) throws Exception {
		Path tmp = WORK.resolve(cameraId).resolve(name + ".part");
		// The camera directory must already exist, and the pool creates it when it starts.
		Files.write(tmp, content.getBytes(StandardCharsets.UTF_8));
		// `ATOMIC_MOVE` throws instead of falling back to a copy, so the collector never sees a
		// half-written .txt file.
		Files.move(tmp, WORK.resolve(cameraId).resolve(name + ".txt"), StandardCopyOption.ATOMIC_MOVE);
	}

	private List<String> tmprcv() {
		// Only ids starting with "940" are kept, so other entries in the machine-wide list are
		// ignored.
		return jedis.lrange("tmprcv", 0, -1).stream().filter(k -> k.startsWith("940")).toList();
	}

	private void clearRedis() {
		for (String key : jedis.keys("rcvdat:940*")) {
			jedis.del(key);
		}
		for (String key : tmprcv()) {
			// A count of 0 removes every occurrence of the id.
			jedis.lrem("tmprcv", 0, key);
		}
	}

	private static void deleteTree(File f) {
		// `listFiles` returns null for a plain file or a missing path, which ends the recursion.
		// Failed deletes are ignored.
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				deleteTree(c);
			}
		}
		f.delete();
	}

	@Test
	void startsOneReceiverAndCollectorPerCamera() throws Exception {
		// 割り振れないライセンス（チャンネル表にないアクティベーションキー）: 登録されず、上限20台で起動する
		sql("INSERT INTO license(seq,license_key,expiration_date) VALUES (1,'1234567812345678','2000-01-01')");
		start();

		// The ini file is named by camera id and written directly under `WORK`.
		List<String> ini = Files.readAllLines(WORK.resolve("9401.ini"));
		assertTrue(ini.containsAll(Arrays.asList("[Setting]", "MVPFID=9401", "[Memory]", "ImageBufferNum=32", "[Channel1]",
				"MacAddress=00:11:22:33:44:55", "CameraIP=127.0.0.1", "HttpPort=8080", "CameraUser=adm",
				"CameraPassword=pa55word", "ChannelNumber=1", "InputSource=7", "StreamFormat=3", "AspectRatio=1",
				"Resolution=1280")), ini.toString());
		// The logged command quotes the executable and shows the password as ****. The next check
		// makes sure no log line contains it in clear.
		assertTrue(log.has("0092 sb:stubs/bin/MVPF.exe\" -d 9401 -r 1280 -h 127.0.0.1 -p 8080 -ch 1 -i 7 -f 3 -a 1"
				+ " -u adm:**** -s 1 -m 00:11:22:33:44:55 \""), log.lines.toString());
		assertFalse(log.lines.stream().anyMatch(l -> l.contains("pa55word")));

		ProcessHandle receiver = ProcessHandle.of(pid("9401")).orElseThrow();
		assertTrue(receiver.isAlive());
		// The real process command line still carries the password, so only the log is masked. If
		// the platform does not report a command line, this check fails on the empty string.
		assertTrue(receiver.info().commandLine().orElse("").endsWith("stubs/bin/MVPF.exe -d 9401 -r 1280 -h 127.0.0.1"
				+ " -p 8080 -ch 1 -i 7 -f 3 -a 1 -u adm:pa55word -s 1 -m 00:11:22:33:44:55"));
		assertTrue(Files.isDirectory(WORK.resolve("9401")));
		assertTrue(await(() -> log.has("0092 collectorProcessAlive:true"), 5000));
		assertEquals(List.of(), column("SELECT seq FROM license_status"));
	}

	@Test
	void storesDeliveredFacesInRedisAndAsReceiveRows() throws Exception {
		start();
		drop("9401", "faces", FACES);
		// The collector marks a processed file by leaving a ".done" name behind, and the test
		// waits on that.
		assertTrue(await(() -> Files.exists(WORK.resolve("9401").resolve("faces.txt.done")), 5000));

		// キー: カメラID_エリアID_エリアID_追跡開始_撮影時刻（UTC）_データ番号
		String first = "9401_3_3_2023-11-14 22:13:18.000_2023-11-14 22:13:20.250_1";
		String second = "9401_3_3_2023-11-14 22:13:18.000_2023-11-14 22:13:21.500_2";
		// The later face is at the head of the list.
		assertEquals(List.of(second, first), tmprcv());
		Map<String, String> hash = new TreeMap<String, String>(jedis.hgetAll("rcvdat:" + second));
		// Create and update times must be equal, and both are removed so the rest can be compared
		// as exact text.
		assertEquals(hash.remove("create_datetime"), hash.remove("update_datetime"));
		// 範囲外の yaw(370)/pitch(-5) は 0、追跡完了は 11000000
		assertEquals("{adjust_threshold=5, area_id=3, bs_chase_time=17, bs_face_frame_info=82,96,1,0,0,"
				+ " bs_frame=12,22,61,61, bs_send_premise=11000000, bs_thumbnail_frame_info=300,100,200,200, camera_id=9401,"
				+ " content_number=2, create_user=0, delete_flag=0, guid=g-9401, human_count_id=3, is_required_to_decrypt=0,"
				+ " is_wearing_mask=true, mac_address=00:11:22:33:44:55, send_time=2023-11-14 22:13:21.500, sensor_kind=9000,"
				+ " start_frame=, start_time=2023-11-14 22:13:18.000, stream_aspect_ratio=1,"
				+ " thumbnail_file_path=/data/c9401_00002.jpg, update_user=0}", hash.toString());
		// The first face is still being tracked, so its premise differs from the completed one.
		assertEquals("21000000", jedis.hget("rcvdat:" + first, "bs_send_premise"));
		long ttl = jedis.ttl("rcvdat:" + first);
		// The hash expires after 600 seconds, and the lower bound allows a few seconds between
		// writing and reading.
		assertTrue(ttl > 590 && ttl <= 600, "ttl " + ttl);

		assertEquals(List.of("2"), column("SELECT count(*) FROM tmp_receive_info"));
		// The row is compared in the JVM's default time zone, while the Redis hash above holds UTC
		// strings.
		SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		// Send time 1700000001500 and start time 1699999998000 are followed by data number 2,
		// human count 3, area 3, frame info, premise, path and sensor kind 9000. Then come five
		// zero columns and chase time 17.
		assertEquals(List.of(local.format(new Date(1700000001500L)) + "|2|3|3|" + local.format(new Date(1699999998000L))
				+ "|82,96,1,0,0|11000000|/data/c9401_00002.jpg|9000|0|0|0|0|0|17"),
				column("SELECT concat_ws('|', to_char(send_time, 'YYYY-MM-DD HH24:MI:SS.MS'), content_number, human_count_id,"
						+ " area_id, to_char(start_time, 'YYYY-MM-DD HH24:MI:SS.MS'), bs_face_frame_info,"
						+ " bs_send_premise, thumbnail_file_path, sensor_kind, invalid_flag, db_regist_time, camera_receive_time,"
						+ " preprocess_time, correction_flag, bs_chase_time) FROM tmp_receive_info WHERE camera_id = 9401"
						+ " AND content_number = 2"));
	}

	@Test
	void restartsADeadReceiverOnTheNextTick() throws Exception {
		start();
		// The first PID is read before the kill so the restarted process can be told apart.
		long first = pid("9401");
		assertTrue(await(() -> log.has("0092 collectorProcessAlive:true"), 5000));
		ProcessHandle.of(first).orElseThrow().destroyForcibly();

		// `contains` on the list needs a whole line equal to "0092 end ", unlike `log.has`.
		assertTrue(await(() -> log.lines.contains("0092 end "), 10000), log.lines.toString());
		assertTrue(log.has("0092 isAlive MVPF code:137"));
		// The search starts at the error-list line, so the pidRet found belongs to the restart,
		// not to the first start.
		Matcher m = Pattern.compile("end pidRet:(\\d+)").matcher(String.join("\n", log.lines.subList(
				log.lines.indexOf("0092 errorIDList.size:1"), log.lines.size())));
		assertTrue(m.find());
		long second = Long.parseLong(m.group(1));
		assertNotEquals(first, second);
		assertTrue(ProcessHandle.of(second).orElseThrow().info().commandLine().orElse("").contains("MVPF.exe -d 9401 "));
		// 収集プロセスは生きているので作り直さない
		assertFalse(log.has("0092 collectorProcess row.get(KEY_FACIAL_DEAD_COLLECTOR)"));
		// Two new entries appear, so the collector that was left running still processes files.
		drop("9401", "after", FACES);
		assertTrue(await(() -> tmprcv().size() == 2, 5000));
	}

	@Test
	void serviceStopByTermSendsSigintToEachReceiverAndStopsTheCollectorsBeforeTheProcessEnds() throws Exception {
		// The second camera has no guid or MAC address.
		sql("INSERT INTO camera(camera_id,ip_address,port,camera_user,camera_password) VALUES (9402,'127.0.0.2','80','adm','x')");
		// README の起動どおりランチャーで別のJVMに起動する（conf の写しにこのテストの設定を足す）
		Path dir = Files.createDirectories(WORK.resolve("service"));
		// `Files.walk` lists each directory before its contents, and copying a directory creates
		// it empty, so the files that follow have a place to go.
		try (Stream<Path> files = Files.walk(Paths.get("conf"))) {
			for (Path f : files.toList()) {
				Files.copy(f, dir.resolve(f.toString()));
			}
		}
		// These keys are appended to the copied file, and a later duplicate key replaces an
		// earlier one when Properties loads it.
		Files.write(dir.resolve("conf/batch/ext04.properties"), ("\nstreamingWorkDir=" + WORK.toAbsolutePath()
				+ "\nmvpfexeDir=" + Paths.get("stubs/bin").toAbsolutePath() + "\nmvpfWaitMills=300\nexecutionIntervalMills=500\n")
				.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		Path out = dir.resolve("service.log");
		// The service runs in its own JVM with `dir` as working directory and its output in `out`.
		Process service = java(dir.toFile(), out, "-Djava.library.path=" + Paths.get("target/native").toAbsolutePath(),
				"com.zennolor.psn.ffss.service.windows.launcher.Service", Ext04Service.class.getName());
		// The test waits for one collector-alive line per camera, so two, within 20 seconds.
		assertTrue(await(() -> lines(out).stream().filter(l -> l.endsWith("0092 collectorProcessAlive:true")).count() >= 2,
				20000), lines(out).toString());
		ProcessHandle r1 = ProcessHandle.of(pid(lines(out), "9401")).orElseThrow();
		ProcessHandle r2 = ProcessHandle.of(pid(lines(out), "9402")).orElseThrow();
		try {
			service.destroy(); // SIGTERM
			// A stop by SIGTERM must still end the process within 20 seconds with exit code 0.
			assertTrue(service.waitFor(20, TimeUnit.SECONDS));
			assertEquals(0, service.exitValue());
			List<String> written = lines(out);
			assertTrue(written.stream().anyMatch(l -> l.endsWith("0092 sendSIGINT pid:" + r1.pid())), written.toString());
			assertTrue(written.stream().anyMatch(l -> l.endsWith("0092 sendSIGINT pid:" + r2.pid())));
			// Exactly one collector stop is logged per camera.
			assertEquals(2, written.stream().filter(l -> l.endsWith("0092 collectorProcesses stop")).count());
			assertTrue(await(() -> !r1.isAlive() && !r2.isAlive(), 3000));
		} finally {
			// The receivers are killed in `finally`, so they never outlive a failed assertion.
			r1.destroyForcibly();
			r2.destroyForcibly();
		}
	}

	private static List<String> lines(Path f) {
		// The whole file is read again on every poll.
		return read(f).lines().toList();
	}

	@Test
	void receiveRowIsSkippedWhenPresentAndNotWrittenWithParameterZero() throws Exception {
		start();
		// The same two faces as `FACES`, without the header line.
		String one = FACES.split("\n")[0] + "\n" + FACES.split("\n")[1] + "\n";
		drop("9401", "a", one);
		assertTrue(await(() -> Files.exists(WORK.resolve("9401").resolve("a.txt.done")), 5000));
		drop("9401", "b", one);
		assertTrue(await(() -> Files.exists(WORK.resolve("9401").resolve("b.txt.done")), 5000));
		// 同じ撮影時刻・データ番号・エリアの行は EXT04036 で見つかり、2行目は書かない（Redis には毎回入る）
		assertEquals(2, tmprcv().size());
		assertEquals(List.of("1"), column("SELECT count(*) FROM tmp_receive_info"));

		// The pool is restarted after the parameter is set to '0', so the new pool reads the
		// changed value.
		pool.shutdown();
		sql("DELETE FROM tmp_receive_info", "UPDATE parameter_info SET value = '0' WHERE key1 = 'camera_receive'");
		start();
		drop("9401", "c", FACES);
		assertTrue(await(() -> Files.exists(WORK.resolve("9401").resolve("c.txt.done")), 5000));
		assertEquals(4, tmprcv().size());
		assertEquals(List.of("0"), column("SELECT count(*) FROM tmp_receive_info"));
	}

	@Test
	void resentBatchStoresLaterFacesUnderTheirOwnDataNumbers() throws Exception {
		start();
		// Only the second line of `FACES` goes into the first file.
		drop("9401", "a", FACES.split("\n")[1] + "\n");
		assertTrue(await(() -> Files.exists(WORK.resolve("9401").resolve("a.txt.done")), 5000));
		// 1件目は登録済みで飛ばすが、2件目はデータ番号2のまま書く
		drop("9401", "b", FACES);
		assertTrue(await(() -> Files.exists(WORK.resolve("9401").resolve("b.txt.done")), 5000));
		// `ORDER BY 1` sorts the concatenated text.
		assertEquals(List.of("1|/data/c9401_00001.jpg", "2|/data/c9401_00002.jpg"),
				column("SELECT content_number||'|'||thumbnail_file_path FROM tmp_receive_info ORDER BY 1"));
	}

	@Test
	void receiverThatEndedNormallyIsDeadAndARunningOneIsNot() throws Exception {
		sql("INSERT INTO camera(camera_id,ip_address,port,camera_user,camera_password) VALUES (9402,'127.0.0.2','80','adm','x')");
		start();
		long ended = pid("9402");
		assertTrue(await(() -> log.has("0092 collectorProcessAlive:true"), 5000));
		// SIGINT is sent with the kill command, so the receiver ends on its own rather than being
		// killed by this JVM.
		new ProcessBuilder("kill", "-INT", String.valueOf(ended)).start().waitFor();

		assertTrue(await(() -> log.lines.contains("0092 end "), 10000), log.lines.toString());
		assertTrue(log.has("0092 errorIDList.size:1"));
		assertTrue(log.has("0092 isAlive MVPF false:"));
		assertTrue(log.has("0092 deadList add isReceiverProcessAlive:false mvpfID:9402"));
		// Only 9402 is reported dead, and 9401 keeps running under the PID it was started with.
		assertFalse(log.has("0092 deadList add isReceiverProcessAlive:false mvpfID:9401"));
		assertTrue(ProcessHandle.of(pid("9401")).orElseThrow().isAlive());
	}
}
