/*
 * Launcher base: main instantiates the class named by the first argument, passes the remaining
 * arguments to startService, and on INT or TERM runs stopService and then exits with status 0.
 */
package com.zennolor.psn.ffss.service.windows.launcher;

/**
 * サービス<br>
 * サービスホストから startService で起動し、stopService で停止する。
 * main はその最小の起動：第1引数のサービスクラスを生成して起動し、INT/TERM シグナル（Ctrl-C）で停止してプロセスを終える
 * （stopService が System.exit を呼んでもよいよう、シャットダウンフックではなくシグナルの受信時に停止する）。
 */
public abstract class Service {

	protected abstract void startService(String[] args);

	protected abstract void stopService(String[] args);

	/**
	 * @param args サービスクラス名, サービスへの引数...
	 */
	public static void main(String[] args) throws ReflectiveOperationException {
		final Service service = (Service) Class.forName(args[0]).getConstructor().newInstance();
		final String[] serviceArgs = java.util.Arrays.copyOfRange(args, 1, args.length);
		for (String signal : new String[] { "INT", "TERM" }) {
			// シグナルの受信スレッドはデーモンなので、停止は非デーモンのスレッドで最後まで行ってからプロセスを終える
			sun.misc.Signal.handle(new sun.misc.Signal(signal), s -> {
				Thread stop = new Thread(() -> {
					service.stopService(serviceArgs);
					System.exit(0);
				}, "stopService");
				stop.setDaemon(false);
				stop.start();
			});
		}
		// startService runs on the main thread after both handlers are installed, so a signal that
		// arrives during start already triggers stopping.
		service.startService(serviceArgs);
	}
}
