/*
 * Builds HTTP POST requests with a JSON body for two notification content types: error
 * notifications and RT alarms, the latter in a plain and an extended form. The public methods
 * dispatch on the runtime type, the private builders fill a LinkedHashMap so JSON fields appear in
 * insertion order, and post adds the shared headers and serializes the body.
 */
package com.zennolor.psn.common.ffss.core;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zennolor.psn.ffss.ext01.core.Ext01RTAlarmContent;
import com.zennolor.psn.ffss.srh02.core.Srh02ErrorNotificationContent;
import com.zennolor.pss.tcpip.DataTransmissionException;
import com.zennolor.pss.tcpip.http.HttpRequest;
import com.zennolor.pss.tcpip.http.body.StringBody;
import com.zennolor.pss.tcpip.http.constant.HttpConstant;
import com.zennolor.pss.tcpip.http.constant.MediaType;
import com.zennolor.pss.tcpip.http.constant.Method;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * HTTPの通知メッセージ作成<br>
 * 通知先情報の host:port を Host ヘッダに置いた POST リクエストを作る（本文はJSON）。
 * 通知内容の型ごとに作り方を持つ。
 */
public class HTTPMessageCreator implements MessageCreatorIF {

	/**
	 * One mapper shared by all calls; ObjectMapper is thread-safe once configured.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	@Override
	public HttpRequest<?> createMessage(Object content) throws DataTransmissionException {
		if (content instanceof Srh02ErrorNotificationContent) {
			return createMessage((Srh02ErrorNotificationContent) content);
		}
		if (content instanceof Ext01RTAlarmContent) {
			return createAlarmMessage((Ext01RTAlarmContent) content, false);
		}
		// Unsupported or null content gets an unchecked IllegalArgumentException rather than
		// DataTransmissionException.
		throw new IllegalArgumentException("unsupported notification content: " + content);
	}

	@Override
	public HttpRequest<?> createMessageMs(Object content) throws DataTransmissionException {
		if (content instanceof Ext01RTAlarmContent) {
			return createAlarmMessage((Ext01RTAlarmContent) content, true);
		}
		throw new IllegalArgumentException("unsupported notification content: " + content);
	}

	/**
	 * RTアラーム通知: cgi/alarm（拡張は cgi/alarm_msg）へ、カメラのGUID・受信日時・通知元のJSON。
	 * 拡張はアラーム履歴の内容、カメラのアドレス、アラーム画像のURL（gcs/host:gcs/port 上の履歴画像）を加える
	 */
	private HttpRequest<String> createAlarmMessage(Ext01RTAlarmContent content, boolean extended)
			throws DataTransmissionException {
		Map<String, String> info = content.getMessageInfo();
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		json.put("guid", content.getGuid());
		json.put("send_time", content.getSendTime());
		json.put("ip_address", info.get("basic_Message"));
		json.put("server_id", info.get("server_id"));
		json.put("node_no", info.get("fmnode_node_no"));
		json.put("server_version", info.get("request_server_version"));
		if (extended) {
			// Alarm infos are added after the base fields, so a same-named key replaces a base
			// field, and the camera fields then replace any same-named alarm info.
			json.putAll(content.getAlarmInfos());
			json.put("camera_ip_address", content.getCameraIp());
			json.put("camera_port", content.getCameraPort());
			// A missing thumbnail path becomes the text null here.
			String image = String.valueOf(content.getAlarmInfos().get("thumbnail_file_path"));
			String root = info.get("alarm_history_img_save_path");
			// Example: root /data/img and image /data/img/cam1/a.jpg leave cam1/a.jpg once the
			// prefix is cut.
			if (root != null && image.startsWith(root)) {
				image = image.substring(root.length());
			}
			json.put("image_url", "http://" + info.get("gcs_host") + ":" + info.get("gcs_port") + "/"
					+ image.replace('\\', '/').replaceFirst("^/+", ""));
		}
		String path = info.get(extended ? "cgi_alarm_msg" : "cgi_alarm");
		// A path missing from the message info falls back to /.
		HttpRequest<String> request = post(content.getDestination(), path == null ? "/" : path, json);
		request.getHeader().add("User-Agent", info.get("request_user_agent"));
		return request;
	}

	/**
	 * エラー通知: User-Agent ヘッダと、通知コード・サーバーバージョンのJSON
	 */
	private HttpRequest<String> createMessage(Srh02ErrorNotificationContent content) throws DataTransmissionException {
		Map<String, String> destination = content.getDestination();
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		json.put("notice_code", content.getNoticeCode());
		json.put("server_version", destination.get("ServerVersion"));
		// Error notifications always post to the root path; host, port, server version and user
		// agent all come from the destination map.
		HttpRequest<String> request = post(destination, "/", json);
		request.getHeader().add("User-Agent", destination.get("userAgent"));
		return request;
	}

	/** 通知先の host:port の path 宛てに JSON を POST するリクエスト */
	private static HttpRequest<String> post(Map<String, String> destination, String path, Map<String, Object> json)
			throws DataTransmissionException {
		HttpRequest<String> request = new HttpRequest<String>(Method.POST, path, HttpConstant.DEFAULT_CHARSET);
		// Values are joined as text, so a missing host or port shows up as null in the header.
		request.getHeader().add("Host", destination.get("host") + ":" + destination.get("port"));
		request.getHeader().add("Connection", "close");
		request.getHeader().setContentType(MediaType.APPLICATION_JSON, HttpConstant.DEFAULT_CHARSET);
		StringBody body = new StringBody(HttpConstant.DEFAULT_CHARSET);
		try {
			// A serialization failure is wrapped in DataTransmissionException, the failure the
			// interface declares.
			body.setContent(MAPPER.writeValueAsString(json));
		} catch (JsonProcessingException e) {
			throw new DataTransmissionException(e);
		}
		request.setBody(body);
		return request;
	}
}
