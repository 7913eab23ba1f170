package com.zennolor.psn.ffss.ext01.core;

import com.zennolor.psn.common.ffss.core.BatchContext;
import com.zennolor.psn.ffss.jni.GeneratorPool;

/**
 * Ext01共通処理
 *
 */
public class Ext01Library {

	/** ナノ秒をミリ秒に換算する除数 */
	private static final double NANOS_PER_MILLI = 1000000.0;

	/**
	 * バッチコンテキストが持つ顔照合ライブラリ（key_face_feature のプール）を解放します。
	 * プールがまだ作られていない場合は何もしません。解放の失敗はログ出力のみ行います。
	 *
	 * @param bctx バッチコンテキスト
	 */
	public static void close(BatchContext bctx) {
		// A null result means the pool was never created. A value of another type fails this cast
		// before the try is reached.
		GeneratorPool<?, ?, ?> pool = (GeneratorPool<?, ?, ?>) bctx.get("key_face_feature");
		if (pool == null) {
			return;
		}
		try {
			// Any exception from close is logged as 0058 and swallowed, so shutdown carries on.
			pool.close();
		} catch (Exception e) {
			bctx.getLogger().logWrite("0058", e);
		}
	}

	/**
	 * 処理時間を文字列にします。
	 *
	 * @param start 開始時刻（System.nanoTime）
	 * @param end 終了時刻（System.nanoTime）
	 * @return 経過時間（例："12.345ms"）
	 */
	public static String performanceMeasurement(long start, long end) {
		// Example: start 0 and end 12,345,000 ns give "12.345ms". String.format uses the default
		// locale, so the decimal mark can differ.
		return String.format("%.3fms", (end - start) / NANOS_PER_MILLI);
	}

	/**
	 * アクティベーションキーからリアルタイムアラーム登録数を取得します。<br>
	 * このバージョンのアクティベーションキー（チャンネル数のキー）は登録数を持たないため、
	 * 登録数は取得できず null を返します（登録数は setLicenseInfo が固定値で設定する）。
	 *
	 * @param activationKey アクティベーションキー
	 * @return リアルタイムアラーム登録数（取得できない場合 null）
	 */
	public static Integer getRtAlarmRegistNumber(String activationKey) {
		return null;
	}

	/**
	 * 照合結果（サムネイル・照合したユーザーID・類似度）をログに出力します。
	 *
	 * @param bctx バッチコンテキスト
	 * @param thumbnailFilePath 照合したサムネイルのパス
	 * @param userId 照合結果のユーザーID
	 * @param similarity 類似度（例："0.73"）
	 */
	public static void writeVerifyResults(BatchContext bctx, String thumbnailFilePath, String userId, String similarity) {
		bctx.getLogger().logWrite("0057", "照合結果 thumbnail_file_path=" + thumbnailFilePath + " user_id=" + userId
				+ " degree_of_similarity=" + similarity);
	}
}
