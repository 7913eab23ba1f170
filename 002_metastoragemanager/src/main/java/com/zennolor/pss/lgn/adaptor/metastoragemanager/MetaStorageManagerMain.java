/*
 * Runs the metadata storage manager process. The constructor loads the MDDB index rows from the
 * meta DB into mddbInfos, which startup, repair and shutdown all iterate. At startup, preProcess
 * opens the IRE component and gets an MDDB driver. It then health-checks each non-empty index,
 * repairs failing ones when the repair flag allows, opens every index, and starts the EXT02 and
 * SRH01 pools. On shutdown, closeTCPIPServer and stopRunning release the server, pools, RDB
 * connection pool, MDDB instances and IRE. A failed repair step or a failed index open goes
 * through shutDownMDDB, which ends the JVM with status 10.
 */
package com.zennolor.pss.lgn.adaptor.metastoragemanager;

import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.common.ffss.core.DefaultThreadPool;
import com.zennolor.psn.common.ffss.core.ThreadPoolFactory;
import com.zennolor.psn.common.ffss.util.JNIException;
import com.zennolor.psn.common.ffss.util.redis.SetErrorManager;
import com.zennolor.psn.ffss.srh01.core.Srh01ThreadPool;
import com.zennolor.pss.common.lgn.adaptor.manager.AliveMonitoringThread;
import com.zennolor.pss.common.lgn.adaptor.manager.BasalManagerMain;
import com.zennolor.pss.common.lgn.adaptor.manager.MSStructurelFileException;
import com.zennolor.pss.common.lgn.adaptor.manager.MddbRdbSynchronizer;
import com.zennolor.pss.common.lgn.adaptor.manager.MetaDataManager;
import com.zennolor.pss.common.lgn.adaptor.manager.metadbhandler.MetaDBConnectionParameter;
import com.zennolor.pss.common.lgn.adaptor.manager.metadbhandler.MetaDBHandlerException;
import com.zennolor.pss.common.lgn.adaptor.manager.metadbhandler.rdb.RDBConnection;
import com.zennolor.pss.common.lgn.adaptor.manager.util.ShutdownHookThread;
import com.zennolor.pss.common.lgn.mddb.MDDBDriver;
import com.zennolor.pss.common.lgn.mddb.MddbIndexInfo;
import com.zennolor.pss.lgn.adaptor.metastoragemanager.event.dispatcher.MetaStorageManagerDispatcher;
import com.zennolor.pss.lgn.adaptor.metastoragemanager.event.dispatcher.MetaStorageManagerReceiveTask;
import com.zennolor.pss.lgn.adaptor.metastoragemanager.eventhandler.person.ire.IreJni;
import com.zennolor.pss.tcpip.ConnectionIOException;
import com.zennolor.pss.tcpip.http.HttpRequest;
import com.zennolor.pss.tcpip.http.HttpResponse;
import com.zennolor.pss.tcpip.server.TCPIPServer;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;

/**
 * メタデータストレージマネージャのメインクラス.
 *
 */
