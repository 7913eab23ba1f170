/*
 * Stand-in for the MDDB driver's Operand (com.zennolor.pss.common.lgn.mddb.def), part of the native MDDB
 * feature database that the MetaStorageManager opens from local index files. See MDDBDriver.
 */
package com.zennolor.pss.common.lgn.mddb.def;

/** How the scores of several query features combine: HI_OR takes the highest. */
public enum Operand {
	HI_OR
}
