package com.zennolor.psn.common.ffss.core;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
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

	private static final ObjectMapper MAPPER = new ObjectMapper();

	@Override
	public HttpRequest<?> createMessage(Object content) throws DataTransmissionException {
		if (content instanceof Srh02ErrorNotificationContent) {
			return createMessage((Srh02ErrorNotificationContent) content);
		}
		throw new IllegalArgumentException("unsupported notification content: " + content);
	}

	/**
	 * エラー通知: User-Agent ヘッダと、通知コード・サーバーバージョンのJSON
	 */
	private HttpRequest<String> createMessage(Srh02ErrorNotificationContent content) throws DataTransmissionException {
		Map<String, String> destination = content.getDestination();
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		json.put("notice_code", content.getNoticeCode());
		json.put("server_version", destination.get("ServerVersion"));
		HttpRequest<String> request = post(destination, json);
		request.getHeader().add("User-Agent", destination.get("userAgent"));
		return request;
	}

	/** 通知先の host:port 宛てに JSON を POST するリクエスト */
	private static HttpRequest<String> post(Map<String, String> destination, Map<String, Object> json)
			throws DataTransmissionException {
		HttpRequest<String> request = new HttpRequest<String>(Method.POST, "/", HttpConstant.DEFAULT_CHARSET);
		request.getHeader().add("Host", destination.get("host") + ":" + destination.get("port"));
		request.getHeader().add("Connection", "close");
		request.getHeader().setContentType(MediaType.APPLICATION_JSON, HttpConstant.DEFAULT_CHARSET);
		StringBody body = new StringBody(HttpConstant.DEFAULT_CHARSET);
		try {
			body.setContent(MAPPER.writeValueAsString(json));
		} catch (JsonProcessingException e) {
			throw new DataTransmissionException(e);
		}
		request.setBody(body);
		return request;
	}
}
