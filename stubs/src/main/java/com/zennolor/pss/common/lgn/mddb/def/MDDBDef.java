/*
 * Stand-in for the MDDB driver's MDDBDef (com.zennolor.pss.common.lgn.mddb.def), part of the native MDDB
 * feature database that the MetaStorageManager opens from local index files. See MDDBDriver. The values
 * are the stand-in's choice; the real ones are not known.
 */
package com.zennolor.pss.common.lgn.mddb.def;

/** Search limits. */
public final class MDDBDef {

	/** Results per page. */
	public static final int MAX_NR = 100;
	/** Pages a search returns at most. */
	public static final int MAX_PAGES = 10;
	/** Hours a date-ordered search covers at most (0: no limit). */
	public static final int MAX_RANGE_TIME = 0;
	/** Pages a date-ordered search returns at most. */
	public static final int MAX_RANGE_PAGES = 10;

	private MDDBDef() {
	}
}
