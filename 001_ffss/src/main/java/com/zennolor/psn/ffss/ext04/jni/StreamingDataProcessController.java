/*
 * Starts, watches, restarts and stops two kinds of child process per camera: a
 * StreamingDataReceiverProcess and a StreamingDataCollectorProcess, both keyed by the MVPFID read
 * from each INI file's Setting section. The call order is start, then poll in a loop. Dead pairs
 * reported by poll go to stopReceiverProsesses and then to restart, and shutdown comes last. start
 * calls StreamingDataCollectorProcess.initialize and shutdown calls its static shutdown.
 * stopReceiverProsesses and shutdown both finish in translationReceiverProsesses, which waits a
 * bounded time while the stopped receiver PIDs still run. getCameraIdList works out a camera limit
 * from license keys in the database, matched against local network hardware addresses, and then
 * reads that many camera IDs.
 */
package com.zennolor.psn.ffss.ext04.jni;

import com.zennolor.psn.common.ffss.core.BatchContext;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.common.ffss.util.JNIException;
import com.zennolor.psn.ffss.db.ConnectionPoolManager;
import com.zennolor.psn.ffss.db.DBAccessor;
import com.zennolor.psn.ffss.db.DBConnection;
import com.zennolor.psn.ffss.db.SQLParameter;
import com.zennolor.psn.ffss.db.SQLParameterPublisher;
import com.zennolor.psn.ffss.ext04.ini.INIFile;
import com.zennolor.psn.ffss.logger.ThrowableLogger;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *
 * 概要:顔画像のストリームデータの受信/スタイリングを行う子プロセスを管理する
 *
 */
public class StreamingDataProcessController {

	/**
	 * Both come from the BatchContext given to the constructor and are handed to every receiver
	 * and collector wrapper built here.
	 */
	private ThrowableLogger logger;
	private BatchContext bctx;

	/** 子プロセスを起動するコマンドファイルのパス */
	private Path commandFilePath;
	/** 子プロセスの起動で使用する作業フォルダのパス */
	private Path commandFolderPath;
	/** MPRから読み込むパラメータを保持するINIFileのリスト*/
	private List<INIFile> iniFiles;
	/** 起動したStreamingDataReceiverProcess(キー:mvpfID) */
	private Map<String, StreamingDataReceiverProcess> receiverProsesses;
	/** 起動したStreamingDataCollectorProcess(キー:mvpfID) */
	private Map<String, StreamingDataCollectorProcess> collectorProcesses;
	/** DBのコネクションプール */
	private ConnectionPoolManager manager;
	/** DBのSQL発行用のパブリッシャー */
	private SQLParameterPublisher publisher;
	/**
	 * Parsed once in the constructor and passed to every StreamingDataReceiverProcess.start call,
	 * in start and in restart alike.
	 */
	private Integer mvpfWaitMills;
	/**
	 * Kept as the raw string and passed unchanged to every collector start; the constructor does
	 * not check it.
	 */
	private String streamingDataCollectorProcessIntervalMills;
	/**
	 * Assigned by start and read by position, in parallel with a camera ID list. restart reads it
	 * as well, so start must run before restart.
	 */
	private List<String> expirationDateList;

	/**
	 * False while start is running and true once it finishes. An empty camera list makes start
	 * return early, which leaves the flag unchanged.
	 */
	private boolean kidoFlg = false;

	/**
	 * Both constants are map keys in the rows that poll returns, and each maps to a dead MVPFID.
	 * stopReceiverProsesses and restart read the same keys to decide which half of a pair to act
	 * on.
	 */
	public static final String KEY_FACIAL_DEAD_RECEIVER = "key_facial_dead_Receiver";
	public static final String KEY_FACIAL_DEAD_COLLECTOR = "key_facial_dead_Collector";

