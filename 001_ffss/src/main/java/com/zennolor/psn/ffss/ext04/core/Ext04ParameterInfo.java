/*
 * Holds the SQL ID and key names used for ext04 parameter-table lookups, with one static lookup
 * that passes them to CommonParameterInfo.
 */
package com.zennolor.psn.ffss.ext04.core;

import com.zennolor.psn.common.ffss.core.BatchContext;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.common.ffss.util.CommonParameterInfo;

/**
 * パラメータテーブルの情報です。
 */
public class Ext04ParameterInfo {


	/**
	 * getParameterInfo always passes this SQL ID; the key constants below are the key1 and key2
	 * values callers pair with it.
	 */
	public static final String SQLID_PARAMETER_INFO = "EXT04003";

	/** パラメータ.システムパラメータ（メインキー1）：ストリーム受信 */
	public static final String PRM_KEY1_STREAM_RECEIVER = "stream_receiver";

	/** パラメータ.システムパラメータ（メインキー1）：カメラ受信 */
	public static final String PRM_KEY1_CAMERA_RECEIVE = "camera_receive";

	/** パラメータ.パラメータ情報（メインキー2）：ターゲット端末種別*/
	public static final String PRM_KEY2_TARGET_DEVICE_TYPE = "target_device_type";

	/** パラメータ.システムパラメータ（メインキー2）：ストリーミング受信データキャッシュ:ターゲット端末種別*/
	public static final String PRM_KEY2_SAVE_TMP_RECEIVE_INFO = "save_tmp_receive_info";

	/**
	 * 指定したコードに対応するパラメータを取得します。
	 *
	 * @param bctx バッチコンテキスト情報
	 * @param use_class 使用区分
	 * @param key1 メインキー1
	 * @param key2 メインキー2
	 * @return パラメータ値
	 * @throws CanNotContinueException
	 */
	public static String getParameterInfo(BatchContext bctx,short use_class,String key1,String key2)
			throws CanNotContinueException {

		String result;
		// Querying, the value returned when no row matches, and any CanNotContinueException all
		// come from CommonParameterInfo; this method adds only the fixed SQL ID.
		result = CommonParameterInfo.getParameterInfo(SQLID_PARAMETER_INFO,bctx,use_class,key1,key2);

		return result;
	}
}
