/*
 * Stand-in for the face engine's FvArrayGeneratorFactory (com.zennolor.psn.ffss.jni.msm): makes the
 * MetaStorageManager's FvArrayGenerators for the cores of its initial parameter.
 */
package com.zennolor.psn.ffss.jni.msm;

import java.util.ArrayList;
import java.util.List;

import com.zennolor.psn.common.ffss.util.JNIException;
import com.zennolor.psn.ffss.jni.FvCoreInfo;
import com.zennolor.psn.ffss.jni.GeneratorFactory;

public class FvArrayGeneratorFactory implements GeneratorFactory<FvArrayGenerator, FvArrayGeneratorInitialParameter> {

	private final List<FvCoreInfo> coreInfos;

	private FvArrayGeneratorFactory(FvArrayGeneratorInitialParameter param) {
		this.coreInfos = new ArrayList<>(param.getFaceVerifyCoreInfos());
	}

	public static FvArrayGeneratorFactory getInstance(FvArrayGeneratorInitialParameter param) throws JNIException {
		if (param == null) {
			throw new JNIException("function:FvArrayGeneratorFactory.getInstance\ncode:PARAM_0001");
		}
		return new FvArrayGeneratorFactory(param);
	}

	@Override
	public FvArrayGenerator create() {
		return new FvArrayGenerator(coreInfos);
	}
}
