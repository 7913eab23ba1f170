/*
 * Turns a parsed SQL definition plus per-call settings into SQL text and positional bind rows for
 * DBAccessor. The set and expand calls append binds to the current row, addValueList closes that
 * row, and getValueLists hands all rows, plus any unfinished one, to the executor. compileDML, the
 * expand methods and replaceBindParam decide what toDmlString emits. These choices apply to every
 * row, since one SQL string is built per execution.
 */
package com.zennolor.psn.ffss.db;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * SQLパラメータ<br>
 * DB接続定義ファイルのSQL（ID指定）と、その位置指定のバインド値（値リスト単位）を保持する。<br>
 * SQL中の &lt;fragment index="n"&gt; は compileDML(n) で有効にする任意句、
 * &lt;in index="n"/&gt; は expandString/expandInteger(n, 値配列) でバインド変数の並びに展開するIN句、
 * &lt;replace index="n"/&gt; は replaceBindParam(n, 文字列) でそのまま置き換える文字列（テーブル名など）。
 * バインド値は呼び出し順に、SQL中の ? の順に対応する。
 */
public class SQLParameter {

	/** バインド値（SQL型と値） */
	static final class Bind {
		/**
		 * A java.sql.Types constant, used both for setObject and for setNull when the value is
		 * null.
		 */
		final int sqlType;
		final Object value;

		Bind(int sqlType, Object value) {
			this.sqlType = sqlType;
			this.value = value;
		}
	}

	private final String sqlId;
	private final List<Part> statement;
	private final Set<Integer> fragments = new HashSet<Integer>();
	private final Map<Integer, Integer> expansions = new HashMap<Integer, Integer>();
	private final Map<Integer, String> replacements = new HashMap<Integer, String>();
	private final List<List<Bind>> valueLists = new ArrayList<List<Bind>>();
	private List<Bind> current = new ArrayList<Bind>();

	SQLParameter(String sqlId, List<Part> statement) {
		this.sqlId = sqlId;
		this.statement = statement;
	}

	public String getSqlId() {
		return sqlId;
	}

	public void setString(String value) {
		current.add(new Bind(Types.VARCHAR, value));
	}

	public void setShort(Short value) {
		current.add(new Bind(Types.SMALLINT, value));
	}

	public void setInteger(Integer value) {
		current.add(new Bind(Types.INTEGER, value));
	}

	public void setLong(Long value) {
		current.add(new Bind(Types.BIGINT, value));
	}

	public void setBigDecimal(BigDecimal value) {
		current.add(new Bind(Types.NUMERIC, value));
	}

	public void setFloat(Float value) throws SQLException {
		current.add(new Bind(Types.REAL, value));
	}

	public void setTimestamp(Timestamp value) {
		current.add(new Bind(Types.TIMESTAMP, value));
	}

	public void setByteArray(byte[] value) {
		current.add(new Bind(Types.BINARY, value));
	}

	/** 任意句 index を有効にする */
	public void compileDML(int index) {
		fragments.add(index);
	}

	/** IN句 index を値の数のバインド変数に展開し、値をバインドする */
	public void expandString(int index, String[] values) {
		// For example, expandString(2, {"a", "b", "c"}) makes the in part with index 2 emit "?, ?,
		// ?" and appends three VARCHAR binds at this point. It must therefore be called where
		// those placeholders fall in bind order.
		expansions.put(index, values.length);
		for (String value : values) {
			setString(value);
		}
	}

	/** IN句 index を値の数のバインド変数に展開し、値をバインドする */
	public void expandInteger(int index, Integer[] values) {
		expansions.put(index, values.length);
		for (Integer value : values) {
			setInteger(value);
		}
	}

	/** 置換箇所 index を文字列で置き換える */
	public void replaceBindParam(int index, String text) {
		replacements.put(index, text);
	}

	/** 現在のバインド値を1行の値リストとして確定する */
	public void addValueList() {
		// A new list replaces current instead of clearing it, because the stored row keeps the old
		// list object.
		valueLists.add(current);
		current = new ArrayList<Bind>();
	}

	public boolean isEmpty() {
		// Only finished rows are counted; binds not yet closed by addValueList are ignored.
		return valueLists.isEmpty();
	}

	/** バインド値・任意句・展開・置換をすべて消去する */
	public void clear() {
		fragments.clear();
		expansions.clear();
		replacements.clear();
		valueLists.clear();
		current = new ArrayList<Bind>();
	}

	/** 実行するSQL文 */
	public String toDmlString() {
		StringBuilder sql = new StringBuilder();
		build(statement, sql);
		// Text parts keep the XML's whitespace, so the result is trimmed at both ends.
		return sql.toString().trim();
	}

	/** 実行する値リスト（確定していないバインド値も1行として含め、なければ空の1行） */
	List<List<Bind>> getValueLists() {
		List<List<Bind>> rows = new ArrayList<List<Bind>>(valueLists);
		// Two addValueList calls followed by one setString give three rows. No calls at all give
		// one empty row, so a statement without parameters still runs once.
		if (!current.isEmpty() || rows.isEmpty()) {
			rows.add(current);
		}
		return rows;
	}

	static void bind(PreparedStatement ps, List<Bind> row) throws SQLException {
		// JDBC parameter indexes start at 1.
		int i = 1;
		for (Bind bind : row) {
			if (bind.value == null) {
				ps.setNull(i++, bind.sqlType);
			} else {
				ps.setObject(i++, bind.value, bind.sqlType);
			}
		}
	}

	private void build(List<Part> parts, StringBuilder sql) {
		for (Part part : parts) {
			switch (part.kind) {
			case "text":
				sql.append(part.text);
				break;
			case "fragment":
				if (fragments.contains(part.index)) {
					build(part.children, sql);
				}
				break;
			case "in":
				Integer count = expansions.get(part.index);
				// A count of zero, or no expand call, emits NULL instead, so the generated list is
				// not empty.
				for (int n = 0; n < (count == null ? 0 : count); n++) {
					sql.append(n == 0 ? "?" : ", ?");
				}
				if (count == null || count == 0) {
					sql.append("NULL");
				}
				break;
			case "replace":
				// A missing replacement emits nothing. The text is inserted as is, not bound.
				sql.append(replacements.containsKey(part.index) ? replacements.get(part.index) : "");
				break;
			// Kinds other than the four handled ones add no text.
			default:
				break;
			}
		}
	}

	/**
	 * SQL定義の要素（文字列、任意句、IN句、置換箇所）。読込み時に一度だけDOMから作り、以後は変えない
	 */
	static final class Part {
		final String kind;
		final int index;
		final String text;
		final List<Part> children;

		private Part(String kind, int index, String text, List<Part> children) {
			this.kind = kind;
			this.index = index;
			this.text = text;
			this.children = children;
		}

		/** 要素の子ノードを要素の並びにする */
		static List<Part> parse(Node parent) {
			List<Part> parts = new ArrayList<Part>();
			NodeList children = parent.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				Node node = children.item(i);
				// Text and CDATA nodes become text parts with index -1; comments and other node
				// types are dropped.
				if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
					parts.add(new Part("text", -1, node.getNodeValue(), null));
				} else if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element e = (Element) node;
					// Every element must carry a numeric index attribute, or parseInt throws. Only
					// fragment elements keep their children, which are parsed recursively.
					parts.add(new Part(e.getTagName(), Integer.parseInt(e.getAttribute("index")), null,
							"fragment".equals(e.getTagName()) ? parse(e) : null));
				}
			}
			return parts;
		}
	}
}
