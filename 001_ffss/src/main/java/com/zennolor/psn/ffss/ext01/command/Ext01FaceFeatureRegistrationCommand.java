/*
 * Writes face analysis results for each target into a registration table and adds age/sex
 * statistics rows. execute reads the target rows and their grouped sub rows from the command
 * context. For each target it looks up stored face features by thumbnail path, binds one insert
 * row per matched sub row, and collects age/sex entries in the shared ageDatas list, which is
 * written in one batch at the end. When averageProcessMode is "0", each face's age and sex are
 * replaced by a per-target average over faces whose eye detection scores both reach the threshold;
 * otherwise each face keeps its own values. execute must set df and iEyeDetectionScore before any
 * helper runs.
 */
package com.zennolor.psn.ffss.ext01.command;

import com.zennolor.psn.common.ffss.command.AbstractDBAccessibleCommand;
import com.zennolor.psn.common.ffss.command.CommandContext;
import com.zennolor.psn.common.ffss.core.BatchContext;
import com.zennolor.psn.common.ffss.core.CanContinueException;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.common.ffss.util.redis.SetErrorManager;
import com.zennolor.psn.ffss.db.SQLParameter;
import com.zennolor.psn.ffss.ext01.core.Ext01ThreadContext;
import com.zennolor.psn.ffss.logger.ThrowableLogger;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * HUMANテーブルに属性情報を戻すコマンドクラスです。<br>
 *
 */
public class Ext01FaceFeatureRegistrationCommand extends AbstractDBAccessibleCommand {

	/** ロガーオブジェクトクラス */
	private ThrowableLogger logger;
	/** 性別推定の閾値 */
	private static final double SEX_THRESHOLD = 0.5;

	/**
	 * Built once with the timestamp pattern and shared by all instances; execute takes df from it
	 * at the start of each run, and every parse and format of start times goes through df.
	 */
	private static Ext01ThreadContext dflocal = new Ext01ThreadContext("yyyy-MM-dd HH:mm:ss.SSS");
	// yyyy-MM-dd HH:mm:ss.SSS
	private DateFormat df;

	/*
	 * 目の検出スコアの閾値
	 */
	private int iEyeDetectionScore;

	/**
	 * Age/sex entries gathered across all targets of one run by the createRgistWorkData methods,
	 * then read by the matching insert method. Each entry holds camera_id, send_time, age and sex
	 * as strings.
	 */
	private List<Map<String, String>> ageDatas;

	/**
	 * Helpers signal database failures with CanNotContinueException, but the catch at the end also
	 * takes those, so a failure stops the remaining targets without rethrowing.
	 */
	public void execute() throws CanContinueException, CanNotContinueException {
		try {
			// DB更新データ作成
			BatchContext bctx = this.getBatchContext();
			CommandContext cctx = bctx.getCommandContext();
			logger = bctx.getLogger();
			List<Map<String, String>> targets = (List<Map<String, String>>) cctx.get("key_facial_feature_regis_proc_data");
			Map<String, List<Map<String, String>>> subDatas = (Map<String, List<Map<String, String>>>) cctx.get("key_facial_feature_regis_proc_sub_data");
			// A missing or non-numeric threshold throws here, so the whole run ends in the final
			// catch before any target is processed.
			iEyeDetectionScore = Integer.valueOf((String) this.getBatchContext().get("eyeDetectionScoreThreshold"));
			// 性別・年齢の平均処理を行うか否か 0：行う それ以外：行わない
			String avgProcMode = (String) this.getBatchContext().get("averageProcessMode");
			df = dflocal.get();
			// Settings are read before this check, so a bad threshold is reported even when there
			// is no data.
			if (targets == null || targets.isEmpty()) {
				logger.logWrite("0056", "処理データなし");
				return;
			}
			// Created fresh on each run so entries from an earlier run on this instance are never
			// inserted again.
			ageDatas = new ArrayList<Map<String, String>>();
			if ("0".equals(avgProcMode)) {
				// 対象分ループ
				for (Map<String, String> row : targets) {
					// 抜き出してサブデータ作成し引数として渡す
					List<Map<String, String>> infos = subDatas.get(row.get("process_key"));
					// Each target's sub rows are grouped under its process_key; the averaged
					// age/sex entry for the target is appended to ageDatas inside this call.
					createRgistWorkData(row, infos);
				}
				// Statistics are inserted once, after every target has been registered, in a
				// single batch.
				if (!ageDatas.isEmpty()) {
					insertAgeAndSexStatisticalInfoDetail(ageDatas);
				}
			} else {
				for (Map<String, String> row : targets) {
					// 抜き出してサブデータ作成し引数として渡す
					List<Map<String, String>> infos = subDatas.get(row.get("process_key"));
					createRgistWorkDataDoNotAverage(row, infos);
				}
				if (!ageDatas.isEmpty()) {
					insertAgeAndSexStatisticalInfoDetailDoNotAverage(ageDatas);
				}
			}
			// clear() also empties the collections still held in the command context, since these
			// are the same objects; nulling the locals alone would not.
			if (targets != null) {
				targets.clear();
				targets = null;
			}
			if (subDatas != null) {
				subDatas.clear();
				subDatas = null;
			}
		} catch (Throwable throwable) {
			// 例外はログ出力のみ行う
			logger.logWrite("0091", throwable);
		}
	}

