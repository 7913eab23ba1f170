/*
 * Runs one synchronisation pass against two broker servers and a paired node, all driven from
 * mainProcessing. It reads broker addresses and a User-Agent from the parameter table and polls
 * the brokers' GetServerState until one reports state "0". It then asks that broker which data
 * kinds changed and saves camera, alarm matching, server state and parameter rows in one
 * transaction. If a pair node is configured, it pushes the monitoring state to that node,
 * reconciles alarm history and reports the result back. Finally it starts the configured Monitor
 * classes with the same context.
 */
package com.zennolor.psn.ffss.ext05.core;

import com.zennolor.psn.common.ffss.core.BatchContext;
import com.zennolor.psn.common.ffss.core.CanContinueException;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.common.ffss.core.DefaultThreadPool;
import com.zennolor.psn.common.ffss.core.monitor.Monitor;
import com.zennolor.psn.common.ffss.util.AliveMonitoringInfo;
import com.zennolor.psn.common.ffss.util.Base64FileUtil;
import com.zennolor.psn.common.ffss.util.http.HttpInfo;
import com.zennolor.psn.common.ffss.util.http.HttpService;
import com.zennolor.psn.ffss.db.DBAccessor;
import com.zennolor.psn.ffss.db.DBConnection;
import com.zennolor.psn.ffss.db.SQLParameter;
import com.zennolor.psn.ffss.logger.Logger;
import com.zennolor.pss.tcpip.ConnectionIOException;
import com.zennolor.pss.tcpip.DataTransmissionException;
import com.zennolor.pss.tcpip.http.HttpHeader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;

/**
 * スレッドプールクラス
 */
public class Ext05ThreadPool extends DefaultThreadPool {
  /** 静止画保存パス */
  private String imgSavePath;
  
  /* (非 Javadoc)
   * @see com.zennolor.psn.common.ffss.core.DefaultThreadPool#createBatchContext()
   */
  @Override
  protected BatchContext createBatchContext() throws CanContinueException,
      CanNotContinueException {
    // Builds the base context, then setProperties copies the required URIs and millisecond
    // settings into it. A missing or non-numeric value aborts here with CanNotContinueException,
    // before mainProcessing touches the database or the network.
    BatchContext bctx = super.createBatchContext();
    // バッチコンテキストにプロパティの値を設定
    setProperties(bctx);
    // バッチコンテキスト
    return bctx;
  }
  
  /* (非 Javadoc)
   * @see com.zennolor.psn.common.ffss.core.DefaultThreadPool#preProcessing()
   */
  @Override
  protected void preProcessing() throws CanContinueException,
      CanNotContinueException {
    // Brackets the inherited pre-processing with a start log entry and an end log entry. The end
    // entry is written only if super.preProcessing returns without throwing.
    logger.logWrite("02F0");
    super.preProcessing();
    logger.logWrite("02F1");
  }

