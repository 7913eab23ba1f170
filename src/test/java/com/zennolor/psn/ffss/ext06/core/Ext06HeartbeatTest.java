/*
 * Tests the ext06 heartbeat pool against a local stub broker that records the method, URI,
 * User-Agent and body of each request. The stub always answers X-Status 1 with no body. setUp
 * seeds broker_1, the user agent and server id 42; start sets a 200 ms interval and launches the
 * pool. tearDown shuts the pool down before stopping the stub.
 */
package com.zennolor.psn.ffss.ext06.core;

import static com.zennolor.test.TestSupport.await;
import static com.zennolor.test.TestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.common.ffss.core.ThreadPoolFactory;
import com.zennolor.test.TestSupport;
import com.zennolor.test.TestSupport.LogCapture;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class Ext06HeartbeatTest {

	private final List<String> received = new CopyOnWriteArrayList<String>();
	private HttpServer broker;
	private Ext06ThreadPool pool;

	@BeforeEach
	void setUp() throws Exception {
		broker = TestSupport.httpServer();
		broker.createContext("/", ex -> {
			received.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("User-Agent")
					+ " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// Every reply carries X-Status 1, which the first test expects to see logged as 0223.
			ex.getResponseHeaders().add("X-Status", "1");
			// Length -1 sends the response with no body.
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		sql("DELETE FROM parameter_info",
				"INSERT INTO parameter_info(use_class,key1,key2,value) VALUES (1,'broker_1','ip_address','127.0.0.1'),"
						+ "(1,'broker_1','port','" + broker.getAddress().getPort() + "'),(1,'request','user_agent','UA-test'),"
						+ "(1,'server','id','42')");
	}

	@AfterEach
	void tearDown() throws Exception {
		if (pool != null) {
			pool.shutdown();
		}
		broker.stop(0);
	}

	private void start() throws Exception {
		pool = (Ext06ThreadPool) ThreadPoolFactory.getInstance("ext06");
		pool.getBatchConfig().getProperties().setProperty("executionIntervalMills", "200");
		pool.doProcess();
	}

	@Test
	void postsServerIdEveryIntervalAndLogsBadStatus() throws Exception {
		try (LogCapture log = new LogCapture()) {
			start();
			assertTrue(await(() -> received.size() >= 2, 5000));
			// The body is the server id from parameter_info, and the User-Agent header comes from
			// request/user_agent.
			assertEquals("POST /alive_monitoring_info/update UA-test {\"alive_monitoring_info_id\":\"42\"}", received.get(0));
			assertTrue(await(() -> log.has("0223"), 2000));
		}
	}

	@Test
	void unreachableBrokerIsLoggedAndNextTickRuns() throws Exception {
		int closedPort;
		// Binding port 0 and then closing the socket gives a port with no listener, so connections
		// to it are refused.
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		sql("UPDATE parameter_info SET value='" + closedPort + "' WHERE key1='broker_1' AND key2='port'");
		try (LogCapture log = new LogCapture()) {
			start();
			// At least two 0221 entries show that the failure is logged and that the next tick
			// still runs.
			assertTrue(await(() -> log.lines.stream().filter(l -> l.startsWith("0221")).count() >= 2, 5000));
		}
	}

	@Test
	void missingParameterRowStopsTheStart() throws Exception {
		// Without the server/id row, start throws CanNotContinueException and logs 007F.
		sql("DELETE FROM parameter_info WHERE key1='server'");
		try (LogCapture log = new LogCapture()) {
			assertThrows(CanNotContinueException.class, this::start);
			assertTrue(log.has("007F"));
		}
	}
}
