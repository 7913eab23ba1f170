/*
 * Runs an SQLParameter on the connection borrowed by a DBConnection, preparing its SQL once per
 * call and executing it once per value list. Queries concatenate all rows, updates return one
 * count per value list, and batch mode sends all lists in one JDBC batch. Nothing is committed
 * here; because pooled connections have auto-commit off, the caller commits through DBConnection.
 */
package com.zennolor.psn.ffss.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * SQL実行<br>
 * 検索結果は1行を「列ラベル→文字列値」のMapとして返す。
 */
public class DBAccessor {

	private final DBConnection connection;

	public DBAccessor(DBConnection connection) {
		this.connection = connection;
	}

	/** 値リストごとに検索し、結果の行をつなげて返す */
	public List<Map<String, String>> executeQuery(SQLParameter param) throws SQLException {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		// The SQL text is fixed for the whole call, so every value list must bind the same number
		// of placeholders.
		try (PreparedStatement ps = prepare(param)) {
			for (List<SQLParameter.Bind> values : param.getValueLists()) {
				SQLParameter.bind(ps, values);
				try (ResultSet rs = ps.executeQuery()) {
					ResultSetMetaData meta = rs.getMetaData();
					while (rs.next()) {
						Map<String, String> row = new LinkedHashMap<String, String>();
						for (int i = 1; i <= meta.getColumnCount(); i++) {
							// Values are read with getString, so SQL NULL stays null. Two columns
							// with the same label keep only the later one.
							row.put(meta.getColumnLabel(i), rs.getString(i));
						}
						rows.add(row);
					}
				}
			}
		}
		return rows;
	}

	/** 値リストごとに更新し、それぞれの件数を返す */
	public int[] executeUpdate(SQLParameter param) throws SQLException {
		List<List<SQLParameter.Bind>> valueLists = param.getValueLists();
		// Two value lists give a two-element array, holding one count per list in order.
		int[] counts = new int[valueLists.size()];
		try (PreparedStatement ps = prepare(param)) {
			for (int i = 0; i < counts.length; i++) {
				SQLParameter.bind(ps, valueLists.get(i));
				counts[i] = ps.executeUpdate();
			}
		}
		return counts;
	}

	/** 値リストをまとめてバッチ実行する */
	public int[] executeBatch(SQLParameter param) throws SQLException {
		try (PreparedStatement ps = prepare(param)) {
			for (List<SQLParameter.Bind> values : param.getValueLists()) {
				SQLParameter.bind(ps, values);
				ps.addBatch();
			}
			return ps.executeBatch();
		}
	}

	private PreparedStatement prepare(SQLParameter param) throws SQLException {
		Connection con = connection.getConnections();
		if (con == null) {
			throw new SQLException("no connection");
		}
		return con.prepareStatement(param.toDmlString());
	}
}
