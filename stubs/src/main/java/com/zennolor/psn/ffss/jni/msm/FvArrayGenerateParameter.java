/*
 * Stand-in for the face engine's FvArrayGenerateParameter (com.zennolor.psn.ffss.jni.msm): one image to
 * make a feature from, with its eye points and face box when known (either may be null).
 */
package com.zennolor.psn.ffss.jni.msm;

import com.zennolor.psn.ffss.jni.EyeLocation;
import com.zennolor.psn.ffss.jni.batch.FaceFrameRect;

public class FvArrayGenerateParameter {

	private final String imagePath;
	private final EyeLocation eyeLocation;
	private final FaceFrameRect faceFrameRect;

	public FvArrayGenerateParameter(String imagePath, EyeLocation eyeLocation, FaceFrameRect faceFrameRect) {
		this.imagePath = imagePath;
		this.eyeLocation = eyeLocation;
		this.faceFrameRect = faceFrameRect;
	}

	public String getImagePath() {
		return imagePath;
	}

	public EyeLocation getEyeLocation() {
		return eyeLocation;
	}

	public FaceFrameRect getFaceFrameRect() {
		return faceFrameRect;
	}
}
