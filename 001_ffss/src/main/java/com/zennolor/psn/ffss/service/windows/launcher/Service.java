package com.zennolor.psn.ffss.service.windows.launcher;

/**
 * サービス<br>
 * サービスホストから startService で起動し、stopService で停止する。
 * main はその最小の起動：第1引数のサービスクラスを生成して起動し、プロセス終了時に停止する。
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
		Runtime.getRuntime().addShutdownHook(new Thread(() -> service.stopService(serviceArgs)));
		service.startService(serviceArgs);
	}
}