	/**
	 * HUMANテーブルに登録するためのデータを作成します。<br>
	 *
	 * @param tmpInfo
	 *            対象データ
	 * @param subDatas
	 *            サブデータ
	 */
	private void createRgistWorkData(Map<String, String> tmpInfo, List<Map<String, String>> subDatas) throws CanNotContinueException {
		SQLParameter sqlParam = null;
		SQLParameter wrkParam = null;
		HashMap<String, String> avgData = new HashMap<String, String>();
		// Features are keyed by thumbnail URI, and sub rows are matched against them by
		// thumbnail_file_path.
		Map<String, Map<String, String>> features = getFaceFeatures(subDatas);
		// The average is computed once per target, before any row is bound, so every face of this
		// target that has an estimate gets the same age and sex.
		averageEstimateAgeAndSex(features, avgData);
		// Two batches are built side by side: the registration insert and the deletion of the
		// matching work table rows.
		sqlParam = this.getBatchContext().getSQLParameterPublisher().publish("EXT01004");
		wrkParam = this.getBatchContext().getSQLParameterPublisher().publish("EXT01058");
		// 特徴量が一件でもある場合は平均値を登録する
		boolean registAvg = false;
		for (Map<String, String> row : subDatas) {
			// Sub rows whose thumbnail has no stored feature get neither an insert row nor a work
			// table delete.
			if (features.isEmpty() || !features.containsKey(row.get("thumbnail_file_path"))) {
				continue;
			}
			// Set as soon as a feature matches, before the start time is checked, so the target's
			// average is recorded even if every matched row is later skipped.
			registAvg = true;
			Map<String, String> faceFeature = features.get(row.get("thumbnail_file_path"));
			// A missing chase time counts as 0, which binds the start time unchanged.
			int bs_chase_time = ((row.get("bs_chase_time") == null) ? 0 : Integer.parseInt(row.get("bs_chase_time")));
			try {
				// Parsing once before any value is bound means a bad start time skips the row
				// while nothing has been set, keeping the parameter list aligned with the columns.
				df.parse((String) row.get("start_time"));
				sqlParam.setLong(Long.parseLong(row.get("camera_id")));
				if (bs_chase_time == 0) {
					sqlParam.setString(df.format(df.parse((String) row.get("start_time")).getTime()));
					sqlParam.setString(df.format(df.parse((String) row.get("start_time")).getTime()));
				} else {
					// Each chase step adds 200 ms: a chase time of 3 gives the start time plus 600
					// ms. The same shifted value fills two consecutive columns.
					sqlParam.setString(df.format(df.parse((String) row.get("start_time")).getTime() + bs_chase_time * 200));
					sqlParam.setString(df.format(df.parse((String) row.get("start_time")).getTime() + bs_chase_time * 200));
				}
			} catch (ParseException e) {
				logger.logWrite("006B", e);
				continue;
			}
			sqlParam.setString(row.get("thumbnail_file_path"));
			sqlParam.setString(faceFeature.get("fv"));
			int age = Integer.parseInt(faceFeature.get("age"));
			int sex = Integer.parseInt(faceFeature.get("sex"));
			// 年齢・性別が推定不可の場合は-1を登録する
			if (age == (-1) && sex == (-1)) {
				// A face with no estimate keeps -1 for both; any other face gets the target
				// average, which is itself -1/-1 when no face passed the eye score check.
				sqlParam.setInteger(-1);
				sqlParam.setInteger(-1);
			} else {
				sqlParam.setInteger(Integer.parseInt(avgData.get("age")));
				sqlParam.setInteger(Integer.parseInt(avgData.get("sex")));
			}
			sqlParam.setInteger(Integer.parseInt(faceFeature.get("race")));
			// Optional integer columns bind SQL null when the value is null or empty; a non-empty
			// value must be numeric or parseInt throws.
			if (faceFeature.get("right_eye_x_position") != null && !faceFeature.get("right_eye_x_position").isEmpty()) {
				sqlParam.setInteger(Integer.parseInt(faceFeature.get("right_eye_x_position")));
			} else {
				sqlParam.setInteger(null);
			}
			if (faceFeature.get("right_eye_y_position") != null && !faceFeature.get("right_eye_y_position").isEmpty()) {
				sqlParam.setInteger(Integer.parseInt(faceFeature.get("right_eye_y_position")));
			} else {
				sqlParam.setInteger(null);
			}
			if (faceFeature.get("left_eye_x_position") != null && !faceFeature.get("left_eye_x_position").isEmpty()) {
				sqlParam.setInteger(Integer.parseInt(faceFeature.get("left_eye_x_position")));
			} else {
				sqlParam.setInteger(null);
			}
			if (faceFeature.get("left_eye_y_position") != null && !faceFeature.get("left_eye_y_position").isEmpty()) {
				sqlParam.setInteger(Integer.parseInt(faceFeature.get("left_eye_y_position")));
			} else {
				sqlParam.setInteger(null);
			}

			sqlParam.setInteger(Integer.parseInt(row.get("human_count_id")));
			// 解析結果の開始時刻を登録する
			sqlParam.setString(faceFeature.get("start_time"));
			sqlParam.setString(faceFeature.get("bs_thumbnail_frame_info_x"));
			sqlParam.setString(faceFeature.get("bs_thumbnail_frame_info_y"));
			sqlParam.setString(faceFeature.get("bs_thumbnail_frame_info_w"));
			sqlParam.setString(faceFeature.get("bs_thumbnail_frame_info_h"));
			// 空文字列の場合は既定値を設定する
			if (faceFeature.get("center_upper_lip_x_position") != null && !faceFeature.get("center_upper_lip_x_position").isEmpty()) {
				sqlParam.setInteger(Integer.parseInt(faceFeature.get("center_upper_lip_x_position")));
			} else {
				sqlParam.setInteger(null);
			}
			if (faceFeature.get("center_upper_lip_y_position") != null && !faceFeature.get("center_upper_lip_y_position").isEmpty()) {
				sqlParam.setInteger(Integer.parseInt(faceFeature.get("center_upper_lip_y_position")));
			} else {
				sqlParam.setInteger(null);
			}
			if (faceFeature.get("face_frame_rect") != null && !faceFeature.get("face_frame_rect").isEmpty()) {
				sqlParam.setString(faceFeature.get("face_frame_rect"));
			} else {
				sqlParam.setString(null);
			}
			if (faceFeature.get("is_mask_face") != null && !faceFeature.get("is_mask_face").isEmpty()) {
				sqlParam.setInteger(Integer.parseInt(faceFeature.get("is_mask_face")));
			} else {
				// A missing mask flag is stored as -1 rather than null.
				sqlParam.setInteger(-1);
			}
			sqlParam.setString(faceFeature.get("bs_frame_x"));
			sqlParam.setString(faceFeature.get("bs_frame_y"));
			sqlParam.setString(faceFeature.get("bs_frame_w"));
			sqlParam.setString(faceFeature.get("bs_frame_h"));
			// These fields have no fallback: a null or non-numeric value throws
			// NumberFormatException, which is not caught here and ends the run in execute.
			sqlParam.setInteger(Integer.parseInt(faceFeature.get("is_alarm")));
			sqlParam.setInteger(Integer.parseInt(faceFeature.get("is_position_center")));
			sqlParam.setInteger(Integer.parseInt(faceFeature.get("between_eye_pixel")));
			sqlParam.setInteger(Integer.parseInt(faceFeature.get("face_direct")));
			// addValueList closes one insert row; the work table delete row is added only after
			// this point, so only rows actually bound are deleted.
			sqlParam.addValueList();
			// ワークテーブル削除
			wrkParam.setString(row.get("thumbnail_file_path"));
			wrkParam.addValueList();
		}
		// If the insert fails, the exception leaves the method here, so the work table rows are
		// kept and this target's average is not added to ageDatas.
		try {
			// 登録処理
			if (!sqlParam.isEmpty()) {
				this.getDBAccessor().executeBatch(sqlParam);
			}
		} catch (SQLException e) {
			logger.logWrite("006A", e);
			// エラーテーブル更新
			SetErrorManager.setErrorData(this.getBatchContext(), "006A", "21", "02");
			// 処理を中断し、後続処理へ進まない
			throw new CanNotContinueException(e, logger.getErrorLogMessage("006A"));
		} finally {
			// Cleared in every case so the published parameter does not keep this target's rows.
			if (sqlParam != null) {
				sqlParam.clear();
			}
		}
		// camera_id and send_time come from the target row, giving one statistics entry per target
		// rather than per face.
		if (registAvg) {
			// 年齢・性別
			avgData.put("camera_id", tmpInfo.get("camera_id"));
			avgData.put("send_time", tmpInfo.get("send_time"));
			ageDatas.add(avgData);
		}
		// ワークテーブル削除
		try {
			// 削除処理
			if (!wrkParam.isEmpty()) {
				// Runs only after a successful insert; a failure here is only logged and
				// processing continues.
				this.getDBAccessor().executeBatch(wrkParam);
			}
		} catch (SQLException e) {
			// ワークテーブル削除の失敗はログ出力のみ
			logger.logWrite("0058", e);
		} finally {
			if (wrkParam != null) {
				wrkParam.clear();
			}
		}
	}

