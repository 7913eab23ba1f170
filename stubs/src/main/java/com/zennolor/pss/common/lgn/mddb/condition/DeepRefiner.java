/*
 * Stand-in for the MDDB driver's DeepRefiner (com.zennolor.pss.common.lgn.mddb.condition), part of the
 * native MDDB feature database that the MetaStorageManager opens from local index files: one query
 * feature vector of a search. See MDDBDriver.
 */
package com.zennolor.pss.common.lgn.mddb.condition;

import com.zennolor.pss.common.lgn.mddb.def.Operand;
import com.zennolor.pss.common.lgn.mddb.def.ScoreType;

public class DeepRefiner {

	private String indexName;
	private Operand operand;
	private ScoreType scoreType;
	private int scoreWeight;
	private byte[] featureData;

	public void setIndexName(String indexName) {
		this.indexName = indexName;
	}

	public void setOperand(Operand operand) {
		this.operand = operand;
	}

	public void setScoreType(ScoreType scoreType) {
		this.scoreType = scoreType;
	}

	public void setScoreWeight(int scoreWeight) {
		this.scoreWeight = scoreWeight;
	}

	public byte[] getFeatureData() {
		return featureData;
	}

	public void setFeatureData(byte[] featureData) {
		this.featureData = featureData;
	}
}