  /* (非 Javadoc)
   * @see com.zennolor.psn.common.ffss.core.DefaultThreadPool#mainProcessing()
   */
  @Override
  protected void mainProcessing() throws CanContinueException,
                                         CanNotContinueException {
    // バッチコンテキストを生成する
    BatchContext ctx = createBatchContext();

    /*************************************/
    /*  01. 性能測定開始宣言             */
    /*************************************/
    Long ID = ((Logger)logger).startPerformanceMeasurement();
    
    /*************************************/
    /*  02. 相手側ブローカ情報取得(DB)   */
    /*************************************/
    DBConnection con = new DBConnection();
    // Broker addresses, ports and the User-Agent start empty and are filled from the parameter
    // table, and every later HTTP request reuses userAgent. The same DBConnection object is
    // attached from the pool again in each DB step below and closed in that step's finally.
    String brk1IP = "";
    String brk1Port = "";
    String brk2IP = "";
    String brk2Port = "";
    String userAgent = "";
      
    // ブローカIP、ポート情報格納用ListのList
    List<Map<String,String>> brokerDatas = new ArrayList<Map<String,String>>();
    // Each lookup binds use class 1, key1 and key2 into the EXT05002 query and takes the value
    // column of the first row. An empty result for any of the five lookups aborts with the 007F
    // error.
    try {
      con.setConnection(getConnectionPoolManager());
      DBAccessor accessor = new DBAccessor(con);
      
      // ブローカ1、ブローカ2共通のＩＰ・ポート情報を取得するSQL
      SQLParameter sqlParam = getSQLParameterPublisher().publish("EXT05002");
      
      // ブローカ1の情報取得
      String key1 = "broker_1";
      // One map per broker, holding ip_address, port and key1, is collected in brokerDatas in the
      // order broker_1 then broker_2. This is also the order in which the fault-monitoring loop
      // polls them.
      HashMap<String, String> brokerData = new HashMap<String, String>();
      sqlParam.setShort((short)1);
      sqlParam.setString(key1);
      sqlParam.setString("ip_address");
      sqlParam.addValueList();
      List<Map<String, String>> parameterInfos = accessor.executeQuery(sqlParam);
      
      if (parameterInfos.isEmpty()) {
        // パラメータ情報テーブルにブローカ1　IPアドレスが存在しない場合
        throw new CanNotContinueException(logger.getErrorLogMessage("007F"));
      }
      brk1IP = parameterInfos.get(0).get("value");
      
      // clear is called before rebinding, so the same parameter object can be reused for the next
      // key pair.
      sqlParam.clear();
      sqlParam.setShort((short)1);
      sqlParam.setString(key1);
      sqlParam.setString("port");
      sqlParam.addValueList();
      parameterInfos = accessor.executeQuery(sqlParam);
      if (parameterInfos.isEmpty()) {
        // パラメータ情報テーブルにブローカ1　Port番号が存在しない場合
        throw new CanNotContinueException(logger.getErrorLogMessage("007F"));
      }

      // The port stays a string here. It is parsed only when the broker is polled.
      brk1Port = parameterInfos.get(0).get("value");
      brokerData.put("ip_address", brk1IP);
      brokerData.put("port", brk1Port);
      brokerData.put("key1", key1);
      brokerDatas.add(brokerData);
      
      // ブローカ2の情報取得
      key1 = "broker_2";
      sqlParam.clear();
      sqlParam.setShort((short)1);
      sqlParam.setString(key1);
      sqlParam.setString("ip_address");
      sqlParam.addValueList();
      parameterInfos = accessor.executeQuery(sqlParam);
      
      if (parameterInfos.isEmpty()) {
        // パラメータ情報テーブルにブローカ2　IPアドレスが存在しない場合
        throw new CanNotContinueException(logger.getErrorLogMessage("007F"));
      }
      brk2IP = parameterInfos.get(0).get("value");
        
      sqlParam.clear();
      sqlParam.setShort((short)1);
      sqlParam.setString(key1);
      sqlParam.setString("port");
      sqlParam.addValueList();
      parameterInfos = accessor.executeQuery(sqlParam);
      if (parameterInfos.isEmpty()) {
        // パラメータ情報テーブルにブローカ2　Port番号が存在しない場合
        throw new CanNotContinueException(logger.getErrorLogMessage("007F"));
      }
      
      brk2Port = parameterInfos.get(0).get("value");
      // A fresh map is needed because the broker_1 map is already held in brokerDatas. Putting
      // broker_2 values into that same map would overwrite broker_1's entries.
      brokerData = new HashMap<String, String>();
      brokerData.put("ip_address", brk2IP);
      brokerData.put("port", brk2Port);
      brokerData.put("key1", key1);
      brokerDatas.add(brokerData);
      
      // User-Agent情報取得
      sqlParam.clear();
      sqlParam.setShort((short)1);
      sqlParam.setString("request");
      sqlParam.setString("user_agent");
      sqlParam.addValueList();
      parameterInfos = new ArrayList<Map<String,String>>();
      parameterInfos = accessor.executeQuery(sqlParam);
      if (parameterInfos.isEmpty()) {
        // パラメータ情報テーブルにUser-Agentが存在しない場合
        throw new CanNotContinueException(logger.getErrorLogMessage("007F"));
      }
      userAgent = parameterInfos.get(0).get("value");
    } catch (SQLException e) {
      // On a SQL error the connection is rolled back. Whether or not the rollback itself fails,
      // the 006A entry is logged and thrown with the original exception e, and finally still
      // closes the connection.
      try {
        con.rollback();
      } catch (SQLException e1) {
        logger.logWrite("006A", e);
        throw new CanNotContinueException(e, logger.getErrorLogMessage("006A"));
      }
      logger.logWrite("006A", e);
      throw new CanNotContinueException(e, logger.getErrorLogMessage("006A"));
    } finally {
      con.close();
    }
      
    /********************************************/
    /*  03. 障害監視実行(GetServerState)        */
    /********************************************/
    String interfaceUri = (String)ctx.get("interfaceUriGetServerState");
    // executedIPList records only addresses whose send returned normally. A broker that timed out
    // is therefore tried again on the next pass of the while loop, while one that answered with a
    // non-"0" state is not polled again.
    List<String> executedIPList = new ArrayList<String>();
    String activeIP = "";
    int activePort = 0;
    // 障害監視実行するブローカを特定する。
    // ブローカ１及びブローカ２それぞれのIPアドレスで処理を実行する。
    // どちらか一方が稼働状態に成功した時点で処理を終了する。
    boolean connect = true;
    HttpInfo httpInfo = null;
    
    // Example: broker_1 fails to connect and broker_2 answers state "1". After the first pass only
    // broker_2 is recorded, so allMatch is false and the loop repeats, this time sending to
    // broker_1 alone. If broker_1 then answers "1", both are recorded with none active and 0221 is
    // thrown; if it answers "0", it becomes the active broker. While sends keep failing, the loop
    // keeps repeating.
    while(connect) {
      for (Map<String,String> row : brokerDatas) {
        
        httpInfo = new HttpInfo();
        // ＨＴＴＰ送受信インターフェース構造体
        String ipAddress = row.get("ip_address");
        // The port comes from the parameter table as text. A non-numeric value throws
        // NumberFormatException, which is not caught here.
        int port = Integer.parseInt(row.get("port"));

        // 処理実行済みのIPアドレスの場合は処理実行しない
        if (executedIPList.contains(ipAddress)) {
          // Skips brokers that have already answered. If both rows share one IP, the second row is
          // skipped once the first has answered.
          continue;
        }

        // ＨＴＴＰ送信情報をセットする。
        httpInfo.setHost(ipAddress);
        httpInfo.setPort(port);
        httpInfo.setInterfaceUri(interfaceUri);
        logger.logWrite("0226", ipAddress, interfaceUri);
        // Every request in this method is filled with the same header fields: Connection close,
        // the shared User-Agent, and empty session identifiers except where noted.
        httpInfo.setConnection("close");
        httpInfo.setXMddbsessionId("");
        httpInfo.setUserAgent(userAgent);
        httpInfo.setSessionId("");
        
        // 【GetServerState】インターフェーステストクラスを生成する。
        HttpService httpService = new HttpService(httpInfo);
        
        // if(ＩＰアドレス1又はＩＰアドレス2の応答 == 正常)
        try {
          // GetServerState is sent with a null body. A normal return means a response arrived, so
          // the IP is recorded before its state is read.
          httpService.send(null);
          executedIPList.add(ipAddress);
          
          httpInfo.getResponceHeader();
                    
          // ＨＴＴＰ送受信インターフェース構造体からレスポンスボディを取得する。
          Map<String,Object> resJson = httpInfo.getResponceBody();
          
          String serverState = (String) resJson.get("server_state");
          // Only state "0" selects a broker. break leaves the for loop and connect=false ends the
          // while, so activeIP and activePort belong to the first broker in list order that
          // reported "0".
          if ("0".equals(serverState)) {
            // ブローカ1又はブローカ2のserver_stateが"0":稼働状態。
            // したがって、【GetSynchronization】インターフェースでサービスの稼働状態を取得する。
            connect = false;
            activeIP = ipAddress;
            activePort = port;
            break;
          }
        } catch (ConnectionIOException e) {
          // Connection, IO and transmission failures are only logged here. The IP stays
          // unrecorded, so it is retried on the next pass.
          logger.logWrite("0221");
          // ＩＰアドレスのブローカーからの応答がタイムアウトした場合or
          // ＩＰアドレスのＨＴＴＰ送信が失敗した場合
        } catch (IOException e) {
          logger.logWrite("0221");
          // ＩＰアドレスのブローカーからの応答がタイムアウトした場合or
          // ＩＰアドレスのＨＴＴＰ送信が失敗した場合
        } catch (DataTransmissionException e) {
          logger.logWrite("0221");
          // ＩＰアドレスのブローカーからの応答がタイムアウトした場合or
          // ＩＰアドレスのＨＴＴＰ送信が失敗した場合
        }
      }
      // 全ブローカが応答済みで稼働状態のブローカが存在しない場合
      if (connect && brokerDatas.stream().allMatch(row -> executedIPList.contains(row.get("ip_address")))) {
        // Reached only when every broker's IP has answered and none reported "0". This is the only
        // way the polling loop ends without an active broker.
        logger.logWrite("0221");
        throw new CanNotContinueException(logger.getErrorLogMessage("0221"));
      }
    }
    
    /********************************************/
    /*  04. インスタンスID取得(DB)              */
    /*  05. 静止画保存パス(DB)                  */
    /********************************************/
    // サーバID(DB登録値)
    String serverId = "";
    // Reuses con and the EXT05002 query with the key pairs server/id and img_save_path/alarm. Both
    // must exist, or the 007F error aborts.
    try {
      con.setConnection(getConnectionPoolManager());
      DBAccessor accessor = new DBAccessor(con);
      SQLParameter sqlParam = getSQLParameterPublisher().publish("EXT05002");
      sqlParam.setShort((short)1);
      sqlParam.setString("server");
      sqlParam.setString("id");
      sqlParam.addValueList();
      List<Map<String, String>> parameterInfos = accessor.executeQuery(sqlParam);
      if (parameterInfos.isEmpty()) {
        // パラメータ情報テーブルにサーバIDが存在しない場合
        throw new CanNotContinueException(logger.getErrorLogMessage("007F"));
      }

      // serverId is sent as alive_monitoring_info_id in both the GetUpdateDatetime and
      // GetSynchronization requests.
      serverId = parameterInfos.get(0).get("value");
      
      sqlParam.clear();
      sqlParam.setShort((short)1);
      sqlParam.setString("img_save_path");
      sqlParam.setString("alarm");
      sqlParam.addValueList();
      parameterInfos = accessor.executeQuery(sqlParam);
      if (parameterInfos.isEmpty()) {
        // パラメータ情報テーブルに静止画保存パスが存在しない場合
        throw new CanNotContinueException(logger.getErrorLogMessage("007F"));
      }
      // imgSavePath is a field because updSyncRTAlarmMatchingInfo reads it later. It must be
      // loaded here, before step 12 saves alarm matching rows.
      imgSavePath = parameterInfos.get(0).get("value");
    } catch (SQLException e) {
      try {
        con.rollback();
      } catch (SQLException e1) {
        logger.logWrite("006A", e);
        throw new CanNotContinueException(e, logger.getErrorLogMessage("006A"));
      }
      logger.logWrite("006A", e);
      throw new CanNotContinueException(e, logger.getErrorLogMessage("006A"));
    } finally {
      con.close();
    }
    
    
    /********************************************/
    /*  07. データ更新日時リスト取得            */
    /********************************************/
    interfaceUri = (String)ctx.get("interfaceUriGetUpdateDatetime");
    
    // All further broker calls go to the broker chosen above, with no switch to the other broker.
    // This loop resends the request until send returns without one of the three caught exceptions.
    connect = true;
    
    // ＨＴＴＰ接続が確立するまで
    while(connect) {
      // ＨＴＴＰ送受信インターフェース構造体
      httpInfo = new HttpInfo();
      String ipAddress = activeIP;
      // ＨＴＴＰ送信情報をセットする。
      httpInfo.setHost(ipAddress);
      httpInfo.setPort(activePort);
      httpInfo.setInterfaceUri(interfaceUri);
      logger.logWrite("0226", ipAddress, interfaceUri);
      httpInfo.setConnection("close");
      httpInfo.setXMddbsessionId("");
      httpInfo.setUserAgent(userAgent);
      httpInfo.setSessionId("");
      
      // 【GetUpdateDatetime】インターフェーステストクラスを生成する。
      HttpService httpService = new HttpService(httpInfo);
        
      Map<String,Object> reqJson = new LinkedHashMap<String,Object>();
      // The request body carries only the server ID. The LinkedHashMap keeps keys in insertion
      // order.
      reqJson.put("alive_monitoring_info_id", serverId);
      
      logger.logWrite("0092", "server_id = " + serverId);
      try {
        httpService.send(reqJson);
        // connect is cleared only after a normal return, so after the loop httpInfo holds the
        // response of the successful attempt.
        connect = false;
      } catch (ConnectionIOException e) {
        logger.logWrite("0221");
        // ＩＰアドレスのブローカーからの応答がタイムアウトした場合or
        // ＩＰアドレスのＨＴＴＰ送信が失敗した場合
      } catch (DataTransmissionException e) {
        logger.logWrite("0221");
        // ＩＰアドレスのブローカーからの応答がタイムアウトした場合or
        // ＩＰアドレスのＨＴＴＰ送信が失敗した場合
      } catch (IOException e) {
        logger.logWrite("0221");
        // ＩＰアドレスのブローカーからの応答がタイムアウトした場合or
        // ＩＰアドレスのＨＴＴＰ送信が失敗した場合
      }
    }

    /********************************************/
    /*  08. データ更新日時リスト、内容チェック  */
    /********************************************/
    HttpHeader resHeader = httpInfo.getResponceHeader();
    
    // sect_result lists data kinds, each with the broker's update_datetime. Each row is compared
    // with a local update time to decide whether that kind must be fetched.
    Map<String,Object> responceBody = httpInfo.getResponceBody();
    List<Map<String, String>> sectResults = (List) responceBody
        .get("sect_result");

    List<Map<String, String>> syncDatas =  new ArrayList<Map<String, String>>();
    List<String> kinds = new ArrayList<String>();
    // Remembers the local alarm matching update time, so the extra page requests for kind "1"
    // below can send it again.
    String rtAlarmMatchingInfoUpdatetDatetime = "";
    
    for (Map<String, String> row : sectResults) {
      Map<String, String> syncData =  new HashMap<String,String>();
      String reqKind = row.get("kind");
      String reqUpdDt = row.get("update_datetime");
      String updateDatetime;
      // Kind "0" means camera info, "1" alarm matching info and "6" parameter info. Any other
      // kind, such as the "2" read later as sect_server_state, is handled as monitoring info.
      if (reqKind.equals("0")) {
        // 一括転送要求日時とカメラ情報の最終更新日時を比較
        updateDatetime = getCameraInfoLastUpdateDate();
        int diff = Ext05Library.diffUpdateDatetime(
            reqUpdDt, updateDatetime);
        // A positive result from diffUpdateDatetime queues the kind together with the local update
        // time. A zero or negative result leaves the kind out of the GetSynchronization request.
        if (diff > 0) {
          syncData.put("kind", reqKind);
          syncData.put("update_datetime", updateDatetime);
          syncDatas.add(syncData);
          kinds.add(reqKind);
        }
      } else if (reqKind.equals("1")) {
        // 一括転送要求日時とアラーム照合情報の最終更新日時を比較
        updateDatetime = getRTAlarmMatchingInfoLastUpdateDate();
        int diff = Ext05Library.diffUpdateDatetime(
            reqUpdDt, updateDatetime);
        if (diff > 0) {
          syncData.put("kind", reqKind);
          syncData.put("update_datetime", updateDatetime);
          // time "1" requests the first page of alarm matching data. Later pages use time 2, 3 and
          // so on further down.
          syncData.put("time", "1");
          syncDatas.add(syncData);
          kinds.add(reqKind);
          rtAlarmMatchingInfoUpdatetDatetime = updateDatetime;
        }
      } else if (reqKind.equals("6")) {
        // 一括転送要求日時とパラメータ情報の最終更新日時を比較
        updateDatetime = getParameterInfoLastUpdateDate();
        int diff = Ext05Library.diffUpdateDatetime(
            reqUpdDt, updateDatetime);
        if (diff > 0) {
          syncData.put("kind", reqKind);
          syncData.put("update_datetime", updateDatetime);
          syncDatas.add(syncData);
          kinds.add(reqKind);
        }
      } else {
        // 上記に存在しない場合は監視情報とみなす。
        Map<String,String> resAlive = new HashMap<String, String>();
        // Builds the input for getInitialAliveMonitoringInfo from this broker row's server_state
        // and update_datetime.
        resAlive.put("server_state", row.get("server_state"));
        resAlive.put("update_datetime", reqUpdDt);
        
        // GetServerState時にＨＴＴＰレスポンスから取得したserver_stateと
        // DB更新日時の条件で監視情報初期値取得
        AliveMonitoringInfo info = Ext05Library.getInitialAliveMonitoringInfo(
            resAlive, getBatchConfig());
        
        // 戻り値が異常（空）の場合
        if (info.getState() == null || info.getState().isEmpty()) {
          // A null or empty initial state aborts with 0218. Otherwise the state and date are
          // stored in the context, where step 13 can fall back to them.
          throw new CanNotContinueException(logger.getErrorLogMessage("0218"));
        }
        // インターフェース間共用値を設定する（アラーム送信監視監視直近の監視実施結果）
        ctx.set("aliveMonitoringInfoServerState", info.getState());
        // インターフェース間共用値を設定する（アラーム送信監視監視直近の監視実施日時）
        ctx.set("aliveMonitoringInfoUpdateDatetime", info.getFinalDate());
        // For this kind the local time being compared is the final date returned by the library,
        // not the result of a table query.
        updateDatetime = info.getFinalDate();
        
        // 一括転送要求日時と監視情報の最終更新日時を比較
        int diff = Ext05Library.diffUpdateDatetime(
            reqUpdDt, updateDatetime);
        if (diff > 0) {
          syncData.put("kind", reqKind);
          syncData.put("update_datetime", updateDatetime);
          syncDatas.add(syncData);
          kinds.add(reqKind);
        }
      }
    }
    // GetSynchronization is called only when at least one kind was queued. Otherwise processing
    // goes straight to the pair node steps.
    if (syncDatas.size() > 0) {
      // 比較の結果、 一括転送要求日時 < データ更新日時 いれば、以下の処理を実施。
      
      /********************************************/
      /*  11. データ一覧取得                      */
      /********************************************/
      interfaceUri = (String)ctx.get("interfaceUriGetSynchronization");
      // sect_result holds the queued kind/update_datetime maps. reqJson is reused for the paged
      // requests below, which keep alive_monitoring_info_id and replace sect_result.
      Map<String,Object> reqJson = new LinkedHashMap<String,Object>();
      reqJson.put("alive_monitoring_info_id", serverId);
      reqJson.put("sect_result", syncDatas);
      connect = true;
      
      // ＨＴＴＰ接続が確立するまで
      while(connect) {
        // ＨＴＴＰ送受信インターフェース構造体
        httpInfo = new HttpInfo();
        String ipAddress = activeIP;
        // ＨＴＴＰ送信情報をセットする。
        httpInfo.setHost(ipAddress);
        httpInfo.setPort(activePort);
        httpInfo.setInterfaceUri(interfaceUri);
        logger.logWrite("0226", ipAddress, interfaceUri);
        httpInfo.setConnection("close");
        httpInfo.setXMddbsessionId("");
        httpInfo.setUserAgent(userAgent);
        httpInfo.setSessionId("");
        
        // 【GetSynchronization】インターフェーステストクラスを生成する。
        HttpService httpService = new HttpService(httpInfo);
        
        try {
          httpService.send(reqJson);
          connect = false;
        } catch (ConnectionIOException e) {
          logger.logWrite("0221");
          // ＩＰアドレスのブローカーからの応答がタイムアウトした場合or
          // ＩＰアドレスのＨＴＴＰ送信が失敗した場合
        } catch (DataTransmissionException e) {
          logger.logWrite("0221");
          // ＩＰアドレスのブローカーからの応答がタイムアウトした場合or
          // ＩＰアドレスのＨＴＴＰ送信が失敗した場合
        } catch (IOException e) {
          logger.logWrite("0221");
          // ＩＰアドレスのブローカーからの応答がタイムアウトした場合or
          // ＩＰアドレスのＨＴＴＰ送信が失敗した場合
        }
      }
      
      // レスポンスステータスコードチェック
      resHeader = httpInfo.getResponceHeader();
      // X-Status "-1" aborts. Any other value, including a missing header, carries on to reading
      // the body.
      Map<String,String> headerDatas = resHeader.getAllHeaders();
      
      // レスポンスヘッダー「X-Status」が「-1」の場合は異常終了
      if ("-1".equals(headerDatas.get("X-Status"))) {
        logger.logWrite("0223", headerDatas.get("X-Status"));
        throw new CanNotContinueException(logger.getErrorLogMessage("0223"));
      }
      
      // 一括転送要求のレスポンスBODYエリアの内容を取得する。
      responceBody = httpInfo.getResponceBody();
      
      // A null or empty body skips all saving. A section is read only if its kind was requested;
      // the others stay empty lists, so the checks below treat them as absent.
      if ((responceBody != null) && !responceBody.isEmpty()) {
        List<Map<String,String>> sectCameraDatas = new ArrayList<Map<String,String>>();
        if (kinds.contains("0")) {
          sectCameraDatas = (List) responceBody.get("sect_camera");
        }
        
        List<Map<String,String>> sectMatchingInfoDatas = new ArrayList<Map<String,String>>();
        if (kinds.contains("1")) {
          sectMatchingInfoDatas = (List) responceBody.get("sect_matching_info");
          if (!sectMatchingInfoDatas.isEmpty()) {
            // data_count in the first alarm matching row gives the total number of rows. A value
            // above 20 triggers extra page requests.
            Map<String,String> firstData = sectMatchingInfoDatas.get(0);
            String strCnt = firstData.get("data_count");
            int dataCnt = Integer.parseInt(strCnt);
            if (dataCnt > 20) {
              // 21件目以降は20件単位で追加取得する
              BigDecimal bd = BigDecimal.valueOf(dataCnt/20);
              int loopCnt = bd.setScale(0, BigDecimal.ROUND_UP).intValue(); 
              for (int i = 0; i < loopCnt; i++) {
                Map<String,Object> resSyncInfoJson = new LinkedHashMap<String,Object>();
                // Page numbers start at 2 because the first page came with the main request. Each
                // page request carries one kind "1" entry with the remembered update time.
                int time = 2+i;
                Map<String, String> detail = new HashMap<String,String>();
                detail.put("kind", "1");
                detail.put("update_datetime", rtAlarmMatchingInfoUpdatetDatetime );
                detail.put("time", Integer.toString(time));
                List<Map<String, String>> alarms = new ArrayList<Map<String, String>>();
                alarms.add(detail);
                reqJson.put("sect_result", alarms);
                connect = true;
                
                // The same resend-until-success loop as above, against the same active broker and
                // GetSynchronization URI.
                while(connect) {
                  // ＨＴＴＰ送受信インターフェース構造体
                  httpInfo = new HttpInfo();
                  String ipAddress = activeIP;
                  // ＨＴＴＰ送信情報をセットする。
                  httpInfo.setHost(ipAddress);
                  httpInfo.setPort(activePort);
                  httpInfo.setInterfaceUri(interfaceUri);
                  logger.logWrite("0226", ipAddress, interfaceUri);
                  httpInfo.setConnection("close");
                  httpInfo.setXMddbsessionId("");
                  httpInfo.setUserAgent(userAgent);
                  httpInfo.setSessionId("");
                  
                  // 【GetSynchronization】インターフェーステストクラスを生成する。
                  HttpService httpService2 = new HttpService(httpInfo);
                  
                  try {
                    httpService2.send(reqJson);
                    connect = false;
                  } catch (ConnectionIOException e) {
                    logger.logWrite("0221");
                    // ＩＰアドレスのブローカーからの応答がタイムアウトした場合or
                    // ＩＰアドレスのＨＴＴＰ送信が失敗した場合
                  } catch (DataTransmissionException e) {
                    logger.logWrite("0221");
                    // ＩＰアドレスのブローカーからの応答がタイムアウトした場合or
                    // ＩＰアドレスのＨＴＴＰ送信が失敗した場合
                  } catch (IOException e) {
                    logger.logWrite("0221");
                    // ＩＰアドレスのブローカーからの応答がタイムアウトした場合or
                    // ＩＰアドレスのＨＴＴＰ送信が失敗した場合
                  }
                }
                // Each page's sect_matching_info rows are appended to the first page's list, so
                // the saved list holds all pages in request order. An empty page body adds
                // nothing.
                resSyncInfoJson = httpInfo.getResponceBody();
                if ((resSyncInfoJson != null) && !resSyncInfoJson.isEmpty()) {
                  List<Map<String,String>> retDatas = new ArrayList<Map<String,String>>();
                  retDatas = (List) resSyncInfoJson.get("sect_matching_info");
                  sectMatchingInfoDatas.addAll(retDatas);
                }
              }
            }
          }
        }
        
        List<Map<String,String>> sectServerStateDatas = new ArrayList<Map<String,String>>();
        if (kinds.contains("2")) {
          sectServerStateDatas = (List) responceBody.get("sect_server_state");
        }

        List<Map<String,String>> sectParameterInfoDatas = new ArrayList<Map<String,String>>();
        if (kinds.contains("6")) {
          sectParameterInfoDatas = (List) responceBody.get("sect_parameter_info");
        }
        
        // Saving runs only if at least one requested section has rows.
        if (!sectCameraDatas.isEmpty() ||
            !sectMatchingInfoDatas.isEmpty() ||
            !sectServerStateDatas.isEmpty()  ||
            !sectParameterInfoDatas.isEmpty()
            ) {
          /********************************************/
          /*  12. 一括転送結果データ保存（DB）        */
          /********************************************/
          DBConnection syncCon = new DBConnection();
          // All four updates share syncCon and are committed together at the end. A helper
          // returning false causes a throw, which the catch below turns into a rollback.
          try {
            syncCon.setConnection(getConnectionPoolManager());
            DBAccessor accessor = new DBAccessor(syncCon);

            if (!sectCameraDatas.isEmpty()) {
              // 1) カメラ情報テーブルの更新
              boolean camResult = updSyncCameraInfo(sectCameraDatas,
                  accessor);
              if (!camResult) {
                logger.logWrite("006A");
                throw new CanNotContinueException(
                    logger.getErrorLogMessage("006A"));
              }
            }
            if (!sectMatchingInfoDatas.isEmpty()) {
              // 2) アラーム照合情報テーブルの更新
              boolean alarmResult = updSyncRTAlarmMatchingInfo(
                  sectMatchingInfoDatas, accessor);
              if (!alarmResult) {
                logger.logWrite("006A");
                throw new CanNotContinueException(
                    logger.getErrorLogMessage("006A"));
              }
            }

            // Only the first server state row is used. It is passed with the batch config to
            // Ext05Library, not through this accessor.
            if (!sectServerStateDatas.isEmpty()) {
              // 3) 監視情報テーブルの更新
              boolean stateResult =
                  Ext05Library.updSyncAliveMonitorInfo(sectServerStateDatas.get(0), getBatchConfig());
              if (!stateResult) {
                logger.logWrite("0021");
                throw new CanNotContinueException(
                    logger.getErrorLogMessage("0021"));
              }
            }

            if (!sectParameterInfoDatas.isEmpty()) {
              // 4) パラメータ情報テーブルの更新
              boolean paramResult = updSyncParameterInfo(
                  sectParameterInfoDatas, accessor);
              if (!paramResult) {
                logger.logWrite("006A");
                throw new CanNotContinueException(
                    logger.getErrorLogMessage("006A"));
              }
            }

            // The sequence update runs only when camera rows or alarm matching rows were saved.
            if (!sectCameraDatas.isEmpty() || !sectMatchingInfoDatas.isEmpty()) {
              // 5) シーケンシャル情報テーブルの更新
              boolean seqResult = updSyncSequence(accessor);
              if (!seqResult) {
                logger.logWrite("006A");
                throw new CanNotContinueException(
                    logger.getErrorLogMessage("006A"));
              }
            }

            syncCon.commit(); // commit

          } catch (CanNotContinueException | SQLException e) {
            // A failed save, whether from a helper returning false or from a SQLException, is
            // rolled back and logged but not rethrown, so mainProcessing continues to the pair
            // node steps. A failure of the rollback itself is ignored.
            try {
              syncCon.rollback();
            } catch (SQLException e1) {
              
            }
            logger.logWrite("0091", e);
          } finally {
            syncCon.close();
          }
        }
      }
    }
    
    /********************************************/
    /*  13. ペアリング相手FMNode情報取得(DB)     */
    /********************************************/
    String fmNodeIpAddress = "";
    String fmNodePort = "";
    String fmNodetimout = "";
    // EXT05001 returns all pair_fmnode rows of use class 1. Each row's key2 decides whether it
    // fills ip_address, port or timeout, and a later row with the same key2 overwrites an earlier
    // one. With no rows, all three values stay empty.
    try {
      con.setConnection(getConnectionPoolManager());
      DBAccessor accessor = new DBAccessor(con);
      SQLParameter sqlParam = getSQLParameterPublisher().publish("EXT05001");
      sqlParam.setShort((short)1);
      sqlParam.setString("pair_fmnode");
      sqlParam.addValueList();

      List<Map<String, String>> parameterInfos = accessor.executeQuery(sqlParam);
      if (!parameterInfos.isEmpty()) {
        for (Map<String,String> row : parameterInfos) {
          if ("ip_address" .equals(row.get("key2"))) {
            fmNodeIpAddress = row.get("value");
          }
          if ("port".equals(row.get("key2"))) {
            fmNodePort = row.get("value");
          }
          if ("timeout".equals(row.get("key2"))) {
            fmNodetimout = row.get("value");
          }
        } // ペアリング相手FMNode情報取得(DB)終了
      } // if (ペアリング相手FMNode情報取得 == 正常)
    } catch (SQLException e) {
      try {
        con.rollback();
      } catch (SQLException e1) {
        logger.logWrite("006A", e);
        throw new CanNotContinueException(e, logger.getErrorLogMessage("006A"));
      }
      logger.logWrite("006A", e);
      throw new CanNotContinueException(e, logger.getErrorLogMessage("006A"));
    } finally {
      con.close();
    }
    
    /********************************************/
    /*  13. サービス状態を送信する              */
    /********************************************/
    if ((fmNodeIpAddress != null && !fmNodeIpAddress.isEmpty())
        && (fmNodePort != null && !fmNodePort.isEmpty())
        && (fmNodetimout != null && !fmNodetimout.isEmpty())) {
      // A loop that runs once, so each break in the communication steps below skips the rest of
      // steps 14 to 20 without ending mainProcessing. All three pair node values must be non-empty
      // to get here; otherwise the 0228 entry is logged.
      for (int i = 0; i < 1; i++) {
        // 監視情報取得
        AliveMonitoringInfo info =
            Ext05Library.getAliveMonitoringInfo(getBatchConfig());

        // When the library returns no state, the state and date saved in the context during step
        // 08 are used instead. If step 08 never stored a state, this aborts with 0218.
        if (info.getState() == null || info.getState().isEmpty()) {
          // 戻り値異常
          // Get ThreadContext(現在の監視情報)
          String serverState = (String)ctx.get("aliveMonitoringInfoServerState");
          if (serverState == null || serverState.isEmpty()) {
            throw new CanNotContinueException(logger.getErrorLogMessage("0218"));
          }
          info.setState((String)ctx.get("aliveMonitoringInfoServerState"));
          info.setFinalDate((String)ctx.get("aliveMonitoringInfoUpdateDatetime"));
        }
        
        // インターフェース間共用値を設定する（アラーム送信監視監視直近の監視実施結果）
        ctx.set("aliveMonitoringInfoServerState", info.getState());
        // インターフェース間共用値を設定する（アラーム送信監視監視直近の監視実施日時）
        ctx.set("aliveMonitoringInfoUpdateDatetime", info.getFinalDate());
        
        /********************************************/
        /*  14. ペアリング相手へサービス状態更新 */
        /********************************************/
        interfaceUri = (String)ctx.get("interfaceUriUpdateServerState");
        // ペアリング相手FMNodeと通信を行う
        // ＨＴＴＰ送受信インターフェース構造体
        httpInfo = new HttpInfo();
        // ＨＴＴＰ送信情報をセットする。
        httpInfo.setHost(fmNodeIpAddress);
        // fmNodePort must be a decimal integer; neither this parseInt nor the later ones is
        // guarded. The timeout value is only checked for being present.
        httpInfo.setPort(Integer.parseInt(fmNodePort));
        httpInfo.setInterfaceUri(interfaceUri);
        logger.logWrite("0226", fmNodeIpAddress, interfaceUri);
        httpInfo.setConnection("close");
        httpInfo.setXMddbsessionId("");
        httpInfo.setUserAgent(userAgent);
        httpInfo.setSessionId("");
        
        // 【UpdateServerState】インターフェーステストクラスを生成する。
        HttpService httpService = new HttpService(httpInfo);
        
        Map<String,Object> reqJson = new LinkedHashMap<String,Object>();
        // The request carries the monitoring state and its date, which are also stored in the
        // context just above.
        reqJson.put("server_state", info.getState());
        reqJson.put("update_datetime", info.getFinalDate());
        
        try {
          httpService.send(reqJson);
        } catch (ConnectionIOException e) {
          logger.logWrite("0221");
          // ＩＰアドレスのブローカーからの応答がタイムアウトした場合or
          // ＩＰアドレスのＨＴＴＰ送信が失敗した場合
          break;
        } catch (DataTransmissionException e) {
          logger.logWrite("0221");
          // ＩＰアドレスのブローカーからの応答がタイムアウトした場合or
          // ＩＰアドレスのＨＴＴＰ送信が失敗した場合
          break;
        } catch (IOException e) {
          logger.logWrite("0221");
          // ＩＰアドレスのブローカーからの応答がタイムアウトした場合or
          // ＩＰアドレスのＨＴＴＰ送信が失敗した場合
          break;
        }
        
        resHeader = httpInfo.getResponceHeader();
        Map<String,String> headerDatas = resHeader.getAllHeaders();
        // A non-"0" X-Status is only logged, and step 15 still runs. With "0", the
        // X-Syncronism-Flg header decides whether the local monitoring table is updated.
        if (!"0".equals(headerDatas.get("X-Status"))) {
          logger.logWrite("0223", headerDatas.get("X-Status"));
        } else {
          headerDatas = resHeader.getAllHeaders();
          if ("0".equals(headerDatas.get("X-Syncronism-Flg"))) {
            responceBody = httpInfo.getResponceBody();
            String resServerState = (String) responceBody.get("server_state");
            String resUpdDate = (String) responceBody.get("update_datetime");
            Map<String,String> param = new HashMap<String,String>();
            // The pair node's state is stored inverted: "0" becomes "1" and any other value
            // becomes "0", together with the node's update_datetime. A false result from the
            // library aborts with 0021.
            if (resServerState.equals("0")) {
              param.put("server_state", "1");
            } else {
              param.put("server_state", "0");
            }
            param.put("update_datetime", resUpdDate);
            // 監視情報テーブルの更新
            boolean stateResult =
                Ext05Library.updSyncAliveMonitorInfo(param, getBatchConfig());
            if (!stateResult) {
              logger.logWrite("0021");
              throw new CanNotContinueException(
                  logger.getErrorLogMessage("0021"));
            }
          }
        }
        /********************************************/
        /*  15. 相手側アラーム履歴情報待ち受けリスト取得(RTAlarmHistory) */
        /********************************************/
        
        interfaceUri = (String)ctx.get("interfaceUriRtAlarmHistoryGetSynchronization");
        // ペアリング相手FMNodeと通信を行う
        // ＨＴＴＰ送受信インターフェース構造体
        httpInfo = new HttpInfo();
        // ＨＴＴＰ送信情報をセットする。
        httpInfo.setHost(fmNodeIpAddress);
        httpInfo.setPort(Integer.parseInt(fmNodePort));
        httpInfo.setInterfaceUri(interfaceUri);
        logger.logWrite("0226", fmNodeIpAddress, interfaceUri);
        httpInfo.setConnection("close");
        httpInfo.setXMddbsessionId("");
        httpInfo.setUserAgent(userAgent);
        httpInfo.setSessionId("");
        
        // 【RTAlarmHistoryGetSynchronization】インターフェーステストクラスを生成する。
        httpService = new HttpService(httpInfo);
        
        try {
          // The alarm history request has no body. The reply's kye_item_list lists the alarm IDs
          // held by the pair node.
          httpService.send(null);
        } catch (ConnectionIOException e) {
          logger.logWrite("0221");
          // ＩＰアドレスのブローカーからの応答がタイムアウトした場合or
          // ＩＰアドレスのＨＴＴＰ送信が失敗した場合
          break;
        } catch (DataTransmissionException e) {
          logger.logWrite("0221");
          // ＩＰアドレスのブローカーからの応答がタイムアウトした場合or
          // ＩＰアドレスのＨＴＴＰ送信が失敗した場合
          break;
        } catch (IOException e) {
          logger.logWrite("0221");
          // ＩＰアドレスのブローカーからの応答がタイムアウトした場合or
          // ＩＰアドレスのＨＴＴＰ送信が失敗した場合
          break;
        }
        
        List<Map<String, String>> kyeItemList = new ArrayList<Map<String, String>>();
        responceBody = httpInfo.getResponceBody();
        kyeItemList = (List) responceBody.get("kye_item_list");
        /* 16. 相手側アラーム履歴情報待ち受けリストよりローカル側アラーム履歴存在チェック */
        List<Map<String, String>> alarmIds = getLostRtAlarmHistory(kyeItemList);
        if (alarmIds.size() > 0) {
            /*17. 対象アラームIDのアラーム履歴詳細情報取得(RTAlarmHistory)*/
            interfaceUri = (String)batchConfig.getProperties().get("interfaceUriGetRtAlarmHistory");
            // ペアリング相手FMNodeと通信を行う
            // ＨＴＴＰ送受信インターフェース構造体
            httpInfo = new HttpInfo();
            // ＨＴＴＰ送信情報をセットする。
            httpInfo.setHost(fmNodeIpAddress);
            httpInfo.setPort(Integer.parseInt(fmNodePort));
            httpInfo.setInterfaceUri(interfaceUri);
            logger.logWrite("0226", fmNodeIpAddress, interfaceUri);
            httpInfo.setConnection("close");
            httpInfo.setXMddbsessionId("");
            httpInfo.setUserAgent(userAgent);
            httpInfo.setSessionId("");
            
            // 【GetRTAlarmHistory】インターフェーステストクラスを生成する。
            httpService = new HttpService(httpInfo);
            
            reqJson = new LinkedHashMap<String,Object>();
            // Sends the missing alarm ID maps. The reply's kye_item_list carries the full history
            // rows for them, including the image data.
            reqJson.put("kye_item_list", alarmIds);
            
            try {
              httpService.send(reqJson);
            } catch (ConnectionIOException e) {
              logger.logWrite("0221");
              // ＩＰアドレスのブローカーからの応答がタイムアウトした場合or
              // ＩＰアドレスのＨＴＴＰ送信が失敗した場合
              break;
            } catch (DataTransmissionException e) {
              logger.logWrite("0221");
              // ＩＰアドレスのブローカーからの応答がタイムアウトした場合or
              // ＩＰアドレスのＨＴＴＰ送信が失敗した場合
              break;
            } catch (IOException e) {
              logger.logWrite("0221");
              // ＩＰアドレスのブローカーからの応答がタイムアウトした場合or
              // ＩＰアドレスのＨＴＴＰ送信が失敗した場合
              break;
            }
            
            List<Map<String,String>> lostDatas = new ArrayList<Map<String,String>>();
            responceBody = httpInfo.getResponceBody();
            
            // updateRtAlarmHistoryLostDatas inserts each row in its own transaction and returns
            // the ID lists under sync_success, sync_error and duplicate_error.
            lostDatas = (List) responceBody.get("kye_item_list");
            /*18. リアルタイムアラーム履歴本テーブル棚卸処理（RTAlarmHistoryLost） */
            Map<String, Object> resultIds = updateRtAlarmHistoryLostDatas(lostDatas);
            
            // Both lists are always present in the returned map, possibly empty, so the isEmpty
            // checks below are enough.
            List<String> duplicateErrorIds = (List)resultIds.get("duplicate_error");
            List<String> syncSuccessIds = (List)resultIds.get("sync_success");
            List<Map<String,String>> resultAlarmIds = new ArrayList<Map<String,String>>();
            // Successfully inserted IDs are reported back as maps with the single key alarm_id.
            if(!syncSuccessIds.isEmpty()) {
              for (String row : syncSuccessIds) {
                Map<String,String> rowMap = new HashMap<String,String>();
                rowMap.put("alarm_id", row);
                resultAlarmIds.add(rowMap);
              }
            }
            List<String> duplicateUpdIds = new ArrayList<String>();
            // IDs rejected as duplicates get their completion flag set, and the IDs whose flag
            // update succeeded are reported back as well.
            if(!duplicateErrorIds.isEmpty()) {
              /*19. リアルタイムアラーム履歴本テーブル照合済み判定(sync_completion_flagの更新） */
              duplicateUpdIds = updateSynchronizationCompletionFlag(
                  duplicateErrorIds);
              if(!duplicateUpdIds.isEmpty()) {
                for (String row : duplicateUpdIds) {
                  Map<String,String> rowMap = new HashMap<String,String>();
                  rowMap.put("alarm_id", row);
                  resultAlarmIds.add(rowMap);
                }
              }
            }
            
            if(!resultAlarmIds.isEmpty()) {
              /*20. 相手側へアラーム同期終了通知（RTAlarmHistory） */
              
              interfaceUri = (String)ctx.get("interfaceUriRtAlarmHistoryUpdateSynchronization");
              // ペアリング相手FMNodeと通信を行う
              // ＨＴＴＰ送受信インターフェース構造体
              httpInfo = new HttpInfo();
              // ＨＴＴＰ送信情報をセットする。
              httpInfo.setHost(fmNodeIpAddress);
              httpInfo.setPort(Integer.parseInt(fmNodePort));
              httpInfo.setInterfaceUri(interfaceUri);
              logger.logWrite("0226", fmNodeIpAddress, interfaceUri);
              httpInfo.setConnection("close");
              // This request sets the session header value to "0", where the other requests send
              // an empty string.
              httpInfo.setXMddbsessionId("0");
              httpInfo.setUserAgent(userAgent);
              httpInfo.setSessionId("");
              
              // 【RTAlarmHistoryUpdateSynchronization】インターフェーステストクラスを生成する。
              httpService = new HttpService(httpInfo);
              
              reqJson = new LinkedHashMap<String,Object>();
              reqJson.put("kye_item_list", resultAlarmIds);
              
              try {
                httpService.send(reqJson);
              } catch (ConnectionIOException e) {
                logger.logWrite("0221");
                // ＩＰアドレスのブローカーからの応答がタイムアウトした場合or
                // ＩＰアドレスのＨＴＴＰ送信が失敗した場合
                break;
              } catch (DataTransmissionException e) {
                logger.logWrite("0221");
                // ＩＰアドレスのブローカーからの応答がタイムアウトした場合or
                // ＩＰアドレスのＨＴＴＰ送信が失敗した場合
                break;
              } catch (IOException e) {
                logger.logWrite("0221");
                // ＩＰアドレスのブローカーからの応答がタイムアウトした場合or
                // ＩＰアドレスのＨＴＴＰ送信が失敗した場合
                break;
              }
              
              // A non-"0" X-Status is only logged; no later step depends on it.
              resHeader = httpInfo.getResponceHeader();
              headerDatas = resHeader.getAllHeaders();
              if (!"0".equals(headerDatas.get("X-Status"))) {
                logger.logWrite("0223", headerDatas.get("X-Status"));
              }
          }
        }
      }
    } else {
      logger.logWrite("0228");
    }
    
    // 性能測定終了
    ((Logger)logger).endPerformanceMeasurement(ID, ID, "Ext05ThreadPool");
    
    // Monitorインターフェースを実装しているクラスの起動
    Monitor monitor;
    // Reached only when every step above ended without a CanNotContinueException, and after
    // performance measurement has ended. Each class named in the inherited monitorClassNames is
    // loaded by name and built through its public no-argument constructor, except names containing
    // DefaultExceptionMonitor.
    Class<?> clazz = null;
    Constructor<?> ct = null;
    for (String monitorClassName : monitorClassNames) {
      if (monitorClassName.indexOf("DefaultExceptionMonitor") != -1) {
        continue;
      }

      try {
        clazz = Class.forName(monitorClassName);
        ct = clazz.getConstructor();
        monitor = (Monitor)ct.newInstance();
        // The monitor receives this pool and the same context, which holds the URIs, intervals and
        // monitoring state. It is added to the inherited monitorList only after startsMonitoring
        // returns. Any reflective failure aborts with 0062.
        monitor.setMonitoredPool(this, ctx);
        monitor.startsMonitoring();
        monitorList.add(monitor);
      } catch (ClassNotFoundException | NoSuchMethodException | SecurityException
          | InstantiationException | IllegalAccessException
          | IllegalArgumentException | InvocationTargetException e) {
        logger.logWrite("0062", e);
        throw new CanNotContinueException(e, logger.getErrorLogMessage("0062"));
      }
    }

    
  }
  
