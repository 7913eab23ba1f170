/*
 * Starts the MetaStorageManager server as a separate process and posts face similarity, date and
 * attribute searches to it. Each test checks which detect_ids come back, in what order, and with
 * what status headers. start() draws synthetic face images with face() and stores their feature
 * vectors through row(). It then builds an MDDB from a TSV file through MDDBDriver, and only after
 * that launches the server, so the server sees all the data. Every test shares the one server and
 * its rows; the test that removes the mddb_enable row puts it back in a finally block.
 */
package com.zennolor.pss.lgn.adaptor.metastoragemanager;

import static com.zennolor.test.TestSupport.await;
import static com.zennolor.test.TestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zennolor.psn.ffss.jni.FaceEngineCore;
import com.zennolor.pss.common.lgn.mddb.MDDBDriver;
import com.zennolor.pss.tcpip.http.HttpResponse;
import com.zennolor.test.TestSupport;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * MetaStorageManagerMain が起動したサーバの顔検索（DB と MDDB）、同じプロセスの EXT02 による MDDB の削除
 */
class MetaStorageManagerFaceSearchTest {

	/** 昨日（UTC）: EXT02 の保持期間内。40日前: 保持期間外（EXT02 が削除する） */
	private static final LocalDate DAY = LocalDate.now(ZoneOffset.UTC).minusDays(1);
	/**
	 * OLD gets only a High-table partition, because rows 5 and 6 dated on it carry no feature
	 * vector.
	 */
	private static final LocalDate OLD = LocalDate.now(ZoneOffset.UTC).minusDays(40);
	/**
	 * D uses slashes because the MDDB records and the request dates take that form, while SQL uses
	 * DAY.toString() (yyyy-MM-dd).
	 */
	private static final String D = DAY.format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
	private static final Path DIR = Paths.get("target", "msm", "face");
	private static final String MDDB = DIR.resolve("mddb1").toString();
	/**
	 * CAMERA is an unterminated JSON object: each request appends its own fields and the closing
	 * brace, and the threshold is the string "0.8".
	 */
	private static final String CAMERA = "{\"sect_camera\":[{\"guid\":\"MSM-FACE\"}],\"page\":0,\"degree_of_similarity\":\"0.8\"";
	private static MsmProcess msm;
	private static String query;

