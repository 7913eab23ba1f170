/*
 * Wraps one Jedis connection for hash, list and sorted-set access to numbered Redis databases,
 * reading host and port from conf/redis.properties when the first instance is built. Each method
 * selects its database before it acts, either directly on the connection or as the first command
 * of a MULTI transaction. Either way the selection stays in force on the connection for whatever
 * call comes next. Instances are AutoCloseable, so they suit try-with-resources.
 */
package com.zennolor.psn.common.ffss.util.redis;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Transaction;
import redis.clients.jedis.exceptions.JedisDataException;

/**
 * キャッシュサーバ（Redis）アクセス<br>
 * 接続先は conf/redis.properties の host, port。
 */
public class RedisManager implements AutoCloseable {

	/** 接続先（初めて使うときに一度だけ読む） */
	private static final class Settings {
		/**
		 * Filled by the static block below. Because it sits in a holder class, the file is read on
		 * the first constructor call, not when RedisManager itself is loaded.
		 */
		static final Properties PROPS = new Properties();

		static {
			// The path is relative to the process working directory, and the text is read as UTF-8
			// instead of the ISO-8859-1 that Properties.load(InputStream) assumes.
			try (Reader reader = new InputStreamReader(Files.newInputStream(Paths.get("conf", "redis.properties")),
					StandardCharsets.UTF_8)) {
				PROPS.load(reader);
			} catch (IOException e) {
				// A missing or unreadable file surfaces as ExceptionInInitializerError on first
				// use, and later uses of Settings then fail with NoClassDefFoundError.
				throw new UncheckedIOException(e);
			}
		}
	}

	protected Jedis jedis;

	public RedisManager() {
		jedis = new Jedis(Settings.PROPS.getProperty("host", "127.0.0.1"),
				Integer.parseInt(Settings.PROPS.getProperty("port", "6379")));
	}

	@Override
	public void close() {
		jedis.close();
	}

	public Map<String, String> hgetData(int db, String key) {
		// SELECT changes the database for the whole connection, so each wrapper selects again
		// instead of relying on the previous call.
		jedis.select(db);
		return jedis.hgetAll(key);
	}

	public void hsetData(int db, String key, Map<String, String> fields) {
		jedis.select(db);
		jedis.hset(key, fields);
	}

	public void hsetDataEx(int db, String key, Map<String, String> fields, int expireSeconds) {
		// SELECT, HSET and EXPIRE are queued and run together at EXEC, so no other client sees the
		// hash without its expiry.
		Transaction t = jedis.multi();
		t.select(db);
		t.hset(key, fields);
		t.expire(key, expireSeconds);
		t.exec();
	}

	public void delData(int db, String key) {
		jedis.select(db);
		jedis.del(key);
	}

	/** リストの先頭から最大n件を取り出す */
	public List<String> lrangeWithTrime(int db, String key, long n) {
		// Reads and removes in one transaction. With n = 3, LRANGE 0..2 returns the first three
		// items and LTRIM 3..-1 keeps the rest, so no other client can take the same items in
		// between.
		Transaction t = jedis.multi();
		t.select(db);
		redis.clients.jedis.Response<List<String>> values = t.lrange(key, 0, n - 1);
		t.ltrim(key, n, -1);
		t.exec();
		// A Response is filled only by exec(), which is why it is read after that call.
		return values.get();
	}

	public Set<String> zgetData(int db, String key, long start, long end) {
		jedis.select(db);
		return jedis.zrange(key, start, end);
	}

	public void zaddAndHset(int db, String zkey, double score, String member, String hashKey, Map<String, String> fields) {
		// Redis does not roll back a transaction, so when one write fails the other may already be
		// applied when the error is thrown below.
		Transaction t = jedis.multi();
		t.select(db);
		t.zadd(zkey, score, member);
		t.hset(hashKey, fields);
		// 失敗したコマンドの応答は例外として返るので、書き込みの失敗として投げる
		for (Object reply : t.exec()) {
			if (reply instanceof JedisDataException) {
				throw (JedisDataException) reply;
			}
		}
	}

	public void zrem(int db, String zkey, String member) {
		jedis.select(db);
		jedis.zrem(zkey, member);
	}

	public Set<String> keys(int db, String pattern) {
		jedis.select(db);
		return jedis.keys(pattern);
	}
}
