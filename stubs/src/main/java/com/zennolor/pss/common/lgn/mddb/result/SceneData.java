/*
 * Stand-in for the MDDB driver's SceneData (com.zennolor.pss.common.lgn.mddb.result), part of the native
 * MDDB feature database that the MetaStorageManager opens from local index files: one hit of a search,
 * with its score 0..1 (FaceEngineCore.score). See MDDBDriver.
 */
package com.zennolor.pss.common.lgn.mddb.result;

public class SceneData {

	private final String sceneId;
	private final String objectID;
	private final float score;

	public SceneData(String sceneId, String objectID, float score) {
		this.sceneId = sceneId;
		this.objectID = objectID;
		this.score = score;
	}

	public String getSceneId() {
		return sceneId;
	}

	public String getObjectID() {
		return objectID;
	}

	public float getScore() {
		return score;
	}
}