  /**
   * メソッド：getCameraInfoLastUpdateDate
   * 説明：カメラ情報の最終更新日時を取得
   * @throws CanNotContinueException 
   */
  private String getCameraInfoLastUpdateDate() throws CanNotContinueException {
    // Runs EXT05003 with no bound values on its own connection and returns update_datetime from
    // the first row. The query must return a row, or 007F aborts.
    String updateDatetime = "";
    DBConnection con = new DBConnection();
    try {
      con.setConnection(getConnectionPoolManager());
      DBAccessor accessor = new DBAccessor(con);
      
      // 実行するSQLの取得を要求する
      SQLParameter sqlParam = getSQLParameterPublisher().publish("EXT05003");
      sqlParam.addValueList();

      // SQLを実行する
      List<Map<String, String>> datas = accessor.executeQuery(sqlParam);
      if (datas.isEmpty()) {
        // 件数０件の場合
        throw new CanNotContinueException(logger.getErrorLogMessage("007F"));
      }
      updateDatetime = datas.get(0).get("update_datetime");
      // A null update_datetime becomes the fixed 1970 start value, so diffUpdateDatetime always
      // receives a date string.
      if (updateDatetime == null) {
        // 初期値を設定する
        updateDatetime = "1970-01-01 00:00:00.000";
      }
    } catch (SQLException e) {
      try {
        con.rollback();
      } catch (SQLException e1) {
        logger.logWrite("006A", e);
        throw new CanNotContinueException(e, logger.getErrorLogMessage("006A"));
      }
      logger.logWrite("006A", e);
      throw new CanNotContinueException(e, logger.getErrorLogMessage("006A"));
    } finally {
      con.close();
    }
    return updateDatetime;
  }
  
