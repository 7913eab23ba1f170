/*
 * Accepts TCP connections on a dedicated thread and runs one freshly built receive task per
 * connection on a thread pool, so a slow request never blocks the next connection. Each accepted
 * channel is handed to a new task together with the shared logger and the single dispatcher, which
 * is therefore used from several worker threads at once. The worker wrapper closes the channel
 * when the task returns or throws. `shutdown` closes the listening socket, which makes the blocked
 * `accept` end the loop, then stops the pool and waits a bounded time for tasks still running.
 */
package com.zennolor.pss.tcpip.server;

import com.zennolor.psn.ffss.logger.ThrowableLogger;
import com.zennolor.pss.tcpip.ConnectionIOException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * TCP/IPサーバ<br>
 * 待ち受けスレッドで接続を受け付け、接続ごとに受信タスクを生成してスレッドプールで並行に実行する
 * （処理中の要求があっても、別の接続の要求（キャンセル等）を受けられる）。
 * @param <REQ> リクエストの型
 * @param <RES> レスポンスの型
 * @param <D> ディスパッチャの型（全タスクで1つを共有する）
 * @param <T> 受信タスクの型
 */
public class TCPIPServer<REQ, RES, D extends Dispatcher<RES>, T extends ReceiveTask<REQ, RES, D>> {

	private final ServerSocketChannel server;
	private final Class<T> task;
	private final D dispatcher;
	private final ThrowableLogger logger;
	/**
	 * A cached pool creates threads on demand with no upper bound, so every open connection can
	 * have its own worker.
	 */
	private final ExecutorService workers = Executors.newCachedThreadPool();
	private final Thread acceptor;

	/**
	 * 待ち受けを開始する
	 * @param host 待ち受けアドレス（nullなら全アドレス）
	 * @param port 待ち受けポート
	 * @param task 受信タスクのクラス（引数なしのコンストラクタ）
	 * @param dispatcher ディスパッチャのクラス（引数なしのコンストラクタ）
	 * @param logger ロガー
	 * @throws ConnectionIOException 待ち受けを開始できない
	 * @throws ReflectiveOperationException ディスパッチャを生成できない
	 */
	public TCPIPServer(String host, int port, Class<T> task, Class<D> dispatcher, ThrowableLogger logger)
			throws ConnectionIOException, ReflectiveOperationException {
		this.task = task;
		this.logger = logger;
		// The dispatcher is built before any socket is opened, so a reflective failure leaves
		// nothing bound.
		this.dispatcher = dispatcher.getConstructor().newInstance();
		this.dispatcher.setLogger(logger);
		try {
			server = ServerSocketChannel.open();
			// A null host binds the wildcard address, and port 0 binds an ephemeral port whose
			// number `getPort` reports.
			server.bind(host == null ? new InetSocketAddress(port) : new InetSocketAddress(host, port));
		} catch (IOException e) {
			throw new ConnectionIOException("cannot listen on port " + port, e);
		}
		// The acceptor starts last, after every final field is assigned. Its name carries the
		// requested port, which is 0 when an ephemeral port was asked for.
		acceptor = new Thread(this::accept, "TCPIPServer-" + port);
		acceptor.start();
	}

	/** 待ち受けているポート */
	public int getPort() {
		// Reports the port actually bound, which differs from the constructor argument when 0 was
		// passed.
		return server.socket().getLocalPort();
	}

	private void accept() {
		while (server.isOpen()) {
			SocketChannel channel;
			try {
				channel = server.accept();
			} catch (ClosedChannelException e) {
				// This also catches `AsynchronousCloseException`, a subclass thrown when
				// `shutdown` closes the socket while `accept` is blocked. That ends the thread
				// quietly.
				return;
			} catch (IOException e) {
				logger.logWrite("ERROR", e);
				// Other accept errors are logged and the loop retries. The `isOpen` check still
				// stops it after a close.
				continue;
			}
			try {
				// A new instance per connection keeps the per-connection fields of `ReceiveTask`
				// unshared between threads.
				T receiveTask = task.getConstructor().newInstance();
				receiveTask.setUp(channel, logger, dispatcher);
				workers.execute(() -> run(receiveTask, channel));
			} catch (ReflectiveOperationException | RuntimeException e) {
				logger.logWrite("ERROR", e);
				// This also covers `RejectedExecutionException` after the pool has shut down, so
				// the accepted connection is closed instead of being left open.
				close(channel);
			}
		}
	}

	/** タスクが例外で終わっても接続を閉じ、プールは続ける */
	private void run(T receiveTask, SocketChannel channel) {
		// Only runtime exceptions are logged here. The `finally` still closes the channel when an
		// `Error` escapes.
		try {
			receiveTask.run();
		} catch (RuntimeException e) {
			logger.logWrite("ERROR", e);
		} finally {
			close(channel);
		}
	}

	private static void close(SocketChannel channel) {
		try {
			channel.close();
		} catch (IOException e) {
			// 閉じられない接続は捨てる
		}
	}

	/**
	 * 待ち受けを終了し、実行中のタスクの終了を待つ
	 * @throws ConnectionIOException 待ち受けソケットを閉じられない
	 */
	public void shutdown() throws ConnectionIOException {
		try {
			// Closing first stops new connections. The `finally` shuts the pool down even when the
			// close throws.
			server.close();
		} catch (IOException e) {
			throw new ConnectionIOException(e);
		} finally {
			workers.shutdown();
			try {
				// The result is ignored: tasks still running after 10 seconds are left running,
				// and the method returns anyway.
				workers.awaitTermination(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
