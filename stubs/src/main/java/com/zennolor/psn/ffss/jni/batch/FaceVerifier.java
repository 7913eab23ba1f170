/*
 * Stand-in for the face engine's FaceVerifier (com.zennolor.psn.ffss.jni.batch), the ext01 side of the
 * native face engine: feature generation, verification against registered faces, mask/age/sex detection,
 * and the registration database. All results come from the image pixels through FaceEngineCore (feature
 * format and score are described there). Thread-safe: one verifier is shared by ext01's threads.
 */
package com.zennolor.psn.ffss.jni.batch;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.zennolor.psn.common.ffss.util.JNIException;
import com.zennolor.psn.ffss.jni.ExceptionDetailedInfo;
import com.zennolor.psn.ffss.jni.EyeLocation;
import com.zennolor.psn.ffss.jni.FVOperationException;
import com.zennolor.psn.ffss.jni.FaceEngineCore;
import com.zennolor.psn.ffss.jni.JNIResults;

public class FaceVerifier {

	private static final String PATH = "thumbnail_file_path";

	private final FaceVerifierFactory factory;

	FaceVerifier(FaceVerifierFactory factory) {
		this.factory = factory;
	}

	/**
	 * One feature per row, keyed by the row's thumbnail_file_path. The face box is the row's bs_frame
	 * ("x,y,w,h") when given; the row's is_wearing_mask ("true"/"false") gives the mask state when given.
	 * A thumbnail that cannot be read is reported through the results (FD_0001); one without a face gets
	 * a feature whose judgment is -1.
	 */
	public JNIResults<Map<String, FaceFeature>> generate(List<Map<String, String>> rows)
			throws JNIException, InterruptedException {
		Map<String, FaceFeature> features = new HashMap<>();
		List<ExceptionDetailedInfo> errors = new ArrayList<>();
		for (Map<String, String> row : rows) {
			checkInterrupted();
			String path = row.get(PATH);
			if (path == null) {
				continue;
			}
			FaceEngineCore.Face face = analyse(path, row.get("bs_frame"), row.get("is_wearing_mask"));
			if (face == null) {
				errors.add(new ExceptionDetailedInfo(path, "FD", "FD_0001"));
			} else {
				features.put(path, new FaceFeature(face));
			}
		}
		return new JNIResults<>(features, errors);
	}

	/**
	 * Matches each row's feature (by thumbnail_file_path) against the faces registered in dbName: per
	 * user the best score (0-1000), those at or above the threshold, best first, at most
	 * maxNumOfCandidates. A row without candidates has no key in the result.
	 */
	public JNIResults<Map<String, FaceVerifyResult[]>> verify(String dbName, List<Map<String, String>> rows,
			Map<String, FaceFeature> features) throws JNIException {
		FaceVerifierFactory.RegistrationDB db = factory.db(dbName);
		List<FaceVerifierFactory.Entry> entries;
		synchronized (db) {
			entries = new ArrayList<>(db.entries.values());
		}
		Map<String, FaceVerifyResult[]> results = new HashMap<>();
		for (Map<String, String> row : rows) {
			String path = row.get(PATH);
			FaceFeature feature = path == null ? null : features.get(path);
			if (feature == null) {
				continue;
			}
			Map<Short, Integer> best = new HashMap<>();
			for (FaceVerifierFactory.Entry e : entries) {
				int score = FaceEngineCore.score1000(feature.fv(), e.fv);
				best.merge(e.userID, score, Math::max);
			}
			FaceVerifyResult[] candidates = best.entrySet().stream()
					.filter(e -> e.getValue() >= factory.getThreshold())
					.sorted((a, b) -> b.getValue() - a.getValue())
					.limit(factory.getMaxNumOfCandidates())
					.map(e -> new FaceVerifyResult(e.getKey(), e.getValue()))
					.toArray(FaceVerifyResult[]::new);
			if (candidates.length > 0) {
				results.put(path, candidates);
			}
		}
		return new JNIResults<>(results, new ArrayList<>());
	}

	/**
	 * Age, sex and their scores per thumbnail_file_path. A thumbnail that cannot be read
	 * has no key in the result.
	 */
	public JNIResults<Map<String, MaskDetectResult>> detectMask(List<Map<String, String>> rows)
			throws JNIException {
		Map<String, MaskDetectResult> results = new HashMap<>();
		for (Map<String, String> row : rows) {
			String path = row.get(PATH);
			FaceEngineCore.Face face = path == null ? null : analyse(path, row.get("bs_frame"), row.get("is_wearing_mask"));
			if (face != null) {
				results.put(path, new MaskDetectResult(face.age, face.sex, face.ageScore, face.sexScore));
			}
		}
		return new JNIResults<>(results, new ArrayList<>());
	}

