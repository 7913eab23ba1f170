/*
 * Reads the database definition XML after validating it against an XSD. It keeps the url, user,
 * password and max-idle of the first connection element, and each sql element's parsed statement
 * under its id. load must run before the two factory methods, which build a pool from the stored
 * settings and a publisher over the stored statements.
 */
package com.zennolor.psn.ffss.db;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * DB接続定義ファイルローダ<br>
 * XSDで検証したDB接続定義XMLから、接続設定とSQL（IDごと）を読み込む。
 */
public class ConnectionPoolManagerLoader {

	private String url;
	private String user;
	private String password;
	private int maxIdle;
	private final Map<String, List<SQLParameter.Part>> statements = new HashMap<String, List<SQLParameter.Part>>();

	public void load(File xsd, File xml) throws SAXException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setSchema(SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(xsd));
			factory.setNamespaceAware(true);
			// Coalescing joins CDATA sections with neighbouring text, so each run of SQL text
			// reaches SQLParameter.Part.parse as one text node.
			factory.setCoalescing(true);
			javax.xml.parsers.DocumentBuilder builder = factory.newDocumentBuilder();
			// SAX treats validation errors as recoverable; rethrowing them here makes any schema
			// violation fail load.
			builder.setErrorHandler(new DefaultHandler() {
				@Override
				public void error(SAXParseException e) throws SAXException {
					throw e;
				}
			});
			Document doc = builder.parse(xml);
			Element connection = (Element) doc.getElementsByTagName("connection").item(0);
			url = connection.getAttribute("url");
			user = connection.getAttribute("user");
			password = connection.getAttribute("password");
			maxIdle = Integer.parseInt(connection.getAttribute("max-idle"));
			NodeList sqls = doc.getElementsByTagName("sql");
			for (int i = 0; i < sqls.getLength(); i++) {
				Element sql = (Element) sqls.item(i);
				// A repeated id replaces the earlier statement.
				statements.put(sql.getAttribute("id"), SQLParameter.Part.parse(sql));
			}
		} catch (IOException | ParserConfigurationException e) {
			throw new SAXException(e);
		}
	}

	public ConnectionPoolManager newConnectionPoolManager() {
		return new ConnectionPoolManager(url, user, password, maxIdle);
	}

	public SQLParameterPublisher newSQLParameterPublisher() {
		// The publisher receives this same map, not a copy.
		return new SQLParameterPublisher(statements);
	}
}
