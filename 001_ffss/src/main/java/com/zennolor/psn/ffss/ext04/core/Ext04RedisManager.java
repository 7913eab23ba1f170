/*
 * Writes each received streaming record to Redis in two forms within one MULTI transaction. A
 * compact string ID is pushed onto the tmprcv list, and a hash under rcvdat: plus that ID holds
 * the full record and is given an expiry. The ID joins the camera ID, the area ID, the tracking
 * start time, the shot time and the data counter. The constructor reads the database index, the
 * expiry and the list cap from batch config, and the jedis connection is inherited from
 * RedisManager.
 */
package com.zennolor.psn.ffss.ext04.core;

import com.zennolor.psn.common.ffss.core.BatchContext;
import com.zennolor.psn.common.ffss.util.redis.RedisManager;
import com.zennolor.psn.ffss.ext04.jni.StreamingData;
import com.zennolor.psn.ffss.logger.ThrowableLogger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import redis.clients.jedis.Transaction;

/**
 * redisとの相互連携を行うクラスです。
 */
public class Ext04RedisManager extends RedisManager {

	/** バッチ設定・redisのキー、日時書式の定数 */
	private static final String KEY_BATCH_CONFIG_RCV_DAT_EXPIRE_SECONDS = "cacheDbRcvDatExpireSeconds";
	private static final String KEY_BATCH_CONFIG_TMP_RCV_MAX_NUM = "cacheDbTmpRcvMaxNum";
	/**
	 * tmprcv is a single list key; rcvdat: is a prefix to which the record ID is appended, which
	 * gives one hash per record.
	 */
	private static final String KEY_REDIS_TMPRCV = "tmprcv";
	private static final String KEY_REDIS_RCVDAT = "rcvdat:";
	private static final String TIME_ZONE_UTC = "UTC";
	/**
	 * This millisecond pattern is shared by the record times and the creation and update stamps.
	 */
	private static final String NOW_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

	private Integer dbIndex;
	private Integer rcvDataExpireSeconds;
	private Integer tmpRcvMaxNum;
	private ThrowableLogger logger;

	/**
	 * コンストラクタです。
	 *
	 * @param bctx バッチコンテキスト情報
	 */
	public Ext04RedisManager(BatchContext bctx) {

		// Each setting is read from batch config as a String and parsed; a missing key or a
		// non-numeric value makes Integer.parseInt throw NumberFormatException from the
		// constructor.
		this.dbIndex = Integer.parseInt((String) bctx.getBatchConfig().getProperties().get("cacheDbIndex"));
		// The configured value is in minutes and is stored as seconds for expire; for example, 5
		// becomes 300.
		this.rcvDataExpireSeconds = 60 * Integer.parseInt((String) bctx.getBatchConfig().getProperties().get(KEY_BATCH_CONFIG_RCV_DAT_EXPIRE_SECONDS));
		// This is used as the ltrim end index, which is inclusive, so the list keeps up to
		// tmpRcvMaxNum + 1 newest entries; for 100, indexes 0 to 100 are kept, which is 101
		// entries.
		this.tmpRcvMaxNum = Integer.parseInt((String) bctx.getBatchConfig().getProperties().get(KEY_BATCH_CONFIG_TMP_RCV_MAX_NUM));
		this.logger = bctx.getLogger();
	}

	/**
	 * 受信データ情報をredisにセットします。
	 *
	 * @param sData ストリーミングデータ
	 * @param cameraInfoMap カメラ情報
	 * @param counter データ番号
	 */
	public void setData(StreamingData sData, Map<String, String> cameraInfoMap, short counter) {
		// tmprcvに設定する内容を取得
		String tmpRcvValue = getTmpRecvValue(sData, cameraInfoMap, counter);

		// rcvdatに設定するkeyを生成
		String rcvDatkey = KEY_REDIS_RCVDAT + tmpRcvValue;

		// rcvdatに設定する内容を取得
		Map<String, String> rcvDatValueMap = getRecvDatValue(sData, cameraInfoMap, counter);

		// The commands from here to exec are queued and applied together, so the list push, the
		// trim, the hash fields and the expiry land as one unit.
		Transaction transaction = jedis.multi();
		// SELECT is queued inside the transaction so that the commands after it act on the
		// configured cache database index.
		transaction.select(this.dbIndex);
		// tmprcvに追加
		transaction.lpush(KEY_REDIS_TMPRCV, tmpRcvValue);
		// tmprcvのデータ量を調節
		transaction.ltrim(KEY_REDIS_TMPRCV, 0 , tmpRcvMaxNum);
		// rcvdatに追加
		for(Map.Entry<String, String> row : rcvDatValueMap.entrySet()) {

			String rowValue = row.getValue();
			// Null values, such as a field absent from cameraInfoMap, are logged and stored as
			// empty strings instead.
			if (rowValue == null) {
				logger.logWrite("0092", row.getKey() + " is null.");
				rowValue = "";
			}
			transaction.hset(rcvDatkey, row.getKey(), rowValue);
		}
		// rcvdatに有効期限を設定
		transaction.expire(rcvDatkey, rcvDataExpireSeconds);
		// Redis applies the queued commands only when exec runs.
		transaction.exec();
	}

