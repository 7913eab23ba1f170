/*
 * Stand-in for the face engine's FVOperationException (com.zennolor.psn.ffss.jni): some items of a batch
 * call failed; getDetail() lists them. The other items were done.
 */
package com.zennolor.psn.ffss.jni;

import java.util.List;

import com.zennolor.psn.common.ffss.util.JNIException;

public class FVOperationException extends JNIException {

	private static final long serialVersionUID = 1L;

	private final List<ExceptionDetailedInfo> detail;

	public FVOperationException(String message, List<ExceptionDetailedInfo> detail) {
		super(message + " (" + detail.size() + " failed)");
		this.detail = detail;
	}

	public List<ExceptionDetailedInfo> getDetail() {
		return detail;
	}
}
