/*
 * Stand-in for the face engine's JNIResults (com.zennolor.psn.ffss.jni): the result of a batch call.
 * getResults() throws FVOperationException when an item failed; getResultsNoError() gives the items that
 * succeeded.
 */
package com.zennolor.psn.ffss.jni;

import java.util.List;

public class JNIResults<T> {

	private final T results;
	private final List<ExceptionDetailedInfo> errors;

	public JNIResults(T results, List<ExceptionDetailedInfo> errors) {
		this.results = results;
		this.errors = errors;
	}

	public T getResults() throws FVOperationException {
		if (!errors.isEmpty()) {
			throw new FVOperationException("some items failed", errors);
		}
		return results;
	}

	public T getResultsNoError() {
		return results;
	}
}
