/*
 * Runs a periodic alive check that reports this server's recorded state to the paired FM node and
 * can rewrite the local state file from the node's answer. startsMonitoring schedules a timer task
 * with a delay and interval from the batch context. A static fair lock lets only one run proceed,
 * and a tick that finds the lock held is skipped. Each run reads the node's address, port, timeout
 * and user agent from the database, loads the state file through Ext05Library, seeds it from
 * batch-context values when empty, and posts server_state and update_datetime. A
 * CanNotContinueException from a run shuts down the pool.
 */
package com.zennolor.psn.ffss.ext05.core;

import com.zennolor.psn.common.ffss.core.CanContinueException;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.common.ffss.core.monitor.DefaultExceptionMonitor;
import com.zennolor.psn.common.ffss.util.AliveMonitoringInfo;
import com.zennolor.psn.common.ffss.util.http.HttpInfo;
import com.zennolor.psn.common.ffss.util.http.HttpService;
import com.zennolor.psn.ffss.db.DBAccessor;
import com.zennolor.psn.ffss.db.DBConnection;
import com.zennolor.psn.ffss.db.SQLParameter;
import com.zennolor.psn.ffss.logger.Logger;
import com.zennolor.pss.tcpip.ConnectionIOException;
import com.zennolor.pss.tcpip.DataTransmissionException;
import com.zennolor.pss.tcpip.http.HttpHeader;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

public class Ext05AliveMonitor extends DefaultExceptionMonitor {
    /** ロックの実装 */
    private static final ReentrantLock lock = new ReentrantLock(true);

