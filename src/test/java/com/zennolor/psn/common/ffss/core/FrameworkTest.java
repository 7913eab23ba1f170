/*
 * Checks two paths through the batch framework. `ThreadPoolFactory` resolves a definition name to
 * its pool class and config and throws for an unknown name. A DB task whose command writes and
 * then fails on a later run leaves only its first row committed and shuts the pool down.
 */
package com.zennolor.psn.common.ffss.core;

import static com.zennolor.test.TestSupport.await;
import static com.zennolor.test.TestSupport.column;
import static com.zennolor.test.TestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zennolor.psn.common.ffss.command.AbstractDBAccessibleCommand;
import com.zennolor.psn.common.ffss.core.config.BatchConfig;
import com.zennolor.psn.common.ffss.core.monitor.DefaultExceptionMonitor;
import com.zennolor.psn.common.ffss.util.LoggerBuilder;
import com.zennolor.psn.ffss.db.SQLParameter;
import com.zennolor.psn.ffss.ext06.core.Ext06ThreadPool;
import com.zennolor.test.TestSupport.LogCapture;

import java.sql.SQLException;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class FrameworkTest {

	/** 行を書いてから、2回目以降は失敗するコマンド */
	public static class WritingCommand extends AbstractDBAccessibleCommand {
		@Override
		public void execute() throws CanNotContinueException {
			SQLParameter p = getBatchContext().getSQLParameterPublisher().publish("TASK");
			// The id is the context ID plus 10 on the first run and plus 20 on later runs. The
			// final assertion expects only "10", so with context ID 0 the first run writes 10 and
			// the failing run writes 20, which must roll back.
			p.setInteger((int) getBatchContext().getID() + 10 * (getBatchContext().get("failing") == null ? 1 : 2));
			p.addValueList();
			try {
				getDBAccessor().executeUpdate(p);
			} catch (SQLException e) {
				throw new CanNotContinueException(e, "insert");
			}
			// The throw comes after the insert, so the row from the failing run is already written
			// when the command fails.
			if (getBatchContext().get("failing") != null) {
				throw new CanNotContinueException("failed after writing");
			}
			// The flag is set only after a run that succeeds. The next run on the same context
			// sees it and takes the failing branch.
			getBatchContext().set("failing", Boolean.TRUE);
		}
	}

	private DefaultThreadPool pool;

	@AfterEach
	void tearDown() throws Exception {
		// The pool is null when a test fails before creating one.
		if (pool != null) {
			pool.shutdown();
		}
	}

	@Test
	void factoryFindsTheDefinitionWhateverTheCase() throws Exception {
		// The uppercase name here and the lowercase "ext06" loaded below must resolve to the same
		// definition.
		pool = ThreadPoolFactory.getInstance("EXT06");
		assertSame(Ext06ThreadPool.class, pool.getClass());
		assertEquals("EXT06", pool.getBatchConfig().getProperties().getProperty("serviceName"));
		assertThrows(CanNotContinueException.class, () -> ThreadPoolFactory.getInstance("nosuch"));
	}

	@Test
	void failedTaskRollsBackAndStopsThePool() throws Exception {
		// The table is recreated on every run, so rows left by an earlier run cannot change the
		// final count.
		sql("DROP TABLE IF EXISTS task_test", "CREATE TABLE task_test(id int PRIMARY KEY)");
		BatchConfig config = BatchConfig.load("ext06");
		Properties props = config.getProperties();
		props.setProperty("dbConfXml", "src/test/resources/db-test.xml");
		props.setProperty("taskClass", DBAccessibleTask.class.getName());
		props.setProperty("commandClasses", WritingCommand.class.getName());
		// A 100 ms interval lets the second, failing run happen well inside the 5 second wait.
		props.setProperty("executionIntervalMills", "100");
		pool = new DefaultThreadPool();
		pool.initialize(config, LoggerBuilder.getLogger());
		try (LogCapture log = new LogCapture()) {
			DefaultExceptionMonitor monitor = new DefaultExceptionMonitor();
			monitor.setMonitoredPool(pool, pool.createBatchContext());
			monitor.startsMonitoring();
			// The test waits until the pool has stopped itself, polling for up to 5000 ms.
			assertTrue(await(() -> pool.poolCore.isShutdown(), 5000));
			// Both message codes must be logged while the capture is still open.
			assertTrue(log.has("007C"));
			assertTrue(log.has("0058"));
		}
		// Only the row from the first run survives, which shows the failing run's insert was not
		// committed.
		assertEquals(java.util.List.of("10"), column("SELECT id FROM task_test"));
		sql("DROP TABLE task_test");
	}
}