	/**
	 *
	 * 概要:コンストラクタ
	 *
	 * @param commandFilePath 子プロセスを起動するコマンドファイルのパス
	 * @param commandFolderPath 子プロセスを起動時に使用する作業フォルダのパス
	 * @param iniFiles MPRから読み込むパラメータを定義したINIFileのリスト
	 * @param manager DBのコネクションプール
	 * @param publisher DBのSQL発行用のパブリッシャー
	 * @param streamingDataCollectorProcessIntervalMills StreamingDataCollectorProcessの処理間隔(ミリ秒)
	 */
	public StreamingDataProcessController(Path commandFilePath, Path commandFolderPath, List<INIFile> iniFiles,
			ConnectionPoolManager manager, SQLParameterPublisher publisher,
			String mvpfWaitMills, String streamingDataCollectorProcessIntervalMills, BatchContext bctx) {
		// Every argument check runs only when bctx is present, and the logger is taken from bctx
		// before any check. A missing bctx or any failed check throws IllegalArgumentException, so
		// a built instance always has both paths, a non-empty INI list, a pool, a publisher and a
		// wait value.
		if (bctx != null) {
			this.logger = bctx.getLogger();
			this.bctx = bctx;
			if (commandFilePath == null) {
				throw new IllegalArgumentException("commandFilePath is null.");
			}
			if (!Files.exists(commandFilePath)) {
				throw new IllegalArgumentException("commandFilePath not found.");
			}
			if (Files.isDirectory(commandFilePath)) {
				throw new IllegalArgumentException("commandFilePath is not file.");
			}
			if (commandFolderPath == null) {
				throw new IllegalArgumentException("commandFolderPath is null.");
			}
			if (!Files.exists(commandFolderPath)) {
				throw new IllegalArgumentException("commandFolderPath not found.");
			}
			if (!Files.isDirectory(commandFolderPath)) {
				throw new IllegalArgumentException("commandFolderPath is not file.");
			}
			if (iniFiles == null) {
				throw new IllegalArgumentException("INIFile List is null.");
			}
			if (iniFiles.isEmpty()) {
				throw new IllegalArgumentException("INIFile List is empty.");
			}
			if (manager == null) {
				throw new IllegalArgumentException("manager is null.");
			}
			if (publisher == null) {
				throw new IllegalArgumentException("publisher is null.");
			}
			if (mvpfWaitMills == null) {
				throw new IllegalArgumentException("mvpfWaitMills is null.");
			}
			this.commandFilePath = commandFilePath;
			this.commandFolderPath = commandFolderPath;
			this.iniFiles = iniFiles;
			this.receiverProsesses = new HashMap<String, StreamingDataReceiverProcess>();
			this.collectorProcesses = new HashMap<String, StreamingDataCollectorProcess>();
			this.manager = manager;
			this.publisher = publisher;
			// A non-numeric string makes Integer.parseInt throw NumberFormatException from the
			// constructor.
			this.mvpfWaitMills = Integer.parseInt(mvpfWaitMills);
			this.streamingDataCollectorProcessIntervalMills = streamingDataCollectorProcessIntervalMills;
		} else {
			throw new IllegalArgumentException("bctx is null.");
		}
	}

	/**
	 *
	 * 概要:ストリームデータの受信/スタイリングを行う子プロセスの起動を行う
	 *
	 * @throws ProcessException
	 * @throws UnknownProcessIDException
	 * @throws JNIException
	 */
	public void start(List<String> cameraIdList , List<String> expirationDateList) throws ProcessException, UnknownProcessIDException, JNIException {
		// The list is stored before the empty check, so restart still sees it even when no camera
		// is started.
		this.expirationDateList = expirationDateList;
		if(cameraIdList.size() == 0){
			return;
		}
		// Records the PID of each MVPFID started during this call. The first check in the loop
		// uses it to skip INI files already handled.
		Map <String , String> processInfo = new HashMap<String , String>();
		boolean loopFlg = true;
		int collectorflg = 0;
		List <String> mvpfIDList = new ArrayList<String>();
		// Static collector setup has to run before any collector is built; shutdown later undoes
		// it with the static StreamingDataCollectorProcess.shutdown.
		StreamingDataCollectorProcess.initialize();
		kidoFlg = false;
		// The constructor rejects an empty INI list, so the second inner loop always sets loopFlg
		// to false and the while body runs exactly once.
		while(loopFlg){
			for(INIFile inifile : iniFiles){
				//起動済みのMVPFID、またはキャプチャ対象外のカメラは処理しない
				if(processInfo.size() != 0 && processInfo.get(inifile.getParameterValue("Setting", "MVPFID")) != null){
					continue;
				}

				if(!cameraIdList.contains(inifile.getParameterValue("Setting", "MVPFID"))){
					continue;
				}

				//iniファイルを読み込みMVPFIDを取得する
				String mvpfId = null;
				StreamingDataCollectorProcess collectorProcess = null;
				try{
					Date expirationDate = null;
					// An empty date list means no expiry check, and expirationDate stays null for
					// the collector. Otherwise the date is chosen by the camera's position in
					// cameraIdList.
					if(expirationDateList.size() != 0){
						Date date = new Date();
						String dateStr = expirationDateList.get(cameraIdList.indexOf(inifile.getParameterValue("Setting", "MVPFID"))).replaceAll("-", "/");
						// Dashes become slashes and the text is parsed with the default-locale
						// date format. A parse failure throws, and the outer catch logs it and
						// skips this camera.
						expirationDate = DateFormat.getDateInstance().parse(dateStr);
						Calendar cal1 = Calendar.getInstance();
						cal1.setTime(expirationDate);
						// One day is added so the expiry day itself still counts. A date that
						// parses to midnight of day D is skipped only when now is later than
						// midnight of day D+1.
						cal1.add(Calendar.DATE, 1);
						if(date.compareTo(cal1.getTime()) > 0) {
							continue;
						}
					}

					//StreamingDataReceiverProcessを生成し、イニシャライズする
					StreamingDataReceiverProcess receiverProsess = new StreamingDataReceiverProcess(commandFilePath, commandFolderPath, inifile, logger , bctx);
					if(mvpfIDList != null && mvpfIDList.size() != 0){
						mvpfIDList.clear();
					}
					//MVPFのオープン処理を実行する
					String strPid = receiverProsess.start(this.mvpfWaitMills);
					//MVPFIDを保持する
					mvpfId = inifile.getParameterValue("Setting", "MVPFID");
					// mvpfId is taken after receiverProsess.start has run, so if start throws, the
					// catch below logs a null mvpfId.
					mvpfIDList.add(mvpfId);
					// Only a start result that passes this test is registered in
					// receiverProsesses, and only then is a collector built for it.
					if (strPid != null && strPid != "-1") {
						//Mapオブジェクトに追加する
						this.receiverProsesses.put(mvpfId, receiverProsess);
						//StreamingDataCollectorProcessを生成し、イニシャライズする
						collectorProcess = new StreamingDataCollectorProcess(inifile, manager, publisher,logger , bctx);
						collectorflg = 0;
						try {
							collectorProcess.start(expirationDate ,this.streamingDataCollectorProcessIntervalMills);
						} catch (JNIException e) {
							// If the collector fails to start, it is still registered below, but
							// the flag keeps this MVPFID out of processInfo.
							collectorflg = 1;
						}
						//Mapオブジェクトに追加する
						collectorProcesses.put(mvpfId, collectorProcess);
						logger.logWrite("0092", "strPid:" + strPid +" mvpfId:" + mvpfId );
					}
					// collectorflg is reset before each collector start, so its value here
					// reflects only the current camera's collector.
					if (strPid != "-1" && collectorflg == 0) {
						logger.logWrite("0092", "strPid:" + strPid +" mvpfId:" + mvpfId );
						processInfo.put(mvpfId, strPid);
					}
				} catch (Exception e) {
					// Any failure for one camera, such as a date parse or a receiver start error,
					// is logged, and the loop goes on to the next INI file.
					logger.logWrite("0092", "e:" + e );
				}
			}
			for(INIFile inifile : iniFiles){
				// Set to false on every iteration; the logging is the only other work done here.
				loopFlg = false;
				String mvpfId = inifile.getParameterValue("Setting", "MVPFID");
				logger.logWrite("0092", "loopFlg:" + loopFlg +" mvpfId:" + mvpfId );
			}
		}

		// Reached only after the single pass ends, so other code can use getKidoFlg to tell that
		// start has completed.
		kidoFlg = true;
    }



