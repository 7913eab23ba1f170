/*
 * Stand-in for the native face engine core (face detection, landmark detection, feature vector,
 * age/sex/race categorisation and mask detection) that the JNI classes com.zennolor.psn.ffss.jni,
 * .jni.batch and .jni.msm wrap. The real engine (a DLL plus model files) is not available; this class
 * computes everything from the pixels of the given image with simple measures. Stateless and
 * thread-safe.
 */
package com.zennolor.psn.ffss.jni;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The one algorithm behind every generator of the stand-in (FaceVerifier, FvArrayGenerator,
 * FvArrayGeneratorV1), so that features stored by ext01 (Redis and the database, Base64), the
 * features in the MDDB and the query features of the MetaStorageManager can all be compared.
 *
 * <h2>Face box</h2>
 * The given rectangle (clipped to the image) when its width and height are positive. Otherwise the
 * engine finds one: of the squares with a side of 60% of the shorter image side, placed on a 5x5 grid,
 * the one with the largest spread of gray values (the nearest to the centre on a tie). The box is not a
 * face when its side is under 16 pixels or the standard deviation of its gray values is under 8.
 *
 * <h2>Feature vector (FV), 512 bytes</h2>
 * <ul>
 * <li>bytes 0-255, the "low" descriptor: the face box averaged down to a 16x16 gray grid (row by row);</li>
 * <li>bytes 256-511: the central part of the box (its middle 60% in each direction) as another 16x16
 * gray grid.</li>
 * </ul>
 * Each 256-value part has its mean taken off and is scaled so that its largest deviation is 127, and
 * is stored as an unsigned byte {@code 128 + round(127 * d / max|d|)} (all 128 when the part is flat).
 * Gray is {@code (299 R + 587 G + 114 B) / 1000}.
 *
 * <h2>Score</h2>
 * {@link #score(byte[], byte[])}: over the first {@code n = min(len a, len b)} bytes, with
 * {@code x = a[i] - 128} and {@code y = b[i] - 128} (unsigned bytes),
 * {@code s = (1 + sum(xy) / sqrt(sum(xx) * sum(yy))) / 2}, clipped to 0..1, and 0 when n is 0 or either
 * sum of squares is 0. The same image gives 1, unrelated images about 0.5. Because only the common
 * length counts, a 256-byte low descriptor can be scored against a full vector. ext01 (FaceVerifier)
 * uses the integer {@code round(1000 s)} ({@link #score1000(byte[], byte[])}); the MetaStorageManager
 * and the MDDB use s. The PostgreSQL function {@code fv_score(bytea, bytea)} in db/schema.sql computes
 * the same value, so the database and the MDDB rank alike.
 *
 * <h2>Landmarks and attributes</h2>
 * The eyes and the upper lip are the darkest 3x3 block in windows around (30%, 38%), (70%, 38%) and
 * (50%, 78%) of the box (the subject's right eye is on the image's left); an eye score (0-100) is the
 * contrast of that block against its window. The mask state is 1 when the gray spread of the mouth
 * area (middle half of the box, from 60% to 85% of its height) is under a third of that of the eye area
 * (middle half, from 25% to 50%). Race (0-2), age (18-77) and sex (0/1) and their
 * scores are taken from sums over fixed ranges of the low descriptor.
 */
public final class FaceEngineCore {

	/** Length of a feature vector in bytes. */
	public static final int FV_LENGTH = 512;

	private static final int GRID = 16;
	private static final int MIN_FACE_SIDE = 16;
	private static final double MIN_FACE_STD = 8.0;

	private FaceEngineCore() {
	}

	/**
	 * The score of two feature vectors, 0..1 (see the class comment). The reference implementation of
	 * the SQL function fv_score and of the MDDB stand-in's ranking.
	 */
	public static double score(byte[] a, byte[] b) {
		if (a == null || b == null) {
			return 0;
		}
		int n = Math.min(a.length, b.length);
		long dot = 0;
		long na = 0;
		long nb = 0;
		for (int i = 0; i < n; i++) {
			int x = (a[i] & 0xFF) - 128;
			int y = (b[i] & 0xFF) - 128;
			dot += x * y;
			na += x * x;
			nb += y * y;
		}
		if (na == 0 || nb == 0) {
			return 0;
		}
		double s = (1 + dot / Math.sqrt((double) na * (double) nb)) / 2;
		return Math.max(0, Math.min(1, s));
	}

	/** The score on ext01's scale: {@code round(1000 * score(a, b))}. */
	public static int score1000(byte[] a, byte[] b) {
		return (int) Math.round(1000 * score(a, b));
	}

	/** What the engine found in one image. */
	public static final class Face {
		public int x, y, w, h;
		public boolean isFace;
		public int mask;
		public byte[] fv;
		public int rightX, rightY, leftX, leftY, lipX, lipY;
		public int rightEyeScore, leftEyeScore;
		public int betweenEyePixel, faceDirect;
		public int race, age, ageScore, sex, sexScore;
		public float raceScore;

		/** 0 face, 1 face with mask, -1 not a face. */
		public int judgment() {
			return isFace ? mask : -1;
		}

		/** The landmarks as an EyeLocation with the face box. */
		public EyeLocation toEyeLocation() {
			byte[] points = new byte[24];
			int[] values = { rightX, rightY, leftX, leftY, lipX, lipY };
			for (int i = 0; i < values.length; i++) {
				points[i * 4] = (byte) (values[i] >>> 24);
				points[i * 4 + 1] = (byte) (values[i] >>> 16);
				points[i * 4 + 2] = (byte) (values[i] >>> 8);
				points[i * 4 + 3] = (byte) values[i];
			}
			return new EyeLocation(rightEyeScore, leftEyeScore, rightX, rightY, leftX, leftY, lipX, lipY,
					1, values.length, points, x, y, w, h);
		}
	}

	/** Reads an image file; null when it is missing or cannot be decoded. */
	public static BufferedImage read(String path) {
		if (path == null || path.isEmpty()) {
			return null;
		}
		try {
			File file = new File(path);
			return file.isFile() ? ImageIO.read(file) : null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Analyses the face in the box (x, y, w, h) of the image, or in the box the engine finds when w or h
	 * is not positive. maskHint, when not null, is the mask state the camera reported.
	 */
	public static Face analyse(BufferedImage image, int bx, int by, int bw, int bh, Boolean maskHint) {
		int width = image.getWidth();
		int height = image.getHeight();
		int[] gray = toGray(image);
		int[] box;
		if (bw > 0 && bh > 0) {
			int x0 = clamp(bx, 0, width - 1);
			int y0 = clamp(by, 0, height - 1);
			box = new int[] { x0, y0, Math.max(1, Math.min(bx + bw, width) - x0),
					Math.max(1, Math.min(by + bh, height) - y0) };
		} else {
			box = findFace(gray, width, height);
		}
		Face face = new Face();
		face.x = box[0];
		face.y = box[1];
		face.w = box[2];
		face.h = box[3];
		face.isFace = Math.min(face.w, face.h) >= MIN_FACE_SIDE
				&& std(gray, width, face.x, face.y, face.w, face.h) >= MIN_FACE_STD;

		byte[] fv = new byte[FV_LENGTH];
		grid(gray, width, face.x, face.y, face.w, face.h, fv, 0);
		grid(gray, width, face.x + face.w / 5, face.y + face.h / 5, Math.max(1, face.w * 3 / 5),
				Math.max(1, face.h * 3 / 5), fv, GRID * GRID);
		face.fv = fv;

		int[] right = darkest(gray, width, height, face, 0.30, 0.38);
		int[] left = darkest(gray, width, height, face, 0.70, 0.38);
		int[] lip = darkest(gray, width, height, face, 0.50, 0.78);
		face.rightX = right[0];
		face.rightY = right[1];
		face.rightEyeScore = right[2];
		face.leftX = left[0];
		face.leftY = left[1];
		face.leftEyeScore = left[2];
		face.lipX = lip[0];
		face.lipY = lip[1];
		face.betweenEyePixel = face.leftX - face.rightX;
		double meanLeftHalf = mean(gray, width, face.x, face.y, Math.max(1, face.w / 2), face.h);
		double meanRightHalf = mean(gray, width, face.x + face.w / 2, face.y, Math.max(1, face.w - face.w / 2), face.h);
		face.faceDirect = (int) Math.round(90 * (meanRightHalf - meanLeftHalf) / (meanRightHalf + meanLeftHalf + 1));

		if (maskHint != null) {
			face.mask = maskHint ? 1 : 0;
		} else {
			double eyes = std(gray, width, face.x + face.w / 4, face.y + face.h / 4, Math.max(1, face.w / 2), Math.max(1, face.h / 4));
			double mouth = std(gray, width, face.x + face.w / 4, face.y + face.h * 3 / 5, Math.max(1, face.w / 2), Math.max(1, face.h / 4));
			face.mask = mouth < eyes / 3 ? 1 : 0;
		}

		int raceSum = signedSum(fv, 0, 32);
		face.race = Math.floorMod(raceSum, 3);
		face.raceScore = 50 + Math.floorMod(raceSum, 50);
		int ageSum = absSum(fv, 32, 64);
		face.age = 18 + Math.floorMod(ageSum, 60);
		face.ageScore = 50 + Math.floorMod(ageSum, 50);
		int sexSum = signedSum(fv, 64, 96);
		face.sex = sexSum < 0 ? 0 : 1;
		face.sexScore = 50 + Math.min(50, Math.abs(sexSum) / 32);
		return face;
	}

	/**
	 * A face box around eye points (a square of 2.5 eye distances, the eyes at 40% of its height), or
	 * null when there are no usable eye points.
	 */
	public static int[] boxFromEyes(EyeLocation eyes) {
		if (eyes == null || eyes.getLeftEyeXPosition() == eyes.getRightEyeXPosition()) {
			return null;
		}
		int side = Math.abs(eyes.getLeftEyeXPosition() - eyes.getRightEyeXPosition()) * 5 / 2;
		int cx = (eyes.getLeftEyeXPosition() + eyes.getRightEyeXPosition()) / 2;
		int cy = (eyes.getLeftEyeYPosition() + eyes.getRightEyeYPosition()) / 2;
		return new int[] { cx - side / 2, cy - side * 2 / 5, side, side };
	}

	private static int[] toGray(BufferedImage image) {
		int width = image.getWidth();
		int height = image.getHeight();
		int[] rgb = image.getRGB(0, 0, width, height, null, 0, width);
		for (int i = 0; i < rgb.length; i++) {
			int p = rgb[i];
			rgb[i] = (299 * ((p >> 16) & 0xFF) + 587 * ((p >> 8) & 0xFF) + 114 * (p & 0xFF)) / 1000;
		}
		return rgb;
	}

	private static int[] findFace(int[] gray, int width, int height) {
		int side = Math.max(1, Math.round(0.6f * Math.min(width, height)));
		List<int[]> candidates = new ArrayList<>();
		for (int i = 0; i <= 4; i++) {
			for (int j = 0; j <= 4; j++) {
				candidates.add(new int[] { (width - side) * i / 4, (height - side) * j / 4, side, side });
			}
		}
		candidates.sort(Comparator.comparingInt(c -> Math.abs(2 * c[0] + side - width) + Math.abs(2 * c[1] + side - height)));
		int[] best = candidates.get(0);
		double bestStd = -1;
		for (int[] c : candidates) {
			double s = std(gray, width, c[0], c[1], c[2], c[3]);
			if (s > bestStd) {
				bestStd = s;
				best = c;
			}
		}
		return best;
	}

	/** Averages the box down to a 16x16 grid and writes it, normalised, at fv[offset..offset+255]. */
	private static void grid(int[] gray, int width, int x, int y, int w, int h, byte[] fv, int offset) {
		double[] cells = new double[GRID * GRID];
		double sum = 0;
		for (int j = 0; j < GRID; j++) {
			int y0 = y + j * h / GRID;
			int y1 = Math.max(y0 + 1, y + (j + 1) * h / GRID);
			for (int i = 0; i < GRID; i++) {
				int x0 = x + i * w / GRID;
				int x1 = Math.max(x0 + 1, x + (i + 1) * w / GRID);
				cells[j * GRID + i] = mean(gray, width, x0, y0, x1 - x0, y1 - y0);
				sum += cells[j * GRID + i];
			}
		}
		double avg = sum / cells.length;
		double max = 0;
		for (double c : cells) {
			max = Math.max(max, Math.abs(c - avg));
		}
		for (int k = 0; k < cells.length; k++) {
			fv[offset + k] = (byte) (max == 0 ? 128 : 128 + Math.round(127 * (cells[k] - avg) / max));
		}
	}

	/** The darkest 3x3 block in a window around (fx, fy) of the face box: {x, y, score}. */
	private static int[] darkest(int[] gray, int width, int height, Face face, double fx, double fy) {
		int ww = Math.max(3, face.w / 5);
		int wh = Math.max(3, face.h / 6);
		int x0 = clamp((int) (face.x + fx * face.w) - ww / 2, 0, Math.max(0, width - 3));
		int y0 = clamp((int) (face.y + fy * face.h) - wh / 2, 0, Math.max(0, height - 3));
		int x1 = Math.min(width - 3, x0 + ww - 3);
		int y1 = Math.min(height - 3, y0 + wh - 3);
		double windowMean = mean(gray, width, x0, y0, Math.min(ww, width - x0), Math.min(wh, height - y0));
		int bestX = x0;
		int bestY = y0;
		double best = Double.MAX_VALUE;
		for (int y = y0; y <= y1; y++) {
			for (int x = x0; x <= x1; x++) {
				double m = mean(gray, width, x, y, 3, 3);
				if (m < best) {
					best = m;
					bestX = x;
					bestY = y;
				}
			}
		}
		if (best == Double.MAX_VALUE) {
			best = windowMean;
		}
		int score = clamp((int) Math.round(100 * (windowMean - best) / Math.max(1, windowMean)), 0, 100);
		return new int[] { bestX + 1, bestY + 1, score };
	}

	private static double mean(int[] gray, int width, int x, int y, int w, int h) {
		long sum = 0;
		int n = 0;
		int height = gray.length / width;
		for (int j = Math.max(0, y); j < Math.min(height, y + h); j++) {
			for (int i = Math.max(0, x); i < Math.min(width, x + w); i++) {
				sum += gray[j * width + i];
				n++;
			}
		}
		return n == 0 ? 0 : (double) sum / n;
	}

	private static double std(int[] gray, int width, int x, int y, int w, int h) {
		double m = mean(gray, width, x, y, w, h);
		double sum = 0;
		int n = 0;
		int height = gray.length / width;
		for (int j = Math.max(0, y); j < Math.min(height, y + h); j++) {
			for (int i = Math.max(0, x); i < Math.min(width, x + w); i++) {
				double d = gray[j * width + i] - m;
				sum += d * d;
				n++;
			}
		}
		return n == 0 ? 0 : Math.sqrt(sum / n);
	}

	private static int signedSum(byte[] fv, int from, int to) {
		int sum = 0;
		for (int i = from; i < to; i++) {
			sum += (fv[i] & 0xFF) - 128;
		}
		return sum;
	}

	private static int absSum(byte[] fv, int from, int to) {
		int sum = 0;
		for (int i = from; i < to; i++) {
			sum += Math.abs((fv[i] & 0xFF) - 128);
		}
		return sum;
	}

	private static int clamp(int v, int lo, int hi) {
		return Math.max(lo, Math.min(hi, v));
	}
}
