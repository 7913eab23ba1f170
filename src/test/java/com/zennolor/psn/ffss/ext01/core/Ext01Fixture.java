/*
 * Shared setup for the ext01 tests. The constructor removes this camera's Redis entries, empties
 * the related tables, inserts camera 91001 with its parameters and writes a running
 * alive-monitoring file. Helpers build synthetic face JPEGs, registered faces, and received data
 * written through `Ext04RedisManager`. `start` runs pre-processing and starts monitors on a
 * context whose camera list holds the camera. `close` stops the monitors, then the pool, then
 * cleans Redis again. A single Jedis connection is shared, and the selected database is connection
 * state, so each Redis helper selects its database before use.
 */
package com.zennolor.psn.ffss.ext01.core;

import static com.zennolor.test.TestSupport.sql;

import com.zennolor.psn.common.ffss.core.BatchContext;
import com.zennolor.psn.common.ffss.core.ThreadPoolFactory;
import com.zennolor.psn.common.ffss.core.config.BatchConfig;
import com.zennolor.psn.common.ffss.core.monitor.Monitor;
import com.zennolor.psn.common.ffss.util.LoggerBuilder;
import com.zennolor.psn.ffss.ext04.core.Ext04RedisManager;
import com.zennolor.psn.ffss.ext04.jni.StreamingData;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import redis.clients.jedis.Jedis;

/**
 * ext01 のテスト共通: サイトデータ（カメラ 91001、パラメータ、生存監視XML）、顔画像、受信データ（ext04 が書くもの）、
 * プールの起動（前処理の後、カメラ一覧にカメラを持つコンテキストでモニタを起動する）と後始末。
 */
final class Ext01Fixture implements AutoCloseable {

	/**
	 * Every Redis key and list entry that belongs to the fixture contains `CAM` followed by "_",
	 * which is what the cleanup matches on.
	 */
	static final String CAM = "91001";
	static final String GUID = "guid-91001";
	/**
	 * `DB` holds the `ext01_face_feature_generate` hash and `RCV_DB` holds the `tmprcv` list read
	 * by the tests.
	 */
	static final int DB = 1;
	static final int RCV_DB = 4;
	/**
	 * Absolute, so the image paths stored in `parameter_info` do not depend on the working
	 * directory of whoever reads them.
	 */
	static final Path ROOT = Paths.get("work", "test-ext01").toAbsolutePath();
	static final Path CAMERA_DIR = ROOT.resolve("camera");
	static final Path HISTORY_DIR = ROOT.resolve("alarm_history");
	static final Path ALIVE = Paths.get("work", "ext05", "alive_monitoring_info.xml");

	Ext01ThreadPool pool;
	BatchContext ctx;
	/**
	 * Filled by `start` and stopped by `close` in the same order.
	 */
	final List<Monitor> monitors = new ArrayList<Monitor>();
	/**
	 * A single Jedis connection is not thread-safe, so it is used only from the test thread.
	 */
	final Jedis redis = new Jedis("127.0.0.1", 6379);

	/** 関係テーブルを空にし、カメラ・パラメータ・生存監視（稼働）を置く */
	Ext01Fixture() throws Exception {
		// Redis is cleaned before the tables are emptied.
		cleanRedis();
		// The camera's area 7 matches the area '7' written by `matchingInfo`. The image save paths
		// point at `CAMERA_DIR` and `HISTORY_DIR`.
		sql("DELETE FROM camera", "DELETE FROM rt_alarm_matching_info", "DELETE FROM rt_alarm_history",
				"DELETE FROM notification_destination_info", "DELETE FROM human", "DELETE FROM license",
				"DELETE FROM tmp_receive_info", "DELETE FROM face_regist_work", "DELETE FROM rt_process_history_tmp",
				"DELETE FROM area_info", "DELETE FROM category", "DELETE FROM alive_monitoring_info",
				"DELETE FROM age_and_sex_statistical_info_detail", "DELETE FROM age_and_sex_statistical_info",
				"DELETE FROM parameter_info",
				"INSERT INTO camera(camera_id, guid, mac_address, ip_address, port, adjust_threshold, alarm_notification_terminal,"
						+ " area_id) VALUES (" + CAM + ", '" + GUID + "', '00:11:22:33:44:55', '127.0.0.9', '8554', 0, '0', 7)",
				"INSERT INTO parameter_info(use_class, key1, key2, value) VALUES"
						+ " (1, 'basic_Message', 'ip_address', '127.0.0.1'), (1, 'broker_1', 'ip_address', '127.0.0.2'),"
						+ " (1, 'cgi', 'alarm', '/cgi-bin/alarm'), (1, 'cgi', 'alarm_msg', '/cgi-bin/alarm_msg'),"
						+ " (1, 'gcs', 'host', 'gcs.example'), (1, 'gcs', 'port', '8081'),"
						+ " (1, 'request', 'user_agent', 'EXT01-test'), (1, 'request', 'server_version', '1.0'),"
						+ " (1, 'node', 'no', '3'), (1, 'server', 'id', '5'),"
						+ " (1, 'img_save_path', 'camera', '" + CAMERA_DIR + "'),"
						+ " (1, 'img_save_path', 'alarm_history', '" + HISTORY_DIR + "'),"
						+ " (1, 'img_save_path', 'unregist_person', '/img/unregist_person.jpg'),"
						+ " (1, 'request', 'unregist_status', '1'), (1, 'request', 'unregist_func', '1')");
		// Only the camera directory is created here. The alarm history directory is not.
		Files.createDirectories(CAMERA_DIR);
		alive("0");
	}

