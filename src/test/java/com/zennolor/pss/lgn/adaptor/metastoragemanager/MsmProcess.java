package com.zennolor.pss.lgn.adaptor.metastoragemanager;

import static com.zennolor.test.TestSupport.await;
import static com.zennolor.test.TestSupport.java;
import static com.zennolor.test.TestSupport.read;
import static com.zennolor.test.TestSupport.sql;

import com.zennolor.pss.tcpip.http.HttpResponse;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import redis.clients.jedis.Jedis;

/**
 * MetaStorageManagerMain を README のとおり別プロセスで起動し（作業ディレクトリはリポジトリ直下）、
 * パラメータ情報 metastoreage/port の空きポートに 127.0.0.1 から要求を送る
 */
final class MsmProcess implements AutoCloseable {

	/**
	 * A request path is this prefix followed by the event name.
	 */
	static final String EVENT = "/com/zennolor/pss/lgn/adaptor/metastoragemanager/event/";
	/** 同じプロセスで動く EXT02 のパラメータ情報（サムネイルの置き場所。フォルダは EXT02 が作る） */
	static final String EXT02_ROWS = ",(1,'img_save_path','camera','target/msm/camera'),(1,'img_save_path','alarm_history',"
			+ "'target/msm/alarm_history'),(1,'img_save_path','ext02_delete_file_storage_directory','target/msm/delete')";

	final Path log;
	final Process process;
	final int port;

	/** 空きポートを metastoreage/port に入れて起動する（待ち受け開始か終了まで待つ）。mainArgs は省略すると MetaStorageManagerMain */
	MsmProcess(String name, String... mainArgs) throws Exception {
		// Port 0 lets the OS choose a free port; the socket is closed at once so the child can
		// bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// The port row must be in place before the process starts.
		sql("DELETE FROM parameter_info WHERE key1 = 'metastoreage'",
				"INSERT INTO parameter_info(use_class,key1,key2,value) VALUES (1,'metastoreage','port','" + port + "')");
		Files.createDirectories(Paths.get("work", "msm", "tmp"));
		for (String dir : new String[] { "camera", "alarm_history", "delete" }) {
			Files.createDirectories(Paths.get("target", "msm", dir));
		}
		log = Paths.get("target", name + ".log");
		process = java(null, log, mainArgs.length == 0 ? new String[] { MetaStorageManagerMain.class.getName() } : mainArgs);
		// The await result is ignored: the constructor returns on log code 0093, on child exit, or
		// after 30 s, whichever comes first.
		await(() -> logged("0093 ") || !process.isAlive(), 30000);
	}

	boolean logged(String text) {
		return read(log).contains(text);
	}

	/** 生の要求を送り（parts は少し間をおいて順に送る）、応答を1つ読む */
	HttpResponse send(String... parts) throws Exception {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			// A read that waits more than 60 s throws SocketTimeoutException instead of hanging
			// the test.
			socket.setSoTimeout(60000);
			OutputStream out = socket.getOutputStream();
			for (String part : parts) {
				out.write(part.getBytes(StandardCharsets.UTF_8));
				out.flush();
				// With several parts, it waits 200 ms after each so the server receives them in
				// separate reads; a single part is not delayed.
				Thread.sleep(parts.length > 1 ? 200 : 0);
			}
			return new HttpResponse(HttpResponse.readMessage(socket.getInputStream()));
		}
	}

	/** イベントへの POST */
	HttpResponse post(String event, String sessionId, String json) throws Exception {
		// Content-Length counts UTF-8 bytes, not chars.
		return send("POST " + EVENT + event + " HTTP/1.1\r\nHost: msm\r\nX-Mddb-Session-Id: " + sessionId
				+ "\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: "
				+ json.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + json);
	}

	/** 止める（SIGTERM: シャットダウンフックが停止処理を行う） */
	@Override
	public void close() throws Exception {
		// destroy() asks for normal termination so shutdown hooks run; if the process is still
		// alive after 30 s, destroyForcibly() kills it.
		process.destroy();
		if (!process.waitFor(30, TimeUnit.SECONDS)) {
			process.destroyForcibly();
		}
		// 同じプロセスの EXT02 が FaceMdDelete.exe（代替）に渡した SQL ファイルと、このプロセスが書いたキャッシュの後始末
		Path sqlFile = Paths.get("FaceMdDeleteTable.sql");
		// Waits up to 10 s for the file to disappear, then deletes it in any case.
		await(() -> !Files.exists(sqlFile), 10000);
		Files.deleteIfExists(sqlFile);
		try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
			// Each pair is a Redis database index and the service name whose status: and error:
			// keys are removed.
			for (String[] service : new String[][] { { "9", "MSM" }, { "2", "EXT02" }, { "11", "SRH01" } }) {
				jedis.select(Integer.parseInt(service[0]));
				jedis.del("status:" + service[1], "error:" + service[1]);
			}
		}
	}
}