	/**
	 *
	 * 概要:StreamingDataReceiverProcess,StreamingDataCollectorProcessの生存確認
	 *
	 */
	public List<Map<String, String>> poll() {
		//異常終了したMVPFIDを保持するリスト
		List<Map<String, String>> deadList = new ArrayList<Map<String, String>>();
		//MPRを受信するプロセスのキー値
		String mvpfID;
		Map <String, String> deadMap;
		//StreamingDataReceiverProcessのMapオブジェクトループ
		Iterator<Map.Entry<String, StreamingDataReceiverProcess>> ite
		= this.receiverProsesses.entrySet().iterator();
		// Only MVPFIDs registered as receivers are checked. A collector with no receiver entry is
		// never polled here.
		while (ite.hasNext()) {
			// One map per MVPFID. A dead receiver and a dead collector for the same ID share this
			// map, so the result has one row per ID.
			deadMap = new HashMap<String,String>();
			Map.Entry<String, StreamingDataReceiverProcess> ent = ite.next();

			//MVPFIDを保持する
			mvpfID = ent.getKey();

			//プロセス生存監視
			//MVPFプロセス生存監視結果
			boolean isReceiverProcessAlive = false;
			try {
				// Both an abend exception and a false return mark the receiver dead.
				isReceiverProcessAlive = ent.getValue().isAlive();
			} catch (ProcessAbendException e) {
				//MVPFプロセスが異常終了した場合
				isReceiverProcessAlive = false;
				logger.logWrite("0092", "isReceiverProcessAlive:" + isReceiverProcessAlive +" e:" + e.toString());
			}

			//プロセスが死んでいる場合の処理
			if (!isReceiverProcessAlive) {
				logger.logWrite("0092", "deadList add isReceiverProcessAlive:" + isReceiverProcessAlive +" mvpfID:" + mvpfID );
				deadMap.put(KEY_FACIAL_DEAD_RECEIVER, mvpfID);
				deadList.add(deadMap);
			}

			//StreamDataCollectorProcess生存監視結果
			boolean collectorProcessAlive = false;
			try {
				logger.logWrite("0092", "mvpfID:" + mvpfID);
				// No registered collector, or a JNIException from isAlive, counts as a dead
				// collector.
				StreamingDataCollectorProcess w_collectorProcesses = collectorProcesses.get(mvpfID);
				if (w_collectorProcesses != null) {
					collectorProcessAlive = w_collectorProcesses.isAlive();
					logger.logWrite("0092", "collectorProcessAlive:" + collectorProcessAlive );
				} else {
					collectorProcessAlive = false;
					logger.logWrite("0092", "collectorProcessAlive:" + collectorProcessAlive );
				}
			} catch (JNIException e) {
				//JNI例外発生時
				collectorProcessAlive = false;
				logger.logWrite("0092", "collectorProcessAlive:" + collectorProcessAlive +" e:" + e.toString());
			}
			if (!collectorProcessAlive) {
				logger.logWrite("0092", "deadList add isReceiverProcessAlive:" + isReceiverProcessAlive +" mvpfID:" + mvpfID );
				deadMap.put(KEY_FACIAL_DEAD_COLLECTOR, mvpfID);
				//同一MVPFIDの行を重複して追加しない
				if (!deadList.contains(deadMap)) {
					deadList.add(deadMap);
				}
			}

		} //StreamingDataReceiverProcessのMapオブジェクトループ完了
		//要再起動プロダクトコード
		return deadList;
	}