    /* (非 Javadoc)
     * <p>機能概要 : アライブ監視処理</p>
     * <p>補足説明 : 指定されたタイムインターバルで監視処理を実行する</p>
     * @see com.zennolor.psn.common.ffss.core
     *                .monitor.DefaultExceptionMonitor#startsMonitoring()
     */
    @Override
    public void startsMonitoring() throws CanContinueException, CanNotContinueException {
        // バッチコンテキストから遅延時間と監視間隔を取得
        long delay = (Long) this.bctx.get("aliveMonitorDelayMills");
        // Both values are cast to Long and unboxed, so they must be stored as Long objects; a
        // missing key throws NullPointerException here.
        long interval = (Long) this.bctx.get("aliveMonitorExecutionIntervalMills");
        // The task first runs after delay and then repeats every interval.
        this.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    // ロックの取得を試す
                    boolean isLocked = lock.tryLock();
                    if (!isLocked) {
                        // ロックが取得できなかった場合は次のスケジュールで再度取得を試みるため、Timerは終了させない
                        return;
                    }
                    try {
                        Ext05AliveMonitor.this.monitorLogWrite("02F2");
                        Ext05AliveMonitor.this.doAliveMonitoring();
                    } finally {
                        // Unlocking in finally keeps an exception from doAliveMonitoring from
                        // leaving the lock held, which would make every later tick skip.
                        lock.unlock();
                    }

                } catch (RuntimeException e) {
                    // Runtime failures are logged and swallowed so they do not escape run.
                    logger.logWrite("0058", e);
                } catch (CanNotContinueException e) {
                    logger.logWrite("0058", e);

                    try {
                        // Unrecoverable errors shut down the inherited pool; if the shutdown
                        // itself throws anything, the JVM exits with status 10.
                        pool.shutdown();
                    } catch (Throwable e1) {
                        System.exit(10);
                    }
                }
            }
        }, delay, interval);
    }

    /**
     * <p>機能概要 : アライブ監視</p>
     * <p>補足説明 : アライブ監視処理を行う</p>
     *
     * @throws CanNotContinueException 処理が継続できない場合
     */
    private void doAliveMonitoring() throws CanNotContinueException {
        //パフォーマンス 測定処理 開始 start--------------------------
        long mID = ((Logger) logger).startPerformanceMeasurement();
        //パフォーマンス測定処理 end-----------------------------
        
        String fmNodeIpAddress = "";
        String fmNodePort = "";
        String fmNodetimout = "";
        String userAgent = "";
        
        // コネクションオブジェクトの生成
        DBConnection con = new DBConnection();
        // Any SQLException in the lookups ends the run as CanNotContinueException. The connection
        // is closed in finally on every path.
        try {
            //DBパラメータの読み込み
            //DBからのデータの読み込み
            con.setConnection(bctx.getConnectionPoolManager());
            //DBアクセサオブジェクトの生成
            DBAccessor accessor = new DBAccessor(con);
            
            //接続情報取得
            SQLParameter sqlParam = this.bctx.getSQLParameterPublisher().publish("EXT05001");
            // EXT05001 is bound with short 1 and the section name pair_fmnode, and returns
            // key2/value rows.
            sqlParam.setShort((short) 1);
            sqlParam.setString("pair_fmnode");
            sqlParam.addValueList();
            List<Map<String, String>> parameterInfos = accessor.executeQuery(sqlParam);

            // 取得データが無ければ
            if (parameterInfos.isEmpty()) {
                // An empty result is fatal for the run, unlike the missing-value check below,
                // which only logs and returns.
                throw new CanNotContinueException(this.logger.getErrorLogMessage("007F"));
            }
             //取得した数の分処理を繰り返す。
            for (Map<String, String> row : parameterInfos) {
                //keyに紐づくvalueを設定
                if (("ip_address").equals(row.get("key2"))) {
                    // Rows are matched by key2 and rows with other keys are ignored; when two rows
                    // share a key2, the later one wins.
                    fmNodeIpAddress = row.get("value");
                }
                if (("port").equals(row.get("key2"))) {
                    fmNodePort = row.get("value");
                }
                if (("timeout").equals(row.get("key2"))) {
                    fmNodetimout = row.get("value");
                }

            }
            //ユーザーエージェント取得
            sqlParam.clear();
            // The cleared parameter object is replaced by a new one published for EXT05002, bound
            // with 1, request and user_agent.
            sqlParam = this.bctx.getSQLParameterPublisher().publish("EXT05002");
            sqlParam.setShort((short) 1);
            sqlParam.setString("request");
            sqlParam.setString("user_agent");
            sqlParam.addValueList();
            parameterInfos = new ArrayList<Map<String, String>>();
            parameterInfos = accessor.executeQuery(sqlParam);

            // 取得データが無ければ
            if (parameterInfos.isEmpty()) {
                throw new CanNotContinueException(this.logger.getErrorLogMessage("007F"));
            }

            // ユーザーエージェント取得
            userAgent = parameterInfos.get(0).get("value");

        } catch (SQLException e) {
            // Whether or not the rollback succeeds, the original SQLException is logged and
            // rethrown wrapped with 006A.
            try {
                con.rollback();
            } catch (SQLException e1) {
                // エラーログを出力
                logger.logWrite("006A", e);
                // クラス、エラーコード、例外、エラーメッセージを指定し、CanNotContinueExceptionを作成し送出
                throw new CanNotContinueException(e, logger.getErrorLogMessage("006A"));
            }
            // エラーログを出力
            logger.logWrite("006A", e);
            // クラス、エラーコード、例外、エラーメッセージを指定し、CanNotContinueExceptionを作成し送出
            throw new CanNotContinueException(e, logger.getErrorLogMessage("006A"));
        } finally {
                       con.close();
        }
        // Values stay null if a matching row had a null value, or empty if no row matched. Either
        // case logs 0228 and ends the run without the closing measurement.
        if (fmNodeIpAddress == null || fmNodeIpAddress.isEmpty() || fmNodePort == null || fmNodePort.isEmpty()
                || fmNodetimout == null || fmNodetimout.isEmpty()) {
            // データが取得できなかった場合
            logger.logWrite("0228");//接続パラメータ 値未設定エラー
            return;
        }
        
        //アライブ監視用ファイル読み込み
        AliveMonitoringInfo info = Ext05Library.getAliveMonitoringInfo(bctx.getBatchConfig());

        //初回検知情報登録
        if (info.getState() == null || info.getState().isEmpty()) {
            String serverState = (String) bctx.get("aliveMonitoringInfoServerState");
            if (serverState == null || serverState.isEmpty()) {
                throw new CanNotContinueException(this.logger.getErrorLogMessage("0218")); //サーバー状態未設定エラー
            }
            info.setState((String) bctx.get("aliveMonitoringInfoServerState"));
            info.setFinalDate((String) bctx.get("aliveMonitoringInfoUpdateDatetime"));
        }

        // The effective values are written back to the context, so the next run's seeding step
        // sees the latest state. The file itself is not saved here.
        bctx.set("aliveMonitoringInfoServerState", info.getState());
        bctx.set("aliveMonitoringInfoUpdateDatetime", info.getFinalDate());
        
        // サーバー状態更新インタフェースエンドポイント
        String interfaceUri = (String) bctx.get("interfaceUriUpdateServerState");
        //サーバー状態更新I/F接続情報設定処理
        HttpInfo httpInfo = null;
        httpInfo = new HttpInfo();
        // 送信先リソース情報
        httpInfo.setHost(fmNodeIpAddress);
        httpInfo.setPort(Integer.parseInt(fmNodePort));
        httpInfo.setInterfaceUri(interfaceUri);
        logger.logWrite("0226", fmNodeIpAddress, interfaceUri);
        // 送信ヘッダー
        httpInfo.setConnection("close");
        httpInfo.setXMddbsessionId("");
        httpInfo.setUserAgent(userAgent);
        httpInfo.setSessionId("");
        HttpService httpService = new HttpService(httpInfo);
        Map<String, Object> reqJson = new LinkedHashMap<String, Object>();
        reqJson.put("server_state", info.getState());
        reqJson.put("update_datetime", info.getFinalDate());
        try {
            httpService.send(reqJson);
        } catch (IOException | ConnectionIOException | DataTransmissionException e) {
            logger.logWrite("0221"); // サーバー状態更新I/F リクエスト送信失敗
            return;
        }

        //サーバー状態更新I/F受信
        HttpHeader resHeader = httpInfo.getResponceHeader();
        //ヘッダーの内容
        Map<String, String> headerDatas = resHeader.getAllHeaders();
        if (!"0".equals(headerDatas.get("X-Status"))) {
            //XMDDメッセージ送信処理結果が失敗の場合
            logger.logWrite("0223", headerDatas.get("X-Status"));
        } else {

            // The body is read only when X-Status is "0" and X-Syncronism-Flg is "0". The node's
            // server_state is inverted, "0" becoming "1" and any other value becoming "0", and
            // stored with the node's datetime. For example, a reply of state 1 at time T writes
            // state 0 with T.
            if ("0".equals(headerDatas.get("X-Syncronism-Flg"))) {
                //同期情報の場合、アライブ監視テーブル情報更新し、サーバー状態を稼働⇒ダウン ダウン⇒稼働に更新する。
                Map<String, Object> responceBody = httpInfo.getResponceBody();
                String resServerState = (String) responceBody.get("server_state");
                String resUpdDate = (String) responceBody.get("update_datetime");
                Map<String, String> param = new HashMap<String, String>();
                if (resServerState.equals("0")) {
                    param.put("server_state", "1");
                } else {
                    param.put("server_state", "0");
                }
                param.put("update_datetime", resUpdDate);

                // A failed write is only logged, and the run goes on to end its measurement.
                boolean stateResult = Ext05Library.updSyncAliveMonitorInfo(param, bctx.getBatchConfig());
                if (!stateResult) {
                    //サーバー状態更新失敗エラー ログ出力
                    logger.logWrite("0021");
                }
            }
        }  
        ((Logger) logger).endPerformanceMeasurement(mID, mID, "doAliveMonitoring");
    }
}
