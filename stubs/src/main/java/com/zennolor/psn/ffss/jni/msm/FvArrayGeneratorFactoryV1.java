/*
 * Stand-in for the face engine's FvArrayGeneratorFactoryV1 (com.zennolor.psn.ffss.jni.msm): makes the
 * generators for the V1 cores. The stand-in's V1 cores use the same algorithm as the others.
 */
package com.zennolor.psn.ffss.jni.msm;

import java.util.ArrayList;
import java.util.List;

import com.zennolor.psn.common.ffss.util.JNIException;
import com.zennolor.psn.ffss.jni.FvCoreInfo;
import com.zennolor.psn.ffss.jni.GeneratorFactory;

public class FvArrayGeneratorFactoryV1 implements GeneratorFactory<FvArrayGeneratorV1, FvArrayGeneratorInitialParameter> {

	private final List<FvCoreInfo> coreInfos;

	private FvArrayGeneratorFactoryV1(FvArrayGeneratorInitialParameter param) {
		this.coreInfos = new ArrayList<>(param.getFaceVerifyCoreInfos());
	}

	public static FvArrayGeneratorFactoryV1 getInstance(FvArrayGeneratorInitialParameter param) throws JNIException {
		if (param == null) {
			throw new JNIException("function:FvArrayGeneratorFactoryV1.getInstance\ncode:PARAM_0001");
		}
		return new FvArrayGeneratorFactoryV1(param);
	}

	@Override
	public FvArrayGeneratorV1 create() {
		return new FvArrayGeneratorV1(coreInfos);
	}
}
