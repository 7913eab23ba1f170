/*
 * Stand-in for the MDDB driver's ScoreType (com.zennolor.pss.common.lgn.mddb.def), part of the native MDDB
 * feature database that the MetaStorageManager opens from local index files. See MDDBDriver.
 */
package com.zennolor.pss.common.lgn.mddb.def;

/** What a refiner scores: FACE compares face feature vectors. */
public enum ScoreType {
	FACE
}
