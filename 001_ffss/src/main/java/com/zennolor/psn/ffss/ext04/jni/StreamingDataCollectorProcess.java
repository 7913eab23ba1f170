/*
 * Wraps one native collector process, identified by the MVPFID from its INI file, and stores the
 * results it delivers. start passes the INI file's directory and name to native code, and stop
 * falls back to kill when stopping fails. The first failure from these calls, or one set through
 * setThrowable, is kept in a shared field that makes isAlive report false. register writes a batch
 * of StreamingData to Redis and, depending on a context setting, to the database, but only until
 * one day after the expiration date.
 */
package com.zennolor.psn.ffss.ext04.jni;

import com.zennolor.psn.common.ffss.core.BatchContext;
import com.zennolor.psn.common.ffss.util.JNIException;
import com.zennolor.psn.ffss.db.ConnectionPoolManager;
import com.zennolor.psn.ffss.db.DBAccessor;
import com.zennolor.psn.ffss.db.DBConnection;
import com.zennolor.psn.ffss.db.SQLParameter;
import com.zennolor.psn.ffss.db.SQLParameterPublisher;
import com.zennolor.psn.ffss.ext04.core.Ext04ContextKey;
import com.zennolor.psn.ffss.ext04.core.Ext04RedisManager;
import com.zennolor.psn.ffss.ext04.ini.INIFile;
import com.zennolor.psn.ffss.logger.ThrowableLogger;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * コアライブラリ通信部品用ラッパークラスです。
 * 
 */
class StreamingDataCollectorProcess {

	/** INIファイル */
	private INIFile inifile;
	
	/** DB接続マネージャ */
	private ConnectionPoolManager manager;

	/** 登録用SQLパラメータ */
	private SQLParameter sqlParam;

	/** MVPF-ID */
	private String mvpfID;

	/** 登録メモリIDの最大値 */
	private String memIDMax;
	
	/** 処理実行結果 */
	private Throwable ex;
	
	/** 追跡数確認用SQL */
	private SQLParameter sqlDEBUG;

	/** 消去日時 */
	private Date expirationDate;
	
	/** ロガー */
	private ThrowableLogger logger;

	/** バッチコンテキスト */
	private BatchContext bctx;

	static {
		// Runs once when the class is initialised; System.loadLibrary throws UnsatisfiedLinkError
		// if the library cannot be found, and the native methods below cannot run without it.
		System.loadLibrary("StreamingDataCollector");
	}

	/**
	 * コンストラクタです。
	 * @param inifile INIファイル
	 * @param manager DB接続マネージャ
	 * @param publisher SQLパラメータオブジェクトパブリッシャ
	 * @param logger ロガー
	 * @param bctx バッチコンテキスト
	 */
	StreamingDataCollectorProcess(INIFile inifile, ConnectionPoolManager manager, SQLParameterPublisher publisher, ThrowableLogger logger, BatchContext bctx) {

		this.inifile = inifile;

		this.manager = manager;

		// Published once and reused on every call; registerDB clears it before and after each
		// batch.
		this.sqlParam = publisher.publish("EXT04002");

		// Both values come from the Setting and Memory sections; if either section is missing,
		// getParameterValue throws NullPointerException.
		this.mvpfID = inifile.getParameterValue("Setting", "MVPFID");

		this.memIDMax = inifile.getParameterValue("Memory", "ImageBufferNum");

		// Count query that registerDB runs before each insert to detect a record that is already
		// stored.
		this.sqlDEBUG = publisher.publish("EXT04036");

		this.logger = logger;
		
		this.bctx = bctx;


	}

	/**
	 * 処理を開始します。
	 * 
	 * @param expirationDate 消去日時
	 * @param streamingDataCollectorProcessIntervalMills 処理間隔(ミリ秒)
	 * @throws JNIException JNIライブラリエラー
	 */
	void start(Date expirationDate, String streamingDataCollectorProcessIntervalMills) throws JNIException {
		try {
			// Stored before the native call, so it is set even when start fails.
			this.expirationDate = expirationDate;
			// The native side gets directory and file name separately: /opt/conf/cam.ini gives
			// /opt/conf and cam.ini.
			start(mvpfID, inifile.getPath().getParent().toString(), inifile.getPath().getFileName().toString(), memIDMax, streamingDataCollectorProcessIntervalMills);
		} catch (JNIException e) {
			logger.logWrite("0092", new StringBuilder().append("JNIException<").append(e.getMessage()).append(">").toString());
			/** 処理実行結果を格納する */
			ex = e;
			// The error is recorded before stop runs, so a later stop failure does not replace it;
			// it is then rethrown to the caller.
			stop();
			throw e;
		}
	}

