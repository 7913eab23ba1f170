/*
 * Stand-in for the MDDB driver's MDDBSearchMethod (com.zennolor.pss.common.lgn.mddb.def), part of the native MDDB
 * feature database that the MetaStorageManager opens from local index files. See MDDBDriver.
 */
package com.zennolor.pss.common.lgn.mddb.def;

/**
 * The MDDB operations a MetaDataManager "mddb" request names: open a multi-query session (returns its id),
 * search, search within a list of object ids.
 */
public enum MDDBSearchMethod {
	retrieveMultiQuerySession, retrieveMDDB, retrieveMDDBByIDList
}