	/** 生存監視ファイル（server_state "0" 稼働 / "1" 待機） */
	static void alive(String state) throws IOException {
		Files.createDirectories(ALIVE.getParent());
		// The whole file is rewritten on each call, with a fixed update time and only the state
		// changing.
		Files.write(ALIVE, ("<alive_monitoring_info><server_state>" + state + "</server_state>"
				+ "<update_datetime>2024-05-01 00:00:00.000</update_datetime></alive_monitoring_info>").getBytes("UTF-8"));
	}

	/** 登録顔（RTアラーム照合情報）を1件置き、その ID を返す */
	static long matchingInfo(long id, int userId, int threshold, Path image, String listId) throws Exception {
		// The face frame '100,60,120,120' matches the oval that `face` draws at dx 0: x 100, y 60,
		// 120 by 120.
		sql("INSERT INTO rt_alarm_matching_info(rt_alarm_matching_info_id, user_id, threshold, thumbnail_file_path,"
				+ " face_frame_rect, matching_list_id, first_name, category, area, unregist_threshold) VALUES (" + id + ", "
				+ userId + ", " + threshold + ", '" + image + "', '100,60,120,120', '" + listId + "', 'name" + userId
				+ "', 0, '7', 950)");
		// Returns the id it was given, so it can be written inline where the id is needed.
		return id;
	}

