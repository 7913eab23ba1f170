/*
 * Runs the start-up and shutdown lifecycle of a service that keeps a set of MDDB index instances
 * consistent with a relational database before it starts taking TCP/IP requests. The constructor
 * may run an initialise batch and loads the instance rows; startService checks each index, repairs
 * failed indexes and database rows when the configuration asks for it, opens every instance and
 * then starts the listener and thread pools. stopService releases the same resources one by one
 * and exits the process. Throughout, small timestamped flag files on disk are created or deleted
 * so outside tools can follow the phase, the errors and the repair results.
 */
package com.zennolor.pss.lgn.adaptor.metastoragemanager;

import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.common.ffss.core.DefaultThreadPool;
import com.zennolor.psn.common.ffss.core.ThreadPoolFactory;
import com.zennolor.psn.common.ffss.util.JNIException;
import com.zennolor.psn.common.ffss.util.redis.SetErrorManager;
import com.zennolor.psn.ffss.srh01.core.Srh01ThreadPool;
import com.zennolor.pss.common.lgn.adaptor.manager.BasalManagerService;
import com.zennolor.pss.common.lgn.adaptor.manager.MSStructurelFileException;
import com.zennolor.pss.common.lgn.adaptor.manager.MddbRdbSynchronizer;
import com.zennolor.pss.common.lgn.adaptor.manager.MetaDataManager;
import com.zennolor.pss.common.lgn.adaptor.manager.metadbhandler.MetaDBConnectionParameter;
import com.zennolor.pss.common.lgn.adaptor.manager.metadbhandler.MetaDBHandlerException;
import com.zennolor.pss.common.lgn.adaptor.manager.metadbhandler.rdb.RDBConnection;
import com.zennolor.pss.common.lgn.mddb.MDDBDriver;
import com.zennolor.pss.common.lgn.mddb.MddbIndexInfo;
import com.zennolor.pss.lgn.adaptor.metastoragemanager.event.dispatcher.MetaStorageManagerDispatcher;
import com.zennolor.pss.lgn.adaptor.metastoragemanager.event.dispatcher.MetaStorageManagerReceiveTask;
import com.zennolor.pss.lgn.adaptor.metastoragemanager.eventhandler.person.ire.IreJni;
import com.zennolor.pss.tcpip.ConnectionIOException;
import com.zennolor.pss.tcpip.http.HttpRequest;
import com.zennolor.pss.tcpip.http.HttpResponse;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang.math.NumberUtils;

