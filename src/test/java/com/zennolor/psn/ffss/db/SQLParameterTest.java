/*
 * Runs `SQLParameter` against a real table, with statements loaded from an XML definition that is
 * checked against the XSD. The setup batch-inserts four rows. The tests then check dynamic
 * fragments, list expansion, the order in which binds are taken, `clear`, text replacement of a
 * name, and how failures are reported.
 */
package com.zennolor.psn.ffss.db;

import static com.zennolor.test.TestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xml.sax.SAXException;

class SQLParameterTest {

	private static ConnectionPoolManager pool;
	private static SQLParameterPublisher publisher;

	@BeforeAll
	static void load() throws Exception {
		// Three columns, matching the three set calls made per row of `INS`.
		sql("DROP TABLE IF EXISTS sql_test", "CREATE TABLE sql_test(id int PRIMARY KEY, name text, num smallint)");
		ConnectionPoolManagerLoader loader = new ConnectionPoolManagerLoader();
		loader.load(new File("conf/db-definition.xsd"), new File("src/test/resources/db-test.xml"));
		pool = loader.newConnectionPoolManager();
		publisher = loader.newSQLParameterPublisher();
		DBConnection con = new DBConnection();
		con.setConnection(pool);
		SQLParameter ins = publisher.publish("INS");
		// The batch holds ids 1 to 4. Name is "even" for ids 2 and 4 and null for 1 and 3, and
		// `num` is null on every row. `executeUpdate` returns one count per batched row.
		for (int i = 1; i <= 4; i++) {
			ins.setInteger(i);
			ins.setString(i % 2 == 0 ? "even" : null);
			ins.setShort(null);
			ins.addValueList();
		}
		assertArrayEquals(new int[] {1, 1, 1, 1}, new DBAccessor(con).executeUpdate(ins));
		// The queries below run on their own connections, so the rows are committed first.
		con.commit();
		con.close();
	}

	@AfterAll
	static void drop() throws Exception {
		pool.close();
		sql("DROP TABLE sql_test");
	}

	/**
	 * Each query borrows its own pooled connection and always returns it in `finally`.
	 */
	private static List<Map<String, String>> query(SQLParameter param) throws SQLException {
		DBConnection con = new DBConnection();
		try {
			con.setConnection(pool);
			return new DBAccessor(con).executeQuery(param);
		} finally {
			con.close();
		}
	}

	@Test
	void fragmentsInListsAndReplacementsBindInCallOrder() throws Exception {
		SQLParameter sel = publisher.publish("SEL");
		assertEquals(4, query(sel).size());
		// The first row is id 1, which has a null name, because the statement orders by id.
		assertNull(query(sel).get(0).get("name"));

		// Fragments 0 to 2 are compiled in order and the binds fill the placeholders in call
		// order: three ids, then "even", then limit 1. Ids 2, 3 and 4 narrowed to even names give
		// 2 and 4, and the limit keeps only id 2.
		sel.compileDML(0);
		sel.expandInteger(0, new Integer[] {2, 3, 4});
		sel.compileDML(1);
		sel.setString("even");
		sel.compileDML(2);
		sel.setInteger(1);
		sel.addValueList();
		assertEquals("SELECT id, name FROM sql_test WHERE 1 = 1 AND id IN (?, ?, ?) AND name = ? ORDER BY id LIMIT ?",
				sel.toDmlString());
		List<Map<String, String>> rows = query(sel);
		assertEquals(1, rows.size());
		assertEquals("2", rows.get(0).get("id"));

		// After `clear` the compiled fragments and binds are gone, so the base statement again
		// returns all four rows.
		sel.clear();
		assertEquals(4, query(sel).size());

		SQLParameter cnt = publisher.publish("CNT");
		// The table name is substituted into the statement text instead of being bound, and the
		// query counts 4 rows.
		cnt.replaceBindParam(0, "sql_test");
		assertEquals("4", query(cnt).get(0).get("cnt"));
	}

	@Test
	void failuresKeepTheDatabaseError() throws Exception {
		DBConnection con = new DBConnection();
		con.setConnection(pool);
		SQLParameter ins = publisher.publish("INS");
		ins.setInteger(1);
		ins.setString("dup");
		ins.setShort((short) 1);
		ins.addValueList();
		// Id 1 already exists, so the primary key rejects the insert. The thrown exception keeps
		// the SQLSTATE the database reported.
		SQLException e = assertThrows(SQLException.class, () -> new DBAccessor(con).executeUpdate(ins));
		assertEquals("23505", e.getSQLState());
		// The failed insert is rolled back before the connection goes back to the pool.
		con.rollback();
		con.close();
		assertThrows(IllegalArgumentException.class, () -> publisher.publish("NONE"));
		File bad = File.createTempFile("dbdef", ".xml");
		bad.deleteOnExit();
		// A minimal document that the schema must reject at load time.
		java.nio.file.Files.writeString(bad.toPath(), "<db-definition><sql id=\"X\">SELECT 1</sql></db-definition>");
		assertThrows(SAXException.class, () -> new ConnectionPoolManagerLoader().load(new File("conf/db-definition.xsd"), bad));
		// `publish` returns a parameter holding no values, even though `INS` was filled earlier.
		assertTrue(publisher.publish("INS").isEmpty());
	}
}