  /**
   * メソッド：getRTAlarmMatchingInfoLastUpdateDate
   * 説明：アラーム照合情報の最終更新日時を取得
   * @throws CanNotContinueException 
   */
  private String getRTAlarmMatchingInfoLastUpdateDate() throws CanNotContinueException {
    // Works like the camera lookup but uses EXT05004 for alarm matching info. One row is required,
    // a null date is replaced with the 1970 value, and SQL errors are rolled back and rethrown as
    // 006A.
    String updateDatetime = "";
    DBConnection con = new DBConnection();
    try {
      con.setConnection(getConnectionPoolManager());
      DBAccessor accessor = new DBAccessor(con);
      
      // 実行するSQLの取得を要求する
      SQLParameter sqlParam = getSQLParameterPublisher().publish("EXT05004");
      sqlParam.addValueList();

      List<Map<String, String>> datas = accessor.executeQuery(sqlParam);
      if (datas.isEmpty()) {
        // 件数０件の場合
        throw new CanNotContinueException(logger.getErrorLogMessage("007F"));
      }
      updateDatetime = datas.get(0).get("update_datetime");
      if (updateDatetime == null) {
        // 初期値を設定する
        updateDatetime = "1970-01-01 00:00:00.000";
      }
    } catch (SQLException e) {
      try {
        con.rollback();
      } catch (SQLException e1) {
        logger.logWrite("006A", e);
        throw new CanNotContinueException(e, logger.getErrorLogMessage("006A"));
      }
      logger.logWrite("006A", e);
      throw new CanNotContinueException(e, logger.getErrorLogMessage("006A"));
    } finally {
      con.close();
    }
    return updateDatetime;
  }
  
