/*
 * Stand-in for the face engine's FaceFeature (com.zennolor.psn.ffss.jni.batch): what generate() found in
 * one thumbnail: the feature vector (FaceEngineCore's 512-byte format), the face judgment (-1 not a face,
 * 0 face, 1 face with mask), race, attribute scores, landmarks, face box, eye distance and direction.
 */
package com.zennolor.psn.ffss.jni.batch;

import com.zennolor.psn.ffss.jni.EyeLocation;
import com.zennolor.psn.ffss.jni.FaceEngineCore;

public class FaceFeature {

	/** Race code of the face (0-2). */
	public enum Race {
		RACE_0(0), RACE_1(1), RACE_2(2);

		private final int code;

		Race(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}

	private final FaceEngineCore.Face face;
	private final EyeLocation eyeLocation;

	FaceFeature(FaceEngineCore.Face face) {
		this.face = face;
		this.eyeLocation = face.toEyeLocation();
	}

	public byte[] getValue() {
		return face.fv.clone();
	}

	public int getFaceJugment() {
		return face.judgment();
	}

	public Race getRace() {
		return Race.values()[face.race];
	}

	public float getRaceResultScore() {
		return face.raceScore;
	}

	public int getAgeScore() {
		return face.ageScore;
	}

	public int getSexScore() {
		return face.sexScore;
	}

	public EyeLocation getEyeLocation() {
		return eyeLocation;
	}

	public FaceFrameRect getFaceFrameRect() {
		return new FaceFrameRect(face.x, face.y, face.w, face.h);
	}

	public int getBetweenEyePixel() {
		return face.betweenEyePixel;
	}

	public int getFaceDirect() {
		return face.faceDirect;
	}

	byte[] fv() {
		return face.fv;
	}
}
