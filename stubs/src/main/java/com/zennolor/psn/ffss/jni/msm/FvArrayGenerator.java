/*
 * Stand-in for the face engine's FvArrayGenerator (com.zennolor.psn.ffss.jni.msm), the
 * MetaStorageManager side of the native face engine: eye location and feature generation for query
 * images, through FaceEngineCore (feature format and score are described there). Stateless apart from
 * its cores, so one generator can serve every thread.
 */
package com.zennolor.psn.ffss.jni.msm;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.zennolor.psn.common.ffss.util.JNIException;
import com.zennolor.psn.ffss.jni.ExceptionDetailedInfo;
import com.zennolor.psn.ffss.jni.EyeLocation;
import com.zennolor.psn.ffss.jni.FaceEngineCore;
import com.zennolor.psn.ffss.jni.FvCoreInfo;
import com.zennolor.psn.ffss.jni.JNIResults;
import com.zennolor.psn.ffss.jni.batch.FaceFrameRect;

public class FvArrayGenerator {

	private final List<FvCoreInfo> coreInfos;

	FvArrayGenerator(List<FvCoreInfo> coreInfos) {
		this.coreInfos = coreInfos;
	}

	/**
	 * The eye and lip points, eye scores and face box of the face in the image, inside the given box, or
	 * in the box the engine finds when the width or height is not positive (-1). Throws a JNIException
	 * "function:getEyeLocation\ncode:FD_0001" when the image cannot be read and
	 * "function:getEyeLocation\ncode:PD_0004" when it holds no face.
	 */
	public EyeLocation getEyeLocation(String imagePath, int faceX, int faceY, int faceW, int faceH)
			throws JNIException, InterruptedException {
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}
		BufferedImage image = FaceEngineCore.read(imagePath);
		if (image == null) {
			throw new JNIException("function:getEyeLocation\ncode:FD_0001");
		}
		FaceEngineCore.Face face = FaceEngineCore.analyse(image, faceX, faceY, faceW, faceH, null);
		if (!face.isFace) {
			throw new JNIException("function:getEyeLocation\ncode:PD_0004");
		}
		return face.toEyeLocation();
	}

	/**
	 * The feature of every image, under the core file path of every core: {core file path: {image path:
	 * feature}}, images in parameter order. An image that cannot be read is left out and reported through
	 * the results (FD_0001).
	 */
	public JNIResults<Map<String, Map<String, byte[]>>> generateFVArray(FvArrayGenerateParameter[] params)
			throws JNIException, InterruptedException {
		return generate(coreInfos, params);
	}

	static JNIResults<Map<String, Map<String, byte[]>>> generate(List<FvCoreInfo> coreInfos,
			FvArrayGenerateParameter[] params) throws InterruptedException {
		Map<String, byte[]> features = new LinkedHashMap<>();
		List<ExceptionDetailedInfo> errors = new ArrayList<>();
		for (FvArrayGenerateParameter p : params) {
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
			BufferedImage image = FaceEngineCore.read(p.getImagePath());
			if (image == null) {
				errors.add(new ExceptionDetailedInfo(p.getImagePath(), "FD", "FD_0001"));
				continue;
			}
			FaceFrameRect r = p.getFaceFrameRect();
			int[] box = r != null && r.getW() > 0 && r.getH() > 0
					? new int[] { r.getX(), r.getY(), r.getW(), r.getH() }
					: FaceEngineCore.boxFromEyes(p.getEyeLocation());
			if (box == null) {
				box = new int[] { 0, 0, -1, -1 };
			}
			features.put(p.getImagePath(), FaceEngineCore.analyse(image, box[0], box[1], box[2], box[3], null).fv);
		}
		Map<String, Map<String, byte[]>> results = new LinkedHashMap<>();
		for (FvCoreInfo core : coreInfos) {
			results.put(core.getCoreFilePath(), new LinkedHashMap<>(features));
		}
		return new JNIResults<>(results, errors);
	}
}
