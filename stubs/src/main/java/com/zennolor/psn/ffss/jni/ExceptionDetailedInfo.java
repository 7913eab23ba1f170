/*
 * Stand-in for the face engine's ExceptionDetailedInfo (com.zennolor.psn.ffss.jni): the error of one
 * item of a batch call. The id is the RT alarm matching info id for registrations and the image path
 * for feature generation; function and errorCD name the failed step ("FD", "FD_0001": the image cannot
 * be read; "PD", "PD_0004": no face / eyes found; "DB", "DB_FULL": the registration database is full).
 */
package com.zennolor.psn.ffss.jni;

public class ExceptionDetailedInfo {

	private final String rtAlarmMatchingInfoID;
	private final String function;
	private final String errorCD;

	public ExceptionDetailedInfo(String rtAlarmMatchingInfoID, String function, String errorCD) {
		this.rtAlarmMatchingInfoID = rtAlarmMatchingInfoID;
		this.function = function;
		this.errorCD = errorCD;
	}

	public String getRtAlarmMatchingInfoID() {
		return rtAlarmMatchingInfoID;
	}

	public String getFunction() {
		return function;
	}

	public String getErrorCD() {
		return errorCD;
	}
}
