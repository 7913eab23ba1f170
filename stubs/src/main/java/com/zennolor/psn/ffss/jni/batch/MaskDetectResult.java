/*
 * Stand-in for the face engine's MaskDetectResult (com.zennolor.psn.ffss.jni.batch): age (years), sex
 * (0/1) and their scores of one face. See FaceEngineCore.
 */
package com.zennolor.psn.ffss.jni.batch;

public class MaskDetectResult {

	private final int age;
	private final int sex;
	private final int ageScore;
	private final int sexScore;

	public MaskDetectResult(int age, int sex, int ageScore, int sexScore) {
		this.age = age;
		this.sex = sex;
		this.ageScore = ageScore;
		this.sexScore = sexScore;
	}

	public int getAge() {
		return age;
	}

	public int getSex() {
		return sex;
	}

	public int getAgeScore() {
		return ageScore;
	}

	public int getSexScore() {
		return sexScore;
	}
}
