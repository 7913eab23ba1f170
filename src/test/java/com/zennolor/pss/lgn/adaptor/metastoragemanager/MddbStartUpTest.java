/*
 * Tests the meta storage manager startup against an MDDB instance built on disk with MDDBDriver
 * and against the High and Low face tables. setUp(base) rebuilds the index with records base+21 to
 * base+23 and inserts rows 20 to 23 for camera 9301 into yesterday's daily partitions of both
 * tables. Each test registers an mddb_info row, launches the process through MsmProcess and checks
 * its log, exit code, repaired index and remaining rows. tearDown removes the database rows and
 * the flag files created in the working directory.
 */
package com.zennolor.pss.lgn.adaptor.metastoragemanager;

import static com.zennolor.test.TestSupport.await;
import static com.zennolor.test.TestSupport.column;
import static com.zennolor.test.TestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zennolor.pss.common.lgn.mddb.MDDBDriver;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * 起動時の MDDB のチェック・修復・オープンと、サービスの High/Low の修復
 */
class MddbStartUpTest {

	/**
	 * Yesterday in UTC; setUp adds daily partitions for this day before inserting into it.
	 */
	private static final LocalDate DAY = LocalDate.now(ZoneOffset.UTC).minusDays(1);
	private static final Path DIR = Paths.get("target", "msm", "start");
	private static final String MDDB = DIR.resolve("mddb2").toString();

	@BeforeEach
	void setUp() throws Exception {
		setUp(0);
	}

	/** MDDB に base+21〜23 の3件、DB（High/Low）に object_id base+20〜23 の行を作る */
	private static void setUp(long base) throws Exception {
		Files.createDirectories(DIR.resolve("mddb2"));
		// Deleting the old index means each build starts from an empty index file.
		Files.deleteIfExists(DIR.resolve("mddb2").resolve("mddb_attr.idx"));
		// The config names the index file, which the repair test truncates.
		Files.write(DIR.resolve("mddb2.conf"), ("ATTR_IDX_FILE=" + MDDB + "/mddb_attr.idx\n").getBytes());
		String date = DAY.format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
		Files.write(DIR.resolve("records.tsv"), Arrays.asList((base + 21) + "\t21\t9301\t" + date + " 10:00:00\t\\x0102",
				(base + 22) + "\t22\t9301\t" + date + " 11:00:00\t\\x0304", (base + 23) + "\t23\t9301\t" + date + " 12:00:00\t\\x0506"));
		MDDBDriver.main(new String[] { MDDB, DIR.resolve("records.tsv").toString() });
		// MsmProcess.EXT02_ROWS is appended to the img_save_path insert as further value rows.
		sql("DELETE FROM mddb_info", "DELETE FROM parameter_info WHERE key1 = 'img_save_path'",
				"INSERT INTO parameter_info(use_class,key1,key2,value) VALUES (1,'img_save_path','URI','http://srv')" + MsmProcess.EXT02_ROWS,
				"SELECT add_daily_partition('face_md_data_related_info', '" + DAY + "')",
				"SELECT add_daily_partition('face_md_data_related_info_low', '" + DAY + "')",
				"DELETE FROM face_md_data_related_info WHERE camera_no = 9301", "DELETE FROM face_md_data_related_info_low WHERE camera_no = 9301",
				"INSERT INTO face_md_data_related_info(face_image_id, object_id, camera_no, date_ge, mddb_instance_id)"
						+ " SELECT i + 80000, i + " + base + ", 9301, '" + DAY + " 10:00:00', 2 FROM generate_series(20, 23) i",
				"INSERT INTO face_md_data_related_info_low(face_image_id, camera_no, date_ge)"
						+ " SELECT i + 80000, 9301, '" + DAY + " 10:00:00' FROM generate_series(20, 23) i");
	}

	@AfterEach
	void tearDown() throws Exception {
		sql("DELETE FROM mddb_info", "DELETE FROM face_md_data_related_info WHERE camera_no = 9301",
				"DELETE FROM face_md_data_related_info_low WHERE camera_no = 9301");
		try (Stream<Path> files = Files.list(Paths.get(""))) {
			// Paths written with backslashes become single files in the working directory whose
			// names start with this prefix.
			for (Path flag : (Iterable<Path>) files.filter(f -> f.getFileName().toString().startsWith("C:\\ASF900"))::iterator) {
				Files.delete(flag);
			}
		}
	}