	/**
	 * HUMANテーブルに登録するためのデータを作成します<br>
	 *
	 * @param tmpInfo
	 *            対象データ
	 * @param subDatas
	 *            サブデータ
	 */
	private void createRgistWorkDataDoNotAverage(Map<String, String> tmpInfo, List<Map<String, String>> subDatas) throws CanNotContinueException {
		SQLParameter sqlParam = null;

		// Same row building as createRgistWorkData, but each face is stored with its own age and
		// sex and no average is taken.
		Map<String, Map<String, String>> features = getFaceFeatures(subDatas);
		sqlParam = this.getBatchContext().getSQLParameterPublisher().publish("EXT01004");
		for (Map<String, String> row : subDatas) {
			if (features.isEmpty() || !features.containsKey(row.get("thumbnail_file_path"))) {
				continue;
			}
			Map<String, String> faceFeature = features.get(row.get("thumbnail_file_path"));
			int bs_chase_time = ((row.get("bs_chase_time") == null) ? 0 : Integer.parseInt(row.get("bs_chase_time")));
			try {
				df.parse((String) row.get("start_time"));
				sqlParam.setLong(Long.parseLong(row.get("camera_id")));
				if (bs_chase_time == 0) {
					sqlParam.setString(df.format(df.parse((String) row.get("start_time")).getTime()));
					sqlParam.setString(df.format(df.parse((String) row.get("start_time")).getTime()));
				} else {
					sqlParam.setString(df.format(df.parse((String) row.get("start_time")).getTime() + bs_chase_time * 200));
					sqlParam.setString(df.format(df.parse((String) row.get("start_time")).getTime() + bs_chase_time * 200));
				}
			} catch (ParseException e) {
				logger.logWrite("006B", e);
				continue;
			}

			sqlParam.setString(row.get("thumbnail_file_path"));
			sqlParam.setString(faceFeature.get("fv"));
			// Values of -1 are stored as they are and are also passed to the statistics insert.
			sqlParam.setInteger(Integer.parseInt(faceFeature.get("age")));
			sqlParam.setInteger(Integer.parseInt(faceFeature.get("sex")));
			sqlParam.setInteger(Integer.parseInt(faceFeature.get("race")));
			if (faceFeature.get("right_eye_x_position") != null && !faceFeature.get("right_eye_x_position").isEmpty()) {
				sqlParam.setInteger(Integer.parseInt(faceFeature.get("right_eye_x_position")));
			} else {
				sqlParam.setInteger(null);
			}
			if (faceFeature.get("right_eye_y_position") != null && !faceFeature.get("right_eye_y_position").isEmpty()) {
				sqlParam.setInteger(Integer.parseInt(faceFeature.get("right_eye_y_position")));
			} else {
				sqlParam.setInteger(null);
			}
			if (faceFeature.get("left_eye_x_position") != null && !faceFeature.get("left_eye_x_position").isEmpty()) {
				sqlParam.setInteger(Integer.parseInt(faceFeature.get("left_eye_x_position")));
			} else {
				sqlParam.setInteger(null);
			}
			if (faceFeature.get("left_eye_y_position") != null && !faceFeature.get("left_eye_y_position").isEmpty()) {
				sqlParam.setInteger(Integer.parseInt(faceFeature.get("left_eye_y_position")));
			} else {
				sqlParam.setInteger(null);
			}

			sqlParam.setInteger(Integer.parseInt(row.get("human_count_id")));
			// 解析結果の開始時刻を登録する
			sqlParam.setString(faceFeature.get("start_time"));
			sqlParam.setString(faceFeature.get("bs_thumbnail_frame_info_x"));
			sqlParam.setString(faceFeature.get("bs_thumbnail_frame_info_y"));
			sqlParam.setString(faceFeature.get("bs_thumbnail_frame_info_w"));
			sqlParam.setString(faceFeature.get("bs_thumbnail_frame_info_h"));

			if (faceFeature.get("center_upper_lip_x_position") != null && !faceFeature.get("center_upper_lip_x_position").isEmpty()) {
				sqlParam.setInteger(Integer.parseInt(faceFeature.get("center_upper_lip_x_position")));
			} else {
				sqlParam.setInteger(null);
			}
			if (faceFeature.get("center_upper_lip_y_position") != null && !faceFeature.get("center_upper_lip_y_position").isEmpty()) {
				sqlParam.setInteger(Integer.parseInt(faceFeature.get("center_upper_lip_y_position")));
			} else {
				sqlParam.setInteger(null);
			}
			if (faceFeature.get("face_frame_rect") != null && !faceFeature.get("face_frame_rect").isEmpty()) {
				sqlParam.setString(faceFeature.get("face_frame_rect"));
			} else {
				sqlParam.setString(null);
			}
			if (faceFeature.get("is_mask_face") != null && !faceFeature.get("is_mask_face").isEmpty()) {
				sqlParam.setInteger(Integer.parseInt(faceFeature.get("is_mask_face")));
			} else {
				sqlParam.setInteger(-1);
			}
			sqlParam.setString(faceFeature.get("bs_frame_x"));
			sqlParam.setString(faceFeature.get("bs_frame_y"));
			sqlParam.setString(faceFeature.get("bs_frame_w"));
			sqlParam.setString(faceFeature.get("bs_frame_h"));
			sqlParam.setInteger(Integer.parseInt(faceFeature.get("is_alarm")));
			sqlParam.setInteger(Integer.parseInt(faceFeature.get("is_position_center")));
			sqlParam.setInteger(Integer.parseInt(faceFeature.get("between_eye_pixel")));
			sqlParam.setInteger(Integer.parseInt(faceFeature.get("face_direct")));
			sqlParam.addValueList();
			// 年齢・性別
			Map<String, String> avgData = new HashMap<String, String>();
			// One entry per inserted row, with camera_id and send_time taken from the sub row
			// itself.
			avgData.put("camera_id", row.get("camera_id"));
			avgData.put("send_time", (String) row.get("send_time"));
			avgData.put("age", faceFeature.get("age"));
			avgData.put("sex", faceFeature.get("sex"));

			ageDatas.add(avgData);
		}
		try {
			// 登録処理
			if (!sqlParam.isEmpty()) {
				this.getDBAccessor().executeBatch(sqlParam);
			}
		} catch (SQLException e) {
			logger.logWrite("006A", e);
			// エラーテーブル更新
			SetErrorManager.setErrorData(this.getBatchContext(), "006A", "21", "02");
			// 処理を中断し、後続処理へ進まない
			throw new CanNotContinueException(e, logger.getErrorLogMessage("006A"));
		} finally {
			if (sqlParam != null) {
				sqlParam.clear();
			}
		}
	}

