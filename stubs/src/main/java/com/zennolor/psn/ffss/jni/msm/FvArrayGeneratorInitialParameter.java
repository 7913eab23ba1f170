/*
 * Stand-in for the face engine's FvArrayGeneratorInitialParameter (com.zennolor.psn.ffss.jni.msm): the
 * settings the MetaStorageManager gives its feature generators. The model paths and detector tunings are
 * kept as given (the stand-in has no models); the feature cores (FvCoreInfo) name the keys of the
 * generated features.
 */
package com.zennolor.psn.ffss.jni.msm;

import java.util.ArrayList;
import java.util.List;

import com.zennolor.psn.ffss.jni.DetectorParameter;
import com.zennolor.psn.ffss.jni.FvCoreInfo;

public class FvArrayGeneratorInitialParameter extends DetectorParameter {

	private final List<FvCoreInfo> coreInfos = new ArrayList<>();

	public void addFaceVerifyCoreInfo(FvCoreInfo coreInfo) {
		coreInfos.add(coreInfo);
	}

	public List<FvCoreInfo> getFaceVerifyCoreInfos() {
		return coreInfos;
	}
}
