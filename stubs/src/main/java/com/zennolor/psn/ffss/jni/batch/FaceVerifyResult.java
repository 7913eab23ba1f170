/*
 * Stand-in for the face engine's FaceVerifyResult (com.zennolor.psn.ffss.jni.batch): a registered user
 * that matched, with the score on the 0-1000 scale (FaceEngineCore.score1000).
 */
package com.zennolor.psn.ffss.jni.batch;

public class FaceVerifyResult {

	private final short userID;
	private final int score;

	public FaceVerifyResult(short userID, int score) {
		this.userID = userID;
		this.score = score;
	}

	public short getUserID() {
		return userID;
	}

	public int getScore() {
		return score;
	}
}
