/*
 * Prepares and runs the streaming data collection batch on top of DefaultThreadPool. During
 * pre-processing it builds a batch context in several steps: it loads camera rows, derives one
 * receiver INI file per camera from a prototype INI, loads the DB pool settings, and builds a
 * StreamingDataProcessController that it stores in the context. Main processing reads license rows
 * and decodes each key into a channel count and a four-hex-digit id. It keeps only keys whose id
 * matches the tail of a local adapter's MAC address, records those allocations, and passes the
 * channel total to a camera query. After the parent's main processing, the controller is started
 * with those camera IDs and one expiration date per licensed channel. The sdpc field is set only
 * by createBatchContext, which must run before mainProcessing or shutdown use it.
 */
package com.zennolor.psn.ffss.ext04.core;

import com.zennolor.psn.common.ffss.core.BatchContext;
import com.zennolor.psn.common.ffss.core.CanContinueException;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.common.ffss.core.DefaultThreadPool;
import com.zennolor.psn.common.ffss.core.config.BatchConfig;
import com.zennolor.psn.common.ffss.core.config.FileInfo;
import com.zennolor.psn.common.ffss.util.JNIException;
import com.zennolor.psn.common.ffss.util.redis.SetErrorManager;
import com.zennolor.psn.ffss.db.ConnectionPoolManagerLoader;
import com.zennolor.psn.ffss.db.DBAccessor;
import com.zennolor.psn.ffss.db.DBConnection;
import com.zennolor.psn.ffss.db.SQLParameter;
import com.zennolor.psn.ffss.db.SQLParameterPublisher;
import com.zennolor.psn.ffss.ext04.ini.INIFile;
import com.zennolor.psn.ffss.ext04.jni.ProcessException;
import com.zennolor.psn.ffss.ext04.jni.StreamingDataProcessController;
import com.zennolor.psn.ffss.ext04.jni.UnknownProcessIDException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * ストリーミング再生データ収集バッチのスレッドプールクラス。
 *
 */
public class Ext04ThreadPool extends DefaultThreadPool {

	/** ストリーミング再生データ収集バッチの作業ディレクトリのキー */
	private static final String PROP_KEY_STREAMING_WORK_DIR = "streamingWorkDir";

	/** streamReceiver用プロトタイプINIファイル名のキー */
	private static final String PROP_KEY_STREAMING_PROTOTYPE_INI = "streamingPrototypeINI";

	/** streamReceiver用プロトタイプINIファイルの文字コードのキー */
	private static final String PROP_KEY_STREAMING_INI_CHARSET = "streamingINICharset";

	/** streamReceiver実行ファイル名のキー */
	private static final String PROP_KEY_STREAMING_RECEIVER_EXE = "streamingReceiverExe";

	/** streamReceiver実体フォルダ名のキー */
	private static final String PROP_KEY_MVPF_EXE_DIR = "mvpfexeDir";

	/** streamReceiver実体フォルダ内のINIファイル名のキー */
	private static final String PROP_KEY_MVPF_INI = "mvpfINI";

	/** streamReceiverの待ち時間のキー */
	private static final String PROP_KEY_MVPF_WAIT_MILLS = "mvpfWaitMills";

	/** ストリーミングデータ収集プロセスの間隔（ミリ秒）のキー */
	private static final String PROP_KEY_STREMINGDATACOLLECTORMILLS = "streamingDataCollectorProcessIntervalMills";

	/** streamReceiver用プロトタイプINIファイルのデフォルト値：チャンネル番号 */
	private static final String DEFAULT_CAMERA_INFO_CHANNEL_NO = "1";

	/** streamReceiver用プロトタイプINIファイルのデフォルト値：入力端子タイプ */
	private static final String DEFAULT_CAMERA_INFO_DEVICE_TYPE = "7";

	/** streamReceiver用プロトタイプINIファイルのデフォルト値：ストリームフォーマット */
	private static final String DEFAULT_CAMERA_INFO_STREAM_FORMAT = "3";

	/** streamReceiver用プロトタイプINIファイルのデフォルト値：アスペクト比 */
	private static final String DEFAULT_CAMERA_INFO_ASPECT_RATIO = "0";

	/** streamReceiver用プロトタイプINIファイルのデフォルト値：解像度 */
	private static final String DEFAULT_CAMERA_INFO_RESOLUTION = "1280";

	/** ストリーミングデータ収集プロセスコントローラ */
	private StreamingDataProcessController sdpc;

	/** ストリーミングデータ収集バッチの作業ディレクトリ */
	private String workDir;

