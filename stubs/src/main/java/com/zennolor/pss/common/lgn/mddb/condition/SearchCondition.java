/*
 * Stand-in for the MDDB driver's SearchCondition (com.zennolor.pss.common.lgn.mddb.condition), part of
 * the native MDDB feature database that the MetaStorageManager opens from local index files: what
 * MDDBDriver.retrieve searches for. Dates are "yyyy/MM/dd HH:mm:ss" (or with '-'); the threshold is a
 * score 0..1 as text; page counts from 1. See MDDBDriver.
 */
package com.zennolor.pss.common.lgn.mddb.condition;

import java.util.ArrayList;
import java.util.List;

import com.zennolor.pss.common.lgn.mddb.def.Operand;
import com.zennolor.pss.common.lgn.mddb.def.QueryType;
import com.zennolor.pss.common.lgn.mddb.def.SortType;

public class SearchCondition {

	private long session;
	private QueryType queryType;
	private SortType sortType = SortType.BY_SCORE;
	private String dateStart;
	private String dateEnd;
	private int[] cameraNoArray;
	private int outputNumber;
	private int page = 1;
	private int maxPages;
	private int personScoreWeight;
	private Operand personOperand;
	private String degreeOfSimilarity;
	private String[] objectIDArray;
	private final List<DeepRefiner> deepRefiners = new ArrayList<>();

	public long getSession() {
		return session;
	}

	public void setSession(long session) {
		this.session = session;
	}

	public void setQueryType(QueryType queryType) {
		this.queryType = queryType;
	}

	/** The sort type's value: 0 by date and time, 1 by score. */
	public int getSortType() {
		return sortType.getValue();
	}

	public void setSortType(SortType sortType) {
		this.sortType = sortType;
	}

	public String getDateStart() {
		return dateStart;
	}

	public void setDateStart(String dateStart) {
		this.dateStart = dateStart;
	}

	public String getDateEnd() {
		return dateEnd;
	}

	public void setDateEnd(String dateEnd) {
		this.dateEnd = dateEnd;
	}

	public int[] getCameraNoArray() {
		return cameraNoArray;
	}

	public void setCameraNoArray(int[] cameraNoArray) {
		this.cameraNoArray = cameraNoArray;
	}

	public int getOutputNumber() {
		return outputNumber;
	}

	public void setOutputNumber(int outputNumber) {
		this.outputNumber = outputNumber;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getMaxPages() {
		return maxPages;
	}

	public void setMaxPages(int maxPages) {
		this.maxPages = maxPages;
	}

	public void setPersonScoreWeight(int personScoreWeight) {
		this.personScoreWeight = personScoreWeight;
	}

	public void setPersonOperand(Operand personOperand) {
		this.personOperand = personOperand;
	}

	public String getDegreeOfSimilarity() {
		return degreeOfSimilarity;
	}

	public void setDegreeOfSimilarity(String degreeOfSimilarity) {
		this.degreeOfSimilarity = degreeOfSimilarity;
	}

	/** The object ids to search within; null searches every object. */
	public String[] getObjectIDArray() {
		return objectIDArray;
	}

	public void setObjectIDArray(String[] objectIDArray) {
		this.objectIDArray = objectIDArray;
	}

	public List<DeepRefiner> getDeepRefiners() {
		return deepRefiners;
	}

	public void addDeepRefiner(DeepRefiner deepRefiner) {
		deepRefiners.add(deepRefiner);
	}
}
