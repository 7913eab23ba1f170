/*
 * Stand-in for the MDDB driver's DeleteType (com.zennolor.pss.common.lgn.mddb.def), part of the native MDDB
 * feature database that the MetaStorageManager opens from local index files. See MDDBDriver.
 */
package com.zennolor.pss.common.lgn.mddb.def;

/**
 * Delete types: TYPE1 deletes the listed object ids; TYPE2 deletes every object up to a last object id,
 * or, when none is given, every object dated up to a date and time.
 */
public enum DeleteType {
	TYPE1, TYPE2
}