	/**
	 * Runs one query per target for all of its thumbnail paths and returns the feature rows keyed
	 * by their uri column. Returns an empty map without querying when no path is present.
	 */
	private Map<String, Map<String, String>> getFaceFeatures(List<Map<String, String>> tmpInfos) throws CanNotContinueException {
		SQLParameter sqlParam = null;
		Map<String, Map<String, String>> features = new HashMap<String, Map<String, String>>();

		sqlParam = this.getBatchContext().getSQLParameterPublisher().publish("EXT01043");
		List<String> files = new ArrayList<String>();
		for (Map<String, String> row : tmpInfos) {
			// Null or empty paths are dropped so the query only receives real file names.
			if (row.get("thumbnail_file_path") != null && !row.get("thumbnail_file_path").isEmpty()) {
				files.add(row.get("thumbnail_file_path"));
			}
		}
		if (files.isEmpty()) {
			return features;
		}
		// All collected paths are bound in one call as the query's first parameter, so one query
		// covers the whole target.
		sqlParam.expandString(0, files.toArray(new String[0]));
		sqlParam.addValueList();
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		try {
			results = this.getDBAccessor().executeQuery(sqlParam);
		} catch (SQLException e) {
			logger.logWrite("006A", e);
			// エラーテーブル更新
			SetErrorManager.setErrorData(this.getBatchContext(), "006A", "21", "02");
			// 処理を中断し、後続処理へ進まない
			throw new CanNotContinueException(e, logger.getErrorLogMessage("006A"));
		} finally {
			if (sqlParam != null) {
				sqlParam.clear();
			}
		}
		// An empty result leaves the map empty, and callers then skip every sub row of the target.
		if (results.isEmpty()) {
			return features;
		}
		// サムネイルのURIをキーにする
		for (Map<String, String> row : results) {
			// If two result rows share a uri, the later one replaces the earlier.
			features.put(row.get("uri"), row);
		}
		return features;
	}