	/**
	 * 処理を終了します。
	 */
	void stop() {
		try {
			logger.logWrite("0092", new StringBuilder().append("mvpfID<").append(mvpfID).append(">").toString());
			stop(mvpfID);
		} catch (JNIException e) {
			/** 処理実行結果を格納する */
			if (ex == null) {
				// Only the first failure is kept, so an earlier start error stays visible.
				ex = e;
			}
			// Killを実行する
			kill();
			// kill records its own error only if none is stored yet and never throws, so stop
			// always returns normally.
			return;
		}
	}

	/**
	 * 処理を強制終了します。
	 */
	void kill() {
		try {
			logger.logWrite("0092", new StringBuilder().append("StreamingDataCollectorProcess::kill mvpfID<").append(mvpfID).append(">").toString());
			kill(mvpfID);
		} catch (JNIException e) {
			/** 処理実行結果を格納する */
			if (ex == null) {
				ex = e;
			}
			return;
		}
	}

	/**
	 * プロセスが稼働しているかを確認します。
	 *
	 * @return 判定結果
	 * @throws JNIException JNIライブラリエラー
	 */
	boolean isAlive() throws JNIException {
		// Once a failure is stored, the process counts as dead without asking native code, until
		// setThrowable replaces it with null.
		if (ex != null) {
			logger.logWrite("0092", "StreamingDataCollectorProcess::isAlive falae");
			return false;
		}
		return isAlive(mvpfID);
	}

	/**
	 * 消去日時を取得します。
	 * 
	 * @return 消去日
	 */
	Date getExpirationDate() {
		return expirationDate;
	}

	static native void initialize();

	static native void shutdown();

	private native void start(String mvpfID, String directory, String fileName, String memIDMax, String streamingDataCollectorProcessIntervalMills) throws JNIException;

	private native void stop(String mvpfID) throws JNIException;

	private native void kill(String mvpfID) throws JNIException;

	private native boolean isAlive(String mvpfID) throws JNIException;

	/**
	 * 例外オブジェクトを設定する
	 * @param e
	 */
	public void setThrowable(Throwable e) {
		// Passing null clears the stored failure, so isAlive queries native code again.
		this.ex = e;

		return;
	}

	/**
	 * 例外オブジェクトを返す
	 * @return 例外オブジェクト
	 */
	public Throwable getThrowable() {
		return this.ex;
	}

	/**
	 * 解析した結果をデータベースとRedisに登録します。
	 * 
	 * @param datas
	 *            解析結果
	 */
	public void register(List<StreamingData> datas) {


		Date date = new Date();

		Calendar cal1 = Calendar.getInstance();

		// The cutoff is one day after the expiration date: with expiration at midnight of day D,
		// results are stored until midnight of D+1. Without an expiration date the cutoff is now
		// plus one day, so the check below always passes.
		if (expirationDate != null) {
			cal1.setTime(expirationDate);
			cal1.add(Calendar.DATE, 1);
		} else {
			cal1.setTime(date);
			cal1.add(Calendar.DATE, 1);
		}

		if (date.compareTo(cal1.getTime()) < 0) {

			// Redisへの格納(常時)
			registerRedis(datas);

			// DBへの格納は、タスク環境設定のcamera_receive_save_tmp_receive_infoが既定値以外の場合
			if (!bctx.get("key_camera_receive_save_tmp_receive_infoe").equals(
					Ext04ContextKey.DEFAULT_SAVE_TMP_RECEIVE_INFO)) {

				// Runs even if the Redis step failed, because registerRedis logs its exceptions
				// and does not rethrow them.
				registerDB(datas);
			}
		}

	}

	/**
	 * 解析した結果をRedisに登録します。
	 * 
	 * @param datas
	 *            解析結果
	 */

	private void registerRedis(List<StreamingData> datas) {

		// try-with-resources closes the manager even when setData fails; any exception, including
		// one from closing, is logged under 024D and swallowed.
		try (Ext04RedisManager redis = new Ext04RedisManager(bctx);) {

			// counter gives each record its 1-based position in this batch; registerDB numbers the
			// same list the same way.
			short counter = 1;
			for (StreamingData sData : datas) {
				redis.setData(sData, inifile.getCameraInfoMap(), counter);
				counter++;
			}
		} catch (Exception e) {
			logger.logWrite("024D", e);
		}

	}

