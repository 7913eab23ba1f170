/*
 * Stand-in for the face engine's FaceVerifyDBInitialParameter (com.zennolor.psn.ffss.jni.batch): a named
 * registration database of the verifier and how many faces it holds.
 */
package com.zennolor.psn.ffss.jni.batch;

public class FaceVerifyDBInitialParameter {

	private final String dbName;
	private final int capacity;

	public FaceVerifyDBInitialParameter(String dbName, int capacity) {
		this.dbName = dbName;
		this.capacity = capacity;
	}

	public String getDbName() {
		return dbName;
	}

	public int getCapacity() {
		return capacity;
	}
}