	/**
	 * HUMANテーブルに登録するためのデータから年齢、性別テーブルを作成します。<br>
	 *
	 * @param insDatas
	 *            テーブルデータ
	 */
	private void insertAgeAndSexStatisticalInfoDetail(List<Map<String, String>> insDatas) throws CanNotContinueException {
		SQLParameter insParam = null;
		insParam = this.getBatchContext().getSQLParameterPublisher().publish("EXT01005");
		// Entries where both age and sex are -1 have no estimate and are left out of the
		// statistics.
		for (Map<String, String> row : insDatas) {
			int age = Integer.parseInt(row.get("age"));
			int sex = Integer.parseInt(row.get("sex"));
			if (age == (-1) && sex == (-1)) {
				continue;
			}
			insParam.setLong(Long.parseLong(row.get("camera_id")));
			insParam.setString(row.get("send_time"));
			// Sex is bound before age, matching the parameter order of EXT01005; both creator and
			// updater are set to "system".
			insParam.setInteger(Integer.parseInt(row.get("sex")));
			insParam.setInteger(Integer.parseInt(row.get("age")));
			insParam.setString("system");
			insParam.setString("system");
			insParam.addValueList();
		}
		if (!insParam.isEmpty()) {
			try {
				this.getDBAccessor().executeBatch(insParam);
			} catch (SQLException e) {
				logger.logWrite("006A", e);
				// エラーテーブル更新
				SetErrorManager.setErrorData(this.getBatchContext(), "006A", "21", "02");
				throw new CanNotContinueException(e, logger.getErrorLogMessage("006A"));
			}
		}
	}

