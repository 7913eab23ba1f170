/*
 * Builds one alarm message as an XML file. The root is vi_alarm, with the alarm type as its type
 * attribute, followed by child elements guid, send_time, the camera items and the alarm items. The
 * document is written in UTF-8 with indentation to a new temporary file, and its absolute path is
 * returned; the file is not removed here. Parser and transformer failures are rethrown as
 * IOException.
 */
package com.zennolor.psn.common.ffss.util;

import com.zennolor.psn.ffss.ext01.core.Ext01RTAlarmContent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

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

/**
 * VI拡張アラームの電文（XMLファイル）作成<br>
 * アラーム1件を &lt;vi_alarm type="種別"&gt; のXMLファイルに書き、そのパスを ViAlarmSender に渡す。
 */
public class ViAlarmData {

	/** カメラ情報（EXT01066）から書く項目 */
	private static final String[] CAMERA_ITEMS = { "camera_id", "vi_camera_id" };
	/** アラーム履歴情報から書く項目 */
	private static final String[] ALARM_ITEMS = { "rt_alarm_history_id", "event_timestamp", "degree_of_similarity",
			"thumbnail_file_path", "registed_img_path", "matching_list_id", "first_name", "category", "category_name",
			"area", "area_name", "detect_status" };

	/**
	 * アラームのXMLファイルを一時ディレクトリに作成する
	 *
	 * @param content 通知内容（アラーム履歴情報とカメラ情報を設定済み）
	 * @param alarmType アラーム種別
	 * @return 作成したXMLファイルのパス
	 * @throws IOException ファイルを作成できない
	 */
	public static String createMessage(Ext01RTAlarmContent content, int alarmType) throws IOException {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement("vi_alarm");
			// An alarmType of 3 gives the root <vi_alarm type="3">.
			root.setAttribute("type", Integer.toString(alarmType));
			doc.appendChild(root);
			append(doc, root, "guid", content.getGuid());
			append(doc, root, "send_time", content.getSendTime());
			// Elements appear in the array order of CAMERA_ITEMS and then ALARM_ITEMS, whatever
			// order the maps hold.
			appendAll(doc, root, CAMERA_ITEMS, content.getParamInfos());
			appendAll(doc, root, ALARM_ITEMS, content.getAlarmInfos());

			// The file goes into the default temporary directory with a unique name of the form
			// ViAlarm<random>.xml.
			File file = Files.createTempFile("ViAlarm", ".xml").toFile();
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(doc), new StreamResult(file));
			return file.getAbsolutePath();
		} catch (ParserConfigurationException | TransformerException e) {
			throw new IOException(e);
		}
	}

	private static void appendAll(Document doc, Element root, String[] items, Map<String, String> values) {
		for (String item : items) {
			append(doc, root, item, values.get(item));
		}
	}

	private static void append(Document doc, Element root, String name, String value) {
		// A missing map key or a null value becomes an empty element such as <first_name/>, so
		// every listed item is present in the output.
		root.appendChild(doc.createElement(name)).setTextContent(value == null ? "" : value);
	}
}