  /**
   * メソッド：getParameterInfoLastUpdateDate
   * 説明：パラメータ情報の最終更新日時を取得
   * @throws CanNotContinueException 
   */
  private String getParameterInfoLastUpdateDate() throws CanNotContinueException {
    // Works like the camera lookup but uses EXT05012 for parameter info. The same rules apply for
    // an empty result, a null date and SQL errors.
    String updateDatetime = "";
    DBConnection con = new DBConnection();
    try {
      con.setConnection(getConnectionPoolManager());
      DBAccessor accessor = new DBAccessor(con);
      
      // 実行するSQLの取得を要求する
      SQLParameter sqlParam = getSQLParameterPublisher().publish("EXT05012");
      sqlParam.addValueList();

      List<Map<String, String>> datas = accessor.executeQuery(sqlParam);
      if (datas.isEmpty()) {
        // 件数０件の場合
        throw new CanNotContinueException(logger.getErrorLogMessage("007F"));
      }
      updateDatetime = datas.get(0).get("update_datetime");
      if (updateDatetime == null) {
        // 初期値を設定する
        updateDatetime = "1970-01-01 00:00:00.000";
      }
    } catch (SQLException e) {
      try {
        con.rollback();
      } catch (SQLException e1) {
        logger.logWrite("006A", e);
        throw new CanNotContinueException(e, logger.getErrorLogMessage("006A"));
      }
      logger.logWrite("006A", e);
      throw new CanNotContinueException(e, logger.getErrorLogMessage("006A"));
    } finally {
      con.close();
    }
    return updateDatetime;
  }
  
