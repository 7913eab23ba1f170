/*
 * Runs a face-verification batch service on top of DefaultThreadPool. preProcessing first writes
 * start-up marker files and starts an operation monitor. It then reads licenses to build the
 * camera list and a camera-info XML, creates the native verifier pool and borrows one verifier,
 * registers the real-time alarm faces in timed batches, and loads notification, camera, area and
 * alive-monitoring rows into fields. createBatchContext copies those fields and the checked
 * property strings into every BatchContext it builds, so the data only appears in contexts built
 * after preProcessing has filled the fields. mainProcessing swaps the start-up monitor for the
 * configured monitors, and shutdown closes the verifier pool before the base shutdown.
 */
package com.zennolor.psn.ffss.ext01.core;

import com.zennolor.psn.common.ffss.core.BatchContext;
import com.zennolor.psn.common.ffss.core.BatchException;
import com.zennolor.psn.common.ffss.core.CanContinueException;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.common.ffss.core.DefaultThreadPool;
import com.zennolor.psn.common.ffss.core.monitor.Monitor;
import com.zennolor.psn.common.ffss.core.monitor.ServiceOperationMonitor;
import com.zennolor.psn.common.ffss.util.JNIException;
import com.zennolor.psn.common.ffss.util.redis.SetErrorManager;
import com.zennolor.psn.ffss.db.DBAccessor;
import com.zennolor.psn.ffss.db.DBConnection;
import com.zennolor.psn.ffss.db.SQLParameter;
import com.zennolor.psn.ffss.jni.ExceptionDetailedInfo;
import com.zennolor.psn.ffss.jni.EyeLocation;
import com.zennolor.psn.ffss.jni.FVOperationException;
import com.zennolor.psn.ffss.jni.GeneratorPool;
import com.zennolor.psn.ffss.jni.batch.FaceFrameRect;
import com.zennolor.psn.ffss.jni.batch.FaceVerifier;
import com.zennolor.psn.ffss.jni.batch.FaceVerifierFactory;
import com.zennolor.psn.ffss.jni.batch.FaceVerifierInitialParameter;
import com.zennolor.psn.ffss.jni.batch.FaceVerifyDBInitialParameter;
import com.zennolor.psn.ffss.jni.batch.FaceVerifyParameter;
import com.zennolor.psn.ffss.logger.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

/**
 * mainProcessing uses serviceOperationMonitor, isMasterPC, cameraIdList and the query results that
 * preProcessing sets, so it expects preProcessing to have finished first.
 */
public class Ext01ThreadPool extends DefaultThreadPool {

	/** コア領域に顔特徴量を生成する API */
	private FaceVerifier verifier;

	/** 事前処理にてDBから取得するリアルタイムアラーム連携情報 */
	private List<Map<String, String>> rtAlarmList;

	/** オブジェクトのプール */
	private GeneratorPool<FaceVerifier, FaceVerifierInitialParameter, FaceVerifierFactory> pool;

	/** 閾値を格納する連想配列 */
	private Map<String, String> mapThreshold;

	/** 事前処理にてDBから取得する通知先情報 */
	private List<Map<String, String>> notifications;

	/**
	 * Camera IDs from the license query in setLicenseInfo, in query order. The list is only ever
	 * appended to, never cleared, and mainProcessing publishes it under CAMERA_ID.
	 */
	List<String> cameraIdList = new ArrayList<String>();

	/**
	 * Starts at 0 and is summed from matching license activation keys in setLicenseInfo, which
	 * then sets it to 30000. preProcessing sizes the RT_ALARM verify database at this value plus
	 * one.
	 */
	Integer rtAlarmRegistrationNumber = 0;

	/** 事前処理にてDBから取得するカメラ情報 */
	private List<Map<String, String>> camera_info;

	/** 自Windows機がMaster側PCかSlave側PCか */
	private boolean isMasterPC = false;

	/** 事前処理にてDBから取得する死活監視情報 */
	private List<Map<String, String>> alive_monitoring_info;

	/** 事前処理にてDBから取得するエリア連携されたカメラ情報 */
	private List<Map<String, String>> area_linked_camera_info;

	/** 事前処理にてDBから取得するエリア情報 */
	private List<Map<String, String>> area_info;

	/** UTCのゾーンID */
	private static final String TIME_ZONE_UTC = "UTC";

	/** 時刻の書式 */
	private static final String NOW_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<Future<BatchException>> invokeAll(List<Callable<BatchException>> tasks) {
		// Returns null, not an empty list, when the core executor is paused, shut down or
		// terminated, and also when invokeAll is interrupted or rejected. Callers must check the
		// result for null.
		List<Future<BatchException>> futures = null;
		try {
			if (!poolCore.isPaused() && !poolCore.isShutdown() && !poolCore.isTerminated()) {
				futures = poolCore.invokeAll(tasks);
			}
		} catch (InterruptedException cause) {

		} catch (RejectedExecutionException cause) {

		}
		return futures;
	}

	/**
	 * The order of steps matters. The first context is built before anything else so that dbIndex
	 * and serviceName exist before getMacAddress might need them for an error. The license step
	 * must finish before the verifier is set up, because it fixes rtAlarmRegistrationNumber. The
	 * verifier must be borrowed before registerFVandSleep uses it. Every failure records error
	 * data, logs a code and throws CanNotContinueException, which leaves the starting marker file
	 * in place.
	 */
	@Override
	protected void preProcessing() throws CanContinueException, CanNotContinueException {

		//***** 前処理開始 *****
		logger.logWrite("02C0");

		//***** 前処理済みファイル削除 *****
		writeStartedFile(false);
		//***** 前処理完了待ちファイル作成 *****
		writeStartingFile(true);

		DBConnection con;
		DBAccessor accessor;
		SQLParameter sqlParam;
		//事前文字情報の共通処理
		BatchContext ctx = createBatchContext();
		// createBatchContext has just run setProperties, which checked cacheDbIndex as an integer
		// and stored it, so this parse relies on that check. The verifier-related keys in this
		// context are still null, because their fields are not set yet.
		dbIndex = Integer.parseInt((String)ctx.get("cacheDbIndex"));
		serviceName = (String)ctx.get("serviceName");

		//メモリのキャッシュの保存の初期化
		initCacheData();

		// The start-up monitor is created by reflection through its public no-argument
		// constructor. Any reflection failure is fatal and is reported with code 0062.
		Class<?> monitorClass = ServiceOperationMonitor.class;
		try {
			Constructor<?> ct = monitorClass.getConstructor();
			serviceOperationMonitor = (Monitor) ct.newInstance();
			// alive_status is put into the context before setMonitoredPool, so the context the
			// monitor receives already holds "0".
			ctx.set("alive_status", "0");
			serviceOperationMonitor.setMonitoredPool(this, ctx);
			serviceOperationMonitor.startsMonitoring();
		} catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException
			| IllegalArgumentException | InvocationTargetException e) {
			// The failure pattern used throughout is: record error data for the code in the cache,
			// log the code, then throw with the logged message.
			SetErrorManager.setErrorData(ctx,"0062", "21", "00");
			logger.logWrite("0062", e);
			//異常終了した場合
			throw new CanNotContinueException(e, logger.getErrorLogMessage("0062"));
		}
		//顔照合に必要なパラメータの取得（ライセンス情報）
		setLicenseInfo(ctx);

		//顔照合ライブラリの初期化
		FaceVerifierInitialParameter initParam = new FaceVerifierInitialParameter();
		// The model paths and most limits are passed on as raw property strings. The integer
		// values parsed below were already checked as numbers by setProperties.
		// maskDetectThreshold is not checked there, so a missing or malformed value comes out as
		// an unchecked exception from Float.valueOf.
		initParam.setMaxIDNum((String)batchConfig.getProperties().get("faceVerifierMaxIdNum"));
		initParam.setFaceVerifyModelPath((String)batchConfig.getProperties().get("faceVerifyModelPath"));
		initParam.setPointDetectModelPath((String)batchConfig.getProperties().get("pointLocateModels"));
		initParam.setFaceCategorizeModelPath((String)batchConfig.getProperties().get("modelFilePath"));
		initParam.setFaceEthnicityModelPath((String)batchConfig.getProperties().get("faceEthnicityFilePath"));
		initParam.setFaceDetectModelPath((String)batchConfig.getProperties().get("faceDetectModelPath"));
		initParam.setEvaluationValueA((String)batchConfig.getProperties().get("evaluationValueA"));
		initParam.setEvaluationValueB((String)batchConfig.getProperties().get("evaluationValueB"));
		initParam.setEyeIntervalValue((String)batchConfig.getProperties().get("eyeIntervalValue"));
		initParam.setImgWidthMin((String)batchConfig.getProperties().get("imgWidthMin"));
		initParam.setImgHeightMin((String)batchConfig.getProperties().get("imgHeightMin"));
		initParam.setImgWidthMax((String)batchConfig.getProperties().get("imgWidthMax"));
		initParam.setImgHeightMax((String)batchConfig.getProperties().get("imgHeightMax"));
		initParam.setScaleRateMax((String)batchConfig.getProperties().get("scaleRateMax"));
		initParam.setRectNumMax((String)batchConfig.getProperties().get("rectNumMax"));
		initParam.setResultNumMax((String)batchConfig.getProperties().get("resultNumMax"));
		initParam.setImgGrayWidth((String)batchConfig.getProperties().get("imgGrayWidth"));
		initParam.setImgGrayHeight((String)batchConfig.getProperties().get("imgGrayHeight"));
		initParam.setImgExcessRegion((String)batchConfig.getProperties().get("imgExcessRegion"));
		initParam.setDirectoryToSaveFvFile((String)batchConfig.getProperties().get("directoryToSaveFvFile"));
		initParam.setThreshold((String)batchConfig.getProperties().get("threshold"));
		initParam.setMaxNumOfCandidates((String)batchConfig.getProperties().get("maxNumOfCandidates"));
		initParam.setFvMaxBatchNum(Integer.valueOf((String)batchConfig.getProperties().get("faceFeatureGenerateTheNumberOfPerTask")));
		initParam.setPfid3PointDetectModelPath((String)batchConfig.getProperties().get("pfid3PointDetectModelPath"));
		initParam.setMaskDetectModelPath((String)batchConfig.getProperties().get("maskDetectModelPath"));
		initParam.setMaskDetectThreshold(Float.valueOf((String)batchConfig.getProperties().get("maskDetectThreshold")));
		initParam.setL2ThresholdP1(Integer.valueOf((String)batchConfig.getProperties().get("l2ThresholdP1")));
		initParam.setL2ThresholdP23(Integer.valueOf((String)batchConfig.getProperties().get("l2ThresholdP23")));
		initParam.setL2ThresholdP99(Integer.valueOf((String)batchConfig.getProperties().get("l2ThresholdP99")));
		initParam.setL2ThresholdP23LwqFrom(Integer.valueOf((String)batchConfig.getProperties().get("l2ThresholdP23LwqFrom")));
		initParam.setL2ThresholdP23LwqTo(Integer.valueOf((String)batchConfig.getProperties().get("l2ThresholdP23LwqTo")));
		// The RT_ALARM capacity is rtAlarmRegistrationNumber + 1. Because setLicenseInfo ends by
		// setting the count to 30000, this is 30001 whatever the licenses contain.
		initParam.addFaceVerifyDBInitialParameter(new FaceVerifyDBInitialParameter("RT_ALARM", rtAlarmRegistrationNumber + 1));
		logger.logWrite("0057", "  rtAlarmRegistrationNumber :" + (rtAlarmRegistrationNumber + 1));