	/** 実体ディレクトリ */
	private String mvpfexeDir;

	/** INIファイルのリスト */
	private List<INIFile> iniFiles;

	/**
	 * Any failure during context creation, checked or runtime, is logged and rethrown as
	 * CanNotContinueException; error data is recorded only if the parent context was created
	 * before the failure.
	 */
	@Override
	protected void preProcessing() throws CanContinueException, CanNotContinueException {
		logger.logWrite("0350"); //$NON-NLS-1$
		super.preProcessing();
		BatchContext bc = null;
		try {
			// This parent context only serves as the target for SetErrorManager below; the
			// overridden createBatchContext on the next line makes a separate context through its
			// own parent call, and that one holds the INI list and controller.
			bc = super.createBatchContext();
			this.createBatchContext();
		} catch (Exception e) {
			if (bc != null) {
				SetErrorManager.setErrorData(bc, "0063", "24", "00"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			logger.logWrite("0063", e); //$NON-NLS-1$
			throw new CanNotContinueException(e, logger.getErrorLogMessage("0063")); //$NON-NLS-1$
		}

		logger.logWrite("0351"); //$NON-NLS-1$
	}

	/**
	 * Runs in a fixed order: parameters and camera rows first (both use the context's pool), then
	 * the work directory and prototype INI, the per-camera INI files, the DB pool loader, and last
	 * the controller that receives all of them; a failing step throws before the controller
	 * exists.
	 */
	@Override
	protected BatchContext createBatchContext() throws CanContinueException, CanNotContinueException {
		BatchContext bctx = super.createBatchContext();

		BatchConfig bc = bctx.getBatchConfig();
		// パラメータロード
		this.loadParameter(bctx);
		// Read before the INI files because createINIFileList makes one file per row; an empty
		// result gives an empty INI list.
		List<Map<String, String>> cameraInfos = getCameraInfo(bctx);

		// ストリーミング再生データ収集バッチ作業ディレクトリ
		this.workDir = (String) bc.getProperties().get(PROP_KEY_STREAMING_WORK_DIR);
		File wDir = new File(this.workDir);
		// The work directory must exist before the prototype is copied into it and before
		// per-camera INI files are written beside the prototype.
		if (!wDir.exists())
			wDir.mkdirs();

		// 実体ディレクトリ
		this.mvpfexeDir = (String) bc.getProperties().get(PROP_KEY_MVPF_EXE_DIR);

		// streamReceiver用プロトタイプINIファイル
		String iniProtoFile = this.workDir + File.separator + (String) bc.getProperties().get(PROP_KEY_STREAMING_PROTOTYPE_INI);

		// プロトタイプINIファイルが無ければ実体ディレクトリのINIファイルをコピー
		File inif = new File(iniProtoFile);
		// Copies only when the prototype is missing, so an existing prototype in the work
		// directory is kept across runs.
		if (!inif.exists()) {
			String iniProtoFileOrg = this.mvpfexeDir + File.separator + (String) bc.getProperties().get(PROP_KEY_MVPF_INI);
			try {
				Ext04ThreadPool.copyTransfer(iniProtoFileOrg, iniProtoFile);
			} catch (IOException e) {
				throw new CanNotContinueException(e, "Failed to copy ini file."); //$NON-NLS-1$
			}
		}
		// ストリーミングデータ作成プロセスコントローラに渡す引数(1) INIファイルリストを作成
		Path iniFilePath = new File(iniProtoFile).toPath();
		INIFile prototypeINI = null;
		// INIファイルの文字コード
		Charset iniFileCharset = Charset.forName((String) bc.getProperties().get(PROP_KEY_STREAMING_INI_CHARSET));
		try {
			prototypeINI = INIFile.read(iniFilePath, iniFileCharset);
		} catch (IOException e) {
			throw new CanNotContinueException(e, "Failed to read ini file."); //$NON-NLS-1$
		}


		// Per-camera files are placed in the prototype's directory, which is the work directory.
		this.iniFiles = createINIFileList(prototypeINI, cameraInfos, iniFileCharset);
		bctx.set("INIFiles", this.iniFiles); //$NON-NLS-1$

		// ストリーミングデータ収集プロセスコントローラに渡す引数(2)：プロセス実行ファイル(streamReceiverのフルパス）
		String exeFile = this.mvpfexeDir + File.separator + (String) bc.getProperties().get(PROP_KEY_STREAMING_RECEIVER_EXE);
		Path exeFilePath = new File(exeFile).toPath();

		// ストリーミングデータ収集プロセスコントローラに渡す引数(3)：プロセス実行ファイルのディレクトリ(当マシンのフルパス）
		Path exeFolderPath = new File(this.mvpfexeDir).toPath();

		// DB接続のためのコネクションプールマネージャのロード
		FileInfo fileInfo = bc.getDbConfFileInfo();
		// This loader's pool manager and SQL publisher go to the controller; they are separate
		// from the pool and publisher the context itself supplies.
		ConnectionPoolManagerLoader loader = new ConnectionPoolManagerLoader();
		try {
			loader.load(fileInfo.getXsdFile(), fileInfo.getXmlFile());
		} catch (SAXException e) {
			logger.logWrite("005E", e); //$NON-NLS-1$
			throw new CanNotContinueException(e, logger.getErrorLogMessage("005E")); //$NON-NLS-1$
		}

		// 設定値を取得(1) 待ち時間(MVPF接続待ち)
		String mvpfWaitMills = (String) bc.getProperties().get(PROP_KEY_MVPF_WAIT_MILLS);
		// 設定値を取得(2) streaming data　collector process 待ち時間（ミリ秒）
		String streamingDataCollectorProcessIntervalMills = (String) bc.getProperties().get(PROP_KEY_STREMINGDATACOLLECTORMILLS);


		// 複数のstream Receiverを管理するstreamingDataProcessControllerを生成
		this.sdpc = new StreamingDataProcessController(
									exeFilePath,
									exeFolderPath,
									this.iniFiles,
									loader.newConnectionPoolManager(),
									loader.newSQLParameterPublisher(),
									mvpfWaitMills,
									streamingDataCollectorProcessIntervalMills,
									bctx);

		// streamingDataProcessControllerを作成しましたので、それを格納
		bctx.set(Ext04ContextKey.STREAMING_DATA_CONTROLLER, this.sdpc);


		return bctx;
	}

	/**
	 * Reads license rows, records allocations for keys bound to this machine, and reads camera
	 * IDs, all in one transaction. Only after the commit does it run the parent's main processing
	 * and then start the controller.
	 */
	@Override
	protected void mainProcessing() throws CanContinueException, CanNotContinueException {
		logger.logWrite("0352"); //$NON-NLS-1$


// 下記のセクションではストリーミングを行うカメラと最大チャンネル数を取得する
		DBConnection con = new DBConnection();
		List<Map<String, String>> retLicenseList = null;
		List<String> expirationDateList = new ArrayList<>();
		List<String> cameraIdList = new ArrayList<>();
		int limit = 0;
		// Adapter addresses are collected before a connection is opened, so a lookup failure
		// aborts before any DB work.
		List<String> compMacList = this.getMacAddress();
		try {
			con.setConnection(this.getConnectionPoolManager());
			DBAccessor accessor = new DBAccessor(con);

			//  1.まずライセンス利用権を取得
			SQLParameter sqlParam = this.getSQLParameterPublisher().publish("EXT04033"); //$NON-NLS-1$
			retLicenseList = accessor.executeQuery(sqlParam);


			// 2.ライセンス利用権より、チャンネル数、MacAddressの割り振りをする
			for (Map<String,String>	licensekey:retLicenseList){
				// Null keys and keys shorter than 16 characters are skipped, because
				// getRegistrationNo reads characters up to index 16.
				if(licensekey.get("license_key") != null && licensekey.get("license_key").length()>=16){ //$NON-NLS-1$ //$NON-NLS-2$
				Map<String, String> registKey  = this.getActivationKey(licensekey.get("license_key")); //$NON-NLS-1$
					String activationKey = registKey.get("activationKey"); //$NON-NLS-1$
					String mprId = registKey.get("mprId"); //$NON-NLS-1$
					// An unrecognized activation key yields 0 channels and is excluded by the test
					// below.
					int chNumbar = getChNumber(activationKey);
					// 割り振り可能なライセンスのみinsertする
					if(chNumbar != 0 && compMacList.contains(mprId.toLowerCase())){
						String seq =licensekey.get("seq"); //$NON-NLS-1$
						sqlParam = this.getSQLParameterPublisher().publish("EXT04035"); //$NON-NLS-1$
						sqlParam.setInteger(chNumbar);
						sqlParam.setInteger(Integer.parseInt(seq));
						sqlParam.addValueList();
						// Each qualifying license is written by its own batch call inside the open
						// transaction, so a later SQLException rolls all of them back.
						accessor.executeBatch(sqlParam);
						// Two matching licenses of 4 and 1 channels give limit 5 and five dates:
						// four copies of the first license's expiration date, then one of the
						// second's.
						limit += chNumbar;
						for (int i = 0; i < chNumbar; i++) {
							expirationDateList.add(licensekey.get("expiration_date")); //$NON-NLS-1$
						}

					}
				}
				}
				// 割り振り可能なライセンスが無い場合の上限
				if(limit == 0){
				// With no matching license the camera query still runs with a cap of 20, but
				// expirationDateList stays empty.
				limit = 20;
				}

		// 3.割り振り権をもとに、カメラIDを取得
			sqlParam = this.getSQLParameterPublisher().publish("EXT04034"); //$NON-NLS-1$
			sqlParam.setInteger(limit);
			sqlParam.addValueList();
			List<Map<String, String>> retCameraList = accessor.executeQuery(sqlParam);

			 for (Map<String,String>	key:retCameraList){
				 cameraIdList.add(key.get("camera_id")); //$NON-NLS-1$
			 }

				// The commit covers the allocation updates and the reads; if the rollback itself
				// fails, the original exception is still the one reported.
				con.commit();
				}
				catch (SQLException e) {
				try {
					con.rollback();
				} catch (SQLException e2) {
					logger.logWrite("006A", e); //$NON-NLS-1$
					throw new CanNotContinueException(e, logger.getErrorLogMessage("006A")); //$NON-NLS-1$
				}
				logger.logWrite("006A", e); //$NON-NLS-1$
				throw new CanNotContinueException(e, logger.getErrorLogMessage("006A")); //$NON-NLS-1$
			}
				finally {
				// Runs on every path, including after a rethrow from the catch block.
				con.close();
			}


		// Runs between the DB work and the controller start; the controller starts only if this
		// returns normally.
		super.mainProcessing();




		// StreamingDataProcessControllerのスタート
		try {
			// The two lists are built independently: the camera count comes from the query, while
			// the number of dates equals the channel total.
			this.sdpc.start(cameraIdList,expirationDateList);
		} catch (ProcessException | UnknownProcessIDException | JNIException e) {
			throw new CanNotContinueException(e, "Faild to open StreamingDataController."); //$NON-NLS-1$
		}

	}

	/**
	 * Synchronized, so concurrent shutdown calls run one at a time. The controller is stopped even
	 * if the parent shutdown throws; errors from stopping the controller are dropped, so any
	 * parent exception is what propagates.
	 */
	@Override
	public synchronized void shutdown() throws CanNotContinueException {
		// 親クラスのスレッド群をシャットダウン
		try {
			super.shutdown();
		} finally {
			try {
				this.sdpc.shutdown();
			} catch (ProcessException | JNIException e) {
			}
		}

	}

	/**
	 * DB接続し、カメラID、MACアドレス情報を取得する。
	 *
	 * @param bctx
	 * @return
	 * @throws CanNotContinueException
	 */
	private List<Map<String, String>> getCameraInfo(BatchContext bctx) throws CanNotContinueException {
		// Uses the context's own pool and publisher, because it runs before the loader is created;
		// a SQLException aborts the batch.
		List<Map<String, String>> results = null;
		DBConnection con = new DBConnection();
		try {
			con.setConnection(bctx.getConnectionPoolManager());
			// SQL_ID:EXT04001 -> カメラ情報を取得するSQLを持ってきます。
			SQLParameterPublisher publisher = bctx.getSQLParameterPublisher();
			SQLParameter sqlParam = publisher.publish("EXT04001"); //$NON-NLS-1$

			// 上記SQLを使って、DBアクセス
			DBAccessor accessor = new DBAccessor(con);
			results = accessor.executeQuery(sqlParam); // カメラ情報を結果セットに保持

		} catch (SQLException e) {
			throw new CanNotContinueException(e, "Failed to get information."); //$NON-NLS-1$
		} finally {
			con.close();
		}

		return results;
	}

	/**
	 * DBアクセスにより取得したカメラ情報のリストから、streamReceiver用のINIファイルを必要なカメラ分だけ作成する
	 *
	 * @param prototypeINI
	 *            プロトタイプINI
	 * @param cameraInfos
	 *            カメラ情報のリスト
	 * @param charset
	 *            文字コード
	 * @return INIファイルのリスト
	 * @throws CanNotContinueException
	 */
	private List<INIFile> createINIFileList(INIFile prototypeINI, List<Map<String, String>> cameraInfos, Charset charset)
			throws CanNotContinueException {
		// Each row becomes a clone of the prototype renamed to <camera_id>.ini, with
		// Setting/MVPFID and Channel1 keys filled from the row; channel, device type, format,
		// aspect ratio and resolution fall back to the class defaults when null or empty, while
		// the other values are passed as found.
		List<INIFile> iniFiles = new ArrayList<INIFile>();

		// FOR:DB取得結果のカメラ情報のサイズ(=リスト数）の回数だけ実行
		for (Map<String, String> cameraInfo : cameraInfos) {

			// 各カメラIDのINIファイルを作成します。
			String cameraID = cameraInfo.get("camera_id"); //$NON-NLS-1$
			// Each camera starts from a clone of the prototype, not from the previous camera's
			// file.
			INIFile iniFile = prototypeINI.clone();
			Path parent = iniFile.getPath().getParent();
			// For camera_id C01 and a prototype at work/proto.ini, the new path becomes
			// work/C01.ini.
			File file_w = new File(parent.toString() + File.separator + cameraID + ".ini"); //$NON-NLS-1$
			iniFile.setPath(file_w.toPath());
			iniFile.addParameter("Setting", "MVPFID", cameraID); //$NON-NLS-1$ //$NON-NLS-2$
			iniFile.addParameter("Channel1", "MacAddress", cameraInfo.get("mac_address")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			iniFile.addParameter("Channel1", "CameraIP", cameraInfo.get("ip_address")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			iniFile.addParameter("Channel1", "HttpPort", cameraInfo.get("port")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			iniFile.addParameter("Channel1", "CameraUser", cameraInfo.get("camera_user")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			iniFile.addParameter("Channel1", "CameraPassword", cameraInfo.get("camera_password")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

			// チャンネル番号
			String channelNo = (String) cameraInfo.get("channel_number"); //$NON-NLS-1$
			// A null or "" channel_number becomes "1"; any other value, including whitespace, is
			// kept as is.
			if (channelNo == null || channelNo.equals(""))
				channelNo = DEFAULT_CAMERA_INFO_CHANNEL_NO;
			// 入力端子タイプ（デバイスタイプ）
			String deviceType = (String) cameraInfo.get("device_type"); //$NON-NLS-1$
			if (deviceType == null || deviceType.equals(""))
				deviceType = DEFAULT_CAMERA_INFO_DEVICE_TYPE;
			// ストリームフォーマット
			String streamFormat = (String) cameraInfo.get("stream_format"); //$NON-NLS-1$
			if (streamFormat == null || streamFormat.equals(""))
				streamFormat = DEFAULT_CAMERA_INFO_STREAM_FORMAT;
			iniFile.addParameter("Channel1", "ChannelNumber", channelNo); //$NON-NLS-1$ //$NON-NLS-2$
			iniFile.addParameter("Channel1", "InputSource", deviceType); //$NON-NLS-1$ //$NON-NLS-2$
			iniFile.addParameter("Channel1", "StreamFormat", streamFormat); //$NON-NLS-1$ //$NON-NLS-2$

			// アスペクト比
			String streamAspectRatio = (String) cameraInfo.get("stream_aspect_ratio"); //$NON-NLS-1$
			if (streamAspectRatio == null || streamAspectRatio.equals(""))
				streamAspectRatio = DEFAULT_CAMERA_INFO_ASPECT_RATIO;
			iniFile.addParameter("Channel1", "AspectRatio", streamAspectRatio); //$NON-NLS-1$ //$NON-NLS-2$
			// 解像度
			String streamResolution = (String) cameraInfo.get("stream_resolution"); //$NON-NLS-1$
			if (streamResolution == null || streamResolution.equals(""))
				streamResolution = DEFAULT_CAMERA_INFO_RESOLUTION;
			iniFile.addParameter("Channel1", "Resolution", streamResolution); //$NON-NLS-1$ //$NON-NLS-2$

			// IniMap
			iniFile.setCameraInfoMap(cameraInfo);

			try {
				// 既存のINIファイルは上書きしない
				if (!file_w.exists()) {
					iniFile.write(charset);
				}
			} catch (IOException e) {
				throw new CanNotContinueException(e, "Failed to write ini file."); //$NON-NLS-1$
			}
			// INIファイルリストに加える
			iniFiles.add(iniFile);
		}
		return iniFiles;
	}

	/**
	 * ファイルコピー
	 *
	 * @param srcPath
	 * @param destPath
	 * @throws IOException
	 */
	private static void copyTransfer(String srcPath, String destPath) throws IOException {

		// Copies the source in one transferTo call; FileOutputStream creates or truncates the
		// destination, and both channels are closed in finally, source first.
		FileChannel srcChannel = null;
		FileChannel destChannel = null;

		try {
			srcChannel = new FileInputStream(srcPath).getChannel();
			destChannel = new FileOutputStream(destPath).getChannel();

			// コピー
			srcChannel.transferTo(0, srcChannel.size(), destChannel);

		} finally {
			// ソースチャンネルをクローズ
			if (srcChannel != null) {
				srcChannel.close();
			}

			// 移動先チャンネルをクローズ
			if (destChannel != null) {
				destChannel.close();
			}
		}
	}

	/**
	 *
	 * @param licensekey
	 *            DB内のライセンスキー
	 * @return アクティベーションキーとmpr-ID
	 */
	private Map<String, String> getActivationKey(String licensekey) {
		// Builds both values from characters of the 12-hex-digit string returned by
		// getRegistrationNo: the activation key from positions 8, 3, 9 and 2, and the id from
		// positions 5, 4, 7 and 0, each four lowercase hex digits.
		Map<String, String> ret = new HashMap<>();
		String conString = this.getRegistrationNo(licensekey);
		String activationKey = conString.substring(8, 9) + conString.substring(3, 4)
							+ conString.substring(9, 10) + conString.substring(2, 3);
		String mprId = conString.substring(5,6)+conString.substring(4,5)
							+conString.substring(7,8)+conString.substring(0,1);

		ret.put("activationKey", activationKey); //$NON-NLS-1$
		ret.put("mprId", mprId); //$NON-NLS-1$

		return ret;


	}


	/**
	 *
	 * @param licensekey
	 *            DB内のlicense_key
	 * @return
	 * 			ByteSwap+Rotate後の値
	 */
	private String getRegistrationNo(String licensekey){
		// Characters 8 and 9 form a two-digit check value, and characters 10 to 15 are summed as
		// digits and kept as regKey. The check value minus that sum replaces characters 8 and 9,
		// and the 16-digit result is split into two 8-digit decimal halves.
		int regSum = 0;
		StringBuilder before_checkSum = new StringBuilder();
		StringBuilder regKey =new StringBuilder();

		for (int i = 8; i < 16; i++) {
			if (i == 8 || i == 9) {
				before_checkSum = before_checkSum.append(licensekey.substring(i, i + 1));
			} else {
				// A non-digit in positions 10 to 15 makes parseInt throw NumberFormatException,
				// which propagates out of mainProcessing.
				regSum += Integer.parseInt(licensekey.substring(i, i + 1));
				regKey =regKey.append(licensekey.substring(i, i + 1));
			}

		}

		String rKey = null;

		// Example: check value 05 with digit sum 12 gives -7, then 93 after adding 100; a result
		// from 1 to 9 is written with a leading zero, e.g. 9 becomes "09".
		int after_checkSum = Integer.parseInt(before_checkSum.toString()) - regSum;
		if (after_checkSum < 0) {
			after_checkSum = after_checkSum + 100;
		}

		StringBuilder replaceKey = new StringBuilder(licensekey);
		// A zero result writes "00" into positions 8 and 9 of the original key, which matches what
		// the else branch would build for 0.
		if (after_checkSum == 0) {
			StringBuilder r1Key = replaceKey.replace(8, 9, "0");
			String r2Key = r1Key.replace(9, 10, "0").toString();
			rKey = r2Key;
		} else {
			if (after_checkSum < 10) {
				rKey = "0" + String.valueOf(after_checkSum).substring(0, 1).toString() + regKey;
			} else {
				rKey = String.valueOf(String.valueOf(after_checkSum).substring(0, 1).toString())
					+ String.valueOf(after_checkSum).substring(1, 2).toString() + regKey;
			}
			rKey = licensekey.substring(0, 8) + rKey;
		}


		// Each decimal half is converted to hex and left-padded to six digits, e.g. 00001234
		// becomes 4d2 and then 0004d2.
		String r1key16 = Integer.toHexString(Integer.parseInt(rKey.substring(0, 8)));
		String r2key16 = Integer.toHexString(Integer.parseInt(rKey.substring(8, 16)));
		String result1 = fillTopZero(r1key16,6);
		String result2 = fillTopZero(r2key16,6);

		String license16 = result1 + result2;
		int count = 0;
		String consolidated = "";
		String conString = "";
		// Works through license16 one byte (two hex digits) at a time for six bytes, rotating the
		// byte's eight bits left by one and writing it back as two hex digits; for example a3 is
		// 10100011, rotates to 01000111 and gives 47.
		for (int j=0 ; j < 12 ; j=j+2) {
			for (int i=0 ; i<2 ; i++) {
				int fhex = Integer.parseInt(license16.substring(count, count+1), 16);
				String bin = Integer.toBinaryString(fhex);
				String binary = fillTopZero(bin, 4);

				consolidated = consolidated + binary;
				count++;
			}
			String shiftBit = consolidated.substring(1, 8)+consolidated.substring(0,1);
			int fbin = Integer.parseInt(String.valueOf(shiftBit), 2);

			String hex = Integer.toHexString(fbin);
			hex = fillTopZero(hex,2);
			conString = conString + hex;
			consolidated = "";
		}

		return conString;
	}

	/**
	 *
	 * @param param
	 * @param digits
	 * @return 桁数が足りない場合に0を挿入する
	 */
	private String fillTopZero(String param,int digits){
		// Left-pads with zeros to the width; a string already at or beyond the width is returned
		// unchanged, e.g. ("4d2", 6) gives "0004d2".
		String result = param;
		if (param.length() != digits) {
			int subtraction = digits - param.length();
			for (int i = 0; i < subtraction; i++) {
				result = "0" + result;
			}
			return result;
		}
		return result;
	}

	/**
	 *
	 * @return　コンポのMacAddress下4ケタ
	 * @throws CanNotContinueException
	 */
	private List<String> getMacAddress() throws CanNotContinueException{
		// Joins each hardware address byte as two uppercase hex digits with no separators, then
		// keeps the last four characters in lowercase; interfaces without a hardware address are
		// skipped. Bytes 00 1A 2B 3C 4D 5E give "4d5e".
		List<String> macAdresses = new ArrayList<>();
		Enumeration<NetworkInterface> nics;
		try {
			nics = NetworkInterface.getNetworkInterfaces();
		while (nics.hasMoreElements()) {
		    NetworkInterface nic = nics.nextElement();
		    String mac = "";
		    byte[] hardwareAddress = nic.getHardwareAddress();
		    if (hardwareAddress != null) {
		        for (byte b : hardwareAddress) {
		            mac += (String.format("%02X ", b).trim());
		        }
		    }
		    if(!mac.equals("")){
		    	macAdresses.add(mac.substring(mac.length()-4).toLowerCase());
		    }
		   }
		} catch (SocketException e) {
			logger.logWrite("0188", e); //$NON-NLS-1$
			throw new CanNotContinueException(e, logger.getErrorLogMessage("0188")); //$NON-NLS-1$
		}

		return macAdresses;
		}

	/**
	 *
	 * @param activationKey
	 * @return アクティベーションキーから換算されるチャンネル数（該当無し：0）
	 */
	private int getChNumber(String activationKey){
		// Keys 0801 through 0806, 0812 and 0814 give 4 channels, 0811 and 0813 give 1, and
		// anything else gives 0, which mainProcessing treats as not allocatable.
		int chNumbar = 0;

		switch (activationKey) {
		case "0801":
			chNumbar = 4;
			break;
		case "0802":
			chNumbar = 4;
			break;
		case "0803":
			chNumbar = 4;
			break;
		case "0804":
			chNumbar = 4;
			break;
		case "0805":
			chNumbar = 4;
			break;
		case "0806":
			chNumbar = 4;
			break;
		case "0811":
			chNumbar = 1;
			break;
		case "0812":
			chNumbar = 4;
			break;
		case "0813":
			chNumbar = 1;
			break;
		case "0814":
			chNumbar = 4;
			break;
		default:
			chNumbar = 0;
		}
		return chNumbar;
	}

	/**
	 *  ライセンス情報のXMLファイルを作成する
	 * @param cameraIdList ストリーミングを動作させるカメラIDのリスト
	 * @param macAddressList カメラID-Macアドレスの格納MAP
	 * @param guIdList カメラID-guIdの格納MAP
	 * @param expirationDateList ExpirationDateのリスト
	 */
	private void createCameraInfoFile(List<String> cameraIdList, Map<String,String> macAddressList, Map<String,String> guIdList, List<String> expirationDateList){
		// Builds one XML file by re-reading the template for each camera ID. Lines holding
		// macAddress, guId or expirationDate get that camera's value, and per-camera element tags
		// repeat on every pass. The header and the outer opening tag come only from the first pass
		// and the outer closing tag only from the last. Output is built in a temporary file, then
		// moved atomically to <dir>\<name>.xml.
		String tmpXmlFilePath =(String) this.batchConfig.getProperties().get("licenseCameraInfoTemplatePath");
		String fileName = (String) this.batchConfig.getProperties().get("licenseCameraInfoFilename");
		StringBuilder sbFileName =new StringBuilder();
		 sbFileName.append((String) this.batchConfig.getProperties().get("licenseCameraInfoSbFilename"))
		 .append("\\")
		 .append(fileName);

		 StringBuilder sbTmpFileName =new StringBuilder();
		 sbTmpFileName.append("tmp").append(fileName);

		try {
			Path src = Paths.get(tmpXmlFilePath);
			Path outputPath = Paths.get(sbFileName.toString() + ".xml");
			Path createTempFile =Files.createTempFile(sbTmpFileName.toString(), ".xml");
			BufferedReader reader = null;
			BufferedWriter out = null;
			try {

				out = Files.newBufferedWriter(createTempFile, Charset.defaultCharset(), StandardOpenOption.CREATE);
				String str = null;
				StringBuffer buf = new StringBuffer();
				int i =0;
				int cameraCnt=0;
				for(String row : cameraIdList){

					 // Reopening the template for each camera means its whole content is scanned
					 // once per ID.
					 reader = Files.newBufferedReader(src,Charset.defaultCharset());
				cameraCnt++;
				while ((str=reader.readLine()) != null){
					String input = null;
				// macAddressの処理
					if(str.indexOf("macAddress") != -1){
						input = this.createMessage(str, macAddressList.get(row));
						// 	 guIdの処理
						}else if(str.indexOf("guId") != -1){
						input = this.createMessage(str, guIdList.get(row));
					// 	expirationDateの処理
						}else if (str.indexOf("expirationDate") != -1) {
							// Dates are consumed in order across all cameras: with two cameras and
							// one expirationDate line in the template, the first pass takes index
							// 0 and the second index 1.
							input = this.createMessage(str, expirationDateList.get(i));
							i++;
							// CameraInfosClose
					}else if(str.indexOf("/licenseCameraInfos") != -1){
						if(cameraCnt == cameraIdList.size()){
							input = str;
						}
						// CameraInfosOpen
					}else if(str.indexOf("licenseCameraInfos") != -1){
						if(cameraCnt == 1){
							input = str;
						}
						// CameraInfoClose
					}else if(str.indexOf("/licenseCameraInfo") != -1){
						input = str;
						// CameraInfoOpen
					}else if(str.indexOf("licenseCameraInfo") != -1){
						input = str;
					// header
					}else if(cameraCnt == 1){
						input = str;
					}
					if(input != null){
						buf.append(input);
						buf.append("\n");
					}
				}
				}
				out.write(buf.toString());
				Files.move(Paths.get(createTempFile.toAbsolutePath().toString()),
		                outputPath, StandardCopyOption.ATOMIC_MOVE);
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
	 * Keeps the line's first character, then the first tag, the given value and the next tag,
	 * dropping whatever lay between the tags; "\t<guId>x</guId>" with value g1 gives
	 * "\t<guId>g1</guId>".
	 */
	private String createMessage(String message,String concatStr){
		String res = null;
		int first = message.indexOf("<");
		int second = message.indexOf(">",first);
		int third = message.indexOf("<",second);
		int fourth = message.indexOf(">",third);

		res = message.substring(0, 1)
				+message.substring( first, second + 1)
				+ concatStr
				+ message.substring(third, fourth + 1);

		return res;
	}


	/**
	 * パラメーター情報取得
	 */
	private void loadParameter(BatchContext bctx) throws CanNotContinueException {
		/** センター内一時格納情報有無 */
		String camera_receive_save_tmp_receive_info = null;
		try {
			// Any failure reading the setting, checked or runtime, falls back to Ext04ContextKey's
			// default so the batch continues; the value is stored under the context key exactly as
			// spelled, which readers must match.
			camera_receive_save_tmp_receive_info = Ext04ParameterInfo.getParameterInfo(bctx, (short)1, "camera_receive", "save_tmp_receive_info");
		} catch (Exception e) {
			camera_receive_save_tmp_receive_info = Ext04ContextKey.DEFAULT_SAVE_TMP_RECEIVE_INFO;
		}
		bctx.set("key_camera_receive_save_tmp_receive_infoe", //$NON-NLS-1$
				camera_receive_save_tmp_receive_info);
	}
}