	/**
	 * HUMANテーブルに登録するためのデータから年齢、性別テーブルを作成します<br>
	 *
	 * @param insDatas
	 *            テーブルデータ
	 */
	private void insertAgeAndSexStatisticalInfoDetailDoNotAverage(List<Map<String, String>> insDatas) throws CanNotContinueException {
		SQLParameter insParam = null;
		insParam = this.getBatchContext().getSQLParameterPublisher().publish("EXT01005");

		for (Map<String, String> row : insDatas) {
			// Unlike the averaged path, no entry is filtered, so -1 values reach the statistics
			// table.
			insParam.setLong(Long.parseLong(row.get("camera_id")));
			insParam.setString(row.get("send_time"));
			insParam.setInteger(Integer.parseInt(row.get("sex")));
			insParam.setInteger(Integer.parseInt(row.get("age")));
			insParam.setString("system");
			insParam.setString("system");
			insParam.addValueList();
		}
		if (!insParam.isEmpty()) {
			try {
				this.getDBAccessor().executeBatch(insParam);
			} catch (SQLException e) {
				logger.logWrite("006A", e);
				// エラーテーブル更新
				SetErrorManager.setErrorData(this.getBatchContext(), "006A", "21", "02");
				throw new CanNotContinueException(e, logger.getErrorLogMessage("006A"));
			}
		}
	}