  /**
   * メソッド：updSyncCameraInfo
   * 説明：カメラ情報テーブルの更新
   * @param updateDatas アップデート情報リスト
   * @return boolean結果
   */
  private boolean updSyncCameraInfo(List<Map<String,String>> updateDatas,
      DBAccessor accessor) {
    
    // SQLパラメータを生成
    SQLParameter updParam = getSQLParameterPublisher().publish("EXT05005");
      
    // The three parameter objects are published once and cleared before each row. The update binds
    // camera_id last and the insert binds it first, so the order of set calls in each must match
    // its own statement.
    SQLParameter insParam = getSQLParameterPublisher().publish("EXT05007");
    SQLParameter delParam = getSQLParameterPublisher().publish("EXT05017");
    for (Map<String, String> row : updateDatas) {
      
      delParam.clear();
      
      // Rows with delete_flg "1" delete the camera by camera_id. Any other value updates the
      // camera, or inserts it when no row matched.
      if ("1".equals(row.get("delete_flg"))) {
        delParam.setLong(Long.parseLong(row.get("camera_id")));
        delParam.addValueList();
        try {
          accessor.executeUpdate(delParam);
        } catch (SQLException e) {
          logger.logWrite("0091", e);
          return false;
        }
      } else {
        updParam.clear();
        updParam.setString(row.get("guid"));
        updParam.setString(row.get("mac_address"));
        updParam.setString(row.get("ip_address"));
        updParam.setString(row.get("port"));
        updParam.setString(row.get("camera_user"));
        updParam.setString(row.get("camera_password"));
        // A missing or empty adjust_threshold is bound as null. Otherwise it must parse as a
        // short.
        if ((row.get("adjust_threshold")) != null &&
             !(row.get("adjust_threshold")).isEmpty()) {
          updParam.setShort(Short.parseShort(row.get("adjust_threshold")));
        } else {
          updParam.setShort(null);
        }
        updParam.setString(row.get("create_user"));
        updParam.setString(row.get("create_datetime"));
        updParam.setString(row.get("update_user"));
        updParam.setString(row.get("update_datetime"));
        updParam.setLong(Long.parseLong(row.get("camera_id")));
        updParam.addValueList();
      
        try {
          // executeUpdate returns one count per value list. Only one list was added, so result[0]
          // is this row's count, and zero means the camera is new and is inserted.
          int[] result = accessor.executeUpdate(updParam);
          // 更新0件の場合は登録
          if (result[0] == 0) {
            insParam.clear();
            insParam.setLong(Long.parseLong(row.get("camera_id")));
            insParam.setString(row.get("guid"));
            insParam.setString(row.get("mac_address"));
            insParam.setString(row.get("ip_address"));
            insParam.setString(row.get("port"));
            insParam.setString(row.get("camera_user"));
            insParam.setString(row.get("camera_password"));
            if ((row.get("adjust_threshold")) != null &&
                !(row.get("adjust_threshold")).isEmpty()) {
              insParam.setShort(Short.parseShort(row.get("adjust_threshold")));
            } else {
              insParam.setShort(null);
            }
            insParam.setString(row.get("create_user"));
            insParam.setString(row.get("create_datetime"));
            insParam.setString(row.get("update_user"));
            insParam.setString(row.get("update_datetime"));
            insParam.addValueList();
            accessor.executeUpdate(insParam);
          }
        } catch (SQLException e) {
          // The first failure returns false at once. Rows already written stay in the caller's
          // transaction, which the caller then rolls back.
          logger.logWrite("0091", e);
          return false;
        }
      }
    }
    return true;
  }

