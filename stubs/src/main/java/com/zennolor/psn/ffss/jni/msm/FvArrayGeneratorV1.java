/*
 * Stand-in for the face engine's FvArrayGeneratorV1 (com.zennolor.psn.ffss.jni.msm): feature generation
 * for the V1 cores. Same algorithm and contract as FvArrayGenerator.generateFVArray, keyed by the V1 core
 * file paths.
 */
package com.zennolor.psn.ffss.jni.msm;

import java.util.List;
import java.util.Map;

import com.zennolor.psn.common.ffss.util.JNIException;
import com.zennolor.psn.ffss.jni.FvCoreInfo;
import com.zennolor.psn.ffss.jni.JNIResults;

public class FvArrayGeneratorV1 {

	private final List<FvCoreInfo> coreInfos;

	FvArrayGeneratorV1(List<FvCoreInfo> coreInfos) {
		this.coreInfos = coreInfos;
	}

	public JNIResults<Map<String, Map<String, byte[]>>> generateFVArray(FvArrayGenerateParameter[] params)
			throws JNIException, InterruptedException {
		return FvArrayGenerator.generate(coreInfos, params);
	}
}