	/**
	 * 年齢、性別の平均化を行います。<br>
	 *
	 * @param features
	 *            顔特徴量データ
	 * @param results
	 *            平均化した年齢・性別の格納先
	 */
	private void averageEstimateAgeAndSex(Map<String, Map<String, String>> features, Map<String, String> results) {
		// Both stay -1 unless at least one face passes the checks below, which lets callers tell
		// that no estimate was possible.
		int iAge = -1;
		int iGender = -1;
		double dAge = 0;
		// 性別は0or1が入る
		double dGender = 0;
		long lCnt = 0;

		for (Map.Entry<String, Map<String, String>> entry : features.entrySet()) {
			Map<String, String> feature = entry.getValue();
			// Every feature row must carry numeric eye detection scores, age and sex, or parseInt
			// throws and ends the run.
			int rightEye = Integer.parseInt(feature.get("right_eye_detection_score"));
			int leftEye = Integer.parseInt(feature.get("left_eye_detection_score"));
			int age = Integer.parseInt(feature.get("age"));
			int sex = Integer.parseInt(feature.get("sex"));

			// Faces without an estimate are excluded from the sums; the reset to -1 is overwritten
			// whenever another face is counted.
			if (age == (-1) && sex == (-1)) {
				iAge = -1;
				iGender = -1;
				continue;
			}
			// 目の検出スコアが閾値以上の時だけ平均化に使用する
			if (rightEye >= iEyeDetectionScore && leftEye >= iEyeDetectionScore) {
				dAge += age;
				dGender += sex;
				lCnt++;
			}
		}
		// Ages 30 and 35 average to 32.5, which rounds half up to 33. Sexes 0 and 1 average to
		// 0.5, and since 0.5 is not below the threshold the result is 1.
		if (lCnt > 0) {
			BigDecimal bd = BigDecimal.valueOf(dAge / lCnt);
			BigDecimal age = bd.setScale(0, BigDecimal.ROUND_HALF_UP);
			iAge = age.intValue();
			double gender = dGender / lCnt;
			iGender = (SEX_THRESHOLD > gender) ? 0 : 1;
		}
		results.put("age", Long.toString(iAge));
		results.put("sex", Long.toString(iGender));
	}
}
