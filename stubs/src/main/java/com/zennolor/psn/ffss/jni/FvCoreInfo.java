/*
 * Stand-in for the face engine's FvCoreInfo (com.zennolor.psn.ffss.jni): one feature core of the
 * MetaStorageManager's generators, from an mddb_info row. The stand-in has one algorithm for every core
 * (FaceEngineCore); the core file path only keys the generated features.
 */
package com.zennolor.psn.ffss.jni;

public class FvCoreInfo {

	private final String coreVersion;
	private final String coreFilePath;
	private final String fvModelPath;

	public FvCoreInfo(String coreVersion, String coreFilePath, String fvModelPath) {
		this.coreVersion = coreVersion;
		this.coreFilePath = coreFilePath;
		this.fvModelPath = fvModelPath;
	}

	public String getCoreFilePath() {
		return coreFilePath;
	}
}