	/**
	 * 解析した結果をデータベースに登録します。
	 * 
	 * @param datas
	 *            解析結果
	 */
	private void registerDB(List<StreamingData> datas) {

		// con stays null until the window check passes, which the finally block checks before
		// closing.
		DBConnection con = null;
		
		// Holds the last record added to the batch, so its fields can be logged if the SQL fails.
		StreamingData dataTest = null;

		try {
			Date date = new Date();

			Calendar cal1 = Calendar.getInstance();

			if (expirationDate != null) {
				cal1.setTime(expirationDate);
				cal1.add(Calendar.DATE, 1);
			} else {
				cal1.setTime(date);
				cal1.add(Calendar.DATE, 1);
			}

			// The window is checked again against a fresh current time.
			if (date.compareTo(cal1.getTime()) < 0) {

				/** データベースコネクションを取得する */
				con = new DBConnection();
				con.setConnection(manager);
	
				/** DB接続をコントローラに設定する */
				DBAccessor accessor = new DBAccessor(con);
	
				// Becomes 1 once any record needs inserting; if it stays 0, nothing is executed or
				// committed.
				int flg = 0;
				
				// Cleared first so no value lists remain from an earlier call.
				sqlParam.clear();
	
				short counter = 1;
	
				for (StreamingData data : datas) {
	
					sqlDEBUG.clear();
					// mvpfID must be numeric; a NumberFormatException from this parse is not
					// caught here.
					sqlDEBUG.setLong(new Long(mvpfID));
					sqlDEBUG.setTimestamp(data.shotDatetToTimestamp());
					sqlDEBUG.setShort(counter);
					sqlDEBUG.setShort(data.getAreaID());
					sqlDEBUG.setShort(data.getAreaID());
					sqlDEBUG.addValueList();
	
					//クエリ実行
					List<Map<String, String>> resValList = null;
	
					// One count query runs per record, so a list of n records costs n queries plus
					// at most one batch.
					resValList = accessor.executeQuery(sqlDEBUG);
	
					// Expects one count row; a count above zero means the record exists, so it is
					// skipped and the counter still advances to keep positions aligned with Redis.
					int intRet = (Integer.parseInt(resValList.get(0).get("cnt")));
					
					if (intRet > 0) {
						counter++;
						continue;
					} else {
						flg = 1;
					}
					
					dataTest = data;
					
					// From here on, one value list is built for each new record; skipped records
					// add none.
					sqlParam.setLong(new Long(mvpfID));
	
					sqlParam.setString("9000");
	
					// 撮影日時(撮影開始日時)
					sqlParam.setTimestamp(data.shotDatetToTimestamp());
	
					// Same position as the Redis entry for this record.
					sqlParam.setShort(counter);
	
					sqlParam.setShort(data.getAreaID());
	
					sqlParam.setTimestamp(data.trackingStartDateToTimestamp());
	
					sqlParam.setString(data.toBsFaceFrameInfo());
	
					sqlParam.setString(data.toBsSendPremise());
	
					sqlParam.setShort(data.getAreaID());
	
					sqlParam.setString(data.getThumbnailFilePathStr());
					
					// 無効フラグ：０
					sqlParam.setString("0");
					
					// DB登録時間
					sqlParam.setString("0");
					
					// カメラ受信時間
					sqlParam.setLong(0L);
		
					// 事前処理時間:０
					sqlParam.setLong(0L);
		
					// 補正フラグ：０
					sqlParam.setString("0");
		
					// Chase_Time
					sqlParam.setInteger(data.getTrackingCount());          
		
					// Closes this record's value list, which joins the batch executed after the
					// loop.
					sqlParam.addValueList();
					
					counter++;
	
				}
				
				if(flg == 1) {
					
					// All new rows go in one batch and one commit, so a failure rolls all of them
					// back together.
					accessor.executeBatch(sqlParam);
	
					/** データベースコネクションをコミットする */
					con.commit();
				}
			}
		} catch (SQLException e) {
			
			// 登録情報をログに出力
			if (dataTest != null) {
				logger.logWrite("0092", new StringBuilder()
						.append("camera_id:").append(mvpfID)
						.append(" send_time:").append(dataTest.shotDatetToTimestamp())
						.append(" content_number:").append(dataTest.isTrackingCompletion())
						.append(" human_count_id:").append(dataTest.getHumanCountID())
						.append(" start_time:").append(dataTest.trackingStartDateToTimestamp())
						.append(" bs_face_frame_info:").append(dataTest.toBsFaceFrameInfo())
						.append(" bs_send_premise:").append(dataTest.toBsSendPremise())
						.append(" area_id:").append(dataTest.getAreaID())
						.append(" thumbnail_file_path:").append(dataTest.getThumbnailFilePathStr())
						.append(" chasetime:").append(dataTest.getTrackingCount())
						.toString());
			}
			
			logger.logWrite("0092", new StringBuilder().append("SQLException<").append(e.getMessage()).append(">").toString());
			
			try {
				/** データベースコネクションをロールバックする */
				con.rollback();
			} catch (SQLException e1) {
				// A failed rollback ends the method quietly; the finally block still clears the
				// parameters and closes the connection.
				return;
			}

		} finally {
			// Cleared in every case, so no partial value lists are left for the next call.
			sqlParam.clear();

			/**
			 * オブジェクトをクローズする
			 */
			if (con != null) {
				con.close();
			}
		}

		return;
	}

}