  /**
   * メソッド：updSyncRTAlarmMatchingInfo
   * 説明：アラーム照合情報テーブルの更新
   * @param updateDatas アップデート情報リスト
   * @return boolean結果
   */
  private boolean updSyncRTAlarmMatchingInfo(List<Map<String,String>> updateDatas,
      DBAccessor accessor) {
    
    // SQLパラメータを生成
    SQLParameter updParam = getSQLParameterPublisher().publish("EXT05006");
    // The stored thumbnail path is imgSavePath followed by the row's relative path, in both the
    // update and the insert.
    SQLParameter insParam = getSQLParameterPublisher().publish("EXT05008");
    
    for (Map<String, String> row : updateDatas) {
      updParam.clear();
      updParam.setShort(Short.parseShort(row.get("user_id")));
      updParam.setString(imgSavePath + row.get("thumbnail_file_path"));
      updParam.setShort(Short.parseShort(row.get("matching_status")));
      updParam.setString(row.get("first_name"));
      updParam.setString(row.get("last_name"));
      // Optional numeric fields (age, eye positions, category) are bound as null when missing or
      // empty. Required ones such as user_id, sex, delete_flg, threshold and img_id are parsed
      // directly; if missing or malformed they throw NumberFormatException, which leaves this
      // method uncaught.
      if (row.get("age") != null && !row.get("age").isEmpty()) {
        updParam.setShort(Short.parseShort(row.get("age")));
      } else {
        updParam.setShort(null);
      }
      updParam.setShort(Short.parseShort(row.get("sex")));
      updParam.setString(row.get("remarks"));
      updParam.setShort(Short.parseShort(row.get("delete_flg")));
      updParam.setString(row.get("create_user"));
      updParam.setString(row.get("create_datetime"));
      updParam.setString(row.get("update_user"));
      updParam.setString(row.get("update_datetime"));
      updParam.setShort(Short.parseShort(row.get("threshold")));
      updParam.setString(row.get("matching_list_id"));
      if(row.get("right_eye_x_position") != null &&
          !row.get("right_eye_x_position").isEmpty()) {
        updParam.setInteger(Integer.parseInt(row.get("right_eye_x_position")));
      } else {
        updParam.setInteger(null);
      }
      if(row.get("right_eye_y_position") != null &&
          !row.get("right_eye_y_position").isEmpty()) {
        updParam.setInteger(Integer.parseInt(row.get("right_eye_y_position")));
      } else {
        updParam.setInteger(null);
      }
      if(row.get("left_eye_x_position") != null &&
          !row.get("left_eye_x_position").isEmpty()) {
        updParam.setInteger(Integer.parseInt(row.get("left_eye_x_position")));
      } else {
        updParam.setInteger(null);
      }
      if(row.get("left_eye_y_position") != null &&
          !row.get("left_eye_y_position").isEmpty()) {
        updParam.setInteger(Integer.parseInt(row.get("left_eye_y_position")));
      } else {
        updParam.setInteger(null);
      }
      updParam.setShort(Short.parseShort(row.get("img_id")));
      if (row.get("category") != null && !row.get("category").isEmpty()) { 
        updParam.setShort(Short.parseShort(row.get("category")));
      } else {
        updParam.setShort(null);
      }
      updParam.setLong(Long.parseLong(row.get("rt_alarm_matching_info_id")));
      updParam.addValueList();
      
      try {
        int[] result = accessor.executeUpdate(updParam);
        // 更新0件の場合は登録
        if (result[0] == 0) {
          // Only a newly inserted row has its img data passed to Base64FileUtil.write. The update
          // branch writes no file.
          insParam.clear();
          insParam.setLong(Long.parseLong(row.get("rt_alarm_matching_info_id")));
          insParam.setShort(Short.parseShort(row.get("user_id")));
          insParam.setString(imgSavePath + row.get("thumbnail_file_path"));
          insParam.setShort(Short.parseShort(row.get("matching_status")));
          insParam.setString(row.get("first_name"));
          insParam.setString(row.get("last_name"));
          if (row.get("age") != null && !row.get("age").isEmpty()) {
            insParam.setShort(Short.parseShort(row.get("age")));
          } else {
            insParam.setShort(null);
          }
          insParam.setShort(Short.parseShort(row.get("sex")));
          insParam.setString(row.get("remarks"));
          insParam.setShort(Short.parseShort(row.get("delete_flg")));
          insParam.setString(row.get("create_user"));
          insParam.setString(row.get("create_datetime"));
          insParam.setString(row.get("update_user"));
          insParam.setString(row.get("update_datetime"));
          insParam.setShort(Short.parseShort(row.get("threshold")));
          insParam.setString(row.get("matching_list_id"));
          if(row.get("right_eye_x_position") != null &&
              !row.get("right_eye_x_position").isEmpty()) {
            insParam.setInteger(Integer.parseInt(row.get("right_eye_x_position")));
          } else {
            insParam.setInteger(null);
          }
          if(row.get("right_eye_y_position") != null &&
              !row.get("right_eye_y_position").isEmpty()) {
            insParam.setInteger(Integer.parseInt(row.get("right_eye_y_position")));
          } else {
            insParam.setInteger(null);
          }
          if(row.get("left_eye_x_position") != null &&
              !row.get("left_eye_x_position").isEmpty()) {
            insParam.setInteger(Integer.parseInt(row.get("left_eye_x_position")));
          } else {
            insParam.setInteger(null);
          }
          if(row.get("left_eye_y_position") != null &&
              !row.get("left_eye_y_position").isEmpty()) {
            insParam.setInteger(Integer.parseInt(row.get("left_eye_y_position")));
          } else {
            insParam.setInteger(null);
          }
          insParam.setShort(Short.parseShort(row.get("img_id")));
          if (row.get("category") != null && !row.get("category").isEmpty()) {
            insParam.setShort(Short.parseShort(row.get("category")));
          } else {
            insParam.setShort(null);
          }
          // resolveImagePath checks the target path first. A path outside imgSavePath, or a failed
          // write, raises IOException, so the insert is skipped and false is returned.
          Base64FileUtil.write(
              resolveImagePath(imgSavePath, row.get("thumbnail_file_path")),
              row.get("img"));
          
          insParam.addValueList();
          accessor.executeUpdate(insParam);
        }
      } catch (SQLException | IOException e) {
        logger.logWrite("0091", e);
        return false;
      }
    }
    return true;
  }
  
  /**
   * メソッド：resolveImagePath
   * 説明：静止画保存パス配下のファイルパスを取得
   * @param baseDir 静止画保存パス
   * @param relativePath ファイルパス
   * @return 保存先ファイルパス
   * @throws IOException 保存パス配下に収まらない場合
   */
  private String resolveImagePath(String baseDir, String relativePath)
      throws IOException {
    // baseDir and relativePath are joined without a separator, so relativePath must start with one
    // unless baseDir ends with one. Example: base /data/img and /a/b.jpg give /data/img/a/b.jpg,
    // whose ancestors /data/img/a and then /data/img reach the base, so the joined path is
    // returned.
    String path = baseDir + relativePath;
    File base = new File(baseDir).getAbsoluteFile().getCanonicalFile();
    File target = new File(path).getAbsoluteFile().getCanonicalFile();
    // Walks up from the target's parent. Example: /../x.jpg canonicalises to /data/x.jpg, whose
    // ancestors /data and / never equal the base, so IOException is thrown. A target equal to the
    // base itself is also rejected, since only its parents are compared.
    for (File f = target.getParentFile(); f != null; f = f.getParentFile()) {
      if (f.equals(base)) {
        return path;
      }
    }
    throw new IOException("Image path is outside of save directory: " + relativePath);
  }

  /**
   * メソッド：updSyncParameterInfo
   * 説明：パラメータ情報テーブル情報の更新
   * @param updateDatas アップデート情報リスト
   * @return boolean結果
   */
  private boolean updSyncParameterInfo(List<Map<String,String>> updateDatas,
      DBAccessor accessor) {
    
    // SQLパラメータを生成
    SQLParameter updParam = getSQLParameterPublisher().publish("EXT05013");
    // Parameter rows are keyed by use_class, key1 and key2. delete_flg "1" deletes that key; other
    // rows update the value and audit columns, with an insert when no row matched.
    SQLParameter insParam = getSQLParameterPublisher().publish("EXT05014");
    SQLParameter delParam = getSQLParameterPublisher().publish("EXT05018");
    for (Map<String, String> row : updateDatas) {
      
      delParam.clear();
      
      if ("1".equals(row.get("delete_flg"))) {
        delParam.setShort( Short.parseShort(row.get("use_class")));
        delParam.setString(row.get("key1"));
        delParam.setString(row.get("key2"));
        delParam.addValueList();
        try {
          accessor.executeUpdate(delParam);
        } catch (SQLException e) {
          logger.logWrite("0091", e);
          return false;
        }
        
      } else {
        updParam.clear();
        updParam.setString(row.get("value"));
        updParam.setString(row.get("create_user"));
        updParam.setString(row.get("create_datetime"));
        updParam.setString(row.get("update_user"));
        updParam.setString(row.get("update_datetime"));
        updParam.setShort( Short.parseShort(row.get("use_class")));
        updParam.setString(row.get("key1"));
        updParam.setString(row.get("key2"));
        updParam.addValueList();
      
        try {
          // As with cameras, result[0] is the count for the single bound value list, and zero
          // means the row is inserted.
          int[] result= accessor.executeUpdate(updParam);
          
          // 更新0件の場合は登録
          if (result[0] == 0) {
            insParam.clear();
            insParam.setShort( Short.parseShort(row.get("use_class")));
            insParam.setString(row.get("key1"));
            insParam.setString(row.get("key2"));
            insParam.setString(row.get("value"));
            insParam.setString(row.get("create_user"));
            insParam.setString(row.get("create_datetime"));
            insParam.setString(row.get("update_user"));
            insParam.setString(row.get("update_datetime"));
            insParam.addValueList();
            accessor.executeUpdate(insParam);
          }
        } catch (SQLException e) {
          logger.logWrite("0091", e);
          return false;
        }
      }
    }
    return true;
  }
  
  /**
   * メソッド：updSyncSequence
   * 説明：シーケンシャル情報テーブルの更新
   * @param accessor DB実行用アクセス
   * @return boolean結果
   */
  private boolean updSyncSequence(DBAccessor accessor) {
    // SQLパラメータを生成
    SQLParameter sqlParam = getSQLParameterPublisher().publish("EXT05016");
    // Runs EXT05016 through executeQuery on the caller's accessor, so it takes part in the shared
    // transaction. A SQLException is logged and reported as false.
    try {
      accessor.executeQuery(sqlParam);
    } catch (SQLException e) {
      logger.logWrite("0091", e);
      return false;
    }

    return true;
  }
  
  /**
   * メソッド：getLostRtAlarmHistory
   * 説明：相手側アラーム履歴情報待ち受けリストよりローカル側アラーム履歴存在チェック
   * @param datas アラームID情報リスト
   * @return ローカル側に存在しないアラームIDのリスト
   */
  private List<Map<String,String>> getLostRtAlarmHistory(List<Map<String,String>> datas)
      throws CanNotContinueException {
    // Checks each alarm ID with EXT05009 on one connection, skipping rows whose alarm_id is null
    // or empty. An ID is returned when the first result row's cnt is "0".
    DBConnection con = new DBConnection();
    List<Map<String, String>> responses = new ArrayList<Map<String, String>>();
    try {
      con.setConnection(getConnectionPoolManager());
      DBAccessor accessor = new DBAccessor(con);
      SQLParameter sqlParam = getSQLParameterPublisher().publish("EXT05009");
      
      for (Map<String, String> row :  datas) {
        if (row.get("alarm_id") == null || row.get("alarm_id").isEmpty()) {
          continue;
        }
        sqlParam.clear();
        sqlParam.setString(row.get("alarm_id"));
        sqlParam.addValueList();
        List<Map<String, String>> histories = accessor.executeQuery(sqlParam);
        // Relies on the count query returning at least one row for every ID.
        Map<String, String> history = histories.get(0);
        if ("0".equals(history.get("cnt"))) {
          Map<String, String> data = new HashMap<String, String>();
          data.put("alarm_id", row.get("alarm_id"));
          responses.add(data);
        }
      }
    } catch (SQLException e) {
      // A SQL error aborts the whole check with 006A. No rollback is attempted before the
      // connection is closed.
      logger.logWrite("006A", e);
      throw new CanNotContinueException(e, logger.getErrorLogMessage("006A"));
    } finally {
      con.close();
    }

    return responses;
  } 
  
