/*
 * Immutable pair of the XSD schema and XML definition files that DefaultThreadPool hands to the
 * connection pool loader.
 */
package com.zennolor.psn.common.ffss.core.config;

import java.io.File;

/**
 * DB接続定義ファイル（XSDとXML）の組
 */
public class FileInfo {

	private final File xsdFile;
	private final File xmlFile;

	public FileInfo(File xsdFile, File xmlFile) {
		this.xsdFile = xsdFile;
		this.xmlFile = xmlFile;
	}

	public File getXsdFile() {
		return xsdFile;
	}

	public File getXmlFile() {
		return xmlFile;
	}
}