	/**
	 *
	 * 概要:ストリームデータの受信/スタイリングを行う子プロセスの終了を行う
	 *
	 * @throws ProcessException
	 * @throws JNIException
	 */
	public void stop(List<String> mvpfIDList) throws ProcessException, JNIException {
		// Each ID is expected in both maps. A missing entry gives null from get, and the stop call
		// then throws NullPointerException.
		for(String mvpfID : mvpfIDList) {
			//StreamingDataReceiverProcessの終了を行う
			this.receiverProsesses.get(mvpfID).stop();
			this.receiverProsesses.remove(mvpfID);
			//StreamingDataCollectorProcessの終了を行う
			this.collectorProcesses.get(mvpfID).stop();
			this.collectorProcesses.remove(mvpfID);
		}
	}


	/**
	 *
	 * 概要:MVPFの異常終了によるStreamingDataReceiverProcessの終了
	 *
	 * @param mvpfIDList 要再起動対象MVPFIDList
	 * @throws ProcessException
	 */
	public void stopReceiverProsesses(List<Map<String, String>> mvpfIDList) throws ProcessException {
		// Collects the PID of each receiver stopped here. translationReceiverProsesses pairs PIDs
		// with IDs by position.
		List <String> pidList = new ArrayList<String>();
		List <String> mvpfIDList_w = new ArrayList<String>();

		for (Map<String , String> row : mvpfIDList) {
			logger.logWrite("0092", "row.get(KEY_FACIAL_DEAD_RECEIVER) :" + row.get(KEY_FACIAL_DEAD_RECEIVER) );
			// PIDがnull、もしくはreceiverProsessesのstopが完了してる可能性のある場合処理をしない
			if(row.get(KEY_FACIAL_DEAD_RECEIVER) != null && this.receiverProsesses.get(row.get(KEY_FACIAL_DEAD_RECEIVER)) != null) {
				//StreamingDataReceiverProcessの終了を行う
				logger.logWrite("0092", "receiverProsesses mvpID:" + row.get(KEY_FACIAL_DEAD_RECEIVER) + " PID:" + this.receiverProsesses.get(row.get(KEY_FACIAL_DEAD_RECEIVER)).getPID());
				//終了対象PID・MVPFIDを一度変数に保持
				pidList.add(this.receiverProsesses.get(row.get(KEY_FACIAL_DEAD_RECEIVER)).getPID());
				// The PID is read before stop and removal, because afterwards the wrapper is no
				// longer reachable through the map.
				this.receiverProsesses.get(row.get(KEY_FACIAL_DEAD_RECEIVER)).stop();
				this.receiverProsesses.remove(row.get(KEY_FACIAL_DEAD_RECEIVER));
				//再起動対象MVPFIDを追加
				if(!mvpfIDList_w.contains(row.get(KEY_FACIAL_DEAD_RECEIVER))) {
					logger.logWrite("0092", "receiverProsesses mvpfIDList_w:" + row.get(KEY_FACIAL_DEAD_RECEIVER));
					mvpfIDList_w.add(row.get(KEY_FACIAL_DEAD_RECEIVER));
				}

			}
			// null、もしくはcollectorProcessesのstopが完了してる可能性のある場合処理をしない
			if(row.get(KEY_FACIAL_DEAD_COLLECTOR) != null) {
				// Rows whose collector is already gone from the map are skipped, so an earlier
				// stop for the same ID is not repeated.
				if(this.collectorProcesses.get(row.get(KEY_FACIAL_DEAD_COLLECTOR)) != null) {
					//StreamingDataCollectorProcessの終了を行う
					logger.logWrite("0092", " mvpID:" + row.get(KEY_FACIAL_DEAD_COLLECTOR));
					this.collectorProcesses.get(row.get(KEY_FACIAL_DEAD_COLLECTOR)).stop();
					this.collectorProcesses.remove(row.get(KEY_FACIAL_DEAD_COLLECTOR));

					//再起動対象MVPFIDを追加
					if(!mvpfIDList_w.contains(row.get(KEY_FACIAL_DEAD_COLLECTOR))) {
						logger.logWrite("0092", "mvpfIDList_w:" + row.get(KEY_FACIAL_DEAD_COLLECTOR));
						mvpfIDList_w.add(row.get(KEY_FACIAL_DEAD_COLLECTOR));
					}
				}
			}
		}

		// Waits a bounded time for the stopped receivers' PIDs to disappear before the caller
		// moves on to restart.
		translationReceiverProsesses(mvpfIDList_w , pidList);
	}