  /**
   * メソッド：updateRtAlarmHistoryLostDatas
   * 説明：リアルタイムアラーム履歴本テーブル棚卸処理
   * @param lostDatas アラーム詳細情報リスト
   * @return 結果リスト
   */
  private Map<String, Object> updateRtAlarmHistoryLostDatas(
      List<Map<String, String>> lostDatas) throws CanNotContinueException {
    
    // Each lost alarm is inserted and committed on its own, so one failing row does not undo the
    // others. IDs end up in one of three lists: inserted, failed, or rejected with SQLState 23505.
    Map<String, Object> response = new HashMap<String, Object>();
    List<String> duplicateErrorIds = new ArrayList<String>();
    List<String> syncErrorIds = new ArrayList<String>();
    List<String> syncSuccessIds = new ArrayList<String>();
    DBConnection con = new DBConnection();
    SQLParameter sqlParam = getSQLParameterPublisher().publish("EXT05010");
    
    for (Map<String,String> row : lostDatas) {
      sqlParam.clear();
      // All numeric fields are parsed without guards. A missing or malformed value throws
      // NumberFormatException out of this method, since only SQL and IO failures are caught.
      sqlParam.setLong(Long.parseLong(row.get("rt_alarm_matching_info_id")));
      sqlParam.setLong(Long.parseLong(row.get("camera_id")));
      sqlParam.setShort(Short.parseShort(row.get("human_count_id")));
      sqlParam.setString(row.get("thumbnail_file_path"));
      sqlParam.setString(row.get("event_timestamp"));
      sqlParam.setBigDecimal(new BigDecimal(row.get("degree_of_similarity")));
      sqlParam.setString(row.get("create_user"));
      sqlParam.setString(row.get("create_datetime"));
      sqlParam.setString(row.get("update_user"));
      sqlParam.setString(row.get("update_datetime"));
      sqlParam.setInteger(Integer.parseInt(row.get("race")));
      sqlParam.setString(row.get("check_key"));
      sqlParam.setString(row.get("alarm_id"));
      sqlParam.addValueList();
      
      try {
        con.setConnection(getConnectionPoolManager());
        DBAccessor accessor = new DBAccessor(con);
        accessor.executeUpdate(sqlParam);
        // The image is written to thumbnail_file_path exactly as given by the row, after the
        // insert and before the commit. A failed write therefore rolls the insert back, and the ID
        // is counted as a sync error.
        Base64FileUtil.write(row.get("thumbnail_file_path"),
            row.get("img"));
        con.commit();
        syncSuccessIds.add(row.get("alarm_id"));
      } catch (SQLException e) {
        logger.logWrite("006A", e);
        try {
          con.rollback();
        } catch (SQLException e1) {
          logger.logWrite("006A", e);
        }
        // 一意制約違反の場合は重複として扱う
        String errCode = e.getSQLState();
        if ("23505".equals(errCode)) {
          duplicateErrorIds.add(row.get("alarm_id"));
        } else {
          syncErrorIds.add(row.get("alarm_id"));
        }
        // continue ends each catch, and finally still closes the connection for every row.
        continue;
      } catch (IOException e) {
        logger.logWrite("004C", e);
        try {
          con.rollback();
        } catch (SQLException e1) {
          logger.logWrite("006A", e);
        }
        syncErrorIds.add(row.get("alarm_id"));
        continue;
      } finally {
        con.close();
      }
    }
    response.put("sync_success", syncSuccessIds);
    response.put("sync_error", syncErrorIds);
    response.put("duplicate_error", duplicateErrorIds);
    
    return response;
  }
  
  /**
   * メソッド：updateSynchronizationCompletionFlag
   * 説明：リアルタイムアラーム履歴本テーブル照合済み判定
   * @return 操作結果
   */
  private List<String> updateSynchronizationCompletionFlag(List<String> datas) {
    
    // Sets the completion flag for each ID with EXT05011, committing each one separately. IDs
    // whose update throws SQLException are logged and left out of the list. An update that matches
    // no row still counts as a success.
    List<String> successsIDs = new ArrayList<String>();
    DBConnection con = new DBConnection();
    SQLParameter sqlParam = getSQLParameterPublisher().publish("EXT05011");
    
    for ( String row : datas ) {
      sqlParam.clear();
      sqlParam.setString(row);
      sqlParam.addValueList();
      
      try {
        con.setConnection(getConnectionPoolManager());
        DBAccessor accessor = new DBAccessor(con);
        accessor.executeUpdate(sqlParam);
        con.commit();
        successsIDs.add(row);
      } catch (SQLException e) {
        logger.logWrite("006A", e);
      }
      finally {
        con.close();
      }
    }
    
    return successsIDs;
  }
  
  /**
   * メソッド：setProperties
   * 説明：バッチコンテキストにプロパティの値を設定
   * @param bctx コンテキスト
   * @throws CanNotContinueException
   */
  private void setProperties(BatchContext bctx) throws CanNotContinueException {
    // Seven interface URIs must be present and non-empty, and each is copied into the context
    // under the same key as its property. The first missing one logs 0071 and aborts.
    String interfaceUri;
    // 【GetSynchronization】インターフェース URL
    interfaceUri = (String) batchConfig.getProperties().get("interfaceUriGetSynchronization");
    if (interfaceUri == null || interfaceUri.isEmpty()) {
      logger.logWrite("0071");
      throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
    } else {
      bctx.set("interfaceUriGetSynchronization", interfaceUri);
    }
    // 【GetUpdateDatetime】インターフェース URL
    interfaceUri = (String) batchConfig.getProperties().get("interfaceUriGetUpdateDatetime");
    if (interfaceUri == null || interfaceUri.isEmpty()) {
      logger.logWrite("0071");
      throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
    } else {
      bctx.set("interfaceUriGetUpdateDatetime", interfaceUri);
    }
    // 【GetServerState】インターフェース URL
    interfaceUri = (String) batchConfig.getProperties().get("interfaceUriGetServerState");
    if (interfaceUri == null || interfaceUri.isEmpty()) {
      logger.logWrite("0071");
      throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
    } else {
      bctx.set("interfaceUriGetServerState", interfaceUri);
    }
    // 【UpdateServerState】インターフェース URL
    interfaceUri = (String) batchConfig.getProperties().get("interfaceUriUpdateServerState");
    if (interfaceUri == null || interfaceUri.isEmpty()) {
      logger.logWrite("0071");
      throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
    } else {
      bctx.set("interfaceUriUpdateServerState", interfaceUri);
    }
    // 【RTAlarmHistoryGetSynchronization】インターフェース URL
    interfaceUri = (String) batchConfig.getProperties().get("interfaceUriRtAlarmHistoryGetSynchronization");
    if (interfaceUri == null || interfaceUri.isEmpty()) {
      logger.logWrite("0071");
      throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
    } else {
      bctx.set("interfaceUriRtAlarmHistoryGetSynchronization", interfaceUri);
    }
    // 【GetRTAlarmHistory】インターフェース URL
    interfaceUri = (String) batchConfig.getProperties().get("interfaceUriGetRtAlarmHistory");
    if (interfaceUri == null || interfaceUri.isEmpty()) {
      logger.logWrite("0071");
      throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
    } else {
      bctx.set("interfaceUriGetRtAlarmHistory", interfaceUri);
    }
    // 【RTAlarmHistoryUpdateSynchronization】インターフェース URL
    interfaceUri = (String) batchConfig.getProperties().get("interfaceUriRtAlarmHistoryUpdateSynchronization");
    if (interfaceUri == null || interfaceUri.isEmpty()) {
      logger.logWrite("0071");
      throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
    } else {
      bctx.set("interfaceUriRtAlarmHistoryUpdateSynchronization", interfaceUri);
    }
    // アラーム相手側死活監視駆動インターバル（ミリ秒）
    long intervalMills;
    // NumberUtils.isNumber returns false for a null or empty property, so a missing value aborts
    // with 0071 just like a non-numeric one. Each parsed long is stored under its property's own
    // name.
    String strIntervalMills = (String) batchConfig.getProperties().get("aliveMonitorExecutionIntervalMills");
    if (NumberUtils.isNumber(strIntervalMills)) {
      intervalMills = Long.parseLong(strIntervalMills);
      bctx.set("aliveMonitorExecutionIntervalMills", intervalMills);
    } else {
      logger.logWrite("0071");
      throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
    }
    // アラーム相手側死活監視開始待ち時間（ミリ秒）
    strIntervalMills = (String) batchConfig.getProperties().get("aliveMonitorDelayMills");
    if (NumberUtils.isNumber(strIntervalMills)) {
      intervalMills = Long.parseLong(strIntervalMills);
      bctx.set("aliveMonitorDelayMills", intervalMills);
    } else {
      logger.logWrite("0071");
      throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
    }

    // アラーム履歴(アラーム ID)SYNC実行監視駆動インターバル（ミリ秒）
    strIntervalMills = (String) batchConfig.getProperties().get("alarmHistorySyncMonitorExecutionIntervalMills");
    if (NumberUtils.isNumber(strIntervalMills)) {
      intervalMills = Long.parseLong(strIntervalMills);
      bctx.set("alarmHistorySyncMonitorExecutionIntervalMills", intervalMills);
    } else {
      logger.logWrite("0071");
      throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
    }
  }
}
