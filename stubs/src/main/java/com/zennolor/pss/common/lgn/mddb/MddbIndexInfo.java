/*
 * Stand-in for the MDDB driver's MddbIndexInfo (com.zennolor.pss.common.lgn.mddb), part of the native
 * MDDB feature database that the MetaStorageManager opens from local index files: what
 * MDDBDriver.getIndexAllInfo reports of an index file. The ids are the object ids in upper-case hex,
 * "FFFFFFFFFFFFFFFF" when the index holds none; result 0 means the file is sound (MDDBDriver.checkIndex).
 */
package com.zennolor.pss.common.lgn.mddb;

public class MddbIndexInfo {

	private final int result;
	private final String lastDataId;
	private final String topDataId;
	private final String topDataIdMem;

	public MddbIndexInfo(int result, String lastDataId, String topDataId, String topDataIdMem) {
		this.result = result;
		this.lastDataId = lastDataId;
		this.topDataId = topDataId;
		this.topDataIdMem = topDataIdMem;
	}

	public int getResult() {
		return result;
	}

	/** The newest (largest) object id. */
	public String getLastDataId() {
		return lastDataId;
	}

	/** The oldest (smallest) object id. */
	public String getTopDataId() {
		return topDataId;
	}

	/** The oldest object id held in memory (the whole index is held, so the same as getTopDataId). */
	public String getTopDataIdMem() {
		return topDataIdMem;
	}
}
