/*
 * Reads and rewrites a small XML file holding this node's server state and last update time.
 * loadFile parses the file into the state and finalDate fields, updateFile builds a fresh document
 * from the given values and overwrites the file, and isActive and isStanby compare the cached
 * state with 0 and 1.
 */
package com.zennolor.psn.common.ffss.util;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 生存監視情報（ペアノードの稼働／待機状態）ファイル<br>
 * XMLファイル &lt;alive_monitoring_info&gt; の &lt;server_state&gt;（"0"：稼働、"1"：待機）と
 * &lt;update_datetime&gt;（yyyy-MM-dd HH:mm:ss.SSS）を読み書きする。
 */
public class AliveMonitoringInfo {

	private static final String ROOT = "alive_monitoring_info";
	private static final String SERVER_STATE = "server_state";
	private static final String UPDATE_DATETIME = "update_datetime";

	/** 稼働 */
	private static final String STATE_ACTIVE = "0";
	/** 待機 */
	private static final String STATE_STANBY = "1";

	private final File file;
	private String state;
	private String finalDate;

	/**
	 * @param xmlPath 生存監視情報ファイルのパス
	 */
	public AliveMonitoringInfo(String xmlPath) {
		this.file = new File(xmlPath);
	}

	/**
	 * ファイルを読み込み、状態と最終更新日時を設定する
	 * @throws SAXException ファイルがない、またはXMLとして解析できない
	 * @throws IOException 読み込みに失敗
	 * @throws ParserConfigurationException XMLパーサを生成できない
	 */
	public void loadFile() throws SAXException, IOException, ParserConfigurationException {
		// A missing file is reported as SAXException, not IOException.
		if (!file.isFile()) {
			throw new SAXException("alive monitoring info file not found: " + file);
		}
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		// Either field becomes null when its element is absent.
		state = text(doc, SERVER_STATE);
		finalDate = text(doc, UPDATE_DATETIME);
	}

	/**
	 * 状態と最終更新日時でファイルを書き換える（なければ作成する）
	 * @param state 状態
	 * @param finalDate 最終更新日時
	 */
	public void updateFile(String state, String finalDate) throws ParserConfigurationException, TransformerException {
		// The whole document is rebuilt, so any other content the file held is not kept.
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement(ROOT);
		doc.appendChild(root);
		root.appendChild(doc.createElement(SERVER_STATE)).setTextContent(state);
		root.appendChild(doc.createElement(UPDATE_DATETIME)).setTextContent(finalDate);
		// Parent directories are created so the first write to a new path can succeed.
		File dir = file.getAbsoluteFile().getParentFile();
		if (dir != null) {
			dir.mkdirs();
		}
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.transform(new DOMSource(doc), new StreamResult(file));
		// Fields change only after the transform succeeds, so a failed write leaves them as they
		// were.
		this.state = state;
		this.finalDate = finalDate;
	}

	private static String text(Document doc, String tagName) {
		NodeList nodes = doc.getElementsByTagName(tagName);
		// Takes the first matching element anywhere in the document, trimmed.
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}

	public String getState() {
		return state;
	}

	/**
	 * Changes only the cached value; the file stays as it is until updateFile.
	 */
	public void setState(String state) {
		this.state = state;
	}

	public String getFinalDate() {
		return finalDate;
	}

	public void setFinalDate(String finalDate) {
		this.finalDate = finalDate;
	}

	/** 自ノードが稼働中か */
	public boolean isActive() {
		// Null or any value other than 0 gives false; isStanby likewise needs exactly 1, so both
		// can be false.
		return STATE_ACTIVE.equals(state);
	}

	/** 自ノードが待機中か */
	public boolean isStanby() {
		return STATE_STANBY.equals(state);
	}
}
