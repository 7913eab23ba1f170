/*
 * Stand-in for the MDDB driver's ResultData (com.zennolor.pss.common.lgn.mddb.result), part of the native
 * MDDB feature database that the MetaStorageManager opens from local index files: the result of a search.
 * Result codes: "0" done, "1" cancelled, "2" invalid condition, "3" unknown or expired session. See
 * MDDBDriver.
 */
package com.zennolor.pss.common.lgn.mddb.result;

import java.util.ArrayList;
import java.util.List;

public class ResultData {

	private final String mddbResultCode;
	private final List<SceneData> sceneDataList;

	public ResultData(String mddbResultCode, List<SceneData> sceneDataList) {
		this.mddbResultCode = mddbResultCode;
		this.sceneDataList = new ArrayList<>(sceneDataList);
	}

	public String getMddbResultCode() {
		return mddbResultCode;
	}

	public List<SceneData> getSceneDataList() {
		return sceneDataList;
	}

	/** Replaces the scenes with the given ones (which may be this result's own list). */
	public void addAllSceneData(List<SceneData> scenes) {
		List<SceneData> copy = new ArrayList<>(scenes);
		sceneDataList.clear();
		sceneDataList.addAll(copy);
	}
}
