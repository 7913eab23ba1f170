/*
 * Runs one batch pass over the received camera rows held in the command context under
 * key_facial_feature. It decrypts flagged thumbnails in place, generates face features through the
 * shared native verifier, and verifies them against the real-time alarm set, correcting scores for
 * mask and low-quality faces. Rows with verify hits become alarm-notify records and the rest
 * become not-notify records; both lists go to a matching subcommand, and copies go to a generate
 * subcommand for face-image registration. It then pushes the keys of rows that got a feature onto
 * a Redis list and deletes thumbnails and cache rows that got none, writing progress to a Redis
 * monitor hash throughout.
 */
package com.zennolor.psn.ffss.ext01.command;

import com.zennolor.psn.common.ffss.command.AbstractDBAccessibleCommand;
import com.zennolor.psn.common.ffss.command.CommandContext;
import com.zennolor.psn.common.ffss.core.BatchContext;
import com.zennolor.psn.common.ffss.core.BatchException;
import com.zennolor.psn.common.ffss.core.CanContinueException;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.common.ffss.util.Blowfish;
import com.zennolor.psn.common.ffss.util.redis.RedisManager;
import com.zennolor.psn.common.ffss.util.redis.SetErrorManager;
import com.zennolor.psn.ffss.ext01.core.Ext01Library;
import com.zennolor.psn.ffss.ext01.core.Ext01RTAlarmMonitor;
import com.zennolor.psn.ffss.ext01.core.Ext01ThreadContext;
import com.zennolor.psn.ffss.jni.FVOperationException;
import com.zennolor.psn.ffss.jni.JNIResults;
import com.zennolor.psn.ffss.jni.batch.FaceFeature;
import com.zennolor.psn.ffss.jni.batch.FaceVerifier;
import com.zennolor.psn.ffss.jni.batch.FaceVerifyResult;
import com.zennolor.psn.ffss.logger.ThrowableLogger;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import redis.clients.jedis.Transaction;

/**
 * 特徴量抽出処理Command
 */
public class Ext01FaceFeatureGenerateCommand extends AbstractDBAccessibleCommand {
	/**
	 * Assigned at the start of execute; decrypt, generateFaceFeature, createAlramData and
	 * updateCache all use it, so they must run after execute has set it.
	 */
	protected ThrowableLogger logger;
	/**
	 * df parses and formats start_time and event timestamps; df2 formats the timestamp part of the
	 * check key.
	 */
	private static Ext01ThreadContext dflocal = new Ext01ThreadContext("yyyy-MM-dd HH:mm:ss.SSS");
	private static Ext01ThreadContext dflocal2 = new Ext01ThreadContext("yyyyMMddHHmmssSSS");
	private DateFormat df = dflocal.get();
	private DateFormat df2 = dflocal2.get();

	/** アラーム通知対象データ(照合結果あり)が格納されているList **/
	protected List<Map<String, String>> alarmNotifyDatas;
	/** アラーム通知対象外データ(照合結果なし)が格納されているList **/
	protected List<Map<String, String>> alarmNotNotifyDatas;

	/** キャッシュKey受信データ接頭辞 */
	protected static final String KEY_REDIS_RCVDAT = "rcvdat:";
	/**
	 * Redis DB index of the received-data cache, read from cacheDbIndexCameraReceiveData in
	 * execute and used only by updateCache.
	 */
	protected int casheDbIndex;

	/**
	 * Built anew by each execute from the batch context key, block mode and padding; decrypt
	 * depends on it being set first.
	 */
	Blowfish cipher;


