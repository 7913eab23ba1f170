/*
 * Stand-in for the face engine's FaceVerifierInitialParameter (com.zennolor.psn.ffss.jni.batch): the
 * settings ext01 gives the verifier. The model paths and detector tunings are kept as given (the stand-in
 * has no models); the stand-in uses threshold (the lowest verify score to report, on the 0-1000 scale, or
 * 0-1 scaled by 1000; default 0), maxNumOfCandidates (default 10), directoryToSaveFvFile (where the
 * FV%07d.inf/.lwq files go) and the registration databases.
 */
package com.zennolor.psn.ffss.jni.batch;

import java.util.ArrayList;
import java.util.List;

import com.zennolor.psn.ffss.jni.DetectorParameter;

public class FaceVerifierInitialParameter extends DetectorParameter {

	private final List<FaceVerifyDBInitialParameter> dbParameters = new ArrayList<>();

	public void setFaceVerifyModelPath(String v) { values.put("faceVerifyModelPath", v); }
	public void setFaceCategorizeModelPath(String v) { values.put("faceCategorizeModelPath", v); }
	public void setFaceEthnicityModelPath(String v) { values.put("faceEthnicityModelPath", v); }
	public void setDirectoryToSaveFvFile(String v) { values.put("directoryToSaveFvFile", v); }
	public void setThreshold(String v) { values.put("threshold", v); }
	public void setMaxNumOfCandidates(String v) { values.put("maxNumOfCandidates", v); }
	public void setFvMaxBatchNum(Integer v) { values.put("fvMaxBatchNum", v); }
	public void setPfid3PointDetectModelPath(String v) { values.put("pfid3PointDetectModelPath", v); }
	public void setMaskDetectModelPath(String v) { values.put("maskDetectModelPath", v); }
	public void setMaskDetectThreshold(Float v) { values.put("maskDetectThreshold", v); }
	public void setL2ThresholdP1(Integer v) { values.put("l2ThresholdP1", v); }
	public void setL2ThresholdP23(Integer v) { values.put("l2ThresholdP23", v); }
	public void setL2ThresholdP99(Integer v) { values.put("l2ThresholdP99", v); }
	public void setL2ThresholdP23LwqFrom(Integer v) { values.put("l2ThresholdP23LwqFrom", v); }
	public void setL2ThresholdP23LwqTo(Integer v) { values.put("l2ThresholdP23LwqTo", v); }

	public void addFaceVerifyDBInitialParameter(FaceVerifyDBInitialParameter p) {
		dbParameters.add(p);
	}

	List<FaceVerifyDBInitialParameter> getFaceVerifyDBInitialParameters() {
		return dbParameters;
	}

	String getDirectoryToSaveFvFile() {
		return (String) values.get("directoryToSaveFvFile");
	}

	/** The verify threshold on the 0-1000 scale. */
	int getThreshold() {
		String v = (String) values.get("threshold");
		if (v == null || v.trim().isEmpty()) {
			return 0;
		}
		double d = Double.parseDouble(v.trim());
		return (int) Math.round(d <= 1 ? d * 1000 : d);
	}

	int getMaxNumOfCandidates() {
		String v = (String) values.get("maxNumOfCandidates");
		return v == null || v.trim().isEmpty() ? 10 : Integer.parseInt(v.trim());
	}
}
