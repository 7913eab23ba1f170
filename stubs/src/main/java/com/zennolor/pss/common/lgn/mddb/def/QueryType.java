/*
 * Stand-in for the MDDB driver's QueryType (com.zennolor.pss.common.lgn.mddb.def), part of the native MDDB
 * feature database that the MetaStorageManager opens from local index files. See MDDBDriver.
 */
package com.zennolor.pss.common.lgn.mddb.def;

/** Query types of a search condition. */
public enum QueryType {
	TYPE1
}
