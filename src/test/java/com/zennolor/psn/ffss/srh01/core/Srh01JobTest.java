/*
 * Tests the SRH01 job pool against the human table and local Redis database 11. setUp seeds three
 * work rows with retry counts 0, 2 and 3 and sets a 200 ms interval. tearDown shuts the pool down,
 * deletes the stop file and clears the Redis status and error hashes, so tests do not see each
 * other's state.
 */
package com.zennolor.psn.ffss.srh01.core;

import static com.zennolor.test.TestSupport.await;
import static com.zennolor.test.TestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zennolor.psn.common.ffss.core.BatchContext;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.common.ffss.core.ThreadPoolFactory;
import com.zennolor.test.TestSupport.LogCapture;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

class Srh01JobTest {

	/** 異常停止ファイル（Windowsのパスのまま: Linuxでは作業ディレクトリにこの名前で作られる） */
	private static final Path STOP_FILE = Paths.get("C:\\ASF900\\FvCheck\\SRH01ErrorStop.txt");

	private Srh01ThreadPool pool;

	@BeforeEach
	void setUp() throws Exception {
		sql("DELETE FROM human",
				"INSERT INTO human(camera_id,date_ge,date_le,uri,retry_count) VALUES (1,'2024-01-01 00:00:00','2024-01-01 00:00:00','a.jpg',0),"
						+ "(1,'2024-01-01 00:00:01','2024-01-01 00:00:01','b.jpg',2),(2,'2024-01-01 00:00:02','2024-01-01 00:00:02','c.jpg',3)");
		pool = (Srh01ThreadPool) ThreadPoolFactory.getInstance("SRH01");
		// A short interval lets several ticks run within the await timeouts.
		pool.getBatchConfig().getProperties().setProperty("executionIntervalMills", "200");
	}

	@AfterEach
	void tearDown() throws Exception {
		pool.shutdown();
		Files.deleteIfExists(STOP_FILE);
		try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
			jedis.select(11);
			jedis.del("status:SRH01", "error:SRH01");
		}
	}

	@Test
	void eachTickReadsTheRegisteredWorkBelowTheRetryCount() throws Exception {
		try (LogCapture log = new LogCapture()) {
			pool.doProcess();
			// The rows with retry_count 0 and 2 are expected on each tick and the row with 3 is
			// not; two matching log lines prove that at least two ticks ran.
			assertTrue(await(() -> log.lines.stream().filter(l -> l.equals("0080 登録ワークの件数 2")).count() >= 2, 5000));
		}
		try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
			jedis.select(11);
			// The pool writes alive_status 0 to the status hash.
			assertEquals("0", jedis.hget("status:SRH01", "alive_status"));
		}
	}

	@Test
	void badRetryCountFailsTheCommandWith007DAndStopsThePool() throws Exception {
		// A non-numeric retry count is read when the task runs.
		pool.getBatchConfig().getProperties().setProperty("retryCount", "three");
		try (LogCapture log = new LogCapture()) {
			BatchContext ctx = pool.createBatchContext();
			// call returns the failure as its value instead of throwing it, and records 007D in
			// the Redis error hash.
			assertInstanceOf(CanNotContinueException.class, new Srh01Task(0L, ctx).call());
			assertTrue(log.has("007D"));
			try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
				jedis.select(11);
				assertEquals("007D", jedis.hget("error:SRH01", "msg_id"));
			}

			// モニタは同じ retryCount を先に読むので、タスクを作る前に停止する
			pool.doProcess();
			// The stop file is created relative to the working directory.
			assertTrue(await(() -> Files.exists(STOP_FILE), 5000));
			// A null from submit means the pool no longer accepts work.
			assertTrue(await(() -> pool.submit(() -> null) == null, 5000));
			assertTrue(log.has("0058"));
		}
	}
}