		FaceVerifierFactory verifierFactory = null;
		try {
			// JNIException and any other Throwable, including Errors, end the same way with code
			// 006F.
			verifierFactory = FaceVerifierFactory.getInstance(initParam);
		} catch (JNIException e) {
			SetErrorManager.setErrorData(ctx, "006F", "21", "00");
			logger.logWrite("006F", e);
			//異常終了した場合
			throw new CanNotContinueException(e, logger.getErrorLogMessage("006F"));
		} catch (Throwable e) {
			SetErrorManager.setErrorData(ctx, "006F", "21", "00");
			logger.logWrite("006F", e);
			//異常終了した場合
			throw new CanNotContinueException(e, logger.getErrorLogMessage("006F"));
		}
		// The same initIdleCapacity value is passed for both size arguments of the pool. A missing
		// or non-numeric value fails Integer.parseInt and is reported as 0070 by the catch below.
		String initIdleCapacity = (String)batchConfig.getProperties().get("initIdleCapacity");
		try {
			logger.logWrite("0056", "Ext0101ThreadPool     call     GeneratorPool.getInstance");
			pool = GeneratorPool.getInstance(verifierFactory, Integer.parseInt(initIdleCapacity), Integer.parseInt(initIdleCapacity));
			logger.logWrite("0056", "Ext0101ThreadPool     call_end     GeneratorPool.getInstance");
			logger.logWrite("0056", "Ext0101ThreadPool     call     pool.borrowObject");
			// One verifier is borrowed for this class's own registration work and kept in the
			// verifier field. The pool itself is published to tasks under key_face_feature, and
			// this verifier under key_face_feature_core.
			verifier = pool.borrowObject();
			logger.logWrite("0056", "Ext0101ThreadPool     call_end     pool.borrowObject");
		} catch (Exception e) {
			SetErrorManager.setErrorData(ctx, "0070", "21", "00");
			logger.logWrite("0070", e);
			//異常終了した場合
			throw new CanNotContinueException(e, logger.getErrorLogMessage("0070"));
		}