	/** 顔画像（seed ごとに別人、dx で横にずらす）。seed が負なら一様な灰色（顔なし） */
	static Path face(Path file, int seed, int dx) throws IOException {
		// The image is 320 by 240 on a grey (90, 90, 90) background.
		BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(90, 90, 90));
		g.fillRect(0, 0, 320, 240);
		if (seed >= 0) {
			// A seeded `Random` makes the same seed always give the same image. Its 12 grey
			// patches start between x 100+dx and 199+dx and between y 60 and 159, and each is 10
			// to 29 pixels on a side.
			Random r = new Random(seed);
			g.setColor(new Color(200, 170, 150));
			g.fillOval(100 + dx, 60, 120, 120);
			for (int i = 0; i < 12; i++) {
				int v = r.nextInt(256);
				g.setColor(new Color(v, v, v));
				g.fillRect(100 + dx + r.nextInt(100), 60 + r.nextInt(100), 10 + r.nextInt(20), 10 + r.nextInt(20));
			}
			// Eyes and mouth are drawn last, in black, and shift with dx together with the oval.
			g.setColor(Color.BLACK);
			g.fillOval(130 + dx, 100, 14, 10);
			g.fillOval(176 + dx, 100, 14, 10);
			g.fillRect(140 + dx, 150, 40, 6);
		}
		g.dispose();
		// Missing parent directories are created. JPEG is lossy, so the stored pixels differ
		// slightly from those drawn.
		Files.createDirectories(file.getParent());
		ImageIO.write(img, "jpg", file.toFile());
		return file;
	}

	/** 明暗を反転した顔画像（face のどの顔とも点数が 500 未満の別人） */
	static Path negative(Path file) throws IOException {
		BufferedImage img = ImageIO.read(file.toFile());
		for (int x = 0; x < img.getWidth(); x++) {
			for (int y = 0; y < img.getHeight(); y++) {
				// The bitwise NOT flips every colour channel, so grey 90 becomes 165 and black
				// becomes white.
				img.setRGB(x, y, ~img.getRGB(x, y));
			}
		}
		// The file is overwritten in place and re-encoded.
		ImageIO.write(img, "jpg", file.toFile());
		return file;
	}

	/** ext04 が書くとおりの受信データ（Ext04RedisManager で rcvdat:&lt;id&gt; と tmprcv）を置き、id を返す */
	String receive(int area, String start, String send, int n, Path thumbnail, String premise) throws Exception {
		// Start and send times are parsed as UTC wall-clock strings in this exact pattern.
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		long startMs = utc.parse(start).getTime();
		long sendMs = utc.parse(send).getTime();
		// Each millisecond time is split into seconds and remainder, so 1700000001500 becomes
		// 1700000001 and 500. The area is passed in two places. The boolean is true only when
		// premise is "11000000". `n` becomes the data number.
		StreamingData data = new StreamingData(sendMs / 1000, (int) (sendMs % 1000), startMs / 1000, (int) (startMs % 1000),
				80, 90, 0, 0, 0, (short) area, 5, (short) area, thumbnail.toString(), "11000000".equals(premise),
				100, 60, 120, 120, 90, 50, 140, 140, false);
		// A separate context built from the ext04 config makes the writer use ext04's settings.
		BatchContext ext04 = new BatchContext(BatchConfig.load("ext04"), LoggerBuilder.getLogger(), null, null, Object.class,
				new HashMap<String, Object>());
		try (Ext04RedisManager writer = new Ext04RedisManager(ext04)) {
			writer.setData(data, Map.of("camera_id", CAM, "guid", GUID, "mac_address", "00:11:22:33:44:55",
					"adjust_threshold", "0", "stream_aspect_ratio", "0"), (short) n);
		}
		// The shared connection is left selected on `RCV_DB`.
		redis.select(RCV_DB);
		// The id has the form camera_area_area_start_send_n. For area 81 and n 1 it is
		// "91001_81_81_<start>_<send>_1".
		return CAM + "_" + area + "_" + area + "_" + start + "_" + send + "_" + n;
	}

	/** ext01 の処理キー（時刻の区切りを除いたもの） */
	static String processKey(int hc, String start, String send, int n) {
		// Dashes, colons, dots and spaces are removed, so "2024-05-01 00:00:00.000" becomes
		// "20240501000000000". The hc value goes between the start and send times.
		return CAM + "_" + start.replaceAll("[-:. ]", "") + "_" + hc + "_" + send.replaceAll("[-:. ]", "") + "_" + n;
	}

	List<String> list(int db, String key) {
		redis.select(db);
		// Sorted sets are read with ZRANGE. Any other type, including a missing key, falls to
		// LRANGE, which gives an empty list for a missing key.
		return "zset".equals(redis.type(key)) ? List.copyOf(redis.zrange(key, 0, -1)) : redis.lrange(key, 0, -1);
	}

	Map<String, String> hash(int db, String key) {
		redis.select(db);
		return redis.hgetAll(key);
	}

	/** 前処理を行い、カメラ一覧にカメラを持つコンテキストでモニタを起動する（Ext01ThreadPool.mainProcessing と同じ） */
	void start(Monitor... started) throws Exception {
		pool = (Ext01ThreadPool) ThreadPoolFactory.getInstance("ext01");
		start(pool, started);
	}

	void start(Ext01ThreadPool pool, Monitor... started) throws Exception {
		this.pool = pool;
		// `preProcessing` runs before the context is created.
		pool.preProcessing();
		ctx = pool.createBatchContext();
		// The camera list holds only `CAM`.
		ctx.set("CAMERA_ID", new ArrayList<String>(List.of(CAM)));
		ctx.set("key_master_pc", Boolean.TRUE);
		for (Monitor monitor : started) {
			// Every monitor shares the same pool and context and is recorded so that `close` can
			// stop it.
			monitor.setMonitoredPool(pool, ctx);
			monitor.startsMonitoring();
			monitors.add(monitor);
		}
	}

	/** 設定を変えてからプールを作る */
	static Ext01ThreadPool pool(String... keyValues) throws Exception {
		Ext01ThreadPool pool = (Ext01ThreadPool) ThreadPoolFactory.getInstance("ext01");
		// Arguments are taken as key/value pairs, and an odd count fails on the last key. The
		// changes are made before `start`, so pre-processing sees them.
		for (int i = 0; i < keyValues.length; i += 2) {
			pool.getBatchConfig().getProperties().setProperty(keyValues[i], keyValues[i + 1]);
		}
		return pool;
	}

	private void cleanRedis() {
		for (int db : new int[] { DB, RCV_DB }) {
			redis.select(db);
			// KEYS scans the whole selected database for anything containing "91001_".
			for (String key : redis.keys("*" + CAM + "_*")) {
				redis.del(key);
			}
			for (String list : new String[] { "tmprcv", "tmprcv2", "reserve" }) {
				// An entry list can be a list or a sorted set. A missing key is treated as a
				// sorted set, and ZRANGE on it returns nothing.
				boolean isList = "list".equals(redis.type(list));
				for (String id : isList ? redis.lrange(list, 0, -1) : new ArrayList<String>(redis.zrange(list, 0, -1))) {
					// Only entries for this camera are removed, so other data in the shared lists
					// stays.
					if (id.contains(CAM + "_")) {
						if (isList) {
							redis.lrem(list, 0, id);
						} else {
							redis.zrem(list, id);
						}
					}
				}
			}
		}
		redis.select(DB);
		// The feature-generate hash in `DB` is removed whole, not only the camera's fields.
		redis.del("ext01_face_feature_generate");
	}

	@Override
	public void close() throws Exception {
		// Monitors are stopped before the pool they watch.
		for (Monitor monitor : monitors) {
			monitor.shutdown();
		}
		if (pool != null) {
			pool.shutdown();
		}
		// The cleanup runs only after this pause, so keys written by threads that finish within it
		// are removed too.
		Thread.sleep(300);
		cleanRedis();
		// The connection is closed only after the final cleanup has used it.
		redis.close();
	}
}
