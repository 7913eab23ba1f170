/*
 * Stand-in for the face engine's FaceVerifyParameter (com.zennolor.psn.ffss.jni.batch): one face to
 * register (id, user, thumbnail, and its face box or eye points) or to delete (id, user).
 * saveFaceInfo makes the engine write the user's FV%07d.inf/.lwq files; sizeBetweenEyes is the eye
 * distance in pixels under which a face counts as low quality (.lwq).
 */
package com.zennolor.psn.ffss.jni.batch;

import com.zennolor.psn.ffss.jni.EyeLocation;

public class FaceVerifyParameter {

	private final String rtAlarmMatchingInfoID;
	private final short userID;
	private final String thumbnailFilePath;
	private final EyeLocation eyeLocation;
	private final FaceFrameRect faceFrameRect;
	private boolean saveFaceInfo;
	private int sizeBetweenEyes = 20;

	public FaceVerifyParameter(String rtAlarmMatchingInfoID, short userID) {
		this(rtAlarmMatchingInfoID, userID, null, null, null);
	}

	public FaceVerifyParameter(String rtAlarmMatchingInfoID, short userID, String thumbnailFilePath,
			FaceFrameRect faceFrameRect) {
		this(rtAlarmMatchingInfoID, userID, thumbnailFilePath, null, faceFrameRect);
	}

	public FaceVerifyParameter(String rtAlarmMatchingInfoID, short userID, String thumbnailFilePath,
			EyeLocation eyeLocation, FaceFrameRect faceFrameRect) {
		this.rtAlarmMatchingInfoID = rtAlarmMatchingInfoID;
		this.userID = userID;
		this.thumbnailFilePath = thumbnailFilePath;
		this.eyeLocation = eyeLocation;
		this.faceFrameRect = faceFrameRect;
	}

	public String getRtAlarmMatchingInfoID() {
		return rtAlarmMatchingInfoID;
	}

	public short getUserID() {
		return userID;
	}

	public String getThumbnailFilePath() {
		return thumbnailFilePath;
	}

	public EyeLocation getEyeLocation() {
		return eyeLocation;
	}

	public FaceFrameRect getFaceFrameRect() {
		return faceFrameRect;
	}

	public boolean isSaveFaceInfo() {
		return saveFaceInfo;
	}

	public void setSaveFaceInfo(boolean saveFaceInfo) {
		this.saveFaceInfo = saveFaceInfo;
	}

	public int getSizeBetweenEyes() {
		return sizeBetweenEyes;
	}

	public void setSizeBetweenEyes(int sizeBetweenEyes) {
		this.sizeBetweenEyes = sizeBetweenEyes;
	}
}