		// The connection is closed in the finally block on every path, including the fatal ones.
		con = new DBConnection();
		try {
			// These are the defaults if a parameter lookup below fails: 20 px between the eyes,
			// and isMasterPC staying false. The empty catch keeps whatever was assigned before the
			// failing lookup.
			Integer size_between_eyes = 20;
			String borokerIpAddress = "";
			String selfIpAddress = "";
			try {
				size_between_eyes = Integer.parseInt(Ext01ParameterInfo.getParameterInfo(ctx, (short)1, "face_verifier", "size_between_eyes"));
				borokerIpAddress = Ext01ParameterInfo.getParameterInfo(ctx, (short)1, "basic_Message", "ip_address");
				selfIpAddress = Ext01ParameterInfo.getParameterInfo(ctx, (short)1, "broker_1", "ip_address");
				// This PC counts as Master only when the broker_1 address equals the basic_Message
				// address. The result sets setSaveFaceInfo on every registered face and is
				// published as key_master_pc.
				isMasterPC = selfIpAddress.equals(borokerIpAddress);
			} catch (Exception e) {
			}
			logger.logWrite("0056", "Ext0101Thread" + isMasterPC);
			// This value was stored by setProperties and is bound as the only integer parameter of
			// EXT01064. A parse failure here is reported as 0070 by the outer catch.
			int faceRegistTheNumberOfStartUp = Integer.parseInt((String)ctx.get("faceRegistTheNumberOfStartUp"));
			logger.logWrite("0056", "faceRegistTheNumberOfStartUp:" + faceRegistTheNumberOfStartUp);
			//事前処理にてDBから取得する
			con.setConnection(this.getConnectionPoolManager());
			accessor = new DBAccessor(con);
			//***** エリアに連携されたカメラ情報 *****
			sqlParam = this.getSQLParameterPublisher().publish("EXT01067");
			area_linked_camera_info = accessor.executeQuery(sqlParam);
			//***** エリア情報 *****
			sqlParam = this.getSQLParameterPublisher().publish("EXT01068");
			area_info = accessor.executeQuery(sqlParam);
			logger.logWrite("0056", "Ext0101ThreadPool  selected(db) area_info/area_linked_camera_info");
			//***** リアルタイムアラーム連携情報 *****
			sqlParam = this.getSQLParameterPublisher().publish("EXT01064");
			sqlParam.setInteger(faceRegistTheNumberOfStartUp);
			sqlParam.addValueList();
			rtAlarmList = accessor.executeQuery(sqlParam);
			// startPerformanceMeasurement needs the concrete Logger type. The matching end call
			// labels the measurement with the number of alarm rows, even when that number is zero.
			long mID = ((com.zennolor.psn.ffss.logger.Logger)logger).startPerformanceMeasurement();
			//連想配列を取得してメインに渡す準備をする
			mapThreshold = new HashMap<String, String>();
			FaceVerifyParameter[] verifierParamArray;
			// With no alarm rows, nothing is registered and the mask and low-quality checks are
			// skipped, but the later queries and the marker file swap still run.
			if (!rtAlarmList.isEmpty()) {
				int	size = rtAlarmList.size();
				verifierParamArray = new FaceVerifyParameter[size];
				for(int i = 0; i < size; i++) {
					Map<String, String> row = rtAlarmList.get(i);
					String strUserId = row.get("user_id");
					String strThreshold = row.get("threshold");
					mapThreshold.put(strUserId, strThreshold);
					//顔特徴量生成クラスの事前初期化設定
					FaceFrameRect faceFrameRect = null;
					// face_frame_rect is used only when it has exactly four comma-separated
					// integers: for example "10,20,110,140" gives FaceFrameRect(10, 20, 110, 140).
					// Any other count leaves it null, and a part that is not a bare integer, such
					// as " 20" with a space, throws NumberFormatException.
					String tempFace_str = row.get("face_frame_rect");
					if (tempFace_str != null && !tempFace_str.isEmpty()) {
						String[] tmpFaceArray = tempFace_str.split(",");
						if (tmpFaceArray.length == 4) {
							faceFrameRect = new FaceFrameRect(Integer.parseInt(tmpFaceArray[0]), Integer.parseInt(tmpFaceArray[1]), Integer.parseInt(tmpFaceArray[2]), Integer.parseInt(tmpFaceArray[3]));
						}
					}
					// The eye-based constructor is used only when all six eye and upper-lip
					// coordinates are present and non-empty, and the other EyeLocation slots are
					// filled with 0 and null. If any one is missing, the row is registered with
					// only its ID, user, thumbnail path and frame.
					if (row.get("right_eye_x_position") != null && !row.get("right_eye_x_position").isEmpty()
						&& row.get("right_eye_y_position") != null && !row.get("right_eye_y_position").isEmpty()
						&& row.get("left_eye_x_position") != null && !row.get("left_eye_x_position").isEmpty()
						&& row.get("left_eye_y_position") != null && !row.get("left_eye_y_position").isEmpty()
						&& row.get("center_upper_lip_x_position") != null && !row.get("center_upper_lip_x_position").isEmpty()
						&& row.get("center_upper_lip_y_position") != null && !row.get("center_upper_lip_y_position").isEmpty()) {
						// user_id must fit in a short (up to 32767) and each coordinate must parse
						// as an int. Otherwise NumberFormatException reaches the outer catch as
						// 0070 and start-up stops.
						verifierParamArray[i] = new FaceVerifyParameter(
						row.get("rt_alarm_matching_info_id"),
						Short.parseShort(row.get("user_id")),
						row.get("thumbnail_file_path"),
						new EyeLocation(
						0,
						0,
						Integer.parseInt(row.get("right_eye_x_position")),
						Integer.parseInt(row.get("right_eye_y_position")),
						Integer.parseInt(row.get("left_eye_x_position")),
						Integer.parseInt(row.get("left_eye_y_position")),
						Integer.parseInt(row.get("center_upper_lip_x_position")),
						Integer.parseInt(row.get("center_upper_lip_y_position")),
						0,0, null),
						faceFrameRect);
					} else {
						verifierParamArray[i] = new FaceVerifyParameter(
						row.get("rt_alarm_matching_info_id"),
						Short.parseShort(row.get("user_id")),
						row.get("thumbnail_file_path"),
						faceFrameRect);
					}
					// setSaveFaceInfo(true) is set on the parameters only when this PC is the
					// Master.
					verifierParamArray[i].setSaveFaceInfo(isMasterPC);
				}
				// Registration uses the verifier borrowed above and reads
				// faceRegistExecutionNumber and faceRegistExecutionIntervalMills back from this
				// ctx.
				registerFVandSleep(ctx, verifierParamArray, size_between_eyes);
				//マスクと低品質の顔情報チェック
				checkAndSetMaskFace();
				checkAndSetLwqFace();
			}
			((com.zennolor.psn.ffss.logger.Logger)logger).endPerformanceMeasurement(mID, mID, "registerFV_"+ rtAlarmList.size() + "件");
			//***** 通知先情報 *****
			sqlParam = this.getSQLParameterPublisher().publish("EXT01030");
			notifications = accessor.executeQuery(sqlParam);
			//***** カメラ情報 *****
			sqlParam = this.getSQLParameterPublisher().publish("EXT01063");
			camera_info = accessor.executeQuery(sqlParam);
			//***** 死活監視情報 *****
			sqlParam = this.getSQLParameterPublisher().publish("EXT01071");
			alive_monitoring_info = accessor.executeQuery(sqlParam);
			//***** 前処理完了待ちファイル削除 *****
			writeStartingFile(false);
			//***** 前処理済みファイル作成 *****
			writeStartedFile(true);
		} catch (SQLException e) {
			logger.logWrite("006A", e);
			SetErrorManager.setErrorData(ctx, "006A", "21", "00");
			//異常終了した場合
			throw new CanNotContinueException(e, logger.getErrorLogMessage("006A"));
		} catch (Exception e) {
			// Any other failure, such as a parse error in an alarm row, records code 0070.
			SetErrorManager.setErrorData(ctx, "0070", "21", "00");
			logger.logWrite("0070", e);
			//異常終了した場合
			throw new CanNotContinueException(e, logger.getErrorLogMessage("0070"));
		} finally {
			con.close();
		}
		// The completion message is logged only when the whole method succeeded.
		logger.logWrite("02C1");
	}

	/**
	 * バッチコンテキストを作成し、サービス定義ファイルから取得したいパラメータを設定します。
	 *
	 * @return バッチコンテキスト
	 * @throws CanContinueException
	 *             続行可能な異常が発生した場合
	 * @throws CanNotContinueException
	 *             続行不可な異常が発生した場合
	 */
	@Override
	protected BatchContext createBatchContext() throws CanContinueException, CanNotContinueException {
		// The base context is extended with the fields loaded by preProcessing. When this runs at
		// the start of preProcessing those fields are still null, so only contexts built later,
		// such as the one in mainProcessing, carry the real data. setProperties then runs on every
		// call, so each new context checks all properties again, and a bad value fails the first
		// call that reaches it.
		BatchContext bctx = super.createBatchContext();

		// The pool and the borrowed verifier are published under separate keys, key_face_feature
		// and key_face_feature_core.
		bctx.set("key_face_feature", pool);
		bctx.set("bef_rt_alarm_info", rtAlarmList);
		bctx.set("threshold_per_person", mapThreshold);
		bctx.set("key_notification_destination_info", notifications);
		bctx.set("key_face_feature_core", verifier);
		bctx.set("key_camera_info", camera_info);
		bctx.set("key_alive_monitoring_info", alive_monitoring_info);
		bctx.set("areaLinkedCameraInfo", area_linked_camera_info);

		bctx.set("areaInfo", area_info);

		//プロパティファイルから取得した情報をキャッシュに保存
		setProperties(bctx);
		return bctx;
	}

	/**
	 * メイン処理の処理順を制御します。
	 *
	 * @see com.zennolor.psn.common.ffss.core.DefaultThreadPool#mainProcessing()
	 */
	@Override
	protected void mainProcessing() throws CanContinueException, CanNotContinueException {
		// A fresh context is built here so that it carries the data loaded by preProcessing, plus
		// the license camera list and the Master flag.
		BatchContext ctx = createBatchContext();
		ctx.set("CAMERA_ID", cameraIdList);
		ctx.set("key_master_pc", isMasterPC);
		// The start-up ServiceOperationMonitor is shut down before the configured monitors start.
		// This relies on preProcessing having created it.
		serviceOperationMonitor.shutdown();
		for (String monitorClassName : monitorClassNames) {
			logger.logWrite("028E");
			// Class names are matched by substring, so any configured class whose name contains
			// DefaultExceptionMonitor is skipped. 028E is still logged for it.
			if (monitorClassName.indexOf("DefaultExceptionMonitor") != -1) {
				continue;
			}
			try {
				// Each monitor needs a public no-argument constructor and is attached and started
				// before it is added to monitorList. One failure ends the loop with 0062, while
				// monitors already started stay in the list.
				Constructor<?> ct = Class.forName(monitorClassName).getConstructor();
				Monitor monitor = (Monitor) ct.newInstance();
				monitor.setMonitoredPool(this, ctx);
				monitor.startsMonitoring();
				monitorList.add(monitor);
			} catch (ClassNotFoundException | NoSuchMethodException | SecurityException | InstantiationException
				| IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
				SetErrorManager.setErrorData(ctx, "0062", "21", "00");
				logger.logWrite("0062", e);
				// 異常終了した場合
				throw new CanNotContinueException(e, logger.getErrorLogMessage("0062"));
			}
		}
	}


	/**
	 * 顔照合に必要なパラメータをキャッシュに登録します。
	 *
	 * @param ctx			バッチコンテキスト
	 * @throws CanNotContinueException
	 */
	private void setLicenseInfo(BatchContext ctx) throws CanNotContinueException {

		// Reads every license row and keeps those whose decoded mprId matches this machine. Each
		// kept license's channel count is recorded through EXT01035 and added to limit, limit is
		// passed to EXT01034 to fetch cameras, and the camera-info XML is written from the result.
		DBConnection con = new DBConnection();
		DBAccessor accessor;
		SQLParameter sqlParam;
		List<Map<String, String>> retLicenseList = null;
		List<String> expirationDateList = new ArrayList<String>();
		Map<String, String> macAddressList = new HashMap<String,String>();
		Map<String, String> guIdList = new HashMap<String,String>();
		int limit = 0;
		//自機のMACアドレスを取得する
		List<String> compMacList = getMacAddress();
		try {
			con.setConnection(this.getConnectionPoolManager());
			accessor = new DBAccessor(con);
			//***** 登録用情報 *****
			sqlParam = this.getSQLParameterPublisher().publish("EXT01033");
			retLicenseList = accessor.executeQuery(sqlParam);
			for(Map<String,String> licensekey : retLicenseList) {
				// Rows whose key is null or shorter than 16 characters are skipped without a log,
				// since getRegistrationNo reads positions 0 to 15.
				if (licensekey.get("license_key") != null && licensekey.get("license_key").length() >= 16) {
					Map<String,String> registKey = getActivationKey(licensekey.get("license_key"));
					String activationKey = registKey.get("activationKey");
					String mprId = registKey.get("mprId");
					//有効チャンネル数の変換
					int chNumbar = getChNumber(activationKey);
					// A license counts for channels only if its activation key maps to a non-zero
					// channel count. Its four-character mprId, lowercased, must also equal one of
					// this machine's suffixes from getMacAddress.
					if (chNumbar != 0 && compMacList.contains(mprId.toLowerCase())) {
						String seq = licensekey.get("seq");
						//seqからlicense状況管理に登録する
						sqlParam = this.getSQLParameterPublisher().publish("EXT01035");
						// EXT01035 is bound with the channel count, then the row's seq, and sent
						// on the same connection. It is committed or rolled back together with the
						// rest of this method.
						sqlParam.setInteger(chNumbar);
						sqlParam.setInteger(Integer.parseInt(seq));
						sqlParam.addValueList();
						accessor.executeBatch(sqlParam);
						limit += chNumbar;
						// One expiration date is queued per channel, so expirationDateList has
						// limit entries. For example, a 4-channel and a 1-channel license give
						// limit 5 and five dates: four copies of the first license's date, then
						// one of the second's.
						for (int i = 0; i < chNumbar; i++) {
							expirationDateList.add(licensekey.get("expiration_date"));
						}
					}
					//リアルタイムアラーム登録数の変換
					Integer regNum = Ext01Library.getRtAlarmRegistNumber(activationKey);
					// The registration count is added separately from the channel check, but still
					// only for licenses that match this machine.
					if (regNum != null && regNum != 0 && compMacList.contains(mprId.toLowerCase())) {
						this.rtAlarmRegistrationNumber = this.rtAlarmRegistrationNumber + regNum;
					}
				}
			}
			//リアルタイムアラーム登録数は固定値で上書きする
			rtAlarmRegistrationNumber = 30000;

			//***** 登録用情報 *****
			sqlParam = this.getSQLParameterPublisher().publish("EXT01034");
			sqlParam.setInteger(limit);
			sqlParam.addValueList();
			List<Map<String, String>> retCameraList = accessor.executeQuery(sqlParam);
			// Each camera row adds its id to cameraIdList and its MAC address and guid to two maps
			// keyed by camera_id. A repeated camera_id appears twice in the list, while the maps
			// keep the last row's values.
			for(Map<String,String> key : retCameraList) {
				cameraIdList.add(key.get("camera_id"));
				macAddressList.put(key.get("camera_id"), key.get("mac_address"));
				guIdList.put(key.get("camera_id"), key.get("guid"));
			}
			// Commits the EXT01035 updates. This is reached only when every query succeeded.
			con.commit();

		} catch (SQLException e) {
			// On SQLException the updates are rolled back first. If the rollback itself fails, the
			// original exception is still the one reported with 006A.
			try {
				con.rollback();
			} catch (SQLException e1) {
				logger.logWrite("006A", e);
				SetErrorManager.setErrorData(ctx, "006A", "21", "00");
				throw new CanNotContinueException(e, logger.getErrorLogMessage("006A"));
			}
			logger.logWrite("006A", e);
			SetErrorManager.setErrorData(ctx, "006A", "21", "00");
			//異常終了した場合
			throw new CanNotContinueException(e, logger.getErrorLogMessage("006A"));
		} finally {
			con.close();
		}
		// MacAddressからGUIDへの変換XML対応
		createCameraInfoFile(cameraIdList,macAddressList,guIdList,expirationDateList);
	}

	/**
	 * Builds one XML document by replaying a template once per camera. Header lines and the
	 * opening licenseCameraInfos line come only from the first pass, and the closing one only from
	 * the last. Each pass emits one licenseCameraInfo element with that camera's MAC address, guid
	 * and the next expiration date filled in.
	 */
	private void createCameraInfoFile(List<String> cameraIdList, Map<String, String> macAddressList, Map<String, String> guIdList,
		List<String> expirationDateList) {
		String tmpXmlFilePath = (String) batchConfig.getProperties().get("licenseCameraInfoTemplatePath");
		String fileName = (String) batchConfig.getProperties().get("licenseCameraInfoFilename");
		StringBuilder sbFileName = new StringBuilder();
		sbFileName.append((String) batchConfig.getProperties().get("licenseCameraInfoSbFilename"));
		// The output path is licenseCameraInfoSbFilename, a backslash, licenseCameraInfoFilename
		// and ".xml". The temp file goes to the default temp directory, with "tmp" plus the file
		// name as its prefix.
		sbFileName.append("\\");
		sbFileName.append(fileName);
		StringBuilder sbTmpFileName = new StringBuilder();
		sbTmpFileName.append("tmp");
		sbTmpFileName.append(fileName);
		try {
			Path src = Paths.get(tmpXmlFilePath);
			Path outputPath = Paths.get(sbFileName.toString()+ ".xml");
			Path createTempFile = Files.createTempFile(sbTmpFileName.toString(), ".xml");
			BufferedReader reader = null;
			BufferedWriter out = null;
			try {
				// CREATE alone is enough here, because createTempFile has just made a new empty
				// file.
				out = Files.newBufferedWriter(createTempFile, Charset.defaultCharset(), StandardOpenOption.CREATE);
				String input = null;
				StringBuffer buf = new StringBuffer();
				// i is shared by all cameras, so the n-th expirationDate line written overall
				// takes the n-th queued date. The list must hold at least one date per camera for
				// get(i) to succeed.
				int i = 0; //expirationDate用
				int cameraCnt = 0;
				for (String row : cameraIdList) {
					// The template is reopened for each camera so that each pass reads it from the
					// top. Each reader is closed at the end of its pass.
					reader = Files.newBufferedReader(src, Charset.defaultCharset());
					cameraCnt++;
					String str;
					while ((str = reader.readLine()) != null) {
						input = null;
						// The tests must stay in this order. "/licenseCameraInfos" contains
						// "licenseCameraInfos" and "/licenseCameraInfo", and those contain
						// "licenseCameraInfo", so checking a shorter text first would send the
						// longer tag lines into the wrong branch.
						if (str.indexOf("macAddress") != -1) {
							// createMessage keeps the line's first character and its first opening
							// and closing tags, and puts the value between them. Any text already
							// inside the template element is dropped.
							input = createMessage(str, macAddressList.get(row));
						} else if(str.indexOf("guId") != -1){
							input = createMessage(str, guIdList.get(row));
						}else if(str.indexOf("expirationDate") != -1){
							input = createMessage(str,expirationDateList.get(i));
							i++; //次の値を取得
						} else if(str.indexOf("/licenseCameraInfos") != -1){
							// The closing root line is kept only on the last pass, when cameraCnt
							// equals the number of cameras.
							if(cameraCnt == cameraIdList.size()){
								input = str;
							}
						}else if(str.indexOf("licenseCameraInfos") != -1){
							// The opening root line, like every line matched by no other test
							// (such as an XML declaration), is kept only on the first pass.
							if(cameraCnt == 1){
								input = str;
							}
						}else if(str.indexOf("/licenseCameraInfo") != -1){
							input = str;
						}else if(str.indexOf("licenseCameraInfo") != -1){
							input = str;
						}else{
							if(cameraCnt == 1){
								input = str;
							}
						}
						// Lines mapped to null are dropped. Kept lines are joined with \n whatever
						// line endings the template uses, since readLine strips them.
						if (input != null) {
							buf.append(input);
							buf.append("\n");
						}
					}
					reader.close();
				}

				// The whole document is written once after all passes, then the temp file is moved
				// onto the output path with ATOMIC_MOVE. The return skips the outer handler, but
				// the finally block still flushes and closes the writer.
				out.write(buf.toString());
				Files.move(Paths.get(createTempFile.toAbsolutePath().toString()), outputPath, StandardCopyOption.ATOMIC_MOVE);
				return;
			} catch (FileSystemException e) {
				System.out.println(e);
			} finally {
				out.flush();
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps a four-character activation key to a channel count. The codes in the first two groups
	 * give 4, the last group gives 1, and anything else gives 0, which makes setLicenseInfo ignore
	 * the license for channels.
	 */
	private int getChNumber(String activationKey) {
		int chNumbar = 0;
		switch(activationKey){
		case "0801":
		case "0802":
		case "0803":
		case "0804":
		case "0805":
		case "0806":
		case "0807":
			chNumbar = 4;
			break;
		case "0812":
		case "0814":
			chNumbar = 4;
			break;
		case "0811":
		case "0813":
			chNumbar = 1;
			break;
		default:
			chNumbar = 0;
			break;
		}
		return chNumbar;
	}

	private String createMessage(String message, String concatStr) {
		String res = null;
		// Example: for "\t<guId>x</guId>" and the value "abc", first is 1, second 6, third 8 and
		// fourth 14, so the result is "\t<guId>abc</guId>". A line needs exactly one leading
		// character and two tags. Without a second tag, indexOf returns -1 and substring throws.
		int first = message.indexOf("<");
		int second = message.indexOf(">",first);
		int third = message.indexOf("<",second);
		int fourth = message.indexOf(">",third);
		res= message.substring(0,1) + message.substring(first, second+1) +concatStr+ message.substring(third, fourth+1);
		return res;
	}

	/**
	 * アクティベーションキーにするためライセンスより復元する
	 *
	 * @param licensekey ライセンスキー
	 * @return アクティベーション連想配列【Key=activationKey】【Key=mprId】
	 */
	private Map<String,String> getActivationKey(String licensekey) {
		Map<String,String> ret = new HashMap<String,String>();
		String conString = getRegistrationNo(licensekey);
		// Both results are four characters picked from the 12-character string returned by
		// getRegistrationNo. activationKey takes positions 8, 3, 9 and 2, and mprId takes 5, 4, 7
		// and 0, in that order.
		String activationKey = conString.substring(8, 9)+conString.substring(3, 4)+conString.substring(9, 10)+conString.substring(2, 3);
		String mprId = conString.substring(5, 6)+conString.substring(4, 5)+conString.substring(7, 8)+conString.substring(0, 1);
		ret.put("activationKey", activationKey);
		ret.put("mprId", mprId);
		return ret;
	}

	/**
	 * ライセンスキーより登録NOを生成する
	 *
	 * @param licensekey ライセンスキー
	 * @return 登録No
	 */
	private String getRegistrationNo(String licensekey) {
		// Positions 8 and 9 of the key hold a two-digit check value, and positions 10 to 15 hold
		// six digits. The six digits are summed, and the check value minus that sum, kept within
		// 0..99, replaces positions 8 and 9 in a rebuilt 16-digit string. That string is read as
		// two 8-digit decimal numbers, each written in hex, and every resulting byte is rotated
		// left by one bit. Positions 0 to 15 must be decimal digits for the parses to succeed.
		int regSum = 0;
		StringBuilder before_checkSum = new StringBuilder();
		StringBuilder regKey  = new StringBuilder();
		//チェックサムを計算する
		for(int i = 8; i < 16; i++) {
			if (i == 8 || i == 9) {
				before_checkSum = before_checkSum.append(licensekey.substring(i, i+1));
			} else {
				regSum = regSum + Integer.parseInt(licensekey.substring(i, i+1));
				regKey = regKey.append(licensekey.substring(i, i+1));
			}
		}
		String rKey = null;
		// Example: check digits "12" with digits 10 to 15 summing to 27 give 12 - 27 = -15, which
		// becomes 85. Adding 100 once is enough, because six digits sum to at most 54.
		int after_checkSum = Integer.parseInt(before_checkSum.toString()) - regSum;
		if ( after_checkSum < 0 ) {
			after_checkSum = after_checkSum + 100;
		}
		StringBuilder replaceKey = new StringBuilder(licensekey);
		// A zero result keeps the key from position 10 onward, with "00" at positions 8 and 9.
		// Otherwise the result is written as two digits (7 as "07", 85 as "85"), followed by
		// regKey and preceded by the key's first eight characters, giving 16 characters. Only the
		// first 16 characters are read below.
		if (after_checkSum == 0) {
			StringBuilder r1Key = replaceKey.replace(8, 9, "0");
			String r2Key = r1Key.replace(9, 10, "0").toString();
			rKey = r2Key;
		} else {
			if (after_checkSum < 10) {
				rKey = "0" + String.valueOf(after_checkSum).substring(0, 1).toString() + regKey;
			} else {
				rKey = String.valueOf(String.valueOf(after_checkSum).substring(0, 1).toString() + String.valueOf(after_checkSum).substring(1, 2).toString()) + regKey;
			}
			rKey = licensekey.substring(0, 8) + rKey;
		}
		// Each 8-digit half is parsed as a decimal int and written as lowercase hex. fillTopZero
		// pads to six digits but never shortens, so a half above 16777215 gives seven digits, and
		// the loop below reads only the first 12 hex characters.
		String r1key16 = Integer.toHexString(Integer.parseInt(rKey.substring(0, 8)));
		String r2key16 = Integer.toHexString(Integer.parseInt(rKey.substring(8, 16)));
		String result1 = fillTopZero(r1key16, 6);
		String result2 = fillTopZero(r2key16, 6);
		String license16 = result1+result2;
		int count = 0;
		String consolidated = "";
		String conString = "";
		//1バイトごとに1bit左へ循環シフト
		for(int j = 0; j < 12; j = j+2) {
			for(int i = 0; i < 2; i ++) {
				int fhex = Integer.parseInt(license16.substring(count, count+1),16);
				String bin = Integer.toBinaryString(fhex);
				String binary = fillTopZero(bin, 4);
				consolidated = consolidated + binary;
				count++;
			}
			String shiftBit = consolidated.substring(1, 8) + consolidated.substring(0, 1);
			int fbin = Integer.parseInt(String.valueOf(shiftBit), 2);
			String hex = Integer.toHexString(fbin);
			hex = fillTopZero(hex, 2);
			conString = conString + hex;
			consolidated = "";
		}
		return conString;
	}
	/**
	 * 頭の0を埋める
	 *
	 * @param param 基となる文字列
	 * @param digits 桁数
	 * @return 処理結果文字列
	 */
	private String fillTopZero(String param, int digits) {
		// Left-pads with "0" up to digits characters: ("a3f", 6) gives "000a3f". A string already
		// that long or longer is returned unchanged, because the loop count is zero or negative.
		String result = param;
		if (!(param.length() == digits)) {
			int subtraction = digits - param.length();
			for (int i = 0; i < subtraction; i++) {
				result = "0" + result;
			}
			return result;
		} else {
			return result;
		}
	}

	/**
	 * 自機のmacアドレスを取得する
	 *
	 * @throws CanNotContinueException
	 */
	private List<String> getMacAddress() throws CanNotContinueException {
		// Each interface with a hardware address is written as uppercase hex with no separators,
		// since trim drops the space from "%02X ". Only its last four hex digits are kept,
		// lowercased, so an address ending in bytes 1A 2B gives "1a2b". Interfaces without an
		// address are skipped, and the same suffix can appear more than once.
		List<String> macAdresses = new ArrayList<String>();
		try {
			Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces();
			while (nics.hasMoreElements()) {
				NetworkInterface nic = nics.nextElement();
				String mac = "";
				byte[] hardwareAddress = nic.getHardwareAddress();
				if (hardwareAddress != null) {
					for (byte b : hardwareAddress) {
						mac = mac + String.format("%02X ", b).trim();
					}
				}
				if (!mac.equals("")) {
					macAdresses.add(mac.substring(mac.length() - 4).toLowerCase());
				}
			}
			return macAdresses;
		} catch (SocketException e) {
			// This error path uses dbIndex and serviceName, which preProcessing assigns before it
			// calls setLicenseInfo.
			SetErrorManager.setErrorData( Integer.toString(dbIndex), serviceName,"0188","21","00" );
			logger.logWrite("0188", e);
			//異常終了した場合
			throw new CanNotContinueException(e, logger.getErrorLogMessage("0188"));
		}
	}

	private void changeCameraSetting() {

	}

	/**
	 * プロパティファイルより情報を取得しキャッシュに格納する<br>
	 *
	 * @param bctx
	 *            バッチコンテキスト
	 * @throws CanNotContinueException
	 *             プロパティファイルから取得した情報に不正があった場合
	 */
	private void setProperties(BatchContext bctx) throws CanNotContinueException {

		//blowfishKey
		String strKey = (String)bctx.getBatchConfig().getProperties().get("blowfishKey");
		// Each required property follows the same pattern. A missing value records error data
		// 0071, logs it, calls Ext01Library.close and throws CanNotContinueException. Otherwise
		// the string itself, not a parsed number, is stored in the context under the property's
		// own name.
		if (strKey == null) {
			SetErrorManager.setErrorData(bctx,"0071","21","00");
			logger.logWrite("0071");
			Ext01Library.close(bctx);
			throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
		}
		bctx.set("blowfishKey", strKey);

		//blockMode
		String strBlockMode = (String)bctx.getBatchConfig().getProperties().get("blockMode");
		if (strBlockMode == null) {
			SetErrorManager.setErrorData(bctx,"0071","21","00");
			logger.logWrite("0071");
			Ext01Library.close(bctx);
			throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
		}
		bctx.set("blockMode", strBlockMode);

		//padding
		String strPadding = (String)bctx.getBatchConfig().getProperties().get("padding");
		if (strPadding == null) {
			SetErrorManager.setErrorData(bctx,"0071","21","00");
			logger.logWrite("0071");
			Ext01Library.close(bctx);
			throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
		}
		bctx.set("padding", strPadding);

		//fixedPeriod
		String strPeriod = (String)bctx.getBatchConfig().getProperties().get("fixedPeriod");
		if (strPeriod == null) {
			SetErrorManager.setErrorData(bctx,"0071","21","00");
			logger.logWrite("0071");
			Ext01Library.close(bctx);
			throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
		}

		bctx.set("fixedPeriod", strPeriod);

		//eyeDetectionScoreThreshold
		String strEyeDetectionScore = (String)bctx.getBatchConfig().getProperties().get("eyeDetectionScoreThreshold");
		// eyeDetectionScoreThreshold is rejected when it is an empty string as well as when it is
		// missing.
		if (strEyeDetectionScore == null || strEyeDetectionScore.equals("")) {
			SetErrorManager.setErrorData(bctx,"0071","21","00");
			logger.logWrite("0071");
			Ext01Library.close(bctx);
			throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
		} else {
			bctx.set("eyeDetectionScoreThreshold", strEyeDetectionScore);
		}

		//notReceivedPeriod
		String notReceivedPeriod = (String)bctx.getBatchConfig().getProperties().get("notReceivedPeriod");
		if (notReceivedPeriod == null) {
			SetErrorManager.setErrorData(bctx, "0071", "21", "00");
			logger.logWrite("0071");
			Ext01Library.close(bctx);
			throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
		}

		// notReceivedPeriod must parse as an int and be zero or more. Here a negative value also
		// throws.
		try {
			//数値チェック
			int intNotReceivedPeriod = Integer.parseInt(notReceivedPeriod);
			//0以上であることをチェック
			if (intNotReceivedPeriod < 0) {
				SetErrorManager.setErrorData(bctx, "0071", "21", "00");
				logger.logWrite("0071");
				Ext01Library.close(bctx);
				throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
			}
		} catch (NumberFormatException e) {
			SetErrorManager.setErrorData(bctx, "0071", "21", "00");
			logger.logWrite("0071", e);
			Ext01Library.close(bctx);
			throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
		}
		bctx.set("notReceivedPeriod", notReceivedPeriod);

		//numberOfImagesPerTask
		String numberOfImagesPerTask = (String)bctx.getBatchConfig().getProperties().get("numberOfImagesPerTask");
		if (numberOfImagesPerTask == null) {
			SetErrorManager.setErrorData(bctx,"0071","21","00");
			logger.logWrite("0071");
			Ext01Library.close(bctx);
			throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
		}
		bctx.set("numberOfImagesPerTask", numberOfImagesPerTask);

		//faceFeatureGenerateTheNumberOfPerTask
		String numberOfFaceFeatureGeneratePerTask = (String)bctx.getBatchConfig().getProperties().get("faceFeatureGenerateTheNumberOfPerTask");
		if (numberOfFaceFeatureGeneratePerTask == null) {
			SetErrorManager.setErrorData(bctx,"0071","21","00");
			logger.logWrite("0071");
			Ext01Library.close(bctx);
			throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
		} else {
			// For this and most numeric properties below, a non-numeric value throws. A negative
			// value only logs 0071 and calls Ext01Library.close: no exception is raised, and the
			// string is still stored.
			try {
				int iNum = Integer.parseInt(numberOfFaceFeatureGeneratePerTask);
				if (iNum < 0) {
					logger.logWrite("0071");
					Ext01Library.close(bctx);
				}
			} catch (NumberFormatException e) {
				SetErrorManager.setErrorData(bctx,"0071","21","00");
				logger.logWrite("0071", e);
				Ext01Library.close(bctx);
				throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
			}
		}

		// preProcessing parses this same property again as the verifier's batch size, so it must
		// stay an integer.
		bctx.set("faceFeatureGenerateTheNumberOfPerTask", numberOfFaceFeatureGeneratePerTask);

		//faceFeatureGenerateTasksUpperLimitOfPerExec
		String limitOfFaceFeatureGenerateThread = (String)bctx.getBatchConfig().getProperties().get("faceFeatureGenerateTasksUpperLimitOfPerExec");
		if (limitOfFaceFeatureGenerateThread == null) {
			SetErrorManager.setErrorData(bctx,"0071","21","00");
			logger.logWrite("0071");
			Ext01Library.close(bctx);
			throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
		} else {
			try {
				int iNum = Integer.parseInt(limitOfFaceFeatureGenerateThread);
				if (iNum < 0) {
					logger.logWrite("0071");
					Ext01Library.close(bctx);
				}
			} catch (NumberFormatException e) {
				SetErrorManager.setErrorData(bctx,"0071","21","00");
				logger.logWrite("0071", e);
				Ext01Library.close(bctx);
				throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
			}
		}

		bctx.set("faceFeatureGenerateTasksUpperLimitOfPerExec", limitOfFaceFeatureGenerateThread);

		//faceFeatureGenerateTasksUpperLimit
		String faceFeatureGenerateTasksUpperLimit = (String)bctx.getBatchConfig().getProperties().get("faceFeatureGenerateTasksUpperLimit");
		if (faceFeatureGenerateTasksUpperLimit == null) {
			SetErrorManager.setErrorData(bctx,"0071","21","00");
			logger.logWrite("0071");
			Ext01Library.close(bctx);
			throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
		} else {
			try {
				int iNum = Integer.parseInt(faceFeatureGenerateTasksUpperLimit);
				if (iNum < 0) {
					logger.logWrite("0071");
					Ext01Library.close(bctx);
				}
			} catch (NumberFormatException e) {
				SetErrorManager.setErrorData(bctx,"0071","21","00");
				logger.logWrite("0071", e);
				Ext01Library.close(bctx);
				throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
			}
		}

		bctx.set("faceFeatureGenerateTasksUpperLimit", faceFeatureGenerateTasksUpperLimit);

		//faceFeatureRegistTheNumberOfPerTask
		String numberOfFaceFeatureRegistPerTask = (String)bctx.getBatchConfig().getProperties().get("faceFeatureRegistTheNumberOfPerTask");
		if (numberOfFaceFeatureRegistPerTask == null) {
			SetErrorManager.setErrorData(bctx,"0071","21","00");
			logger.logWrite("0071");
			Ext01Library.close(bctx);
			throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
		} else {
			try {
				int iNum = Integer.parseInt(numberOfFaceFeatureRegistPerTask);
				if (iNum < 0) {
					logger.logWrite("0071");
					Ext01Library.close(bctx);
				}
			} catch (NumberFormatException e) {
				SetErrorManager.setErrorData(bctx,"0071","21","00");
				logger.logWrite("0071", e);
				Ext01Library.close(bctx);
				throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
			}
		}

		bctx.set("faceFeatureRegistTheNumberOfPerTask", numberOfFaceFeatureRegistPerTask);

		//faceFeatureRegistTasksUpperLimitOfPerExec
		String limitOfFaceFeatureRegistThread = (String)bctx.getBatchConfig().getProperties().get("faceFeatureRegistTasksUpperLimitOfPerExec");
		if (limitOfFaceFeatureRegistThread == null) {
			SetErrorManager.setErrorData(bctx,"0071","21","00");
			logger.logWrite("0071");
			Ext01Library.close(bctx);
			throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
		} else {
			try {
				int iNum = Integer.parseInt(limitOfFaceFeatureRegistThread);
				if (iNum < 0) {
					logger.logWrite("0071");
					Ext01Library.close(bctx);
				}
			} catch (NumberFormatException e) {
				SetErrorManager.setErrorData(bctx,"0071","21","00");
				logger.logWrite("0071", e);
				Ext01Library.close(bctx);
				throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
			}
		}

		bctx.set("faceFeatureRegistTasksUpperLimitOfPerExec", limitOfFaceFeatureRegistThread);

		//faceFeatureRegistTasksUpperLimit
		String faceFeatureRegistTasksUpperLimit = (String)bctx.getBatchConfig().getProperties().get("faceFeatureRegistTasksUpperLimit");
		if (faceFeatureRegistTasksUpperLimit == null) {
			SetErrorManager.setErrorData(bctx,"0071","21","00");
			logger.logWrite("0071");
			Ext01Library.close(bctx);
			throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
		} else {
			try {
				int iNum = Integer.parseInt(faceFeatureRegistTasksUpperLimit);
				if (iNum < 0) {
					logger.logWrite("0071");
					Ext01Library.close(bctx);
				}
			} catch (NumberFormatException e) {
				SetErrorManager.setErrorData(bctx,"0071","21","00");
				logger.logWrite("0071", e);
				Ext01Library.close(bctx);
				throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
			}
		}

		bctx.set("faceFeatureRegistTasksUpperLimit", faceFeatureRegistTasksUpperLimit);

		//rTAlarmNotifyTheNumberOfPerTask
		String numberOfRTAlarmNotifyPerTask = (String)bctx.getBatchConfig().getProperties().get("rTAlarmNotifyTheNumberOfPerTask");
		if (numberOfRTAlarmNotifyPerTask == null) {
			SetErrorManager.setErrorData(bctx,"0071","21","00");
			logger.logWrite("0071");
			Ext01Library.close(bctx);
			throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
		} else {
			try {
				int iNum = Integer.parseInt(numberOfRTAlarmNotifyPerTask);
				if (iNum < 0) {
					logger.logWrite("0071");
					Ext01Library.close(bctx);
				}
			} catch (NumberFormatException e) {
				SetErrorManager.setErrorData(bctx,"0071","21","00");
				logger.logWrite("0071", e);
				Ext01Library.close(bctx);
				throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
			}
		}

		bctx.set("rTAlarmNotifyTheNumberOfPerTask", numberOfRTAlarmNotifyPerTask);

		//rTAlarmNotifyTasksUpperLimitOfPerExec
		String limitOfRTAlarmNotifyThread = (String)bctx.getBatchConfig().getProperties().get("rTAlarmNotifyTasksUpperLimitOfPerExec");
		if (limitOfRTAlarmNotifyThread == null) {
			SetErrorManager.setErrorData(bctx,"0071","21","00");
			logger.logWrite("0071");
			Ext01Library.close(bctx);
			throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
		} else {
			try {
				int iNum = Integer.parseInt(limitOfRTAlarmNotifyThread);
				if (iNum < 0) {
					logger.logWrite("0071");
					Ext01Library.close(bctx);
				}
			} catch (NumberFormatException e) {
				SetErrorManager.setErrorData(bctx,"0071","21","00");
				logger.logWrite("0071", e);
				Ext01Library.close(bctx);
				throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
			}
		}

		bctx.set("rTAlarmNotifyTasksUpperLimitOfPerExec", limitOfRTAlarmNotifyThread);

		//rTAlarmNotifyTasksUpperLimit
		String rTAlarmNotifyTasksUpperLimit = (String)bctx.getBatchConfig().getProperties().get("rTAlarmNotifyTasksUpperLimit");
		if (rTAlarmNotifyTasksUpperLimit == null) {
			SetErrorManager.setErrorData(bctx,"0071","21","00");
			logger.logWrite("0071");
			Ext01Library.close(bctx);
			throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
		} else {
			try {
				int iNum = Integer.parseInt(rTAlarmNotifyTasksUpperLimit);
				if (iNum < 0) {
					logger.logWrite("0071");
					Ext01Library.close(bctx);
				}
			} catch (NumberFormatException e) {
				SetErrorManager.setErrorData(bctx,"0071","21","00");
				logger.logWrite("0071", e);
				Ext01Library.close(bctx);
				throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
			}
		}

		bctx.set("rTAlarmNotifyTasksUpperLimit", rTAlarmNotifyTasksUpperLimit);

		//aliveMonitoringInfoXmlFile
		String aliveFile = (String)bctx.getBatchConfig().getProperties().get("aliveMonitoringInfoXmlFile");
		if (aliveFile == null) {
			SetErrorManager.setErrorData(bctx,"0071","21","00");
			logger.logWrite("0071");
			Ext01Library.close(bctx);
			throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
		}

		bctx.set("aliveMonitoringInfoXmlFile", aliveFile);

		//serviceName
		String serviceName = (String)bctx.getBatchConfig().getProperties().get("serviceName");
		if (serviceName == null) {
			SetErrorManager.setErrorData(bctx,"0071","21","00");
			logger.logWrite("0071");
			Ext01Library.close(bctx);
			throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
		}

		bctx.set("serviceName", serviceName);

		//cacheDbIndex
		String dbIndex = (String)bctx.getBatchConfig().getProperties().get("cacheDbIndex");
		if (dbIndex == null) {
			SetErrorManager.setErrorData(bctx,"0071","21","00");
			logger.logWrite("0071");
			Ext01Library.close(bctx);
			throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
		} else {
			try {
				int iNum = Integer.parseInt(dbIndex);
				if (iNum < 0) {
					logger.logWrite("0071");
					Ext01Library.close(bctx);
				}
			} catch (NumberFormatException e) {
				SetErrorManager.setErrorData(bctx,"0071","21","00");
				logger.logWrite("0071", e);
				Ext01Library.close(bctx);
				throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
			}
		}

		bctx.set("cacheDbIndex", dbIndex);

		//connectTimeout
		String conTimeout = (String)bctx.getBatchConfig().getProperties().get("connectTimeout");
		// connectTimeout, averageProcessMode and cacheDbIndexCameraReceiveData fail without
		// calling Ext01Library.close, and for these a negative value throws.
		if (conTimeout == null) {
			SetErrorManager.setErrorData(bctx,"0071","21","00");
			logger.logWrite("0071");
			throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
		} else {
			try {
				int iNum = Integer.parseInt(conTimeout);
				if (iNum < 0) {
					SetErrorManager.setErrorData(bctx,"0071","21","00");
					logger.logWrite("0071");
					throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
				}
			} catch (NumberFormatException e) {
				SetErrorManager.setErrorData(bctx,"0071","21","00");
				logger.logWrite("0071", e);
				throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
			}
		}

		bctx.set("connectTimeout", conTimeout);

		//averageProcessMode
		String avgProcMode = (String)bctx.getBatchConfig().getProperties().get("averageProcessMode");
		if (avgProcMode == null) {
			SetErrorManager.setErrorData(bctx,"0071","21","00");
			logger.logWrite("0071");
			throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
		} else {
			// Only the exact strings "0" and "1" are accepted. Anything else, including " 1", is
			// fatal.
			if( !"0".equals(avgProcMode) && !"1".equals(avgProcMode) ) {
				SetErrorManager.setErrorData(bctx,"0071","21","00");
				logger.logWrite("0071");
				throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
			}
		}

		bctx.set("averageProcessMode", avgProcMode);

		//cacheDbIndexCameraReceiveData
		String casheDbIndex = (String)bctx.getBatchConfig().getProperties().get("cacheDbIndexCameraReceiveData");
		if (casheDbIndex == null) {
			SetErrorManager.setErrorData(bctx,"0071","21","00");
			logger.logWrite("0071");
			throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
		} else {
			try {
				int iNum = Integer.parseInt(casheDbIndex);
				if (iNum < 0) {
					SetErrorManager.setErrorData(bctx,"0071","21","00");
					logger.logWrite("0071");
					throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
				}
			} catch (NumberFormatException e) {
				SetErrorManager.setErrorData(bctx,"0071","21","00");
				logger.logWrite("0071", e);
				throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
			}
		}

		bctx.set("cacheDbIndexCameraReceiveData", casheDbIndex);

		// faceMaskDetectTheNumberOfPerTask
		String numberOfFacMaskDetectPerTask = (String) bctx.getBatchConfig().getProperties()
			.get("faceMaskDetectTheNumberOfPerTask");
		// The face-mask properties return to the pattern that calls Ext01Library.close on failure.
		if (numberOfFacMaskDetectPerTask == null) {
			SetErrorManager.setErrorData(bctx, "0071", "21", "00");
			logger.logWrite("0071");
			Ext01Library.close(bctx);
			throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
		} else {
			try {
				int iNum = Integer.parseInt(numberOfFacMaskDetectPerTask);
				if (iNum < 0) {
					logger.logWrite("0071");
					Ext01Library.close(bctx);
				}
			} catch (NumberFormatException e) {
				SetErrorManager.setErrorData(bctx, "0071", "21", "00");
				logger.logWrite("0071", e);
				Ext01Library.close(bctx);
				throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
			}
		}
		bctx.set("faceMaskDetectTheNumberOfPerTask", numberOfFacMaskDetectPerTask);

		// faceMaskDetectTasksUpperLimitOfPerExec
		String limitOfFacMaskDetectThread = (String) bctx.getBatchConfig().getProperties()
			.get("faceMaskDetectTasksUpperLimitOfPerExec");
		if (limitOfFacMaskDetectThread == null) {
			SetErrorManager.setErrorData(bctx, "0071", "21", "00");
			logger.logWrite("0071");
			Ext01Library.close(bctx);
			throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
		} else {
			try {
				int iNum = Integer.parseInt(limitOfFacMaskDetectThread);
				if (iNum < 0) {
					logger.logWrite("0071");
					Ext01Library.close(bctx);
				}
			} catch (NumberFormatException e) {
				SetErrorManager.setErrorData(bctx, "0071", "21", "00");
				logger.logWrite("0071", e);
				Ext01Library.close(bctx);
				throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
			}
		}
		bctx.set("faceMaskDetectTasksUpperLimitOfPerExec", limitOfFacMaskDetectThread);

		// faceMaskDetectTasksUpperLimit
		String facMaskDetectTasksUpperLimit = (String) bctx.getBatchConfig().getProperties()
			.get("faceMaskDetectTasksUpperLimit");
		if (facMaskDetectTasksUpperLimit == null) {
			SetErrorManager.setErrorData(bctx, "0071", "21", "00");
			logger.logWrite("0071");
			Ext01Library.close(bctx);
			throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
		} else {
			try {
				int iNum = Integer.parseInt(facMaskDetectTasksUpperLimit);
				if (iNum < 0) {
					logger.logWrite("0071");
					Ext01Library.close(bctx);
				}
			} catch (NumberFormatException e) {
				SetErrorManager.setErrorData(bctx, "0071", "21", "00");
				logger.logWrite("0071", e);
				Ext01Library.close(bctx);
				throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
			}
		}
		bctx.set("faceMaskDetectTasksUpperLimit", facMaskDetectTasksUpperLimit);

		// l2ThresholdP1
		String l2Thresthold_p1 = (String) bctx.getBatchConfig().getProperties().get("l2ThresholdP1");
		// preProcessing later parses these L2 thresholds with Integer.valueOf for the verifier.
		// This check runs first, because createBatchContext is called at the top of preProcessing.
		if (l2Thresthold_p1 == null) {
			SetErrorManager.setErrorData(bctx, "0071", "21", "00");
			logger.logWrite("0071");
			Ext01Library.close(bctx);
			throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
		} else {
			try {
				int iNum = Integer.parseInt(l2Thresthold_p1);
				if (iNum < 0) {
					logger.logWrite("0071");
					Ext01Library.close(bctx);
				}
			} catch (NumberFormatException e) {
				SetErrorManager.setErrorData(bctx, "0071", "21", "00");
				logger.logWrite("0071", e);
				Ext01Library.close(bctx);
				throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
			}
		}

		bctx.set("l2ThresholdP1", l2Thresthold_p1);

		// l2ThresholdP23
		String l2Thresthold_p23 = (String) bctx.getBatchConfig().getProperties().get("l2ThresholdP23");
		if (l2Thresthold_p23 == null) {
			SetErrorManager.setErrorData(bctx, "0071", "21", "00");
			logger.logWrite("0071");
			Ext01Library.close(bctx);
			throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
		} else {
			try {
				int iNum = Integer.parseInt(l2Thresthold_p23);
				if (iNum < 0) {
					logger.logWrite("0071");
					Ext01Library.close(bctx);
				}
			} catch (NumberFormatException e) {
				SetErrorManager.setErrorData(bctx, "0071", "21", "00");
				logger.logWrite("0071", e);
				Ext01Library.close(bctx);
				throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
			}
		}

		bctx.set("l2ThresholdP23", l2Thresthold_p23);

		// l2ThresholdP99
		String l2Thresthold_p99 = (String) bctx.getBatchConfig().getProperties().get("l2ThresholdP99");
		if (l2Thresthold_p99 == null) {
			SetErrorManager.setErrorData(bctx, "0071", "21", "00");
			logger.logWrite("0071");
			Ext01Library.close(bctx);
			throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
		} else {
			try {
				int iNum = Integer.parseInt(l2Thresthold_p99);
				if (iNum < 0) {
					logger.logWrite("0071");
					Ext01Library.close(bctx);
				}
			} catch (NumberFormatException e) {
				SetErrorManager.setErrorData(bctx, "0071", "21", "00");
				logger.logWrite("0071", e);
				Ext01Library.close(bctx);
				throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
			}
		}

		bctx.set("l2ThresholdP99", l2Thresthold_p99);

		// l2ThresholdP23LwqFrom
		String l2Thresthold_p23_lwqFrom = (String) bctx.getBatchConfig().getProperties().get("l2ThresholdP23LwqFrom");
		if (l2Thresthold_p23_lwqFrom == null) {
			SetErrorManager.setErrorData(bctx, "0071", "21", "00");
			logger.logWrite("0071");
			Ext01Library.close(bctx);
			throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
		} else {
			try {
				int iNum = Integer.parseInt(l2Thresthold_p23_lwqFrom);
				if (iNum < 0) {
					logger.logWrite("0071");
					Ext01Library.close(bctx);
				}
			} catch (NumberFormatException e) {
				SetErrorManager.setErrorData(bctx, "0071", "21", "00");
				logger.logWrite("0071", e);
				Ext01Library.close(bctx);
				throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
			}
		}

		bctx.set("l2ThresholdP23LwqFrom", l2Thresthold_p23_lwqFrom);

		// l2ThresholdP23LwqTo
		String l2Thresthold_p23_lwqTo = (String) bctx.getBatchConfig().getProperties().get("l2ThresholdP23LwqTo");
		if (l2Thresthold_p23_lwqTo == null) {
			SetErrorManager.setErrorData(bctx, "0071", "21", "00");
			logger.logWrite("0071");
			Ext01Library.close(bctx);
			throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
		} else {
			try {
				int iNum = Integer.parseInt(l2Thresthold_p23_lwqTo);
				if (iNum < 0) {
					logger.logWrite("0071");
					Ext01Library.close(bctx);
				}
			} catch (NumberFormatException e) {
				SetErrorManager.setErrorData(bctx, "0071", "21", "00");
				logger.logWrite("0071", e);
				Ext01Library.close(bctx);
				throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
			}
		}

		bctx.set("l2ThresholdP23LwqTo", l2Thresthold_p23_lwqTo);

		//faceRegistExecutionNumber
		String faceRegistExecutionNumber = (String)bctx.getBatchConfig().getProperties().get("faceRegistExecutionNumber");
		// This is the batch size, and faceRegistExecutionIntervalMills below is the pause in
		// milliseconds, that registerFVandSleep reads back from the context.
		if (faceRegistExecutionNumber == null) {
			SetErrorManager.setErrorData(bctx,"0071","21","00");
			logger.logWrite("0071");
			Ext01Library.close(bctx);
			throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
		} else {
			try {
				int iNum = Integer.parseInt(faceRegistExecutionNumber);
				if (iNum < 0) {
					logger.logWrite("0071");
					Ext01Library.close(bctx);
				}
			} catch (NumberFormatException e) {
				SetErrorManager.setErrorData(bctx,"0071","21","00");
				logger.logWrite("0071", e);
				Ext01Library.close(bctx);
				throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
			}
		}

		bctx.set("faceRegistExecutionNumber", faceRegistExecutionNumber);
		//faceRegistExecutionIntervalMills
		String faceRegistExecutionIntervalMills = (String)bctx.getBatchConfig().getProperties().get("faceRegistExecutionIntervalMills");
		if (faceRegistExecutionIntervalMills == null) {
			SetErrorManager.setErrorData(bctx,"0071","21","00");
			logger.logWrite("0071");
			Ext01Library.close(bctx);
			throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
		} else {
			try {
				int iNum = Integer.parseInt(faceRegistExecutionIntervalMills);
				if (iNum < 0) {
					logger.logWrite("0071");
					Ext01Library.close(bctx);
				}
			} catch (NumberFormatException e) {
				SetErrorManager.setErrorData(bctx,"0071","21","00");
				logger.logWrite("0071", e);
				Ext01Library.close(bctx);
				throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
			}
		}

		bctx.set("faceRegistExecutionIntervalMills", faceRegistExecutionIntervalMills);

		//faceRegistTheNumberOfStartUp
		String faceRegistTheNumberOfStartUp = (String)bctx.getBatchConfig().getProperties().get("faceRegistTheNumberOfStartUp");
		// preProcessing binds this value into the EXT01064 alarm query.
		if (faceRegistTheNumberOfStartUp == null) {
			SetErrorManager.setErrorData(bctx,"0071","21","00");
			logger.logWrite("0071");
			Ext01Library.close(bctx);
			throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
		} else {
			try {
				int iNum = Integer.parseInt(faceRegistTheNumberOfStartUp);
				if (iNum < 0) {
					logger.logWrite("0071");
					Ext01Library.close(bctx);
				}
			} catch (NumberFormatException e) {
				SetErrorManager.setErrorData(bctx,"0071","21","00");
				logger.logWrite("0071", e);
				Ext01Library.close(bctx);
				throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
			}
		}

		bctx.set("faceRegistTheNumberOfStartUp", faceRegistTheNumberOfStartUp);

		//unregistDetectTheNumberOfPerTask
		String unregistDetectTheNumberOfPerTask = (String)bctx.getBatchConfig().getProperties().get("unregistDetectTheNumberOfPerTask");
		if (unregistDetectTheNumberOfPerTask == null) {
			SetErrorManager.setErrorData(bctx,"0071","21","00");
			logger.logWrite("0071");
			Ext01Library.close(bctx);
			throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
		} else {
			try {
				int iNum = Integer.parseInt(unregistDetectTheNumberOfPerTask);
				if (iNum < 0) {
					logger.logWrite("0071");
					Ext01Library.close(bctx);
				}
			} catch (NumberFormatException e) {
				SetErrorManager.setErrorData(bctx,"0071","21","00");
				logger.logWrite("0071", e);
				Ext01Library.close(bctx);
				throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
			}
		}

		bctx.set("unregistDetectTheNumberOfPerTask", unregistDetectTheNumberOfPerTask);

		//unregistDetectTasksUpperLimitOfPerExec
		String unregistDetectTasksUpperLimitOfPerExec = (String)bctx.getBatchConfig().getProperties().get("unregistDetectTasksUpperLimitOfPerExec");
		if (unregistDetectTasksUpperLimitOfPerExec == null) {
			SetErrorManager.setErrorData(bctx,"0071","21","00");
			logger.logWrite("0071");
			Ext01Library.close(bctx);
			throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
		} else {
			try {
				int iNum = Integer.parseInt(unregistDetectTasksUpperLimitOfPerExec);
				if (iNum < 0) {
					logger.logWrite("0071");
					Ext01Library.close(bctx);
				}
			} catch (NumberFormatException e) {
				SetErrorManager.setErrorData(bctx,"0071","21","00");
				logger.logWrite("0071", e);
				Ext01Library.close(bctx);
				throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
			}
		}

		bctx.set("unregistDetectTasksUpperLimitOfPerExec", unregistDetectTasksUpperLimitOfPerExec);

		//unregistDetectTasksUpperLimit
		String unregistDetectTasksUpperLimit = (String)bctx.getBatchConfig().getProperties().get("unregistDetectTasksUpperLimit");
		if (unregistDetectTasksUpperLimit == null) {
			SetErrorManager.setErrorData(bctx,"0071","21","00");
			logger.logWrite("0071");
			Ext01Library.close(bctx);
			throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
		} else {
			try {
				int iNum = Integer.parseInt(unregistDetectTasksUpperLimit);
				if (iNum < 0) {
					logger.logWrite("0071");
					Ext01Library.close(bctx);
				}
			} catch (NumberFormatException e) {
				SetErrorManager.setErrorData(bctx,"0071","21","00");
				logger.logWrite("0071", e);
				Ext01Library.close(bctx);
				throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
			}
		}

		bctx.set("unregistDetectTasksUpperLimit", unregistDetectTasksUpperLimit);

		//unregistDetectExecutionIntervalMills
		String unregistDetectExecutionIntervalMills = (String)bctx.getBatchConfig().getProperties().get("unregistDetectExecutionIntervalMills");
		if (unregistDetectExecutionIntervalMills == null) {
			SetErrorManager.setErrorData(bctx,"0071","21","00");
			logger.logWrite("0071");
			Ext01Library.close(bctx);
			throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
		} else {
			try {
				int iNum = Integer.parseInt(unregistDetectExecutionIntervalMills);
				if (iNum < 0) {
					logger.logWrite("0071");
					Ext01Library.close(bctx);
				}
			} catch (NumberFormatException e) {
				SetErrorManager.setErrorData(bctx,"0071","21","00");
				logger.logWrite("0071", e);
				Ext01Library.close(bctx);
				throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
			}
		}

		bctx.set("unregistDetectExecutionIntervalMills", unregistDetectExecutionIntervalMills);

		//fvExpireTime
		String fvExpireTime = (String)bctx.getBatchConfig().getProperties().get("fvExpireTime");
		if (fvExpireTime == null) {
			SetErrorManager.setErrorData(bctx,"0071","21","00");
			logger.logWrite("0071");
			Ext01Library.close(bctx);
			throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
		} else {
			try {
				int iNum = Integer.parseInt(fvExpireTime);
				if (iNum < 0) {
					logger.logWrite("0071");
					Ext01Library.close(bctx);
				}
			} catch (NumberFormatException e) {
				SetErrorManager.setErrorData(bctx,"0071","21","00");
				logger.logWrite("0071", e);
				Ext01Library.close(bctx);
				throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
			}
		}

		bctx.set("fvExpireTime", fvExpireTime);
	}

	/**
	 * コンポーネントを停止します。<br>
	 *
	 * @throws CanNotContinueException
	 *             停止していく過程で異常が発生した場合
	 */
	@Override
	public synchronized void shutdown() throws CanNotContinueException {
		// The verifier pool is closed first, and the finally block runs the base shutdown whether
		// or not that succeeds. A failure while closing, including a NullPointerException when
		// preProcessing never assigned pool, is rethrown as CanNotContinueException with a fixed
		// message.
		try {
			pool.close();
		} catch (JNIException e) {
			throw new CanNotContinueException("顔特徴量ライブラリ解放処理でエラーが発生しました。");
		} catch(Exception e) {
			throw new CanNotContinueException("顔特徴量ライブラリ解放処理でエラーが発生しました。");
		} finally {
			super.shutdown();
		}
	}

	/**
	 * フェースチェック登録を一定件数ごとに待機を挟んで実行
	 *
	 * @param verifyParamArray		登録パラメータ
	 * @param sizeBetweenEyes		目の間隔（px）
	 * @throws CanNotContinueException
	 */
	private void registerFVandSleep(BatchContext bctx, FaceVerifyParameter[] verifyParamArray, Integer sizeBetweenEyes) throws CanNotContinueException {
		// Example with 5 items and a batch size of 2: items 0–1 are registered, then a sleep, then
		// items 2–3, a sleep, and finally item 4 alone with no sleep after it. A batch size of 0
		// or less makes every item its own batch.
		int faceFeatureGenerateTheNumberOfPerTask = Integer.parseInt((String)bctx.get("faceRegistExecutionNumber"));
		int registration_sleep = Integer.parseInt((String)bctx.get("faceRegistExecutionIntervalMills"));
		List<FaceVerifyParameter> tmpList = new ArrayList<>();
		int index = 0;
		for (FaceVerifyParameter elm: verifyParamArray) {
			//目の間隔を設定
			elm.setSizeBetweenEyes(sizeBetweenEyes);
			tmpList.add(elm);

			// isLastElement makes the final partial batch be sent instead of left in tmpList.
			boolean isLastElement = index >= verifyParamArray.length - 1;
			//件数と配列の最後の値に達するまで登録
			if (tmpList.size() >= faceFeatureGenerateTheNumberOfPerTask
				|| isLastElement) {
				FaceVerifyParameter[] tmpArray = tmpList.toArray(new FaceVerifyParameter[0]);
				registerFV(bctx, tmpArray);
				// tmpList is cleared only after toArray has copied it into the batch array.
				tmpList.clear();
				//最後の値の場合はスリープさせない
				if (!isLastElement) {
					try {
						logger.logWrite("0056", 	"顔画像登録処理スリープ実行：スリープ時間＝" + registration_sleep + "(msec), 処理件数＝" + faceFeatureGenerateTheNumberOfPerTask + "(件)");
						// An interrupt during the pause is swallowed, and the next batch starts at
						// once.
						Thread.sleep(registration_sleep);
					} catch (InterruptedException e) {
					}
				}
			}
			index++;
		}
	}

	/**
	 * フェースチェック登録を実行
	 *
	 * @param verifyParamArray		登録パラメータ
	 * @throws CanNotContinueException
	 */
	private void registerFV(BatchContext bctx, FaceVerifyParameter[] verifyParamArray) throws CanNotContinueException  {
		try {
			logger.logWrite("0056", 	"call registerFV");
			// Registers one batch in the RT_ALARM database through the verifier borrowed in
			// preProcessing.
			verifier.registerFV("RT_ALARM", verifyParamArray);
			logger.logWrite("0056", "顔画像登録に成功しました。");
		} catch (FVOperationException e) {
			// An FVOperationException is not fatal. The alarm matching ID of each reported item is
			// logged with 0243, no error data is recorded, and the remaining batches still run.
			logger.logWrite("006D", e);
			List<ExceptionDetailedInfo> ditail = e.getDetail();
			for(ExceptionDetailedInfo di: ditail) {
				logger.logWrite("0243", di.getRtAlarmMatchingInfoID());
			}
		} catch (JNIException e) {
			// A JNIException, like any other exception below, is fatal with 006D.
			SetErrorManager.setErrorData(bctx,"006D","21","00");
			logger.logWrite("006D", e);
			throw new CanNotContinueException(e, logger.getErrorLogMessage("006D"));
		} catch (InterruptedException e) {
			// An interrupt records error data ending in 05 instead of 00 and is not rethrown, so
			// start-up goes on.
			SetErrorManager.setErrorData(bctx,"006D","21","05");
			logger.logWrite("006D", e);
		} catch(Exception e) {
			SetErrorManager.setErrorData(bctx,"006D","21","00");
			logger.logWrite("006D", e);
			throw new CanNotContinueException(e, logger.getErrorLogMessage("006D"));
		}
	}

	/**
	 * マスク顔の状態チェック
	 */
	private void checkAndSetMaskFace() {
		// For each alarm row, isMaskFace is "1" when a file named FV, then user_id zero-padded to
		// seven digits, then ".inf" exists in directoryToSaveFvFile, and "0" otherwise. For
		// example, user 42 gives FV0000042.inf. The flag is written into the row maps themselves.
		logger.logWrite("0057", "## Check mask face ...");
		String infFilePath = (String) batchConfig.getProperties().get("directoryToSaveFvFile");
		for(Map<String,String> mapRtAlarm : rtAlarmList) {
			try {
				int userID = Integer.parseInt(mapRtAlarm.get("user_id"));
				logger.logWrite("0057", "## userID=" + userID);
				String fileName = "FV" + String.format("%07d", userID) + ".inf";
				// The directory and file name are joined with "/". A user_id above 9999999 simply
				// gives more than seven digits.
				fileName = infFilePath + "/" + fileName;
				logger.logWrite("0057", "## infFilePath=" + fileName);
				String isMask = "0";
				File file = new File(fileName);
				if (file.exists()) {
					isMask = "1";
				}
				// Both branches leave the same value in the row and differ only in the log text.
				if (mapRtAlarm.containsKey("isMaskFace")) {
					mapRtAlarm.replace("isMaskFace", isMask);
					logger.logWrite("0057", "## mapRtAlarm.replace(\"isMaskFace\"," + isMask + ")");
				}
				else {
					mapRtAlarm.put("isMaskFace", isMask);
					logger.logWrite("0057", "## mapRtAlarm.put(\"isMaskFace\"," + isMask + ")");
				}
			}
			catch(Exception ex) {
				// Any error for a row, such as a non-numeric user_id, sets "0" instead of stopping
				// the loop.
				logger.logWrite("0057", "## Error:" + ex);
				String isMask = "0";
				if (mapRtAlarm.containsKey("isMaskFace")) {
					mapRtAlarm.replace("isMaskFace", isMask);
				}
				else {
					mapRtAlarm.put("isMaskFace", isMask);
				}
			}
		}
	}

	/**
	 * 低品質顔の状態チェック
	 */
	private void checkAndSetLwqFace() {
		// Same steps as the mask check, but with the ".lwq" extension and the flag isLwqFace: user
		// 42 gives FV0000042.lwq. Errors likewise set "0".
		logger.logWrite("0057", "## Check low quality face ...");
		String infFilePath = (String) batchConfig.getProperties().get("directoryToSaveFvFile");
		for(Map<String,String> mapRtAlarm : rtAlarmList) {
			try {
				int userID = Integer.parseInt(mapRtAlarm.get("user_id"));
				logger.logWrite("0057", "## userID=" + userID);
				String fileName = "FV" + String.format("%07d", userID) + ".lwq";
				fileName = infFilePath + "/" + fileName;
				logger.logWrite("0057", "## infFilePath=" + fileName);
				String isLwqFace = "0";
				File file = new File(fileName);
				if (file.exists()) {
					isLwqFace = "1";
				}
				if (mapRtAlarm.containsKey("isLwqFace")) {
					mapRtAlarm.replace("isLwqFace", isLwqFace);
					logger.logWrite("0057", "## mapRtAlarm.replace(\"isLwqFace\"," + isLwqFace + ")");
				}
				else {
					mapRtAlarm.put("isLwqFace", isLwqFace);
					logger.logWrite("0057", "## mapRtAlarm.put(\"isLwqFace\"," + isLwqFace + ")");
				}
			}
			catch(Exception ex) {
				logger.logWrite("0057", "## Error:" + ex);
				String isLwqFace = "0";
				if (mapRtAlarm.containsKey("isLwqFace")) {
					mapRtAlarm.replace("isLwqFace", isLwqFace);
				}
				else {
					mapRtAlarm.put("isLwqFace", isLwqFace);
				}
			}
		}
	}

	/**
	 * 前処理済みファイル作成・削除
	 *
	 * @param createflag true:ファイル作成、false:ファイル削除
	 * @return 処理結果 true:処理成功、false:処理失敗
	 */
	private boolean writeStartedFile(boolean createflag) {
		// The EXT01Started.txt marker holds the UTC time it was written. preProcessing deletes it
		// first and writes it only at the end of a successful run. Creating it overwrites any
		// existing file, and IOException or SecurityException are logged as 0058 instead of being
		// thrown.
		boolean ret = false;
		//ファイル設定
		File file = new File("C:\\ASF900\\FvCheck\\EXT01Started.txt");
		//ファイル作成
		if (createflag) {
			try(FileWriter fwriter = new FileWriter(file)) {
				fwriter.write(getCurrentUtcTimeString());
				fwriter.close();
				ret = true;
			} catch(IOException e) {
				//前処理済みファイルの処理に失敗しました。元例外を設定。
				logger.logWrite("0058", e);
			}
		}
		//ファイル削除
		else {
			try {
				// A missing file is not deleted, and the method returns false. It also returns
				// false when delete fails.
				if(file.exists()) {
					if(file.delete()) {
						ret = true;
					}
				}
			} catch (SecurityException e) {
				logger.logWrite("0058", e);
			}
		}
		return ret;
	}

	/**
	 * UTCの時刻文字を取得する
	 *
	 * @return 時刻時刻UTC
	 */
	private String getCurrentUtcTimeString() {
		//現在日時からGregorianCalendarのインスタンスを生成
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(TIME_ZONE_UTC));
		//時刻をStringに変換
		DateFormat df = new SimpleDateFormat(NOW_TIME_FORMAT);
		// The formatter is given the calendar's UTC zone, so the text is UTC rather than local
		// time, with millisecond precision. A new SimpleDateFormat is made on each call, so no
		// formatter instance is shared between threads.
		df.setTimeZone(cal.getTimeZone());

		return df.format(cal.getTime());
	}

	/**
	 * 前処理完了待ちファイル作成・削除
	 *
	 * @param createflag true:ファイル作成、false:ファイル削除
	 * @return 処理結果 true:処理成功、false:処理失敗
	 */
	private boolean writeStartingFile(boolean createflag) {
		// Same behaviour as writeStartedFile, for the EXT01Starting.txt marker. That file exists
		// while preProcessing runs and stays behind if preProcessing fails.
		boolean ret = false;
		//ファイル設定
		File file = new File("C:\\ASF900\\FvCheck\\EXT01Starting.txt");
		//ファイル作成
		if (createflag) {
			try(FileWriter fwriter = new FileWriter(file)) {
				fwriter.write(getCurrentUtcTimeString());
				fwriter.close();
				ret = true;
			} catch(IOException e) {
				//前処理完了待ちファイルの処理に失敗しました。 元例外を設定。
				logger.logWrite("0058", e);
			}
		}
		//ファイル削除
		else {
			try {
				if(file.exists()) {
					if(file.delete()) {
						ret = true;
					}
				}
			} catch (SecurityException e) {
				logger.logWrite("0058", e);
			}
		}
		return ret;
	}
}
