/*
 * Holds one real-time alarm notification. The camera GUID, receive time, destination row and
 * message info are fixed at construction, while the alarm history, camera parameters, IP and port
 * are filled in later through setters. Both info maps start as empty maps, so readers can look up
 * keys without a null check until a setter replaces them.
 */
package com.zennolor.psn.ffss.ext01.core;

import java.util.Collections;
import java.util.Map;

/**
 * リアルタイムアラーム通知内容<br>
 * 通知先（HTTP の通知先、または VI 拡張アラームの通知先）へ送るアラーム1件の内容。
 * HTTPMessageCreator と ViAlarmData が読む。
 */
public class Ext01RTAlarmContent {

	/** カメラのGUID */
	private final String guid;
	/** 受信日時 */
	private final String sendTime;
	/** 通知先情報（EXT01030 の1行） */
	private final Map<String, String> destination;
	/** 通知用メッセージ情報（cgi_alarm, gcs_host など。VI 拡張アラームでは null） */
	private final Map<String, String> messageInfo;
	/** アラーム履歴情報（EXT01052 の行とカテゴリ・エリア・氏名など） */
	private Map<String, String> alarmInfos = Collections.emptyMap();
	/** カメラ情報（EXT01066 の行） */
	private Map<String, String> paramInfos = Collections.emptyMap();
	/** カメラのIPアドレス */
	private String cameraIp;
	/** カメラのポート */
	private int cameraPort;

	/**
	 * @param guid カメラのGUID
	 * @param sendTime 受信日時
	 * @param destination 通知先情報
	 * @param messageInfo 通知用メッセージ情報（なければ null）
	 */
	public Ext01RTAlarmContent(String guid, String sendTime, Map<String, String> destination,
			Map<String, String> messageInfo) {
		this.guid = guid;
		this.sendTime = sendTime;
		this.destination = destination;
		// A null messageInfo becomes an empty immutable map, so getMessageInfo never returns null
		// and a lookup on it yields null instead of throwing.
		this.messageInfo = messageInfo == null ? Collections.<String, String>emptyMap() : messageInfo;
	}

	public String getGuid() {
		return guid;
	}

	public String getSendTime() {
		return sendTime;
	}

	public Map<String, String> getDestination() {
		return destination;
	}

	public Map<String, String> getMessageInfo() {
		return messageInfo;
	}

	public Map<String, String> getAlarmInfos() {
		return alarmInfos;
	}

	/**
	 * Stores the caller's map as given; passing null here undoes the empty-map default.
	 */
	public void setAlarmInfos(Map<String, String> alarmInfos) {
		this.alarmInfos = alarmInfos;
	}

	public Map<String, String> getParamInfos() {
		return paramInfos;
	}

	public void setParamInfos(Map<String, String> paramInfos) {
		this.paramInfos = paramInfos;
	}

	public String getCameraIp() {
		return cameraIp;
	}

	public void setCameraIp(String cameraIp) {
		this.cameraIp = cameraIp;
	}

	public int getCameraPort() {
		return cameraPort;
	}

	public void setCameraPort(int cameraPort) {
		this.cameraPort = cameraPort;
	}
}