	@Override
	public void execute() throws CanContinueException, CanNotContinueException {
		try {
			// Must come before decrypt, which reads the cipher field.
			cipher = new Blowfish((String) getBatchContext().get("blowfishKey"),
								  (String) getBatchContext().get("blockMode"),
								  (String) getBatchContext().get("padding"));
			this.logger = this.getBatchContext().getLogger();
			final long start = System.nanoTime();

			BatchContext bctx = getBatchContext();
			CommandContext cctx = bctx.getCommandContext();


            // Monitor hash: cmdtime is the start in epoch milliseconds, data is the row count (-1
            // until known), and status is 1 while generating, 2 on success and -1 on failure with
            // emsg holding the message.
            HashMap<String, String> monitors = new HashMap<String, String>();
	        String dd = Long.toString(System.currentTimeMillis());
	        monitors.put("cmdtime",dd);
	        monitors.put("data", "-1");
	        // The monitor hash and the receive cache use two separate DB indexes taken from the
	        // batch context.
	        int dbIndex = Integer.parseInt((String)bctx.get("cacheDbIndex"));
			String hKey = "ext01_face_feature_generate";
			casheDbIndex = Integer.parseInt((String)bctx.get("cacheDbIndexCameraReceiveData"));


			@SuppressWarnings("unchecked")
			List<Map<String, String>> targets = (List<Map<String, String>>) cctx.get("key_facial_feature");
			// An absent or empty input still writes the monitor with data=0, so the monitor
			// records the run.
			if (targets == null || targets.isEmpty()) {
				monitors.put("data", "0");
				this.RedisDataSet(dbIndex, hKey, monitors);
				return;
			}
			monitors.put("data", Integer.toString(targets.size()));

			Map<String, FaceFeature> features = null;
			// Any exception from decryption or generation is recorded in the monitor and swallowed
			// here; features then stays null and processing continues.
			try {
				monitors.put("status", "1");
				features = this.generateFaceFeature(this.decrypt(targets));
				monitors.put("status", "2");
			} catch(Exception ex) {
				monitors.put("status", "-1");
				monitors.put("emsg", ex.getMessage());
			} finally {
				// Runs whether generation succeeded or failed, so the final status always reaches
				// Redis.
				this.RedisDataSet(dbIndex, hKey, monitors);
			}


			// Fresh lists on each run; createAlramData only appends to them.
			this.alarmNotifyDatas = new ArrayList<Map<String,String>>();
			this.alarmNotNotifyDatas = new ArrayList<Map<String,String>>();

			// マッチング実施

			try {
				// Verification runs while holding Ext01RTAlarmMonitor.btxListLock; the finally
				// releases it even when verification throws CanNotContinueException.
				Ext01RTAlarmMonitor.btxListLock.lock();
				this.createAlramData(targets, features);
			} finally {
				Ext01RTAlarmMonitor.btxListLock.unlock();
			}


			// マッチング結果(照合対象／照合対象外)の処理

			List<Map<String,String>> alarmNotifyDatasCopy = new ArrayList<Map<String, String>>(this.alarmNotifyDatas);

			// The copy taken just above is what the generate subcommand receives, so it sees the
			// notify records as they stood before the matching subcommand ran.
			if (!this.alarmNotifyDatas.isEmpty()||!this.alarmNotNotifyDatas.isEmpty()){
				Ext01FaceMatchingSubCommand subCmd = new Ext01FaceMatchingSubCommand(this.alarmNotifyDatas, this.alarmNotNotifyDatas);
				subCmd.setBatchContext(this.getBatchContext());
				subCmd.execute();
			}

			// 顔画像登録用元データ作成

			String yZahyo = (String) bctx.get("key_mabiki_y_coordinate");
			// The subcommand gets its own copies, so the clear calls at the end of execute do not
			// empty the collections it was given.
			List<Map<String, String>> targets2 = new ArrayList<Map<String, String>>(targets);
			Map<String, FaceFeature> features2 = new HashMap<String, FaceFeature>(features);
			Ext01FaceFeatureGenerateSubCommand generateSub = new Ext01FaceFeatureGenerateSubCommand(targets2, features2, alarmNotifyDatasCopy, yZahyo);
			generateSub.setBatchContext(this.getBatchContext());
			generateSub.execute();
			// Uses the full original targets, including rows without a thumbnail path, and must
			// run before targets is cleared.
			this.updateCache(targets, features);
			alarmNotifyDatasCopy.clear();
			// This is the list stored in the command context, so the command context's own list is
			// emptied here.
			targets.clear();
			features.clear();

			// Elapsed time is measured from the nanoTime taken at the start of execute.
			String period = Ext01Library.performanceMeasurement(start, System.nanoTime());
			logger.logWrite("0092", new StringBuilder("Ext01FaceFeatureGenerateCommand:").append(period).toString());
		} catch(Throwable throwable) {
			// Every failure, including CanNotContinueException from verification, ends here as a
			// log entry, so execute does not propagate it despite its throws clause.
			logger.logWrite("0091", throwable);
		}
	}

