/*
 * Stand-in for the face engine's EyeLocation (com.zennolor.psn.ffss.jni): eye and upper-lip points,
 * eye detection scores, the engine's landmark data and the face box, in pixels of the image given to
 * the engine. The subject's right eye is on the image's left. See FaceEngineCore.
 */
package com.zennolor.psn.ffss.jni;

public class EyeLocation {

	private final int rightEyeDetectionResultScore;
	private final int leftEyeDetectionResultScore;
	private final int rightEyeXPosition;
	private final int rightEyeYPosition;
	private final int leftEyeXPosition;
	private final int leftEyeYPosition;
	private final int centerUpperLipXPosition;
	private final int centerUpperLipYPosition;
	private final int dataFormat;
	private final int dataSize;
	private final byte[] dataPoint;
	private final int face_x;
	private final int face_y;
	private final int face_w;
	private final int face_h;

	public EyeLocation(int rightEyeScore, int leftEyeScore, int rightX, int rightY, int leftX, int leftY,
			int lipX, int lipY, int dataFormat, int dataSize, byte[] dataPoint) {
		this(rightEyeScore, leftEyeScore, rightX, rightY, leftX, leftY, lipX, lipY, dataFormat, dataSize,
				dataPoint, -1, -1, -1, -1);
	}

	public EyeLocation(int rightEyeScore, int leftEyeScore, int rightX, int rightY, int leftX, int leftY,
			int lipX, int lipY, int dataFormat, int dataSize, byte[] dataPoint, int face_x, int face_y,
			int face_w, int face_h) {
		this.rightEyeDetectionResultScore = rightEyeScore;
		this.leftEyeDetectionResultScore = leftEyeScore;
		this.rightEyeXPosition = rightX;
		this.rightEyeYPosition = rightY;
		this.leftEyeXPosition = leftX;
		this.leftEyeYPosition = leftY;
		this.centerUpperLipXPosition = lipX;
		this.centerUpperLipYPosition = lipY;
		this.dataFormat = dataFormat;
		this.dataSize = dataSize;
		this.dataPoint = dataPoint;
		this.face_x = face_x;
		this.face_y = face_y;
		this.face_w = face_w;
		this.face_h = face_h;
	}

	public int getRightEyeDetectionResultScore() {
		return rightEyeDetectionResultScore;
	}

	public int getLeftEyeDetectionResultScore() {
		return leftEyeDetectionResultScore;
	}

	public int getRightEyeXPosition() {
		return rightEyeXPosition;
	}

	public int getRightEyeYPosition() {
		return rightEyeYPosition;
	}

	public int getLeftEyeXPosition() {
		return leftEyeXPosition;
	}

	public int getLeftEyeYPosition() {
		return leftEyeYPosition;
	}

	public int getCenterUpperLipXPosition() {
		return centerUpperLipXPosition;
	}

	public int getCenterUpperLipYPosition() {
		return centerUpperLipYPosition;
	}

	public int getDataFormat() {
		return dataFormat;
	}

	public int getDataSize() {
		return dataSize;
	}

	public byte[] getDataPoint() {
		return dataPoint;
	}

	public int getFace_x() {
		return face_x;
	}

	public int getFace_y() {
		return face_y;
	}

	public int getFace_w() {
		return face_w;
	}

	public int getFace_h() {
		return face_h;
	}
}
