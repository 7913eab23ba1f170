/*
 * Part of the face engine stand-in (com.zennolor.psn.ffss.jni): the face and landmark detector settings
 * that both FaceVerifierInitialParameter (ext01) and FvArrayGeneratorInitialParameter (MetaStorageManager)
 * take. The stand-in has no models or tunable detector, so they are only kept as given.
 */
package com.zennolor.psn.ffss.jni;

import java.util.HashMap;
import java.util.Map;

public abstract class DetectorParameter {

	protected final Map<String, Object> values = new HashMap<>();

	public void setMaxIDNum(String v) { values.put("maxIDNum", v); }
	public void setFaceDetectModelPath(String v) { values.put("faceDetectModelPath", v); }
	public void setPointDetectModelPath(String v) { values.put("pointDetectModelPath", v); }
	public void setEvaluationValueA(String v) { values.put("evaluationValueA", v); }
	public void setEvaluationValueB(String v) { values.put("evaluationValueB", v); }
	public void setEyeIntervalValue(String v) { values.put("eyeIntervalValue", v); }
	public void setImgWidthMin(String v) { values.put("imgWidthMin", v); }
	public void setImgHeightMin(String v) { values.put("imgHeightMin", v); }
	public void setImgWidthMax(String v) { values.put("imgWidthMax", v); }
	public void setImgHeightMax(String v) { values.put("imgHeightMax", v); }
	public void setScaleRateMax(String v) { values.put("scaleRateMax", v); }
	public void setRectNumMax(String v) { values.put("rectNumMax", v); }
	public void setResultNumMax(String v) { values.put("resultNumMax", v); }
	public void setImgGrayWidth(String v) { values.put("imgGrayWidth", v); }
	public void setImgGrayHeight(String v) { values.put("imgGrayHeight", v); }
	public void setImgExcessRegion(String v) { values.put("imgExcessRegion", v); }
}
