/*
 * Keeps header fields in insertion order, plus the request-line URI; lookups ignore case but
 * storage keeps names as given, so adding "content-type" after "Content-Type" keeps both entries,
 * and getHeaderValue returns the earlier value.
 */
package com.zennolor.pss.tcpip.http;

import com.zennolor.pss.tcpip.http.constant.HttpConstant;
import com.zennolor.pss.tcpip.http.constant.MediaType;

import java.net.URI;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * HTTPヘッダ（フィールドは追加順に保持し、名前の大文字・小文字を区別せずに引ける）
 */
public class HttpHeader {

	private final Map<String, String> fields = new LinkedHashMap<String, String>();
	private URI uri;

	public void add(String name, String value) {
		fields.put(name, value);
	}

	/** Content-Type を設定する */
	public void setContentType(MediaType type, Charset charset) {
		// E.g. APPLICATION_JSON with UTF-8 gives "application/json; charset=utf-8".
		add("Content-Type", type.realName() + "; charset=" + charset.name().toLowerCase());
	}

	/** リクエストラインのURI */
	public URI getURI() {
		return uri;
	}

	/**
	 * Package-private; HttpRequest sets it when building or parsing.
	 */
	void setURI(URI uri) {
		this.uri = uri;
	}

	/** @return 値（ヘッダがなければnull） */
	public String getHeaderValue(String name) {
		for (Map.Entry<String, String> field : fields.entrySet()) {
			if (field.getKey().equalsIgnoreCase(name)) {
				return field.getValue();
			}
		}
		return null;
	}

	/** 全フィールド（名前の大文字・小文字を区別せずに引ける） */
	public Map<String, String> getAllHeaders() {
		// The copy is sorted by name, ignoring case; for names that differ only in case, it keeps
		// the first spelling with the last value.
		Map<String, String> all = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		all.putAll(fields);
		return Collections.unmodifiableMap(all);
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> field : fields.entrySet()) {
			text.append(field.getKey()).append(": ").append(field.getValue()).append(HttpConstant.CRLF);
		}
		return text.toString();
	}
}
