/*
 * Stand-in for the MDDB driver's SortType (com.zennolor.pss.common.lgn.mddb.def), part of the native MDDB
 * feature database that the MetaStorageManager opens from local index files. See MDDBDriver.
 */
package com.zennolor.pss.common.lgn.mddb.def;

/** Result order: BY_DATETIME (0) newest first, BY_SCORE (1) best score first. */
public enum SortType {
	BY_DATETIME(0), BY_SCORE(1);

	private final int value;

	SortType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