public class MetaStorageManagerService extends
		BasalManagerService<HttpRequest<?>, HttpResponse, MetaStorageManagerDispatcher, MetaStorageManagerReceiveTask> {

	/**
	 * Shared by every instance of the service: its getMddbInfo supplies the instance rows, and its
	 * delete and update calls bring the database in line with a repaired index.
	 */
	private static final MddbRdbSynchronizer DB_SYNCHRONIZER = MddbRdbSynchronizer.getInstance(
			"MSM00016",
			"MSM00007",
			"MSM00009",
			"MSM00008");
	/**
	 * Sixteen hex F digits, the largest unsigned 64-bit value; an index reports this in place of a
	 * real data ID.
	 */
	private static final String MAX_UINT64 = "FFFFFFFFFFFFFFFF";
	/**
	 * Compared with the integer values of the mddbRpairIndexExe and dbRpairIndexExe settings; any
	 * other value, including the 0 used when parsing fails, turns that repair off.
	 */
	private static final int REQUIRES_REPAIRING = 1;
	private static final int REPAIR_SUCCESS = 0;

	/** EXT02 thread pool */
	private static DefaultThreadPool ext02Pool;

	/** SRH01 thread pool */
	private static DefaultThreadPool srh01Pool;

	/**
	 * One map per MDDB instance with the keys mddb_path, mddb_instance_id, config_file_path and
	 * data_count. It is read by the health check, the open loop and the close loop, so it must be
	 * set before startService or stopService runs.
	 */
	private List<Map<String, String>> mddbInfos;

	/**
	 * Stays null until startService calls getMddbInstance; the health check and repair use it
	 * afterwards.
	 */
	private MDDBDriver mddb;

	private static final String TIME_ZONE_UTC = "UTC";
	/**
	 * Millisecond precision; the result is always formatted in UTC by the two time helpers.
	 */
	private static final String NOW_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

	/**
	 * Handles the database consistency check and repair that startService runs after the MDDB
	 * repair.
	 */
	private static final RDBAccess DB_Access = RDBAccess.getInstance();

	/**
	 * The index file check has to finish before the instance rows are read, so that a freshly
	 * initialised store is what gets loaded.
	 */
	public MetaStorageManagerService() {
		super("MSM00004", "metastoreage",
				"port", MetaStorageManagerReceiveTask.class, MetaStorageManagerDispatcher.class);

		try {
			mddbInitialDataCheck();
			mddbInfos = DB_SYNCHRONIZER.getMddbInfo();
		} catch (MetaDBHandlerException e1) {
			// Without the instance rows the service cannot go on, so it marks the driver as
			// terminating, closes the IRE dictionary and ends the process with status 10.
			LOGGER.logWrite("0091", e1);
			MDDBDriver.getInstance().isTerminateTrueSet();
			IreJni.getInstance().close();
			System.exit(10);
		}
	}
	/**
	 * MDDBデータが存在するか確認する
	<b>関数名：</b> mddbInitialDataCheck()<br>
	<b>機能：</b> MDDBデータが存在するか確認する<br>
	*/
	private void mddbInitialDataCheck() {
		// Reads the whole attribute index file into memory. If the file is missing or cannot be
		// read, the exception is swallowed and no initialisation takes place.
		try(FileInputStream fis = new FileInputStream("C:\\ASF900\\mddb\\01_face\\mddb_attr.idx");
		        BufferedInputStream bis = new BufferedInputStream(fis)) {
	            final byte[] data = new byte[16];
	            final ByteArrayOutputStream out = new ByteArrayOutputStream();
				// Copies in chunks of up to 16 bytes until read returns -1 at end of file.
				for (int n = bis.read(data); n != -1; n = bis.read(data)) {
					out.write(data, 0, n);
				}
				final byte[] result = out.toByteArray();

	            fis.close();

				LOGGER.logWrite("0092", result.toString());
				// A file shorter than four bytes is not inspected, so the initialise batch does
				// not run for it.
				if(result.length >= 4 && result[0] == 0x00 && result[1] == 0x00 && result[2] == 0x00 && result[3] == 0x00) {
				    // Reached only when the first four bytes are all zero.
				    mddbInitialDataSet();
				}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}
	/**
	 * 初期状態のMDDBデータを入れる
	<b>関数名：</b> mddbInitialDataSet()<br>
	<b>機能：</b> 初期状態のMDDBデータを入れる<br>
	*/
	private void mddbInitialDataSet()
	{
	    LOGGER.logWrite("0092", "MDDBデータがないので初期状態とする");
		// The command is resolved by the operating system from the process's working directory and
		// path.
		final ProcessBuilder processBuilder = new ProcessBuilder("mddbInitialize.bat");
	    // コマンドプロンプト＋バッチの結果を出力するようにする
	    processBuilder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
	    // コマンドプロンプトでエラーが出た場合もエラーを出す
	    processBuilder.redirectError(ProcessBuilder.Redirect.INHERIT);
	    try
	    {
	        // waitFor blocks the constructor until the batch ends, so the instance rows are loaded
	        // only after initialisation. Any start or interrupt failure is logged and the
	        // constructor carries on.
	        final Process process = processBuilder.start();
	        process.waitFor();		// バッチ起動して、バッチ終了まで待つ
	        // destroy comes after waitFor, when the process has already exited.
	        process.destroy();
    	    LOGGER.logWrite("0092", "MDDBデータ初期化バッチ終了");
	    }
	    catch (final Exception e)
	    {
    	    LOGGER.logWrite("0092", "MDDBデータ初期化エラー：" + e.getMessage());
	    }
	}
	/**
	 * Lets other code shut the service down through the base class's stop with an empty argument
	 * array.
	 */
	public void Stopsevice() {
		final String[] args = new String[0];
		stop(args);
	}

	private MDDBDriver getMddbInstance() {
		MDDBDriver mddb = null;
		// NumberUtils.toInt gives 0 for a missing or non-numeric value, so the default driver is
		// used; "300", for example, asks for a driver with a 300-second session expiry.
		int sessionExpireSec = NumberUtils.toInt(ENV.getValue("mddb-session-expire-sec"));
		if (sessionExpireSec > 0) {
			mddb = MDDBDriver.getInstance(sessionExpireSec);
		} else {
			mddb = MDDBDriver.getInstance();
		}

		return mddb;
	}

	/**
	 * Returns the rows whose index check failed, in the order of mddbInfos; an empty list means
	 * every checked index is sound.
	 */
	private List<Map<String, String>> mddbHelthCheck()
	{
		// MDDBインデックスファイルチェック
		final List<Map<String, String>> checkNgMddbInfos = new ArrayList<Map<String, String>>();
		for (final Map<String, String> row : mddbInfos)
		{
			// Each row must carry a non-null data_count; when it equals "0" the row is skipped and
			// is never reported as failing.
			final String mddbPath = row.get("mddb_path");
			//登録データ件数が0件の場合はMDDBの正常性チェックを行わない
			if (row.get("data_count").equals("0"))
				continue;
			// ret starts at 0, so a row whose check throws is added once in the catch and not
			// again by the ret test.
			int ret = 0;
			try {
				ret = mddb.checkIndex(mddbPath, row.get("mddb_instance_id"), row.get("config_file_path"));
				LOGGER.logWrite("0056", "★mddb.checkIndexの戻り値="+ret);
			} catch (final JNIException e) {
				LOGGER.logWrite("024C", row.get("mddb_instance_id"));
				LOGGER.logWrite(e);
				checkNgMddbInfos.add(row);
			}
			// Any non-zero return from checkIndex counts as a failed check.
			if (ret != 0)
			{
				LOGGER.logWrite("024C", row.get("mddb_instance_id"));
				checkNgMddbInfos.add(row);
			}
		}

		return checkNgMddbInfos;
	}

	/**
	 * Repairs each failed index in turn and resyncs the database with it. The first failing step
	 * ends the loop, leaving later rows untouched. An empty list returns true.
	 */
	private boolean rpairMDDB(String[] args, List<Map<String, String>> checkNgMddbInfos)
	{
		// Starts true so that an empty list counts as success; every failure path sets it to false
		// before leaving the loop.
		boolean isSuccessful = true;
		for (final Map<String, String> row : checkNgMddbInfos) {
			final String indexName = row.get("mddb_path");

			MddbIndexInfo indexData = null;

			// The result file is written only after repairIndex returns; writeMDDBRepairResult
			// itself only acts for instance 1.
			try {
				mddb.repairIndex(indexName, row.get("mddb_instance_id"));

				writeMDDBRepairResult(indexName, row.get("mddb_instance_id"), row.get("config_file_path"));
			} catch (final JNIException e) {
				LOGGER.logWrite("0247");
				LOGGER.logWrite(e);
				isSuccessful = false;
				break; // STOPPROCESSING
			}

			try {
				indexData = mddb.getIndexAllInfo(indexName, row.get("mddb_instance_id"));
			} catch (final JNIException e) {
				LOGGER.logWrite("0248");
				LOGGER.logWrite(e);
				isSuccessful = false;
				break; // STOPPROCESSING
			}

			// A non-zero result from getIndexAllInfo is treated as a failed repair.
			isSuccessful = indexData.getResult() == 0;
			if (!isSuccessful) {
				LOGGER.logWrite("0248");
				break; // STOPPROCESSING
			}

			// Both the last and the top data ID must turn into decimal strings; if either is null,
			// empty or the all-F value, the repair counts as failed.
			String lastDataId = null;
			// The hex IDs are converted to decimal strings, e.g. "1A" becomes "26". The all-F
			// value marks an empty ID and is left null.
			if (indexData.getLastDataId() != null && !indexData.getLastDataId().isEmpty() && !indexData.getLastDataId().equals(MAX_UINT64)) {
				lastDataId = new BigInteger(indexData.getLastDataId(), 16).toString();
			}

			String topDataId = null;
			if (indexData.getTopDataId() != null && !indexData.getTopDataId().isEmpty()	&& !indexData.getTopDataId().equals(MAX_UINT64)) {
				topDataId = new BigInteger(indexData.getTopDataId(), 16).toString();
			}

			isSuccessful = lastDataId != null && topDataId != null;
			if (!isSuccessful) {
				LOGGER.logWrite("0248");
				break; // STOPPROCESSING
			}

			LOGGER.logWrite("0092","lastDataID:"+lastDataId);
			LOGGER.logWrite("0092","topDataID:"+topDataId);

			// Unlike the other two IDs, this one may stay null, and the null value is still passed
			// to updateMddbInfo. "FF", for example, would become "255".
			String topDataIdMem = null;
			if (indexData.getTopDataIdMem() != null && !indexData.getTopDataIdMem().isEmpty() && !indexData.getTopDataIdMem().equals(MAX_UINT64)) {
				topDataIdMem = new BigInteger(indexData.getTopDataIdMem(), 16).toString();
			}
			LOGGER.logWrite("0092","topDataIDMem:"+topDataIdMem);
			// The decimal last and top IDs bound what deleteFaceMdDataRelatedInfo removes for this
			// instance.
			try {
				DB_SYNCHRONIZER.deleteFaceMdDataRelatedInfo(row.get("mddb_instance_id"), lastDataId, topDataId);
			} catch (final MetaDBHandlerException e) {
				LOGGER.logWrite("0249");
				isSuccessful = false;
				break; // STOPPROCESSING
			}

			try {
				DB_SYNCHRONIZER.updateMddbInfo(row.get("mddb_instance_id"), topDataIdMem);
			} catch (final MetaDBHandlerException e) {
				LOGGER.logWrite("024A");
				isSuccessful = false;
				break; // STOPPROCESSING
			}
		}

		// On failure the base class stop runs here, before control returns to startService, which
		// then only updates its flag files.
		if (!isSuccessful) {
			stop(args);
		}
		// Runs on success and on failure, so the monitor phase started by startService always
		// ends.
		monitor.stopRunning();
		return isSuccessful;
	}
														
	/**
	 * サービス起動
	 */
	@Override
	protected void startService(final String[] args) {

		// Begins the start-up sequence; the order below matters because the health check needs the
		// driver and mddbInfos, and the open loop runs only after both repairs.
		monitor.start("0");

		LOGGER.logWrite("0081");

		// *****MDDB初期オープン処理
		LOGGER.logWrite("0082");

		// Clears the flag files left from an earlier run, so only MSMStarting.txt exists while
		// start-up is in progress.
		writeMDDBClose(false);
		writeMDDBErrorDetect(false);
		writeDBErrorDetect(false);
		writeMDDBRepairStart(false);
		writeDBRepairStart(false);
		writeMSMStarting(true);
		writeStartedFile(false);

		// IRE Dictionary access initialize
		IreJni.getInstance().open(new MetaStorageManagerMain());

		LOGGER.logWrite("0083");

		// MDDBライブラリ初期化
		mddb = getMddbInstance();

		LOGGER.logWrite("0084");

		LOGGER.logWrite("0085");

		// The cache is filled before the health check and before any index is opened.
		initCacheData();

		// *****MDDBヘルスチェック処理
		monitor.start("10");
		// The repair setting is read after the check, so the check always runs even when repair is
		// turned off.
		final List<Map<String, String>> checkNgMddbInfos = mddbHelthCheck();
		// Stays 0 when the setting cannot be parsed, which turns MDDB repair off.
		int mddbRpair = 0;
		try {
			mddbRpair = Integer.parseInt(ENV.getValue("mddbRpairIndexExe"));
		} catch (NumberFormatException e1) {
			LOGGER.logWrite("0058", e1);
		}
		monitor.stopRunning();

		// With repair off, failed indexes are neither repaired nor stop start-up here; they are
		// still opened in the loop below.
		if (mddbRpair == REQUIRES_REPAIRING && checkNgMddbInfos.size() > 0)
		{
			// *****MDDBリペア処理
			monitor.start("11");
			writeMDDBRepairStart(true);
			// On failure, rpairMDDB has already called stop; startService only swaps the
			// repair-start flag for the error flag and returns.
			if (!rpairMDDB(args, checkNgMddbInfos))
			{
				writeMDDBRepairStart(false);
				writeMDDBErrorDetect(true);
				return;
			}
			writeMDDBRepairStart(false);
		}

		// Parsed the same way as the MDDB setting: 0 unless the value is a valid integer.
		int dbRpair = 0;
		try {
			dbRpair = Integer.parseInt(ENV.getValue("dbRpairIndexExe"));
		} catch (NumberFormatException e1) {
			LOGGER.logWrite("0058", e1);
		}

		// The consistency check always runs; a null result means nothing needs repairing.
		final Map<String, String> repairInfo = checkDbError();
		if (dbRpair == REQUIRES_REPAIRING && repairInfo != null)
		{
			LOGGER.logWrite("0057", "★DBリペア開始");
			writeDBRepairStart(true);
			// A failed database repair leaves DBErrorDetect.txt in place and stops the service
			// before any index is opened.
			if(!repairDb(repairInfo)) {
				LOGGER.logWrite("0057", "★DBリペア失敗");
				writeDBRepairStart(false);
				writeDBErrorDetect(true);
				stop(args);
				return;
			}
			writeDBRepairStart(false);
			LOGGER.logWrite("0057", "★DBリペア終了");
		}

		/* MDDBライブラリのオープン */
		monitor.start("0");
		// A single array is reused, so each open call receives exactly one index name, the current
		// row's mddb_path.
		final String[] indexNameArray = new String[1];
		for (final Map<String, String> row : mddbInfos) {
			LOGGER.logWrite("0092", "mddb_instance_id : " + row.get("mddb_instance_id"));
			LOGGER.logWrite("0092", "config_file_path : " + row.get("config_file_path"));
			LOGGER.logWrite("0092","mddb_path:"+row.get("mddb_path"));

			indexNameArray[0] = row.get("mddb_path");
			try {
				mddb.open(row.get("mddb_instance_id"), row.get("config_file_path"), indexNameArray);
			} catch (final JNIException e) {
				// stopService ends with System.exit(0), so a failed open does not go on to the
				// next row.
				LOGGER.logWrite("0058", e);
				writeMDDBErrorDetect(true);
				stopService(args);
			}
			LOGGER.logWrite("0057", "MetaStorageManagerService startService mddb.lapOpen mddb_instance_id:"
						+row.get("mddb_instance_id"));
			LOGGER.logWrite("0057", "MetaStorageManagerService startService mddb.lapOpen config_file_path:"
						+row.get("config_file_path"));
			LOGGER.logWrite("0057", "MetaStorageManagerService startService mddb.lapOpen indexName:"
						+indexNameArray[0]);
		}

		monitor.stopRunning();
		/* TCP/IP受付開始 */
		monitor.start("12");
		try {
			// **MDDBリペア不要もしくはリペアの結果が正常でありTCPIPの受信待ちに行く
			if (openTCPIPServer(args)) {
				LOGGER.logWrite("0087");

				/* Initialization of EXT02 pool */
				ext02Pool = (DefaultThreadPool)ThreadPoolFactory.getInstance("EXT02");
				// The pools are stored in static fields so that stopService can shut them down;
				// they stay null when the server did not open.
				ext02Pool.doProcess();
				/* Initialization of SRH01 pool */
				srh01Pool = (Srh01ThreadPool)ThreadPoolFactory.getInstance("SRH01");
				srh01Pool.doProcess();

				monitor.start("1");
			}
			// Dispatcherにサービスを設定
			MetaStorageManagerDispatcher.setService(this);
			// ASF起動ファイルMDDBインデックスエラー検知  MSM起動途中フラグファイルDelete
			writeMSMStarting(false);
			// The error flags are cleared here and the started flag is written last, so
			// MSMStarted.txt appears only once start-up has got this far.
			writeMDDBErrorDetect(false);
			writeDBErrorDetect(false);
			writeStartedFile(true);
		} catch (final Exception e) {
			LOGGER.logWrite("0058", e);
			stopService(args);
		}
	}

	/**
	 * サービス停止処理
	 *
	 * @param args バッチ起動パラメータ
	 */
	@Override
	protected void stopService(final String[] args) {

		// Each release step below has its own try that catches Throwable, so a failure in one step
		// is logged and the later steps still run.
		monitor.start("2");

		// *****受信タスク終了
		try {
			// receiver is null when no listener was created.
			if (receiver != null) {
				receiver.shutdown();
			}
			/* FaceFeatureGenerator pool閉じる */
			MetaStorageManagerDispatcher.closeFaceFeatureGeneratorPool();
			// Logged only when both the receiver shutdown and the pool close complete.
			LOGGER.logWrite("0088");
		} catch (final ConnectionIOException e) {
			LOGGER.logWrite("0058", e);
		} catch (final Exception e) {
			LOGGER.logWrite("0058", e);
		} catch (final Throwable e) {
			LOGGER.logWrite("0058", e);
		}

		// *****スレッドプール終了
		try
		{
			// These three actions share one try: if the EXT02 shutdown throws, the external
			// program is not run and the SRH01 pool is not shut down.
			if (ext02Pool != null)
			{
				ext02Pool.shutdown();
			}
			final String command = "FaceMdDeleteStop.exe";
			final Runtime runtime = Runtime.getRuntime();
			// exec only starts the program; its exit is not awaited.
			runtime.exec(command);		
			LOGGER.logWrite("0089");

			/* SRH01 pool 閉じる */
			if (srh01Pool != null)
			{
				srh01Pool.shutdown();
			}
			LOGGER.logWrite("008A");
		}
		catch (final CanNotContinueException e){
			// A CanNotContinueException is also recorded through SetErrorManager for this service,
			// as well as being logged.
			SetErrorManager.setErrorData(String.valueOf(DB_INDEX), SERVICE_NAME, "0058", "40","00");
			LOGGER.logWrite("0058", e);
		} catch (final Exception e)
		{
			LOGGER.logWrite("0058", e);
		} catch (final Throwable e)
		{
			LOGGER.logWrite("0058", e);
		}

		//rdbコネクション切断
		try {
			// Asks MetaDataManager for the rdb-type connection and destroys it.
			final MetaDBConnectionParameter connectionParam = new MetaDBConnectionParameter();
			connectionParam.setMetaType("rdb");
			final RDBConnection rdbConnection = (RDBConnection) MetaDataManager.getInstance().getConnection(connectionParam);
			rdbConnection.destroy();
			LOGGER.logWrite("008B");
		} catch (final MetaDBHandlerException | MSStructurelFileException e) {
			LOGGER.logWrite("0058", e);
		} catch (final Exception e) {
			LOGGER.logWrite("0058", e);
		} catch (final Throwable e) {
			LOGGER.logWrite("0058", e);
		}

		try
		{
			// When mddb is still null, this call and the close loop throw, and the Exception
			// catches log it.
			mddb.sessionTimerCancel();
		} catch (final Exception e)
		{
			LOGGER.logWrite("0058", e);
		} catch (final Throwable e)
		{
			LOGGER.logWrite("0058", e);
		}

		// *****MDDB関連終了
		for (final Map<String, String> row : mddbInfos) {
			// Each instance is closed in its own try, so one failure does not leave the others
			// open.
			try {
				mddb.close(row.get("mddb_instance_id"));
			} catch (final JNIException e) {
				LOGGER.logWrite(e);
			} catch (final Exception e) {
				LOGGER.logWrite("0058", e);
			} catch (final Throwable e) {
				LOGGER.logWrite("0058", e);
			}
		}

		try
		{
			// Marks the driver as terminating after every instance has been closed.
			mddb.isTerminateTrueSet();
		} catch (final Exception e)
		{
			LOGGER.logWrite("0058", e);
		} catch (final Throwable e)
		{
			LOGGER.logWrite("0058", e);
		}

		LOGGER.logWrite("008C");

		try {
			IreJni.getInstance().close();
		} catch (final Exception e) {
			LOGGER.logWrite("0058", e);
		} catch (final Throwable e) {
			LOGGER.logWrite("0058", e);
		}

		// MddbFileClosed.txt is written only after every index has been closed and the IRE
		// dictionary released.
		writeMDDBClose(true);

		LOGGER.logWrite("008D");

		LOGGER.logWrite("008E");

		// The process ends here with status 0 whatever the earlier steps reported.
		LOGGER.logWrite("0090");

		// *****System.exit
		System.exit(0);
	}


	/**
	 * MDDBフラグファイルの作成、削除
	<b>関数名：</b>writeMDDBErrorDetect<br>
	<b>機能：</b>作成・削除<br>
			MddbErrorDetect.txt<br>
				作成：MDDBインデックスチェック／修復に失敗した場合。<br>
				削除：MDDBインデックスチェック／修復の両方に成功した場合。<br>
	* @param detectFlg
	<br>
			true 作成<br>
			false 削除
			<br>
	#@return boolean
			<br>
			true 成功<br>
			false 失敗
			<br>
	*/
	private boolean writeMDDBErrorDetect(boolean detectFlg)
	{
		// The flag helpers all work this way: ret becomes true only when the write finishes or an
		// existing file is deleted. Deleting a file that does not exist returns false.
		boolean ret = false;
		File file = null;
		// Written when the MDDB check, repair or open fails, and removed at each start and after a
		// successful start-up.
		String filePath = "C:\\ASF900\\htdocs\\ASF900\\MddbErrorDetect.txt";

		file = new File(filePath);
		// true creates or overwrites the file with a UTC timestamp line and a fixed message; false
		// deletes it. Errors here are swallowed without logging.
		if(detectFlg)
		{
			try(FileWriter fwriter = new FileWriter(file))
			{
				fwriter.write(getCurrentUtcTimeString() + "\r\n" + "MDDB ERROR DETECT! OPEN ERROR");
				ret = true;
			}
			catch(IOException e)
			{
			}
		}
		else
		{
			try
			{
				if(file.exists())
				{
					if (file.delete()) {
						ret = true;
					}
				}
			}
			catch(SecurityException e)
			{
			}
		}

		return ret;
	}
	
	/**
	 * MDDBファイル終了
	<b>関数名：</b>writeMDDBClose<br>
	<b>機能：</b>作成・削除<br>
			MddbFileClosed.txt<br>
	* @param closedFlag
	<br>
			true 作成<br>
			false 削除
			<br>
	#@return boolean
			<br>
			true 成功<br>
			false 失敗
			<br>
	*/
	private boolean writeMDDBClose(boolean closedFlag)
	{
		// The same create-or-delete pattern; the file is cleared at start-up and written at the
		// end of stopService, so it exists only after a completed shutdown.
		boolean ret = false;
		File file = null;
		String filePath = "C:\\ASF900\\FvCheck\\MddbFileClosed.txt";

		file = new File(filePath);
		// An IOException on write just leaves ret false.
		if(closedFlag)
		{
			try(FileWriter fwriter = new FileWriter(file))
			{
				fwriter.write(getCurrentUtcTimeString() + "\r\n" + "MDDB FILE CLOSED");
				ret = true;
			}
			catch(IOException e)
			{
			}
		}
		else
		{
			try
			{
				if(file.exists())
				{
					if (file.delete()) {
						ret = true;
					}
				}
			}
			catch(SecurityException e)
			{
			}
		}

		return ret;
	}

	/**
	 * MSM起動途中フラグファイルの作成、削除
	<b>関数名：</b>writeMSMStarting<br>
	<b>機能：</b>MSMStarting.txt<br>
				の作成・削除<br>
	* @param makeflag
	<br>
			true 作成<br>
			false 削除
			<br>
	#@return boolean
			<br>
			true 成功<br>
			false 失敗
			<br>
	*/
	private boolean writeMSMStarting(boolean makeflag)
	{
		// The same pattern, but IO and security errors are logged.
		boolean ret = false;
		File file = null;
		String filePath = "C:\\ASF900\\FvCheck\\MSMStarting.txt";

		file = new File(filePath);
		// Created at the start of startService and deleted once start-up has got past opening the
		// server.
		if(makeflag)
		{
			try(FileWriter fwriter = new FileWriter(file))
			{
				fwriter.write(getCurrentUtcTimeString() + "\r\n" + "MSM Starting");
				ret = true;
			}
			catch(IOException e)
			{
				LOGGER.logWrite("0058", e);
			}
		}
		else
		{
			try
			{
				if(file.exists())
				{
					if (file.delete()) {
						ret = true;
					}
				}
			}
			catch(SecurityException e)
			{
				LOGGER.logWrite("0058", e);
			}
		}

		return ret;
	}

	/**
	 * 現在時刻取得
	<b>関数名：</b>getCurrentUtcTimeString<br>
	<b>機能：</b>UTC時刻をString形式に変換<br>
	#@return Srting<br>
			Srting 現在時刻<br>
	*/
	private String getCurrentUtcTimeString()
	{
		// Reads the current instant in UTC and formats it with NOW_TIME_FORMAT, giving year
		// through milliseconds.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(TIME_ZONE_UTC));
		DateFormat df = new SimpleDateFormat(NOW_TIME_FORMAT);
		df.setTimeZone(cal.getTimeZone());
		return df.format(cal.getTime());
	}

	/**
	 * MDDBリペア結果ファイルの作成、削除
	<b>関数名：</b>writeMDDBRepairResult<br>
	<b>機能：</b>結果ファイルの作成<br>
				MddbErrorRepair.txt<br>
	* @param indexName
	<br>
				MDDBインデックスパス<br>
	* @param mddbInstanceId
	<br>
				インスタンスID<br>
	* @param configFilePath
	<br>
				インスタンス設定ファイル名<br>
	#@return boolean
			<br>
			true 成功<br>
			false 失敗
			<br>
	*/
	private boolean writeMDDBRepairResult(String indexName, String mddbInstanceId, String configFilePath)
	{
		// Writes a three-line file: a result code, the current UTC time, and either the backup
		// file's modification time or an empty string.
		boolean ret = false;
		File file = null;
		File idxFile = null;
		File bakFile = null;
		String filePath = "C:\\ASF900\\htdocs\\ASF900\\MddbErrorRepair.txt";
		// -1 stands for unknown. It keeps the backup size and timestamp tests below false when the
		// backup file is absent.
		long idxFileSize = -1;
		String idxFilePath = null;
		long bakFileSize = -1;
		long bakFileTS = -1;
		String bakFilePath = null;

		//インスタンスID 1 以外の呼び出しはスキップする
		int iMddbId = Integer.parseInt(mddbInstanceId);
		// mddbInstanceId must be numeric, or parseInt throws NumberFormatException to the caller;
		// any instance other than 1 returns false without touching the file.
		if (iMddbId != 1)
		{
			LOGGER.logWrite("0094", "Skip write repair result. mddbInstanceId:"+mddbInstanceId);
			return ret;
		}
		// Any old result file is deleted first, so if a later step fails no stale result is left
		// behind.
		file = new File(filePath);
		try
		{
			if(file.exists())
			{
				if (file.delete())
				{
					LOGGER.logWrite("0092", "Delete repair result file. "+file.getPath());
				}				
			}
		}
		catch(SecurityException e)
		{
			LOGGER.logWrite("0058", e);
		}

		//インデックスファイルサイズの取得
		idxFilePath = GetIndexFilePath(configFilePath);
		// When the config has no ATTR_IDX_FILE line, or the index file does not exist, no result
		// file is written and false is returned.
		LOGGER.logWrite("0092", "Index file path ="+idxFilePath);
		if(idxFilePath != null)
		{
			try
			{
				idxFile = new File(idxFilePath);
				if(idxFile.exists())
				{
					idxFileSize = idxFile.length();
					LOGGER.logWrite("0092", "Index file size ="+idxFileSize);
					
					//バックアップファイルの取得
					bakFilePath = idxFilePath + ".bak";
					// The backup is taken to be the index path with ".bak" appended.
					LOGGER.logWrite("0092", "Backup file path ="+bakFilePath);
					bakFile = new File(bakFilePath);
					try
					{
						if(bakFile.exists())
						{
							bakFileSize = bakFile.length();
							bakFileTS = bakFile.lastModified();
							LOGGER.logWrite("0092", "Backup File exists. size ="+bakFileSize +" ts="+bakFileTS);
						}
					}
					catch(SecurityException e)
					{
						LOGGER.logWrite("0058", e);
					}
	
					//リペア結果文字列作成
					String resultStr = null;
					String fmtStr = "%d\r\n%s\r\n%s";
					// The code is chosen in this order: an index of 8 bytes or less gives 101; a
					// backup with a positive timestamp and the same positive size as the index
					// gives 102 plus the backup's time; anything else gives 103. For example, a
					// 4096-byte index with a 4096-byte backup gives 102, and with a 2048-byte
					// backup it gives 103.
					if (idxFileSize <=8)
					{
						resultStr = String.format(fmtStr, 101, getCurrentUtcTimeString(), "");
					}
					else if(bakFileSize > 0 && bakFileTS > 0 && bakFileSize == idxFileSize)
					{
						resultStr = String.format(fmtStr, 102, getCurrentUtcTimeString(),getTimeString(bakFileTS));
					}
					else
					{
						resultStr = String.format(fmtStr, 103, getCurrentUtcTimeString(), "");
					}
	
					// FileWriter replaces any content that survived the earlier delete.
					try(FileWriter fwriter = new FileWriter(file))
					{
						fwriter.write(resultStr);
						LOGGER.logWrite("0092", "Write result file. name="+file.getName());
						LOGGER.logWrite("0092", "--- Contents:\n"+resultStr+"\n---");
						ret = true;
					}
					catch(IOException e)
					{
						LOGGER.logWrite("0058", e);
					}
				}
			}			
			catch(SecurityException e)
			{
				LOGGER.logWrite("0058", e);
			}
		}

		return ret;
	}

	/**
	 * 時刻文字列取得
	<b>関数名：</b>getTimeString<br>
	<b>機能：</b>UTC時刻をString形式に変換<br>
	 * @param epoch
	 * <br>
				エポック時刻<br>
	#@return Srting<br>
			Srting 時刻文字列<br>
	*/
	private String getTimeString(long epoch)
	{
		// Turns epoch milliseconds, such as a value from File.lastModified, into the same UTC
		// format as getCurrentUtcTimeString.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(TIME_ZONE_UTC));
		cal.setTimeInMillis(epoch);
		DateFormat df = new SimpleDateFormat(NOW_TIME_FORMAT);
		df.setTimeZone(cal.getTimeZone());
		return df.format(cal.getTime());
	}

	/**
	 * インデックスファイルパス取得
	<b>関数名：</b>GetIndexFilePath<br>
	<b>機能：</b>MDDBインデックスファイルの設定ファイルから取得<br>
					文字列からパラメータを抽出<br>
	 * @param configFilePath
	 * <br>
				設定ファイルパス<br>
	#@return Srting
	 * 	  	  <br>
			文字列
			<br>
			null 抽出失敗
	*/
	private String GetIndexFilePath(String configFilePath)
	{
		// Stays null when the config file is missing, cannot be read, or has no matching line.
		String filePath = null;

		File file = null;
		try
		{
			file = new File (configFilePath);
			// A missing config file returns null without logging.
			if (file.exists())
			{
				BufferedReader br = new BufferedReader(new FileReader(file));
				String str;
				try
				{
					// Reads line by line until end of file or the first match.
					while ((str = br.readLine()) != null) {
						if (str == null)
						{
							break;
						}
						// Lines starting with "#" are comments and are skipped, even when they
						// contain the key.
						if( str.startsWith("#") == false)
						{
							String keystr = "ATTR_IDX_FILE=";
							if (str.startsWith(keystr))
							{
								// Everything after the key is returned as written, without
								// trimming; "ATTR_IDX_FILE=D:\\idx\\attr.idx" gives
								// "D:\\idx\\attr.idx".
								filePath = str.substring(keystr.length());
								break;
							}
						}
					}
				}
				catch(IOException e)
				{
					LOGGER.logWrite("0058", e);
				}
				catch(IndexOutOfBoundsException e)
				{
					LOGGER.logWrite("0058", e);
				}
				// Reached after a read error too, because the inner catches only log it.
				br.close();
			}
		}
		catch(IOException e)
		{
			LOGGER.logWrite("0058", e);
		}
		return filePath;
	}

	/**
	 * MDDBリペア開始ファイルの作成、削除
	<b>関数名：</b>writeMDDBRepairStart<br>
	<b>機能：</b>結果ファイルの作成<br>
				MddbRepairStart.txt<br>
	 * @param createFlg
	 * <br>
				true 作成
				<br>
					false 削除
			        <br>
	#@return boolean
			<br>
			true 成功<br>
			false 失敗
			<br>
	*/

	private boolean writeMDDBRepairStart(boolean createFlg)
	{
		// Created just before an MDDB repair and deleted after it, whatever the outcome; its only
		// content is a UTC timestamp.
		boolean ret = false;
		File file = null;
		String filePath = "C:\\ASF900\\htdocs\\ASF900\\MddbRepairStart.txt";
		file = new File(filePath);

		if(createFlg)
		{
			try(FileWriter fwriter = new FileWriter(file))
			{
				fwriter.write(getCurrentUtcTimeString());
				ret = true;
			}
			catch(IOException e)
			{
			}
		}
		else
		{
			try
			{
				if(file.exists())
				{
					if (file.delete()) {
						ret = true;
					}
				}
			}
			catch(SecurityException e)
			{
			}
		}

		return ret;
	}
							
	/**
	 * サービス起動フラグファイルの作成、削除
	<b>関数名：</b>writeStartedFile<br>
	<b>機能：</b>MSMStarted.txt<br>
				の作成・削除<br>
	* @param createflag
	<br>
			true 作成<br>
			false 削除
			<br>
	#@return boolean
			<br>
			true 成功<br>
			false 失敗
			<br>
	*/
	private boolean writeStartedFile(boolean createflag)
	{
		// Deleted at the start of startService and created as its final step, so its presence
		// marks a completed start-up.
		boolean ret = false;
		File file = null;
		String filePath = "C:\\ASF900\\FvCheck\\MSMStarted.txt";

		file = new File(filePath);
		if(createflag)
		{
			try(FileWriter fwriter = new FileWriter(file))
			{
				fwriter.write(getCurrentUtcTimeString());
				ret = true;
			}
			catch(IOException e)
			{
				LOGGER.logWrite("0058", e);
			}
		}
		else
		{
			try
			{
				if(file.exists())
				{
					if (file.delete()) {
						ret = true;
					}
				}
			}
			catch(SecurityException e)
			{
				LOGGER.logWrite("0058", e);
			}
		}

		return ret;
	}

	private Map<String, String> checkDbError()
	{
		Map<String, String> lowerInfo = null;
		// A null result means no database repair is needed; a non-null map is handed unchanged to
		// repairDb.
		lowerInfo = DB_Access.CheckFaceID();
		return lowerInfo;
	}

	private Boolean repairDb(Map<String, String> lowerInfo)
	{
		// The Boolean is unboxed in the test below, so RDBAccess must not return null.
		Boolean ret = DB_Access.repairDb(lowerInfo);
		if(ret)
		{
			// Only a successful repair writes a result file, always with code 103; a failure
			// writes nothing here.
			writeDBRepairResult(103);	//Repair Success
		}
		return ret;
	}

	/**
	 * The same create-or-delete pattern, used when the database repair fails; it is cleared at
	 * each start and after a successful start-up.
	 */
	private boolean writeDBErrorDetect(boolean createflag)
	{
		boolean ret = false;
		File file = null;
		String filePath = "C:\\ASF900\\htdocs\\ASF900\\DBErrorDetect.txt";

		file = new File(filePath);
		if(createflag)
		{
			try(FileWriter fwriter = new FileWriter(file))
			{
				fwriter.write(getCurrentUtcTimeString() + "\r\n" + "DB ERROR DETECT! REPAIR ERROR");
				ret = true;
			}
			catch(IOException e)
			{
			}
		}
		else
		{
			try
			{
				if(file.exists())
				{
					if (file.delete()) {
						ret = true;
					}
				}
			}
			catch(SecurityException e)
			{
			}
		}

		return ret;
	}

	/**
	 * DBリペア開始ファイルの作成、削除
	<b>関数名：</b>writeDBRepairStart<br>
	<b>機能：</b>結果ファイルの作成<br>
				DBRepairStart.txt<br>
	 * @param createFlg
	 * <br>
				true 作成
				<br>
					false 削除
			        <br>
	#@return boolean
			<br>
			true 成功<br>
			false 失敗
			<br>
	*/

	private boolean writeDBRepairStart(boolean createFlg)
	{
		// Brackets a database repair the same way MddbRepairStart.txt brackets an MDDB repair.
		boolean ret = false;
		File file = null;
		String filePath = "C:\\ASF900\\htdocs\\ASF900\\DBRepairStart.txt";
		file = new File(filePath);

		if(createFlg)
		{
			try(FileWriter fwriter = new FileWriter(file))
			{
				fwriter.write(getCurrentUtcTimeString());
				ret = true;
			}
			catch(IOException e)
			{
			}
		}
		else
		{
			try
			{
				if(file.exists())
				{
					if (file.delete()) {
						ret = true;
					}
				}
			}
			catch(SecurityException e)
			{
			}
		}

		return ret;
	}

	/**
	 * Deletes any old result and writes errCode, the current UTC time and an empty third line,
	 * using the format of the MDDB repair result.
	 */
	private boolean writeDBRepairResult(int errCode)
	{
		boolean ret = false;
		File file = null;
		String filePath = "C:\\ASF900\\htdocs\\ASF900\\DBErrorRepair.txt";

		file = new File(filePath);
		try
		{
			if(file.exists())
			{
				if (file.delete())
				{
					LOGGER.logWrite("0092", "Delete repair result file. "+file.getPath());
				}
			}
		}
		catch(SecurityException e)
		{
			LOGGER.logWrite("0058", e);
		}

		//リペア結果文字列作成
		String resultStr = null;
		String fmtStr = "%d\r\n%s\r\n%s";

		// With errCode 103 the file holds "103", the time and an empty line, separated by CRLF.
		resultStr = String.format(fmtStr, errCode, getCurrentUtcTimeString(), "");

		try(FileWriter fwriter = new FileWriter(file))
		{
			fwriter.write(resultStr);
			LOGGER.logWrite("0092", "Write result file. name="+file.getName());
			LOGGER.logWrite("0092", "--- Contents:\n"+resultStr+"\n---");
			ret = true;
		}
		catch(IOException e)
		{
			LOGGER.logWrite("0058", e);
		}

		return ret;
	}
}
