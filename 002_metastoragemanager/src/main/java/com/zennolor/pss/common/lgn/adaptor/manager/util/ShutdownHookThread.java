/*
 * Wraps a stop routine as a JVM shutdown hook; register installs the hook and keeps it in a static
 * field, and shutdownComplete removes it so that an orderly stop is not repeated at exit.
 */
package com.zennolor.pss.common.lgn.adaptor.manager.util;

/**
 * プロセス終了時の停止処理（シャットダウンフック）<br>
 * 停止処理を済ませてから終了する場合は shutdownComplete でフックを外し、二重に停止しないようにする。
 */
public class ShutdownHookThread extends Thread {

	private static ShutdownHookThread hook;

	private final Runnable stopProcess;

	/**
	 * @param stopProcess プロセス終了時に行う停止処理
	 */
	public ShutdownHookThread(Runnable stopProcess) {
		super("ShutdownHook");
		this.stopProcess = stopProcess;
	}

	/** シャットダウンフックとして登録する */
	public static synchronized void register(ShutdownHookThread thread) {
		Runtime.getRuntime().addShutdownHook(thread);
		hook = thread;
	}

	/** 停止処理は済んだので、登録したフックを外す */
	public static synchronized void shutdownComplete() {
		// Repeated or early calls do nothing once hook is null.
		if (hook != null) {
			Runtime.getRuntime().removeShutdownHook(hook);
			hook = null;
		}
	}

	@Override
	public void run() {
		stopProcess.run();
	}
}