	/**
	 *
	 * 概要:ストリームデータの受信/スタイリングを行う子プロセスの再起動を行う
	 *
	 * @param mvpfIDList 要再起動対象MVPFIDList
	 * @throws ProcessException
	 * @throws JNIException
	 * @throws UnknownProcessIDException
	 */
	public void restart(List<Map<String, String>> mvpfIDList) throws ProcessException, JNIException, UnknownProcessIDException {
		logger.logWrite("0092", "start mvpfIDList.size:" + mvpfIDList.size());
		// Holds the first ProcessException or UnknownProcessIDException. The loops go on for the
		// remaining rows and rethrow it only at the end.
		Exception failure = null;
		for (Map<String , String> row : mvpfIDList) {
			for(INIFile inifile : iniFiles){
				// The try wraps each INI file on its own, so one failure does not stop the restart
				// of the other rows.
				try {
					logger.logWrite("0092", "inifile.getParameterValue:" + inifile.getParameterValue("Setting", "MVPFID")
					+ " row.get(KEY_FACIAL_DEAD_RECEIVER):" + row.get(KEY_FACIAL_DEAD_RECEIVER)
					+ " row.get(KEY_FACIAL_DEAD_COLLECTOR):" + row.get(KEY_FACIAL_DEAD_COLLECTOR));
					if((inifile.getParameterValue("Setting", "MVPFID") == row.get(KEY_FACIAL_DEAD_RECEIVER)) || (inifile.getParameterValue("Setting", "MVPFID") == row.get(KEY_FACIAL_DEAD_COLLECTOR))) {
						logger.logWrite("0092", "mvpfID:" + inifile.getParameterValue("Setting", "MVPFID"));
						Date expirationDate = null;
						if(this.expirationDateList.size() != 0){
							Date date = new Date();
							// The index comes from a fresh getCameraIdList database read, not from
							// the list given to start. An MVPFID missing there gives index -1, and
							// the get throws into the catch below.
							String dateStr = this.expirationDateList.get(getCameraIdList().indexOf(inifile.getParameterValue("Setting", "MVPFID"))).replaceAll("-", "/");
							expirationDate = DateFormat.getDateInstance().parse(dateStr);
							Calendar cal1 = Calendar.getInstance();
							cal1.setTime(expirationDate);
							cal1.add(Calendar.DATE, 1);
							if(date.compareTo(cal1.getTime()) > 0) {
								logger.logWrite("0092", "cal1:" + cal1 +" date:" + date);
								continue;
							}
						}
						StreamingDataReceiverProcess receiverProsess = null;
						//MVPFIDを保持する
						String mvpfId = null;
						mvpfId = inifile.getParameterValue("Setting", "MVPFID");
						// Only the half named in the row is rebuilt. A row with just the collector
						// key restarts only the collector and leaves the running receiver alone.
						if (row.get(KEY_FACIAL_DEAD_RECEIVER) != null) {
							logger.logWrite("0092", "receiverProsesses row.get(KEY_FACIAL_DEAD_RECEIVER):" + row.get(KEY_FACIAL_DEAD_RECEIVER) );
							receiverProsess = new StreamingDataReceiverProcess(commandFilePath, commandFolderPath, inifile, logger , bctx);
							receiverProsess.start(this.mvpfWaitMills);
							this.receiverProsesses.put(inifile.getParameterValue("Setting", "MVPFID"), receiverProsess);
						}

						if (row.get(KEY_FACIAL_DEAD_COLLECTOR) != null) {
							logger.logWrite("0092", "collectorProcess row.get(KEY_FACIAL_DEAD_COLLECTOR):" + row.get(KEY_FACIAL_DEAD_COLLECTOR));
							StreamingDataCollectorProcess collectorProcess = new StreamingDataCollectorProcess(inifile, manager, publisher,logger , bctx);
							collectorProcess.start(expirationDate ,this.streamingDataCollectorProcessIntervalMills);
							collectorProcesses.put(mvpfId, collectorProcess);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					logger.logWrite("0092", "restart e:" + e);
					// Other exception types, JNIException included, are only printed and logged.
					if (failure == null && (e instanceof ProcessException || e instanceof UnknownProcessIDException)) {
						failure = e;
					}
				}
			}
		}
		// A collector that cannot be started again (JNIException) is only logged; ext04 goes on.
		if (failure instanceof ProcessException) {
			// Checked exceptions are rethrown only after every row has been tried.
			throw (ProcessException) failure;
		}
		if (failure instanceof UnknownProcessIDException) {
			throw (UnknownProcessIDException) failure;
		}
		logger.logWrite("0092", "end ");
	}

	/**
	 * 概要:既に登録済みのカメラIDをリストで返す
	 *
	 * @return
	 * @throws CanNotContinueException
	 */
	public List<String> getCameraIdList() throws CanNotContinueException {
		/** DB接続 */
		DBConnection con = new DBConnection();
		List<Map<String, String>> retLicenseList = null;
		List<String> cameraIdList = new ArrayList<String>();
		int chNumbar = 0;
		int limit = 0;
		String activationKey = "";
		String mprId = "";
		// A SocketException while listing interfaces just gives an empty or partial list, so no
		// license matches and the fallback limit applies.
		List<String> compMacList = this.getMacAddress();
		try {
			con.setConnection(this.manager);
			/** DBアクセサの初期化 */
			DBAccessor accessor = new DBAccessor(con);

			/** 認証キーの取得 */
			SQLParameter sqlParam = this.publisher.publish("EXT04033");
			// Each returned row is expected to carry a license_key column.
			retLicenseList = accessor.executeQuery(sqlParam);
			for(Map<String, String> licensekey : retLicenseList){
				// Shorter or null keys are skipped, because getRegistrationNo reads characters 8
				// through 15.
				if (licensekey.get("license_key") != null && licensekey.get("license_key").length() >= 16) {

					Map<String, String> registKey = getActivationKey(licensekey.get("license_key"));
					activationKey = registKey.get("activationKey") ;
					mprId = registKey.get("mprId") ;
					chNumbar = getChNumber(activationKey);
					// A key counts only if its code maps to a non-zero channel count and its
					// derived ID matches the last four hex digits of a local interface. For
					// example, a matched key worth 4 and another worth 1 give a limit of 5.
					if(chNumbar != 0 && compMacList.contains(mprId.toLowerCase())){
						limit += chNumbar;
					}
				}
			}

			// The limit stays 0 when no key matched, and then this fixed fallback is used.
			if(limit == 0) {
				//有効なライセンスが無い場合の上限値
				limit = 20;
			}

			/** 顔画像認証用カメラIDの取得 */
			sqlParam = this.publisher.publish("EXT04034");
			// The limit is bound as an integer parameter of EXT04034, which returns the camera_id
			// rows collected below.
			sqlParam.setInteger(limit);
			sqlParam.addValueList();
			List<Map<String, String>> retCameraList = accessor.executeQuery(sqlParam);
			for(Map<String, String> key : retCameraList){
				cameraIdList.add(key.get("camera_id"));
			}
			con.commit();
		} catch (SQLException e) {
			try {
				// On SQLException the transaction is rolled back and the method still returns
				// whatever IDs were read, possibly none.
				con.rollback();
			} catch (SQLException e1) {
				logger.logWrite("0092", "getCameraIdList e1:" + e1 );
			}
		} finally{
			// The connection is closed on every path, including after a failed rollback.
			con.close();
		}
		return cameraIdList;
	}

	/**
	 * Turns a license key into a 12-character hex string. Characters 8 and 9 are read as a
	 * two-digit check value, and characters 10 to 15 as digits that are summed. The result is
	 * rebuilt from these, converted to hex and bit-rotated byte by byte. A non-digit in positions
	 * 0 to 15 makes Integer.parseInt throw.
	 */
	private String getRegistrationNo(String licensekey){
		int regSum = 0;
		StringBuilder before_checkSum = new StringBuilder();
		StringBuilder regKey = new StringBuilder();

		for(int i = 8; i < 16; i++){
			if(i == 8 || i == 9){
				before_checkSum.append(licensekey.substring(i, i+1));
			} else {
				regSum += Integer.parseInt(licensekey.substring(i, i+1));
				regKey.append(licensekey.substring(i, i+1));
			}
		}
		String rKey = null;
		// Worked example: characters 8-9 are "12" and characters 10-15 are "345678", whose digits
		// sum to 33. 12 - 33 = -21, and adding 100 gives 79.
		int after_checkSum = Integer.parseInt(before_checkSum.toString()) - regSum ;
		if(after_checkSum < 0){
			after_checkSum = after_checkSum + 100;
		}

		StringBuilder replaceKey =  new StringBuilder(licensekey);


		// A zero result keeps the key as it is except that positions 8 and 9 become "0"; replace
		// on the shared builder edits it in place.
		if(after_checkSum == 0){
			StringBuilder  r1Key = replaceKey.replace(8, 9, "0");
			String  r2Key = r1Key.replace(9, 10, "0").toString();
			rKey = r2Key;
		}else if(after_checkSum < 10){
			// A one-digit result is padded to two characters. A result of 7 becomes "07", followed
			// by the six digits of regKey and preceded by the key's first eight characters.
			rKey = "0" + String.valueOf(after_checkSum).substring(0,1).toString() + regKey ;
			rKey = licensekey.substring(0,8) + rKey;
		} else {
			// Two digits are used as they are. Continuing the example, the first eight characters
			// are followed by "79345678".
			rKey = String.valueOf(after_checkSum).substring(0,1).toString()
				+ String.valueOf(after_checkSum).substring(1,2).toString() + regKey ;
			rKey = licensekey.substring(0,8) + rKey;
		}
		// Each eight-digit half is read as a decimal number and written in hex.
		String r1key16 = Integer.toHexString(Integer.parseInt(rKey.substring(0,8)));
		String r2key16 = Integer.toHexString(Integer.parseInt(rKey.substring(8,16)));
		// Pads each half to six hex digits. fillTopZero never shortens, so a longer half stays as
		// it is, and only the first 12 characters are read below.
		String result1 = fillTopZero(r1key16 , 6);
		String result2 = fillTopZero(r2key16 , 6);
		String license16 = result1 + result2;
		int count = 0;
		String consolidated = "";
		String conString = "";
		// Each pass reads two hex digits, which make one byte as eight bits, so six passes cover
		// 12 digits.
		for(int j = 0; j < 12 ; j+=2){
			for(int i = 0; i < 2;i++){
				int fhex = Integer.parseInt(license16.substring(count, count+1),16);

				String bin = Integer.toBinaryString(fhex);
				String binary = fillTopZero(bin, 4);
				consolidated = consolidated + binary;
				count += 1;
			}


			// Rotates the eight bits left by one. "10000001" becomes "00000011", so hex "81" turns
			// into "03".
			String shiftBit = consolidated.substring(1, 8)+consolidated.substring(0, 1);
			int fbin = Integer.parseInt(String.valueOf(shiftBit),2);//2進数の数値文字列を10進数に変換
			String hex = Integer.toHexString(fbin);//10進数を16進数に変換
			// Padded to two digits so the output stays exactly 12 characters, since the value can
			// be below 0x10.
			hex = fillTopZero(hex, 2);
			conString = conString + hex;
			consolidated = "";
		}
		return conString;
	}

	/**
	 * Left-pads with zeros up to digits characters. "a" padded to 4 gives "000a". Input that is
	 * already as long or longer comes back unchanged.
	 */
	private String fillTopZero(String param , int digits){
		String result = param;
		if(param.length() != digits){
			int subtraction = digits - param.length();
			for(int i = 0; i < subtraction; i++){
				result = "0" + result;
			}
			return result;
		}else{
			return result;
		}
	}

	/**
	 * Keeps the last four hex digits of each interface's hardware address, in lowercase.
	 * getCameraIdList compares these with the ID derived from each license key.
	 */
	private List<String> getMacAddress() throws CanNotContinueException {
		List<String> macAdresses = new ArrayList<String>();
		 try {
	        Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces();
	        while (nics.hasMoreElements()) {
	            NetworkInterface nic = nics.nextElement();
	            String mac = "";
	            byte[] hardwareAddress = nic.getHardwareAddress();
	            // nullチェック
	            if (null != hardwareAddress) {
	                for (byte b : hardwareAddress) {
	                    // Each byte becomes two uppercase hex digits, and trim drops the trailing
	                    // space from the format string, so the digits join with no separator.
	                    mac += String.format("%02X ", b).trim();
	                }
	            }
	            if(!mac.equals("")){
	            	// Interfaces with no hardware address give an empty string and are skipped.
	            	// Non-empty ones keep their last four characters, which is the last two bytes.
	            	macAdresses.add(mac.substring(mac.length() -4).toLowerCase());
	            }
	        }
	        return macAdresses;
		 } catch (SocketException e) {
			 // A failure while listing interfaces is swallowed and whatever was gathered so far is
			 // returned.
			 return macAdresses;
		 }
	}

	/**
	 * Both four-character values are picked from fixed positions in the 12-character string from
	 * getRegistrationNo; neither is checked here.
	 */
	private Map<String, String> getActivationKey(String licensekey){
		Map<String, String> ret = new HashMap<String, String>();
		String conString = getRegistrationNo(licensekey);

		String activationKey = conString.substring(8,9) + conString.substring(3,4)
							+ conString.substring(9,10) + conString.substring(2,3);
		String mprId = conString.substring(5,6) + conString.substring(4,5)
					+ conString.substring(7,8) + conString.substring(0,1);

		ret.put("activationKey", activationKey);
		ret.put("mprId", mprId);
		return ret;
	}

	/**
	 * Gives 4 or 1 only for the listed codes and 0 for anything else. getCameraIdList ignores a
	 * key whose count is 0.
	 */
	private int getChNumber(String activationKey){
		int chNumbar = 0;
		 switch(activationKey){
        case "0801":
        case "0802":
        case "0803":
        case "0804":
        case "0805":
        case "0806":
        case "0812":
        case "0814":
        	chNumbar = 4;
            break;
        case "0811":
        case "0813":
        	chNumbar = 1;
        	break;
		 }
		 return chNumbar;
	}


	/**
	 * Stops every registered receiver and then its collector. The finally block empties both maps,
	 * tears down the static collector state and waits for the old PIDs, even if a stop threw part
	 * way.
	 */
	public void shutdown() throws ProcessException, JNIException {
		logger.logWrite("0092","start");
		List <String> mvpfIDList = new ArrayList<String>();
		List <String> pidList = new ArrayList<String>();
		try {
			//StreamingDataReceiverProcessのMapオブジェクトループ
			Iterator<Map.Entry<String, StreamingDataReceiverProcess>> ite
			= this.receiverProsesses.entrySet().iterator();
			while (ite.hasNext()) {
				Map.Entry<String, StreamingDataReceiverProcess> ent = ite.next();
				// The PID is taken before stop, so the wait at the end has something to compare
				// with.
				pidList.add(ent.getValue().getPID());
				ent.getValue().stop();
				logger.logWrite("0092","mvpf stop");
				// A receiver with no collector entry is still stopped. Collectors with no receiver
				// entry are not reached by this loop, but the clear below drops them.
				StreamingDataCollectorProcess collector = this.collectorProcesses.get(ent.getKey());
				if (collector != null) {
					collector.stop();
				}
				logger.logWrite("0092","collectorProcesses stop");
				String mvpfID_w = ent.getKey();
				mvpfIDList.add(mvpfID_w);
				logger.logWrite("0092","mvpfID:" + mvpfID_w);
			}
		} finally {
			// Clearing before the wait means the maps are empty after shutdown, even on failure.
			this.receiverProsesses.clear();
			this.collectorProcesses.clear();
			StreamingDataCollectorProcess.shutdown();
			// IDs and PIDs were appended in the same loop, which keeps them paired by position.
			translationReceiverProsesses(mvpfIDList,pidList);
			logger.logWrite("0092","finally end");
		}

		logger.logWrite("0092","end");

	}


	/**
	 *
	 * 概要:MVPF起動PIDと終了PIDが一致しているか判定を行う
	 *
	 * @param mvpfIDList 要再起動対象MVPFIDList
	 */
	public void translationReceiverProsesses(List<String> mvpfIDList, List<String> pidList) {
		// For each ID, polls the PIDs now running for its receiver every 3 seconds. The wait ends
		// when none remain, when a running PID differs from the recorded one, or after 5 retries,
		// so it lasts at most about 15 seconds per ID.
		int index = 0;
		int retryCnt =0;

		logger.logWrite("0092", "start");

		// With no recorded PIDs there is nothing to compare, so the method returns without
		// waiting.
		if (pidList.size() == 0) {
			logger.logWrite("0092", "end pidList 0");
			return;
		}

		for (String mvpfID : mvpfIDList) {
			for(INIFile inifile : iniFiles){
				try {
					// A fresh receiver wrapper is built only to call getPIDList for this ID. It is
					// never started.
					if (inifile.getParameterValue("Setting", "MVPFID") == mvpfID) {
						logger.logWrite("0092", "mvpfID:" + mvpfID);

						//StreamingDataReceiverProcessを生成し、イニシャライズする
						StreamingDataReceiverProcess receiverProsess = new StreamingDataReceiverProcess(commandFilePath, commandFolderPath, inifile, logger , bctx);

						boolean wait_flg = true;
						retryCnt =0;
						while(wait_flg) {
							List<String> pidListnow = receiverProsess.getPIDList();

							if (pidListnow.size() == 0) {
								wait_flg = false;
								break;
							}

							for (String pidnow : pidListnow) {
								// A null recorded PID, or any running PID that differs from it,
								// ends the wait for this ID.
								if (pidList.get(index) == null) {
									wait_flg = false;
									break;
								}

								if (!pidList.get(index).equals(pidnow)) {
									wait_flg = false;
									break;
								}
							}
							try {
								// The sleep also runs once after a break in the loop above, so
								// even an early stop costs one 3-second pause.
								Thread.sleep(3000); //3秒間待つ
								pidListnow.clear();
								retryCnt++;
								if (retryCnt >= 5) {
									wait_flg = false;
									break;
								}

							} catch (InterruptedException e) {
							}
						}
					}
				} catch (Exception e) {
					// Failures for one ID are printed only, and the next ID is still processed.
					e.printStackTrace();
				}
			}
			// The index advances once per ID, so the i-th ID is compared with the i-th PID.
			// Callers must add them to the two lists in the same order.
			index++;
		}

		logger.logWrite("0092", "end");
	}


	/**
	 * Reports whether the last call to start has finished its pass.
	 */
	public boolean getKidoFlg(){
		return kidoFlg;
	}

}