	/**
	 * ストリーミング受信により、一時格納される内容を取得します。
	 * 一時格納する際に使用するKeyを取得する際に、第一引数の内容も反映させた値がkeyとなります。
	 * カメラID_人数カウントID_エリアID_追跡開始日時_先頭フレーム日時_データ番号
	 *
	 * @param sData ストリーミングデータ
	 * @param cameraInfoMap カメラ情報
	 * @param counter データ番号
	 * @return 一時格納する内容
	 */
	private String getTmpRecvValue(StreamingData sData, Map<String, String> cameraInfoMap, short counter) {

		// Builds an underscore-joined ID; with camera_id C1, area 3 and counter 7 it gives
		// C1_3_3_<start>_<shot>_7, where both times follow the yyyy-MM-dd HH:mm:ss.SSS pattern in
		// UTC. A null camera_id appends the text null.
		StringBuffer sb = new StringBuffer();
		sb.append(cameraInfoMap.get("camera_id"));
		sb.append("_");
		sb.append(sData.getAreaID());
		sb.append("_");
		// The area ID fills both the human count ID slot and the area ID slot, matching
		// human_count_id and area_id in the hash.
		sb.append(sData.getAreaID());
		sb.append("_");
		sb.append(getTimeString(sData.getTrackingStartDate())); //トラッキング開始時間
		sb.append("_");
		sb.append(getTimeString(sData.getShotDate())); // 画像の撮影時間
		sb.append("_");
		sb.append(counter);

		return sb.toString();
	}

	/**
	 * ストリーミング受信により、次の受信処理前に格納する内容を取得します。
	 *
	 * @param sData ストリーミングデータ
	 * @param cameraInfoMap カメラ情報
	 * @param counter データ番号
	 * @return 格納する内容
	 */
	private Map<String, String> getRecvDatValue(StreamingData sData, Map<String, String> cameraInfoMap, short counter) {

		// One timestamp is taken, so create_datetime and update_datetime are always identical.
		String nowTime = getNowTimeString(); // redisに格納される時間を取得

		Map<String, String> rcvDatValueMap = new HashMap<String, String>();

		rcvDatValueMap.put("camera_id", cameraInfoMap.get("camera_id"));

		rcvDatValueMap.put("guid", cameraInfoMap.get("guid"));
		rcvDatValueMap.put("mac_address", cameraInfoMap.get("mac_address"));
		rcvDatValueMap.put("adjust_threshold", cameraInfoMap.get("adjust_threshold"));
		// sensor_kind, the decrypt flag, delete_flag and the user IDs of 0 are the same for every
		// record, and start_frame is always empty.
		rcvDatValueMap.put("sensor_kind", "9000"); // 監視カメラに固定
		rcvDatValueMap.put("send_time", getTimeString(sData.getShotDate())); // ストリーム配信時刻 0.画像取得時刻（先頭フレーム）
		rcvDatValueMap.put("content_number", Short.toString(counter)); // データ番号
		rcvDatValueMap.put("human_count_id", Short.toString(sData.getAreaID())); // 人物カウントID（=AreaID）
		rcvDatValueMap.put("start_time", getTimeString(sData.getTrackingStartDate())); // 追跡開始日時
		rcvDatValueMap.put("start_frame", ""); // 追跡開始時フレーム
		rcvDatValueMap.put("bs_frame", sData.getFrameInfo()); // フレーム情報
		rcvDatValueMap.put("bs_chase_time", Integer.toString(sData.getTrackingCount())); // 追跡カウント
		rcvDatValueMap.put("bs_thumbnail_frame_info", sData.getThumbnailFrameInfo()); // サムネイルフレーム情報
		rcvDatValueMap.put("bs_face_frame_info", sData.toBsFaceFrameInfo()); // 顔フレーム情報
		rcvDatValueMap.put("bs_send_premise", sData.toBsSendPremise()); // 送信前提条件
		rcvDatValueMap.put("area_id", Short.toString(sData.getAreaID())); // エリアID
		rcvDatValueMap.put("thumbnail_file_path", sData.getThumbnailFilePathStr()); // サムネイルファイルパス
		rcvDatValueMap.put("is_required_to_decrypt", "0"); // バイナリデータ形式8.バイナリデータ（暗号化）
		rcvDatValueMap.put("is_wearing_mask", Boolean.toString(sData.isWearingMask())); // マスク着用情報
		rcvDatValueMap.put("stream_aspect_ratio", cameraInfoMap.get("stream_aspect_ratio")); // ストリーム配信アスペクト比
		rcvDatValueMap.put("delete_flag", "0"); // システム共通項目：削除フラグ
		rcvDatValueMap.put("create_user", Long.toString(0L)); // システム共通項目：作成ユーザ
		rcvDatValueMap.put("create_datetime", nowTime); // システム共通項目：作成日時
		rcvDatValueMap.put("update_user", Long.toString(0L)); // システム共通項目：更新ユーザ
		rcvDatValueMap.put("update_datetime", nowTime); // システム共通項目：更新日時

		return rcvDatValueMap;
	}

	/**
	 * UTCの時間文字列を取得します。
	 *
	 * @param epoch エポックミリ秒
	 * @return 時間文字列
	 */
	private String getTimeString(long epoch) {
		// Formats epoch milliseconds in UTC; for example, epoch 1500 gives a time part of
		// 00:00:01.500.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(TIME_ZONE_UTC));
		cal.setTimeInMillis(epoch);
		// A new SimpleDateFormat is built per call because that class is not thread-safe to share.
		DateFormat df = new SimpleDateFormat(NOW_TIME_FORMAT);
		df.setTimeZone(cal.getTimeZone());
		return df.format(cal.getTime());
	}

	/**
	 * 現在時刻を時間文字列を取得します。
	 *
	 * @return 時間文字列
	 */
	private String getNowTimeString() {
		// Unlike getTimeString, no time zone is set here, so the current time is formatted in the
		// JVM default zone.
		DateFormat df = new SimpleDateFormat(NOW_TIME_FORMAT);
		return df.format(new Date().getTime());
	}
}