	/** 背景が一様で、中央 60% に乱数のブロック模様がある顔画像（noise は画素ごとの揺らぎ。seed 0 は一様な灰色: 顔がない） */
	static Path face(String name, long seed, int noise) throws Exception {
		// blocks depends only on seed, so images with the same seed share the same 36 cell shades
		// and differ only by jitter and JPEG loss; this is how a2 and a3 become near copies of a.
		Random blocks = new Random(seed);
		// Mixing name.hashCode() into the jitter seed gives a2 and a3 (both seed 1, noise 12)
		// different pixel noise.
		Random jitter = new Random(seed * 31 + noise + name.hashCode());
		int[] cells = new int[36];
		for (int i = 0; i < cells.length; i++) {
			// Each cell shade is 40..219, so with noise 12 a jittered value stays within 28..230,
			// inside the 0..255 range that Color accepts.
			cells[i] = 40 + blocks.nextInt(180);
		}
		BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 100; y++) {
			for (int x = 0; x < 100; x++) {
				int g = 128;
				// The central region is x and y in 20..79, a 6x6 grid of 10-pixel cells; seed 0
				// skips it and leaves the whole image at grey 128.
				if (seed != 0 && x >= 20 && x < 80 && y >= 20 && y < 80) {
					// Example: x=35, y=47 gives row (47-20)/10=2 and column (35-20)/10=1, so cell
					// 2*6+1=13. The noise==0 guard is needed because nextInt(0) throws; otherwise
					// the offset lies in -noise..noise-1.
					g = cells[(y - 20) / 10 * 6 + (x - 20) / 10] + (noise == 0 ? 0 : jitter.nextInt(2 * noise) - noise);
				}
				image.setRGB(x, y, new java.awt.Color(g, g, g).getRGB());
			}
		}
		Path file = DIR.resolve(name + ".jpg");
		ImageIO.write(image, "jpg", file.toFile());
		return file;
	}

	static byte[] fv(Path image) {
		// Reads the image with the face engine and keeps only the fv field of the analysis result.
		return FaceEngineCore.analyse(FaceEngineCore.read(image.toString()), 0, 0, -1, -1, null).fv;
	}

	/** 顔メタデータ（High、low=true なら Low にも特徴量） */
	static void row(Connection con, long id, String date, Path image, boolean low) throws Exception {
		// Every id column gets the same id and camera 9201; the uri C:\face\<id>.jpg is what the
		// search turns into a thumbnail URL.
		try (PreparedStatement ps = con.prepareStatement("INSERT INTO face_md_data_related_info(face_image_id, object_id, scene_id,"
				+ " detect_id, camera_no, date_ge, age, sex, race, uri, fv, mddb_instance_id) VALUES (?, ?, ?, ?, 9201, CAST(? AS timestamp),"
				+ " 30, 1, 1, ?, ?, 1)")) {
			ps.setLong(1, id);
			ps.setLong(2, id);
			ps.setLong(3, id);
			ps.setLong(4, id);
			ps.setString(5, date);
			ps.setString(6, "C:\\face\\" + id + ".jpg");
			// Only the DB faces (low=true) get a feature vector here; MDDB-only faces get null,
			// and their image may then be null because fv() is not called.
			ps.setBytes(7, low ? fv(image) : null);
			ps.executeUpdate();
		}
		if (low) {
			try (PreparedStatement ps = con.prepareStatement("INSERT INTO face_md_data_related_info_low(face_image_id, camera_no, date_ge, fv)"
					+ " VALUES (?, 9201, CAST(? AS timestamp), ?)")) {
				ps.setLong(1, id);
				ps.setString(2, date);
				// Arrays.copyOf cuts the vector to 256 bytes, or pads it with zero bytes if it is
				// shorter.
				ps.setBytes(3, java.util.Arrays.copyOf(fv(image), 256));
				ps.executeUpdate();
			}
		}
	}

	@BeforeAll
	static void start() throws Exception {
		Files.createDirectories(DIR.resolve("mddb1"));
		// Deleting the attribute index file makes MDDBDriver.main build the MDDB from records.tsv
		// rather than keep entries from an earlier run.
		Files.deleteIfExists(DIR.resolve("mddb1").resolve("mddb_attr.idx"));
		Files.write(DIR.resolve("mddb1.conf"), ("ATTR_IDX_FILE=" + MDDB + "/mddb_attr.idx\n").getBytes());
		// Writes a one-byte core.dll so that the core_file_path given in mddb_info names an
		// existing file.
		Files.write(DIR.resolve("core.dll"), new byte[] { 0 });
		Path a = face("a", 1, 0);
		// The query image is face "a" itself, the same file that row 1 is built from, which is why
		// row 1 is expected to score 1.0.
		query = Base64.getEncoder().encodeToString(Files.readAllBytes(a));
		// The deletes clear leftovers of an earlier run before the inserts. The mddb_info insert
		// yields two rows for instance 1, mddb_type 0 and 1, from the VALUES list.
		sql("DELETE FROM camera WHERE camera_id = 9201", "INSERT INTO camera(camera_id, guid) VALUES (9201, 'MSM-FACE')",
				"DELETE FROM face_md_data_related_info WHERE camera_no = 9201", "DELETE FROM face_md_data_related_info_low WHERE camera_no = 9201",
				"DELETE FROM parameter_info WHERE key1 IN ('img_save_path', 'msm_search')",
				"INSERT INTO parameter_info(use_class,key1,key2,value) VALUES (1,'img_save_path','URI','http://srv'),"
						+ "(1,'msm_search','mddb_enable','1')" + MsmProcess.EXT02_ROWS,
				"DELETE FROM mddb_info",
				"INSERT INTO mddb_info(mddb_type, mddb_instance_id, mddb_path, config_file_path, core_file_path, data_count, to_data_id_mem)"
						+ " SELECT t, 1, '" + MDDB + "', '" + DIR.resolve("mddb1.conf") + "', '" + DIR.resolve("core.dll") + "', 4, 11"
						+ " FROM (VALUES (0), (1)) v(t)",
				"SELECT add_daily_partition('face_md_data_related_info', '" + DAY + "')",
				"SELECT add_daily_partition('face_md_data_related_info_low', '" + DAY + "')",
				"SELECT add_daily_partition('face_md_data_related_info', '" + OLD + "')");
		try (Connection con = TestSupport.connect()) {
			// DB: 1 = 検索画像と同じ, 2 = 似た顔, 3 = 別の顔。MDDB: 11 = 似た顔, 12 = 別の顔（DB には特徴量なし）、5・6 = 古い日の顔
			row(con, 1, DAY + " 10:00:00", a, true);
			row(con, 2, DAY + " 11:00:00", face("a2", 1, 12), true);
			row(con, 3, DAY + " 12:00:00", face("b", 2, 0), true);
			// Rows 11 and 12 exist in the DB only as metadata; their features live only in the
			// MDDB records written below.
			row(con, 11, DAY + " 09:00:00", null, false);
			row(con, 12, DAY + " 13:00:00", null, false);
			row(con, 5, OLD + " 10:00:00", null, false);
			row(con, 6, OLD + " 11:00:00", null, false);
		}
		List<String> records = new ArrayList<String>();
		// Each record holds the id, the id again, the camera, the slash date, and @ plus the image
		// path, separated by tabs; 11 is built from a3 (seed 1, like the query) and 12 from c
		// (seed 3).
		records.add("11\t11\t9201\t" + D + " 09:00:00\t@" + face("a3", 1, 12));
		records.add("12\t12\t9201\t" + D + " 13:00:00\t@" + face("c", 3, 0));
		records.add("5\t5\t9201\t" + OLD + " 10:00:00\t@" + face("d", 4, 0));
		records.add("6\t6\t9201\t" + OLD + " 11:00:00\t@" + face("e", 5, 0));
		Files.write(DIR.resolve("records.tsv"), records);
		MDDBDriver.main(new String[] { MDDB, DIR.resolve("records.tsv").toString() });
		// The server starts last, so it reads the finished parameter_info, mddb_info and data
		// rows.
		msm = new MsmProcess("msm-face-test");
	}

	@AfterAll
	static void stop() throws Exception {
		msm.close();
		sql("DELETE FROM face_md_data_related_info WHERE camera_no = 9201", "DELETE FROM face_md_data_related_info_low WHERE camera_no = 9201",
				"DELETE FROM mddb_info", "DELETE FROM camera WHERE camera_id = 9201");
	}

	private static JsonNode results(HttpResponse response) throws Exception {
		// Every successful search must carry X-Status 0; sect_result is then read from the body as
		// a JSON array.
		assertEquals("0", response.getHeader().getHeaderValue("X-Status"));
		return new ObjectMapper().readTree((String) response.getBody().getContent()).get("sect_result");
	}

	/**
	 * Joins the detect_ids in response order with commas, so order assertions compare a single
	 * string.
	 */
	private static String ids(JsonNode results) {
		List<String> ids = new ArrayList<String>();
		results.forEach(r -> ids.add(r.get("detect_id").asText()));
		return String.join(",", ids);
	}

	@Test
	void faceSearchByScoreAnswersTheDatabaseAndMddbFacesAtOrAboveTheThresholdBestFirst() throws Exception {
		JsonNode results = results(msm.post("FaceSimilarDegreeSearchEvent", "11", CAMERA + ",\"img_cond_1\":\"" + query + "\"}"));
		// Row 1 must come first with score 1.0 and MDDB row 11 must be among the three hits; rows
		// 3 and 12 come from other seeds.
		assertEquals(3, results.size());
		assertEquals("1", results.get(0).get("detect_id").asText());
		assertEquals(1.0, results.get(0).get("degree_of_similarity").asDouble(), 1e-6);
		// previous starts at 1, the best possible score, and the loop checks that scores never
		// rise and never drop below 0.8.
		double previous = 1;
		for (JsonNode r : results) {
			double score = r.get("degree_of_similarity").asDouble();
			assertTrue(score >= 0.8 && score <= previous, "best first, at or above the threshold");
			previous = score;
		}
		assertTrue(ids(results).contains("11"), "the MDDB hit is merged");
		assertEquals("http://srv/face/1.jpg", results.get(0).get("thumbnail_img_binary").asText());

		// A seed-0 image is uniform grey, so the search is expected to fail with X-Status -1 and
		// error code 4.
		HttpResponse noFace = msm.post("FaceSimilarDegreeSearchEvent", "11", CAMERA + ",\"img_cond_1\":\""
				+ Base64.getEncoder().encodeToString(Files.readAllBytes(face("flat", 0, 0))) + "\"}");
		assertEquals("-1", noFace.getHeader().getHeaderValue("X-Status"));
		assertEquals("4", noFace.getHeader().getHeaderValue("X-Error-code"));
	}

	@Test
	void aSearchWhoseTemporaryImageCannotBeDeletedAnswersFileCloseErrorAndReleasesTheLock() throws Exception {
		// 一時ファイルの場所（work/msm/tmp/<セッション><日付>1.jpeg）に中身のあるフォルダを置く: 書けず、消せない
		Path tmp = Paths.get("work", "msm", "tmp", "16" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + "1.jpeg");
		Files.createDirectories(tmp);
		Files.write(tmp.resolve("x"), new byte[0]);
		HttpResponse failed = msm.post("FaceSimilarDegreeSearchEvent", "16", CAMERA + ",\"img_cond_1\":\"" + query + "\"}");
		// The folder is removed before the assertions so that a failing assertion does not leave
		// it behind for the next run.
		Files.delete(tmp.resolve("x"));
		Files.delete(tmp);
		assertEquals("-1", failed.getHeader().getHeaderValue("X-Status"));
		assertEquals("5", failed.getHeader().getHeaderValue("X-Error-code"));
		// ロックは同じスレッドなら再び取れるので、失敗した要求のスレッドがプールから消える（待機 60 秒）のを待ってから検索する
		Thread.sleep(61000);
		// After the wait, the same session must search normally and find the same three hits as
		// the score test.
		assertEquals(3, results(msm.post("FaceSimilarDegreeSearchEvent", "16", CAMERA + ",\"img_cond_1\":\"" + query + "\"}")).size());
	}

	@Test
	void faceSearchByDateAnswersTheDatabaseFacesNewestFirstThenTheMddbFacesNewestFirst() throws Exception {
		// 類似度 0 以上: DB の 1・2・3 と MDDB の 11（09:00）・12（13:00）
		assertEquals("3,2,1,12,11", ids(results(msm.post("FaceSimilarDatetimeSearchEvent", "12", CAMERA.replace("0.8", "0")
				+ ",\"start_date\":\"" + D + " 00:00:00\",\"img_cond_1\":\"" + query + "\"}"))));
	}

	@Test
	void withoutTheMddbEnableRowTheFaceSearchAnswersFromTheDatabaseOnly() throws Exception {
		sql("DELETE FROM parameter_info WHERE key1 = 'msm_search'");
		try {
			// Without mddb_enable, only the DB rows at or above 0.8 remain: 2 (11:00) then 1
			// (10:00). The finally block restores the row for the other tests, which may run in
			// any order.
			assertEquals("2,1", ids(results(msm.post("FaceSimilarDatetimeSearchEvent", "15", CAMERA + ",\"img_cond_1\":\"" + query + "\"}"))));
		} finally {
			sql("INSERT INTO parameter_info(use_class,key1,key2,value) VALUES (1,'msm_search','mddb_enable','1')");
		}
	}

	@Test
	void attributeAndSimilaritySearchRanksTheAttributeRowsByMddbScoreAndReportsTimeloss() throws Exception {
		String body = CAMERA + ",\"sex\":1,\"img_cond_1\":\"" + query + "\"";
		// Only detect_id 11 is expected, although every seeded row has sex 1.
		JsonNode results = results(msm.post("AttributeInfoSimilaritySearchEvent", "13", body + ",\"continue_flag\":\"1\"}"));
		assertEquals("11", ids(results));
		// 2, 3, 12: 最小の 2 が to_data_id_mem 11 より小さい（文字列の順なら先頭は 12）
		HttpResponse timeloss = msm.post("AttributeInfoSimilaritySearchEvent", "13", body + ",\"start_date\":\"" + D + " 10:30:00\",\"continue_flag\":\"0\"}");
		// X-Status -4 is the timeloss answer that the test name refers to.
		assertEquals("-4", timeloss.getHeader().getHeaderValue("X-Status"));
	}

	@Test
	void attributeSimilarityByDateKeepsOnlyTheRowsTheMddbFinds() throws Exception {
		assertEquals("11", ids(results(msm.post("AttributeSimilarityDatetimeSearchEvent", "14", CAMERA + ",\"img_cond_1\":\"" + query + "\"}"))));
	}

	@Test
	void ext02PurgeInTheServersProcessDeletesTheOldFacesFromTheMddb() throws Exception {
		// EXT02 runs inside the server process on its own schedule, so the test polls for up to 20
		// s; an exception while reading the index counts as not done yet.
		assertTrue(await(() -> {
			try {
				return "B".equals(MDDBDriver.getInstance().getIndexAllInfo(MDDB, "1").getTopDataId());
			} catch (Exception e) {
				return false;
			}
		}, 20000));
		// After the purge, the last data id of instance 1 is expected to be C.
		assertEquals("C", MDDBDriver.getInstance().getIndexAllInfo(MDDB, "1").getLastDataId());
	}
}