	/**
	 * Registers each face in dbName under its id (replacing an earlier registration of the id). The face
	 * box is the parameter's rectangle, else one around its eye points, else the one the engine finds.
	 * With saveFaceInfo the user's FV%07d.inf (mask face) and FV%07d.lwq (eye distance under
	 * sizeBetweenEyes) files in directoryToSaveFvFile are written or removed. Items that fail are thrown
	 * together as an FVOperationException after the others are registered.
	 */
	public void registerFV(String dbName, FaceVerifyParameter[] params)
			throws JNIException, InterruptedException {
		FaceVerifierFactory.RegistrationDB db = factory.db(dbName);
		List<ExceptionDetailedInfo> errors = new ArrayList<>();
		for (FaceVerifyParameter p : params) {
			checkInterrupted();
			String id = p.getRtAlarmMatchingInfoID();
			FaceEngineCore.Face face = analyse(p);
			if (face == null) {
				errors.add(new ExceptionDetailedInfo(id, "FD", "FD_0001"));
				continue;
			}
			if (!face.isFace) {
				errors.add(new ExceptionDetailedInfo(id, "PD", "PD_0004"));
				continue;
			}
			synchronized (db) {
				if (!db.entries.containsKey(id) && db.entries.size() >= db.capacity) {
					errors.add(new ExceptionDetailedInfo(id, "DB", "DB_FULL"));
					continue;
				}
				db.entries.put(id, new FaceVerifierFactory.Entry(p.getUserID(), face.fv));
			}
			if (p.isSaveFaceInfo() && factory.getDirectoryToSaveFvFile() != null) {
				try {
					Files.createDirectories(Paths.get(factory.getDirectoryToSaveFvFile()));
					writeOrDelete(faceInfoFile(p.getUserID(), ".inf"), face.mask == 1,
							"rt_alarm_matching_info_id=" + id + "\nmask=1\n");
					writeOrDelete(faceInfoFile(p.getUserID(), ".lwq"), face.betweenEyePixel < p.getSizeBetweenEyes(),
							"rt_alarm_matching_info_id=" + id + "\nbetween_eye_pixel=" + face.betweenEyePixel + "\n");
				} catch (IOException e) {
					errors.add(new ExceptionDetailedInfo(id, "FILE", "FILE_0001"));
				}
			}
		}
		if (!errors.isEmpty()) {
			throw new FVOperationException("function:registerFV", errors);
		}
	}

	/**
	 * Removes the registrations of the given ids from dbName. When a user has no registration left, the
	 * user's FV%07d.inf/.lwq files are removed too.
	 */
	public void deleteFV(String dbName, FaceVerifyParameter[] params)
			throws JNIException, InterruptedException {
		FaceVerifierFactory.RegistrationDB db = factory.db(dbName);
		List<ExceptionDetailedInfo> errors = new ArrayList<>();
		for (FaceVerifyParameter p : params) {
			checkInterrupted();
			boolean userLeft;
			synchronized (db) {
				db.entries.remove(p.getRtAlarmMatchingInfoID());
				userLeft = db.entries.values().stream().anyMatch(e -> e.userID == p.getUserID());
			}
			if (!userLeft && factory.getDirectoryToSaveFvFile() != null) {
				try {
					Files.deleteIfExists(faceInfoFile(p.getUserID(), ".inf"));
					Files.deleteIfExists(faceInfoFile(p.getUserID(), ".lwq"));
				} catch (IOException e) {
					errors.add(new ExceptionDetailedInfo(p.getRtAlarmMatchingInfoID(), "FILE", "FILE_0001"));
				}
			}
		}
		if (!errors.isEmpty()) {
			throw new FVOperationException("function:deleteFV", errors);
		}
	}

	private FaceEngineCore.Face analyse(FaceVerifyParameter p) {
		BufferedImage image = FaceEngineCore.read(p.getThumbnailFilePath());
		if (image == null) {
			return null;
		}
		FaceFrameRect r = p.getFaceFrameRect();
		EyeLocation eyes = p.getEyeLocation();
		if (r != null && r.getW() > 0 && r.getH() > 0) {
			return FaceEngineCore.analyse(image, r.getX(), r.getY(), r.getW(), r.getH(), null);
		}
		int[] box = FaceEngineCore.boxFromEyes(eyes);
		if (box != null) {
			return FaceEngineCore.analyse(image, box[0], box[1], box[2], box[3], null);
		}
		return FaceEngineCore.analyse(image, 0, 0, -1, -1, null);
	}

	private static FaceEngineCore.Face analyse(String path, String frame, String wearingMask) {
		BufferedImage image = FaceEngineCore.read(path);
		if (image == null) {
			return null;
		}
		int[] box = { 0, 0, -1, -1 };
		String[] parts = frame == null ? new String[0] : frame.split(",");
		if (parts.length == 4) {
			try {
				for (int i = 0; i < 4; i++) {
					box[i] = Integer.parseInt(parts[i].trim());
				}
			} catch (NumberFormatException e) {
				box = new int[] { 0, 0, -1, -1 };
			}
		}
		Boolean mask = wearingMask == null || wearingMask.isEmpty() ? null : Boolean.valueOf(wearingMask);
		return FaceEngineCore.analyse(image, box[0], box[1], box[2], box[3], mask);
	}

	private Path faceInfoFile(short userID, String extension) {
		return Paths.get(factory.getDirectoryToSaveFvFile(), "FV" + String.format("%07d", userID) + extension);
	}

	private static void writeOrDelete(Path file, boolean present, String content) throws IOException {
		if (present) {
			Files.write(file, content.getBytes(StandardCharsets.UTF_8));
		} else {
			Files.deleteIfExists(file);
		}
	}

	private static void checkInterrupted() throws InterruptedException {
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}
	}
}
