/*
 * Stand-in for the face engine's FaceFrameRect (com.zennolor.psn.ffss.jni.batch): a face box in pixels.
 * toString() gives "x,y,w,h", the form the callers store and parse back.
 */
package com.zennolor.psn.ffss.jni.batch;

public class FaceFrameRect {

	private final int x;
	private final int y;
	private final int w;
	private final int h;

	public FaceFrameRect(int x, int y, int w, int h) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getW() {
		return w;
	}

	public int getH() {
		return h;
	}

	@Override
	public String toString() {
		return x + "," + y + "," + w + "," + h;
	}
}