	/**
	 *  取得した画像を復号化する
	 * @param targets 復号化対象
	 * @return 画像パスを持つデータ
	 */
	protected List<Map<String, String>> decrypt(List<Map<String, String>> targets) {
		// The batch ID names the temp file; with ID 7 a thumbnail decrypts to "temp7" in the
		// thumbnail's own directory.
		long id = this.getBatchContext().getID();
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();

		for (Map<String, String> row : targets) {
			// Rows without a thumbnail path are left out of the result and so never reach feature
			// generation; kept rows are the same map objects as in targets.
			if (row.get("thumbnail_file_path") == null) {
				continue;
			}

			// Added before decrypting, so a row whose decryption fails still goes to generation
			// with its encrypted file.
			results.add(row);

			String decrypt = row.get("is_required_to_decrypt");
			// Only the exact value "1" marks a row as encrypted; null or any other value skips
			// decryption.
			boolean isEncrypted = decrypt != null && decrypt.equals("1");
			if (isEncrypted) {
				String strPath = row.get("thumbnail_file_path");
				if (strPath != null && !strPath.isEmpty()){
					File srcFile = new File(strPath);
					String strDir = srcFile.getParent(); // 親ディレクトリ取得
					String strTmp = new StringBuilder("temp").append(id).toString();
					// Placing the temp file next to the source keeps both in the same directory,
					// so the atomic move below replaces the source in one step.
					File dstFile = new File(strDir, strTmp);

					try {
						// Decrypts into the temp file first; the encrypted source is only replaced
						// once this succeeds.
						cipher.decrypt(srcFile, dstFile);
						// The decrypted temp file replaces the encrypted source, so the row's path
						// now holds the plain image.
						Files.move(dstFile.toPath(), srcFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
					} catch(BatchException|IOException e) {
						// 復号化失敗ログ出力
						logger.logWrite("007E", e);
						// 一時ファイルを削除
						try {
							// On failure the partial temp file is removed and the encrypted source
							// stays where it was.
							Files.deleteIfExists(dstFile.toPath());
						} catch (IOException e1) {
							logger.logWrite("0058", e);
						}
					}

				}
			}
		}


		return results;
	}

	/**
	 * 特徴量生成処理
	 * @param params 特徴量生成対象
	 * @return 生成された特徴量
	 */
	protected Map<String, FaceFeature> generateFaceFeature(List<Map<String, String>> params) throws CanNotContinueException {
		// The map is keyed by thumbnail path; createAlramData and updateCache look features up by
		// that path.
		Map<String, FaceFeature> features = new HashMap<String, FaceFeature>();
		// The same verifier object from the batch context is used for both generate and verify.
		FaceVerifier verifier = (FaceVerifier) getBatchContext().get("key_face_feature_core");
		JNIResults<Map<String, FaceFeature>> results = null;

		try {
			logger.logWrite("0056", "call generate");
			results = verifier.generate(params);
			logger.logWrite("0056", "call_end generate");
			// getResults throws FVOperationException when the result carries an error, which
			// routes to the partial-result branch below.
			features = results.getResults();

		} catch (FVOperationException e) {
			// On an FVOperationException the features that were generated successfully are
			// returned, and rows without one count as having no feature. The input list is also
			// cleared, which leaves the caller's targets untouched.
			params.clear();
			logger.logWrite("0096", e);
			if(results.getResultsNoError()!=null){
				features = results.getResultsNoError();
			}
			return features;
		} catch (Exception e) {
			// Any other failure records error data and throws CanNotContinueException; execute's
			// inner catch turns it into monitor status -1.
			SetErrorManager.setErrorData(getBatchContext(), "0096", "21", "01");
			logger.logWrite("0096", e);
			throw new CanNotContinueException(e, logger.getErrorLogMessage("0069"));
		}
		return features;
	}

	/**
	 * 照合処理
	 * @param tmpInfos 照合対象データ
	 * @param features 生成された特徴量
	 */
	protected void createAlramData(List<Map<String, String>> tmpInfos, Map<String,FaceFeature> features)
			throws CanNotContinueException, CanContinueException {
		// Empty input adds nothing to either result list.
		if (tmpInfos.isEmpty()) {
			return;
		}

		FaceVerifier verifier = (FaceVerifier)getBatchContext().get("key_face_feature_core");
		// Only rows whose path has a generated feature are sent to verify, together with just
		// those features.
		List<Map<String,String>> inputList = new ArrayList<Map<String, String>>();
		Map<String,FaceFeature> inputFeature = new HashMap<String, FaceFeature>();

		for (Map<String, String> row :tmpInfos) {
			String filePath = row.get("thumbnail_file_path");
			if (filePath == null || filePath.isEmpty()) {

			}
			else {
				if (features.containsKey(filePath)) {
					inputList.add(row);
					inputFeature.put(filePath, features.get(filePath));
				}
			}
		}

		Map<String, FaceVerifyResult[]> verifyResults = null;

		// When no row has a feature, verify is not called and every row becomes not-notify.
		if (inputList.isEmpty()){
			this.alarmNotNotifyDatas.addAll(tmpInfos);
			return;
		}

		JNIResults<Map<String,FaceVerifyResult[]>> results=null;
		try {
			logger.logWrite("0056", "call verify");
			// A failed verify call aborts the whole run through CanNotContinueException.
			results = verifier.verify("RT_ALARM", inputList, inputFeature);
			logger.logWrite("0056", "call_end verify");
		} catch(Exception e) {
			SetErrorManager.setErrorData(getBatchContext(), "006C", "21", "01");
			logger.logWrite("006C", e);
			throw new CanNotContinueException(e, logger.getErrorLogMessage("006C"));
		}
		try {
			// If the verify result carries an error, the error-free part is used instead.
			verifyResults = results.getResults();
		} catch(FVOperationException e) {
			logger.logWrite("006C", e);
			verifyResults = results.getResultsNoError();
		}

		if (verifyResults == null || verifyResults.isEmpty()) {
			this.alarmNotNotifyDatas.addAll(tmpInfos);
			return;
		}





		/******************************************************************************
		 *  マスク顔特徴補正処理
		 ******************************************************************************
		 * マスク顔基準値以上 -> 補正値 0 基準値未満 -> 補正値 マスク顔補正値
		 ******************************************************************************/
		BatchContext bctx = getBatchContext();

		// These correction settings are read as Integer objects; bef_rt_alarm_info lists
		// registered users with their isMaskFace and isLwqFace flags, matched by user_id.
		int maskFaceAdjustAddedValue = (Integer)bctx.get("maskFaceAdjustAddedValue");
		int maskFaceAdjustBaseValue = (Integer)bctx.get("maskFaceAdjustBaseValue");
		@SuppressWarnings("unchecked")
		List<Map<String, String>> lstRtAlarm = (List<Map<String, String>>)bctx.get("bef_rt_alarm_info");

		int lwqFaceAdjustAddedValue = (Integer)bctx.get("lwqFaceAdjustAddedValue");
		int lwqFaceAdjustBaseValue = (Integer)bctx.get("lwqFaceAdjustBaseValue");



		// フロー毎(リアルタイムアラーム通知レコード毎)にループ
		for (Map<String, String> row :tmpInfos) {
			String filePath = row.get("thumbnail_file_path");
			// Rows whose path is absent from the verify results, including rows without a feature,
			// become not-notify records.
			if (verifyResults.containsKey(filePath)) {
				FaceVerifyResult[] fvrs = verifyResults.get(filePath);
				FaceFeature feature= features.get(filePath); // マスク顔判定結果取得のため

				// Each hit yields its own record copied from the row, so one row can produce
				// several notify records, one per matched user.
				for (FaceVerifyResult fvr : fvrs) {
					Map<String,String> alarmNotifyData = new HashMap<>();
					alarmNotifyData.putAll(row);
					String strUserId = String.valueOf(fvr.getUserID());
					alarmNotifyData.put("user_id", strUserId);

					// チェックキーをセット
					long st;
					String checkkey = null;
					try {
						// The check key is start_time reformatted as yyyyMMddHHmmssSSS, joined
						// with camera_id and human_count_id by colons; an unparseable start_time
						// drops only this hit.
						st = this.df.parse(row.get("start_time")).getTime();
						checkkey = new StringBuilder(this.df2.format(st))
							.append(":").append(row.get("camera_id"))
							.append(":").append(row.get("human_count_id")).toString();
					} catch (ParseException e) {
						logger.logWrite("006B", e);
						continue;
					}
					alarmNotifyData.put("check_key", checkkey);


					/* +++++++[ここからマスク顔補正処理]+++++++ */

					int score = fvr.getScore();
					String faceJugment = Integer.toString(feature.getFaceJugment()); // マスク判定結果取得
					// Stays "0" when the matched user is not in bef_rt_alarm_info.
					String matchingIsMask = "0";

					for (Map<String, String> mapRtAlarm : lstRtAlarm) {
						if (mapRtAlarm.get("user_id").equals(strUserId)){
							matchingIsMask = mapRtAlarm.get("isMaskFace");
							break;
						}
					}

					logger.logWrite("0057", new StringBuilder("## マスク顔 ユーザーID=").append(strUserId).append(" 照合顔マスク=").append(faceJugment).append(" 登録顔マスク=").append(matchingIsMask).toString());

					// The branch order means a correction applies only when exactly one side is
					// "1" and neither is "-1". With base 500 and added value 100, a score of 450
					// becomes 550, while 500 stays unchanged because the test is strictly below
					// the base.
					if (!matchingIsMask.equals("1") && !faceJugment.equals("1")){ // どちらもマスク無し
						logger.logWrite("0057", new StringBuilder("## マスク顔 マスク無しなので補正無し 照合値=").append(score).toString());

					} else if (matchingIsMask.equals("1") && faceJugment.equals("1")){
						// 両方マスク顔
						logger.logWrite("0057", new StringBuilder("## マスク顔 両方マスクなので補正無し 照合値=").append(score).toString());

					} else if (matchingIsMask.equals("-1") || faceJugment.equals("-1")){
						// どちらかが顔でないので判定スキップ（スコア補正なし）
						logger.logWrite("0057", new StringBuilder("## マスク顔 どちらかが顔でないので補正無し 照合値=").append(score).toString());

					} else {
						if (maskFaceAdjustBaseValue > score){
							logger.logWrite("0057", new StringBuilder("## マスク顔 基準値未満 照合値=").append(score).append(" 基準値=").append(maskFaceAdjustBaseValue).append(" 補正値=").append(maskFaceAdjustAddedValue).toString());
							score += maskFaceAdjustAddedValue;
							logger.logWrite("0057", new StringBuilder("## マスク顔 補正有り   照合値=").append(score).toString());
						} else {
							logger.logWrite("0057", new StringBuilder("## マスク顔 基準値以上なので補正無し 照合値=").append(score).toString());
						}

					}

					/* +++++++[ここまでマスク顔補正処理]+++++++ */


					/* +++++++[ここから劣化補正判定処理]+++++++ */


					// 劣化顔判定結果取得
					String matchingIsLowQuality = "0";

					for (Map<String, String> mapRtAlarm : lstRtAlarm) {
						if (mapRtAlarm.get("user_id").equals(strUserId)){
							matchingIsLowQuality = mapRtAlarm.get("isLwqFace");
							break;
						}
					}

					logger.logWrite("0057", new StringBuilder("## 劣化補正判定 ユーザーID=").append(strUserId).append(" 登録顔劣化補正有無=").append(matchingIsLowQuality).toString());

					// Applied on top of any mask correction and depends only on the registered
					// user's flag; with base 600 and added value 80, a corrected score of 550
					// becomes 630.
					if (matchingIsLowQuality.equals("1")){
						if (lwqFaceAdjustBaseValue > score){
							logger.logWrite("0057", new StringBuilder("## 劣化補正判定 基準値未満 照合値=").append(score).append(" 基準値=").append(lwqFaceAdjustBaseValue).append(" 補正値=").append(lwqFaceAdjustAddedValue).toString());
							score += lwqFaceAdjustAddedValue;
							logger.logWrite("0057", new StringBuilder("## 劣化補正判定 補正有り   照合値=").append(score).toString());
						} else {
							logger.logWrite("0057", new StringBuilder("## 劣化補正判定 基準値以上なので補正無し 照合値=").append(score).toString());
						}
					} else {
						logger.logWrite("0057", new StringBuilder("## 劣化補正判定 通常顔なので補正無し 照合値=").append(score).toString());
					}


					/* +++++++[ここまで劣化補正判定処理]+++++++ */


					// マスク顔判定結果
					alarmNotifyData.put("faceJudgment", faceJugment);



					// 照合値を1000で割った類似度をセット
					// 顔登録の登録者毎の閾値による補正を実施
					int adjust = Integer.parseInt(row.get("adjust_threshold")); // 補正値取得
					// The corrected score divided by 1000 and rounded half-up to two places; 8456
					// gives 8.456, which becomes 8.46.
					BigDecimal bd = BigDecimal.valueOf(((double) score) / 1000);
					BigDecimal bScore = bd.setScale(2, BigDecimal.ROUND_HALF_UP);

					Ext01Library.writeVerifyResults(getBatchContext(), filePath, strUserId, bScore.toString());

					alarmNotifyData.put("degree_of_similarity", bScore.toString());
					// score is the corrected value minus the per-user adjust_threshold (900 with
					// adjust 50 gives 850), while degree_of_similarity keeps the unadjusted value.
					alarmNotifyData.put("score", Integer.toString(score - adjust));	// 閾値補正
					// 撮像開始日時に追跡時間×200ミリ秒を加算してイベント日時とする
					String event_timestamp = null;
					// Each chase unit adds 200 ms, so bs_chase_time 5 adds 1000 ms to start_time;
					// a parse failure drops the record even though its verify result was already
					// written.
					int chase_time = 0;
					chase_time = row.get("bs_chase_time") == null ? 0 : Integer.parseInt(row.get("bs_chase_time"));
						try {
							if (chase_time == 0) {
								event_timestamp = this.df.format(this.df.parse(row.get("start_time")).getTime());
							} else {
								event_timestamp = this.df.format(this.df.parse(row.get("start_time")).getTime() + (chase_time * 200));
							}
						} catch(ParseException e) {
							logger.logWrite("006B", e);
							continue;
						}
					alarmNotifyData.put("event_timestamp", event_timestamp);

					// 人種判定結果セット
					alarmNotifyData.put("race", Integer.toString(feature.getRace().getCode()));
					this.alarmNotifyDatas.add(alarmNotifyData);

				}
			} else {
				// 照合結果に存在しない
				this.alarmNotNotifyDatas.add(row);
			}

		}

	}

	/**
	 * 特徴量抽出結果に応じてキャッシュを更新し、不要なファイルとキャッシュを削除する
	 * @param rcvInfoList
	 * @param features
	 */
	private void updateCache(List<Map<String, String>> rcvInfoList, Map<String, FaceFeature> features){

		// Three outcomes: no path deletes only the cache key; a path with a feature pushes the
		// key; a path without a feature deletes both the thumbnail file and the cache key.
		List<String> tmprcv2Vaules = new ArrayList<String>();
		List<String> deleteThumnailFilePathList = new ArrayList<String>();
		List<String> deleteRcvDatKeyList = new ArrayList<String>();

		for(Map<String, String> rcvInfo: rcvInfoList){

			String thumnailFilePath = rcvInfo.get("thumbnail_file_path");
			String rcvdatKey = rcvInfo.get("rcvdat_key");
			if(thumnailFilePath==null){
				deleteRcvDatKeyList.add(rcvdatKey);
			} else {

				FaceFeature faceFeature  = features.get(thumnailFilePath);
				if (faceFeature!=null) {
					// The rcvdat: prefix is cut off by length, so a key such as "rcvdat:abc" is
					// pushed as "abc".
					tmprcv2Vaules.add(rcvdatKey.substring(KEY_REDIS_RCVDAT.length()));
				} else {
					logger.logWrite("0356", thumnailFilePath);
					deleteThumnailFilePathList.add(thumnailFilePath);
					deleteRcvDatKeyList.add(rcvdatKey);
				}

			}
		}

		// キャッシュ更新
		if(tmprcv2Vaules.size()>0){
			// Try-with-resources closes the connection; a Redis failure is logged and the count is
			// still logged afterwards.
			try (GenerateRedisManager redis = new GenerateRedisManager()) {
				redis.hsetData(this.casheDbIndex, tmprcv2Vaules);
			} catch (Exception ex) {
				logger.logWrite("024D");
			}
			logger.logWrite("0092", new StringBuilder("[顔特徴抽出モニタ]キャッシュ更新件数=").append(tmprcv2Vaules.size()).toString());
		}

		// 該当なしファイル削除
		if(deleteThumnailFilePathList.size()>0){
			for(String deleteThumnailFilePath:deleteThumnailFilePathList){
				File file = new File(deleteThumnailFilePath);
				if(file.exists()){
					try {
						// A delete that fails is ignored, and the logged count is of files
						// attempted, not files removed.
						file.delete();
					} catch (Exception ex) {
						// 削除失敗は無視する
					}
				}
			}
			logger.logWrite("0092", new StringBuilder("[顔特徴抽出モニタ]ファイル削除件数=").append(deleteThumnailFilePathList.size()).toString());
		}

		// 該当なしキャッシュRowを削除
		if(deleteRcvDatKeyList.size()>0){
			// All deletes share one connection; an exception stops the remaining deletes and is
			// only logged.
			try (GenerateRedisManager redis = new GenerateRedisManager()) {
				for(String deleteRcvDatKey:deleteRcvDatKeyList){
					redis.delData(this.casheDbIndex, deleteRcvDatKey);
				}
			} catch (Exception ex) {
				logger.logWrite("024D");
			}
			logger.logWrite("0092", new StringBuilder("[顔特徴抽出モニタ]キャッシュ削除件数=").append(deleteRcvDatKeyList.size()).toString());
		}


	}

	// キャッシュ更新用ステートメントクラス
	class GenerateRedisManager extends RedisManager {
		/**
		 * SELECT and a single LPUSH of all values are queued in one MULTI block and applied
		 * together by exec. LPUSH adds at the head, so values pushed in one call end up in reverse
		 * order there.
		 */
		public void hsetData(int dbIndex, List<String> tmprcv2Vaules) {
			Transaction transaction = jedis.multi();
			transaction.select(dbIndex);
			String[] tmprcv2VaulesArray = tmprcv2Vaules.toArray(new String[tmprcv2Vaules.size()]);
			transaction.lpush("tmprcv2", tmprcv2VaulesArray);
			transaction.exec();
		}
	}

	/**
	 * モニタ情報をRedisに格納
	 * @param idx DB番号
	 * @param hashKey キー
	 * @param datas データ
	 */
	protected void RedisDataSet(int idx, String hashKey, HashMap<String, String> datas) {

		// The connection is closed even when hsetData throws; the exception itself reaches the
		// caller, where execute's outer catch logs it.
		RedisManager redismon = null;
		try {
			redismon = new RedisManager();
			redismon.hsetData(idx, hashKey, datas);
		} finally {
			if (redismon != null) {
				redismon.close();
			}
		}
	}

}