public class MetaStorageManagerMain
        extends
        BasalManagerMain<HttpRequest<?>, HttpResponse, MetaStorageManagerDispatcher, MetaStorageManagerReceiveTask> {

    /** MetaDB同期情報更新用のクラス */
    private static final MddbRdbSynchronizer DB_SYNCHRONIZER = MddbRdbSynchronizer.getInstance(
            "MSM00005", "MSM00007", "MSM00009", "MSM00008");

    /** MDDB修復を実行する場合の修復実行フラグの値 */
    private static final int REQUIRES_REPAIRING = 1;

    /** uint64の最大値を文字列で示したもの */
    private static final String MAX_UINT64 = "FFFFFFFFFFFFFFFF";

    /** 拡張機能用のプール */
    private DefaultThreadPool ext02Pool;
    /** 人物検索用のプール */
    private DefaultThreadPool srh01Pool;

    /** MDDB情報 */
    private List<Map<String, String>> mddbInfos;

    /** MDDBインスタンス */
    private MDDBDriver mddb;

    /**
     * コンストラクタ.<br>
     *
     */
    MetaStorageManagerMain() {
        // These inherited fields are filled in before start(args) runs: the SQL id, the two port
        // keys, and the receive task and dispatcher classes.
        sqlID = "MSM00004";
        portKey1 = "metastoreage";
        portKey2 = "port";
        task = MetaStorageManagerReceiveTask.class;
        dispatcher = MetaStorageManagerDispatcher.class;
        try {
            // On failure the error is only logged and mddbInfos keeps its default null value.
            mddbInfos = DB_SYNCHRONIZER.getMddbInfo();
        } catch (MetaDBHandlerException e1) {
            LOGGER.logWrite("0091", e1);
        }
    }

    /**
     * メソッド名 : getMddbInstance<br>
     * 機能概要 : MDDBインスタンスを取得<br>
     *
     * @return 取得したMDDBインスタンス
     */
    private MDDBDriver getMddbInstance() {
        // A positive mddb-session-expire-sec is passed as the session expiry in seconds. A
        // missing, non-numeric, zero or negative value makes NumberUtils.toInt give 0 or less, so
        // the default driver is used. For example, "300" gives getInstance(300) and "abc" gives 0
        // and getInstance().
        MDDBDriver mddb = null;
        // mddb接続有効期限（sec）
        int sessionExpireSec = NumberUtils.toInt(ENV.getValue("mddb-session-expire-sec"));
        if (sessionExpireSec > 0) {
            // mddb接続有効期限を設定（sec）
            mddb = MDDBDriver.getInstance(sessionExpireSec);
        } else {
            mddb = MDDBDriver.getInstance();
        }
        return mddb;
    }

    /**
     * メソッド名 : mddbHelthCheck<br>
     * 機能概要 : MDDB健全性チェック<br>
     *
     * @return 健全性エラーデータ
     */
    private List<Map<String, String>> mddbHelthCheck() {

        // 健全性チェックエラーデータ
        List<Map<String, String>> checkNgMddbInfos = new ArrayList<Map<String, String>>();

        // 健全性をチェックする
        for (final Map<String, String> row : mddbInfos) {

            // Returns the rows whose index check failed, in mddbInfos order, or an empty list when
            // every checked row passes. Rows with a data_count of "0" are skipped, so an empty
            // index is never reported and never repaired.
            final String mddbPath = row.get("mddb_path");

            // MDDBデータ件数が0件の場合はチェックしない
            if (row.get("data_count").equals("0")) {
                continue;
            }

            // 健全性をチェック
            int ret = 0;
            // ret starts at 0, so a JNIException adds the row only once, in the catch, and the ret
            // test below does not add it again.
            try {
                ret = mddb
                        .checkIndex(mddbPath, row.get("mddb_instance_id"), row.get("config_file_path"));
                LOGGER.logWrite("0056", "★mddb.checkIndexの戻り値=" + ret);
            } catch (JNIException e) {
                LOGGER.logWrite("024C", row.get("mddb_instance_id"));
                LOGGER.logWrite(e);
                checkNgMddbInfos.add(row);
            }

            // Any non-zero return code from checkIndex counts as a failed index.
            if (ret != 0) {
                LOGGER.logWrite("024C", row.get("mddb_instance_id"));
                checkNgMddbInfos.add(row);
            }
        }

        return checkNgMddbInfos;
    }

    /**
     * メソッド名 : shutDownMDDB<br>
     * 機能概要 : MDDB close<br>
     *
     * @param mddbInstanceID MDDBインスタンスID
     */
    private void shutDownMDDB(String mddbInstanceID) {
        // ShutdownHook削除
        ShutdownHookThread.shutdownComplete();
        // Closes only the instances that come before the failing one in mddbInfos, and stops at
        // the first row with the given id, which is not closed here. For example, with rows A, B,
        // C and a failure on B, only A is closed. Close errors are logged and the loop goes on.
        for (final Map<String, String> rowErr : mddbInfos) {
            if (mddbInstanceID.equals(rowErr.get("mddb_instance_id"))) {
                break;
            }
            try {
                MDDBDriver.getInstance().close(rowErr.get("mddb_instance_id"));
            } catch (JNIException e) {
                LOGGER.logWrite(e);
            }
        }
        // This never returns, because the no-argument overload ends in System.exit.
        shutDownMDDB();
    }

    /**
     * メソッド名 : shutDownMDDB <br>
     * 機能概要 : MDDB停止処理 <br>
     *
     */
    private void shutDownMDDB() {
        // MDDBの終了フラグを設定
        MDDBDriver.getInstance().isTerminateTrueSet();
        IreJni.getInstance().close();
        // System.exit ends the JVM here, so no code after a shutDownMDDB call in the callers is
        // ever reached.
        System.exit(10);
    }

    /**
     * メソッド名 : rpairMDDB <br>
     * 機能概要 : MDDB修復処理 <br>
     *
     * @param monitor 監視オブジェクト
     * @param checkNgMddbInfos MDDB健全性チェック情報
     */
    private void rpairMDDB(AliveMonitoringThread monitor, List<Map<String, String>> checkNgMddbInfos) {

        // Status "11" marks the repair phase. For each failing row, the steps are: repair the
        // index, read its info, convert the IDs, delete meta DB records, and update the stored top
        // ID. Any failed step exits the process, so later steps for that row never run on bad
        // data.
        monitor.start("11");

        final String[] indexNameArray = new String[1];

        // 不正と判断されたインデックスを修復する
        for (final Map<String, String> row : checkNgMddbInfos) {
            // The single-element array only carries the current row's index path.
            indexNameArray[0] = row.get("mddb_path");
            try {
                mddb.repairIndex(indexNameArray[0], row.get("mddb_instance_id"));
            } catch (JNIException e1) {
                LOGGER.logWrite("0247");
                shutDownMDDB(row.get("mddb_instance_id"));
            }

            // MDDBからインデクスの情報を取得
            MddbIndexInfo indexData = null;
            try {
                // The index info is read after repairIndex, so the IDs describe the repaired
                // index.
                indexData = mddb.getIndexAllInfo(indexNameArray[0], row.get("mddb_instance_id"));
            } catch (JNIException e) {
                LOGGER.logWrite("0248");
                LOGGER.logWrite(e);
                shutDownMDDB(row.get("mddb_instance_id"));
            }

            if (indexData != null) {
                // MDDB各種エラー判定
                if (indexData.getResult() != 0) {
                    LOGGER.logWrite("0248");
                    shutDownMDDB(row.get("mddb_instance_id"));
                }

                // 最新データイメージIDより大きいデータレコードをMetaDBから削除
                String lastDataId = null;
                // The all-ones value MAX_UINT64 and empty strings count as "no ID"; any other hex
                // value is converted to its decimal string.
                if (indexData.getLastDataId() != null && !indexData.getLastDataId().isEmpty()
                        && !indexData.getLastDataId().equals(MAX_UINT64)) {

                    // 最新データイメージID
                    lastDataId = new BigInteger(indexData.getLastDataId(), 16).toString();
                }
                // The top ID is converted the same way; for example, "00000000000000FF" becomes
                // "255".
                String topDataId = null;
                if (indexData.getTopDataId() != null && !indexData.getTopDataId().isEmpty()
                        && !indexData.getTopDataId().equals(MAX_UINT64)) {

                    // 先頭データイメージID
                    topDataId = new BigInteger(indexData.getTopDataId(), 16).toString();
                }
                // Both the latest and the top ID are needed for the delete below; if either is
                // absent, the process exits.
                if (lastDataId == null || topDataId == null) {
                    LOGGER.logWrite("0248");
                    shutDownMDDB(row.get("mddb_instance_id"));
                }
                LOGGER.logWrite("0092", "lastDataID:" + lastDataId);
                LOGGER.logWrite("0092", "topDataID:" + topDataId);

                // topDataIdMem may stay null. It is still logged and passed to updateMddbInfo as
                // null.
                String topDataIdMem = null;
                if (indexData.getTopDataIdMem() != null && !indexData.getTopDataIdMem().isEmpty()
                        && !indexData.getTopDataIdMem().equals(MAX_UINT64)) {

                    // 現在インデックスしている先頭データイメージID
                    topDataIdMem = new BigInteger(indexData.getTopDataIdMem(), 16).toString();
                }
                LOGGER.logWrite("0092", "topDataIDMem:" + topDataIdMem);

                // 修復対象のデータベースから削除
                try {
                    // The mddb_instance_id limits the deletion to this index's records, and both
                    // bounds are decimal strings.
                    DB_SYNCHRONIZER.deleteFaceMdDataRelatedInfo(row.get("mddb_instance_id"), lastDataId, topDataId);
                } catch (MetaDBHandlerException e) {
                    LOGGER.logWrite("0249");
                    shutDownMDDB(row.get("mddb_instance_id"));
                }

                // 現在インデックスしている先頭IDを更新
                try {
                    // This stores the in-memory top ID reported by the repaired index for this
                    // instance.
                    DB_SYNCHRONIZER.updateMddbInfo(row.get("mddb_instance_id"), topDataIdMem);
                } catch (MetaDBHandlerException e) {
                    LOGGER.logWrite("024A");
                    shutDownMDDB(row.get("mddb_instance_id"));
                }
            } else {
                // Missing index info is handled like a failed repair and ends the process.
                shutDownMDDB(row.get("mddb_instance_id"));
            }
        }

        // 監視処理を停止する
        monitor.stopRunning();

    }

    /**
     * The order matters. IRE is opened first, then the mddb field is set, because both the health
     * check and the repair use it. Repair runs before the indexes are opened, and the pools start
     * only after every index is open.
     */
    @Override
    protected void preProcess(AliveMonitoringThread monitor) throws Exception {

        LOGGER.logWrite("0081");

        LOGGER.logWrite("0082");

        // IRE初期化
        IreJni.getInstance().open(new MetaStorageManagerMain());
        LOGGER.logWrite("0083");

        // 起動中(MDDBチェック処理)と登録(必要な場合)
        monitor.start("10");

        // This assigns the field used by mddbHelthCheck and rpairMDDB.
        mddb = getMddbInstance();
        LOGGER.logWrite("0084");

        // -----------------------------------
        // MDDB健全性チェック
        // -----------------------------------

        // MDDBとDBのデータ整合性チェックを実施
        LOGGER.logWrite("0085");

        // MDDB健全性チェック
        final List<Map<String, String>> checkNgMddbInfos = mddbHelthCheck();

        // Repair runs only when mddbRpairIndexExe parses to exactly 1 and at least one row failed.
        // A missing or non-numeric value makes parseInt throw NumberFormatException, so the flag
        // stays 0. Failing rows are still opened below either way.
        int mddbRpair = 0;
        try {
            // MDDB修復実行フラグ
            mddbRpair = Integer.parseInt(ENV.getValue(EnvDefineMsm.ENV_MDDB_RPAIR_INDEX_EXE));
        } catch (NumberFormatException e1) {
            LOGGER.logWrite("0058", e1);
        }

        // 監視処理を停止する
        monitor.stopRunning();

        // MDDB修復処理
        if ((mddbRpair == REQUIRES_REPAIRING) && (checkNgMddbInfos.size() > 0)) {
            // rpairMDDB starts its own monitor phase, which is why the check phase is stopped
            // first.
            rpairMDDB(monitor, checkNgMddbInfos);
        }

        // MDDBを開く
        monitor.start("0");

        final String[] indexNameArray = new String[1];

        // Every row is opened, including rows with a data_count of "0" that the health check
        // skipped.
        for (final Map<String, String> row : mddbInfos) {
            indexNameArray[0] = row.get("mddb_path");
            try {
                mddb.open(row.get("mddb_instance_id"), row.get("config_file_path"),
                        indexNameArray);
            } catch (JNIException e) {
                // An open failure closes the instances opened before this one and exits.
                shutDownMDDB(row.get("mddb_instance_id"));
            }
        }

        // 起動完了
        monitor.stopRunning();

        // 運用中
        monitor.start("12");

        // -----------------------------------
        // 処理プールを起動
        // -----------------------------------

        LOGGER.logWrite("0086");

        LOGGER.logWrite("0087");

        // 拡張機能処理プール
        ext02Pool = (DefaultThreadPool) ThreadPoolFactory.getInstance("EXT02");
        // The SRH01 pool is cast to Srh01ThreadPool but stored in a DefaultThreadPool field, so it
        // must be a subtype of DefaultThreadPool.
        ext02Pool.doProcess();

        // 人物検索処理プール
        srh01Pool = (Srh01ThreadPool) ThreadPoolFactory.getInstance("SRH01");
        srh01Pool.doProcess();
    }

    @Override
    protected void closeTCPIPServer(
            final TCPIPServer<HttpRequest<?>, HttpResponse, MetaStorageManagerDispatcher, MetaStorageManagerReceiveTask> server) {
        // A null server is ignored. If server.shutdown throws, closeFaceFeatureGeneratorPool is
        // skipped and only the log entry is written.
        if (server != null) {
            try {
                // サーバのソケットを閉じる
                server.shutdown();
                MetaStorageManagerDispatcher.closeFaceFeatureGeneratorPool();
                LOGGER.logWrite("0088");
            } catch (ConnectionIOException e) {
                LOGGER.logWrite("0058", e);
            } catch (Exception e) {
                LOGGER.logWrite("0058", e);
            }
        }
    }

    /**
     * Resources are released in this order: pools, RDB connection pool, MDDB instances, then IRE.
     * Each group has its own error handling, so a failure in one still lets the later groups
     * close. Both pools share one try, so a CanNotContinueException from EXT02 skips the SRH01
     * shutdown.
     */
    @Override
    protected void stopRunning() {

        // -----------------------------------
        // 処理プールを停止
        // -----------------------------------

        try {
            // 拡張機能処理プール
            if (ext02Pool != null) {
                ext02Pool.shutdown();
            }
            LOGGER.logWrite("0089");

            // 人物検索処理プール
            if (srh01Pool != null) {
                srh01Pool.shutdown();
            }
            LOGGER.logWrite("008A");

        } catch (CanNotContinueException e) {
            // 処理プールの開放失敗時
            SetErrorManager
                    .setErrorData(String.valueOf(DB_INDEX), SERVICE_NAME, "0058", "40", "00");

            LOGGER.logWrite("0058", e);
        }

        // -----------------------------------
        // meta_db(rdb)のコネクションを開放
        // -----------------------------------
        try {
            // The "rdb" meta type selects the RDB connection, which is then cast to RDBConnection
            // to reach destroy.
            final MetaDBConnectionParameter connectionParam = new MetaDBConnectionParameter();

            connectionParam.setMetaType("rdb");

            final RDBConnection connection = (RDBConnection) MetaDataManager.getInstance()
                    .getConnection(connectionParam);

            // コネクションプールの破棄
            connection.destroy();

            LOGGER.logWrite("008B");

        } catch (MetaDBHandlerException | MSStructurelFileException e) {
            // コネクションの開放失敗時
            LOGGER.logWrite("0058", e);
        }

        // This closes every instance in mddbInfos; a close error is logged and the loop continues.
        for (final Map<String, String> row : mddbInfos) {
            try {
                MDDBDriver.getInstance().close(row.get("mddb_instance_id"));
            } catch (JNIException e) {
                LOGGER.logWrite(e);
            }
            LOGGER.logWrite("0057", "MetaStorageManagerMain main lapClose mddb_instanced_id:"
                    + row.get("mddb_instance_id"));
        }

        LOGGER.logWrite("008C");

        // IRE is closed last, after all MDDB instances.
        IreJni.getInstance().close();

        LOGGER.logWrite("008D");
    }

    /**
     * メソッド名 : main<br>
     * 機能概要 : メインメソッド<br>
     * 補足説明 : MetaStorageManagerMainの起動を行う。
     *
     * @param args main処理引数
     */
    public static void main(final String[] args) {
        // start(args) is inherited and drives preProcess and the shutdown hooks.
        new MetaStorageManagerMain().start(args);
    }

}