	private static void instance(String config) throws Exception {
		// Instance id 2 matches the mddb_instance_id of the seeded High rows, and data_count
		// matches the three indexed records.
		sql("INSERT INTO mddb_info(mddb_type, mddb_instance_id, mddb_path, config_file_path, core_file_path, data_count)"
				+ " VALUES (0, 2, '" + MDDB + "', '" + config + "', 'core', 3)");
	}

	/** base 0x80000000: ID が 7FFFFFFF を超える（80000015〜80000017） */
	@ParameterizedTest
	@ValueSource(longs = { 0, 0x80000000L })
	void aDamagedIndexIsRepairedAndTheRowsPastItsRangeAreDeletedBeforeItOpens(long base) throws Exception {
		// Overrides the setUp(0) done by BeforeEach with the chosen base.
		setUp(base);
		instance(DIR.resolve("mddb2.conf").toString());
		try (RandomAccessFile index = new RandomAccessFile(DIR.resolve("mddb2").resolve("mddb_attr.idx").toFile(), "rw")) {
			// Cutting two bytes off the end damages the last record, base+23.
			index.setLength(index.length() - 2);
		}
		try (MsmProcess msm = new MsmProcess("msm-repair-test")) {
			assertTrue(msm.logged("0093 "), "the server opened after the repair");
			// The repaired index ends at base+22, stored as hex; for base 0x80000000 the value
			// exceeds the signed 32-bit range.
			assertEquals(Long.toHexString(base + 22), MDDBDriver.getInstance().getIndexAllInfo(MDDB, "2").getLastDataId());
			assertTrue(msm.logged("lastDataID:" + (base + 22)));
			// Only base+21 and base+22 remain: row 20, below the index range, and row 23, past the
			// repaired end, are deleted.
			assertEquals((base + 21) + "," + (base + 22), String.join(",", column("SELECT object_id FROM face_md_data_related_info WHERE camera_no = 9301 ORDER BY 1")));
			// The Low table loses the same face_image_ids as the High table.
			assertEquals("80021,80022", String.join(",", column("SELECT face_image_id FROM face_md_data_related_info_low WHERE camera_no = 9301 ORDER BY 1")));
			assertEquals(Long.toString(base + 21), column("SELECT to_data_id_mem FROM mddb_info").get(0));
		}
	}

	@Test
	void anInstanceThatCannotOpenEndsTheProcessWithExitCode10() throws Exception {
		// The config path names a file that does not exist, so the instance cannot open.
		instance(DIR.resolve("missing.conf").toString());
		try (MsmProcess msm = new MsmProcess("msm-open-test")) {
			// The process is expected to end on its own within 30 seconds with exit code 10,
			// without logging 0093.
			assertTrue(msm.process.waitFor(30, TimeUnit.SECONDS));
			assertEquals(10, msm.process.exitValue());
			assertTrue(!msm.logged("0093 "));
		}
	}

	@Test
	void theServiceRepairsHighAndLowFaceTablesThatEndAtDifferentIds() throws Exception {
		// The Low table now ends at 80022 while the High table still has 80023.
		sql("DELETE FROM face_md_data_related_info_low WHERE face_image_id = 80023");
		try (MsmProcess msm = new MsmProcess("msm-service-test", "com.zennolor.psn.ffss.service.windows.launcher.Service",
				MetaStorageManagerService.class.getName())) {
			// The started flag file appears once the service has finished its startup repair.
			assertTrue(await(() -> Files.exists(Paths.get("C:\\ASF900\\FvCheck\\MSMStarted.txt")), 30000));
			// The High row 80023 is removed, so both tables end at the same id.
			assertEquals("80020,80021,80022", String.join(",", column("SELECT face_image_id FROM face_md_data_related_info WHERE camera_no = 9301 ORDER BY 1")));
			assertTrue(Files.readString(Paths.get("C:\\ASF900\\htdocs\\ASF900\\DBErrorRepair.txt")).startsWith("103"));
		}
	}
}
