/*
 * Stand-in for the face engine's FaceVerifierFactory (com.zennolor.psn.ffss.jni.batch): makes the
 * FaceVerifiers of one ext01 process and holds their registration databases (one per
 * FaceVerifyDBInitialParameter, e.g. "RT_ALARM"), which all its verifiers share. Thread-safe.
 */
package com.zennolor.psn.ffss.jni.batch;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.zennolor.psn.common.ffss.util.JNIException;
import com.zennolor.psn.ffss.jni.GeneratorFactory;

public class FaceVerifierFactory implements GeneratorFactory<FaceVerifier, FaceVerifierInitialParameter> {

	/** A registered face. */
	static final class Entry {
		final short userID;
		final byte[] fv;

		Entry(short userID, byte[] fv) {
			this.userID = userID;
			this.fv = fv;
		}
	}

	/** One registration database: entries by RT alarm matching info id, up to capacity. */
	static final class RegistrationDB {
		final int capacity;
		final Map<String, Entry> entries = new LinkedHashMap<>();

		RegistrationDB(int capacity) {
			this.capacity = capacity;
		}
	}

	private final Map<String, RegistrationDB> dbs = new HashMap<>();
	private final String directoryToSaveFvFile;
	private final int threshold;
	private final int maxNumOfCandidates;

	private FaceVerifierFactory(FaceVerifierInitialParameter param) throws JNIException {
		try {
			threshold = param.getThreshold();
			maxNumOfCandidates = param.getMaxNumOfCandidates();
		} catch (NumberFormatException e) {
			throw new JNIException("function:FaceVerifierFactory.getInstance\ncode:PARAM_0001\n" + e.getMessage());
		}
		directoryToSaveFvFile = param.getDirectoryToSaveFvFile();
		for (FaceVerifyDBInitialParameter p : param.getFaceVerifyDBInitialParameters()) {
			dbs.put(p.getDbName(), new RegistrationDB(p.getCapacity()));
		}
	}

	public static FaceVerifierFactory getInstance(FaceVerifierInitialParameter param) throws JNIException {
		return new FaceVerifierFactory(param);
	}

	@Override
	public FaceVerifier create() {
		return new FaceVerifier(this);
	}

	RegistrationDB db(String dbName) throws JNIException {
		RegistrationDB db = dbs.get(dbName);
		if (db == null) {
			throw new JNIException("function:FaceVerifier\ncode:DB_0001\nunknown database " + dbName);
		}
		return db;
	}

	String getDirectoryToSaveFvFile() {
		return directoryToSaveFvFile;
	}

	int getThreshold() {
		return threshold;
	}

	int getMaxNumOfCandidates() {
		return maxNumOfCandidates;
	}
}
