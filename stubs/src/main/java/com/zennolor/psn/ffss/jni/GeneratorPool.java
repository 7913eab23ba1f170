/*
 * Stand-in for the face engine's GeneratorPool (com.zennolor.psn.ffss.jni): a pool of generators made by
 * one factory. getInstance creates initIdle generators; borrowObject takes an idle one or creates one;
 * returnObject keeps up to maxIdle. Thread-safe.
 */
package com.zennolor.psn.ffss.jni;

import java.util.ArrayDeque;
import java.util.Deque;

import com.zennolor.psn.common.ffss.util.JNIException;

public class GeneratorPool<T, P, F extends GeneratorFactory<T, P>> {

	private final F factory;
	private final int maxIdle;
	private final Deque<T> idle = new ArrayDeque<>();
	private boolean closed;

	private GeneratorPool(F factory, int maxIdle) {
		this.factory = factory;
		this.maxIdle = maxIdle;
	}

	public static <T, P, F extends GeneratorFactory<T, P>> GeneratorPool<T, P, F> getInstance(F factory,
			int maxIdle, int initIdle) throws JNIException {
		if (factory == null) {
			throw new JNIException("function:GeneratorPool.getInstance\ncode:POOL_0001");
		}
		GeneratorPool<T, P, F> pool = new GeneratorPool<>(factory, maxIdle);
		for (int i = 0; i < initIdle; i++) {
			pool.idle.push(factory.create());
		}
		return pool;
	}

	public T borrowObject() throws JNIException {
		synchronized (this) {
			if (closed) {
				throw new JNIException("function:GeneratorPool.borrowObject\ncode:POOL_0002");
			}
			if (!idle.isEmpty()) {
				return idle.pop();
			}
		}
		return factory.create();
	}

	public synchronized void returnObject(T generator) {
		if (generator != null && !closed && idle.size() < maxIdle) {
			idle.push(generator);
		}
	}

	public synchronized void close() throws JNIException {
		closed = true;
		idle.clear();
	}
}
