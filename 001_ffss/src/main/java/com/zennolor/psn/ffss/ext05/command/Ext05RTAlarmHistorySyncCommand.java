/*
 * Synchronises real-time alarm history with the FM node through up to three HTTP exchanges. All
 * three use the same host, port and user agent taken from the batch context. The first request has
 * no body and returns the node's alarm IDs. getLostRtAlarmHistory keeps only the IDs that EXT05009
 * counts as absent locally, and only if any remain does a second request fetch their full rows.
 * updateRtAlarmHistoryLostDatas inserts each row and writes its image in its own transaction, then
 * sorts the IDs into success, duplicate and other-error lists. Duplicates get their completion
 * flag set, and the successful and flagged IDs are reported back in a third request.
 */
package com.zennolor.psn.ffss.ext05.command;

import com.zennolor.psn.common.ffss.command.AbstractDBAccessibleCommand;
import com.zennolor.psn.common.ffss.core.BatchContext;
import com.zennolor.psn.common.ffss.core.CanContinueException;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.common.ffss.core.config.BatchConfig;
import com.zennolor.psn.common.ffss.util.Base64FileUtil;
import com.zennolor.psn.common.ffss.util.http.HttpInfo;
import com.zennolor.psn.common.ffss.util.http.HttpService;
import com.zennolor.psn.ffss.db.DBAccessor;
import com.zennolor.psn.ffss.db.DBConnection;
import com.zennolor.psn.ffss.db.SQLParameter;
import com.zennolor.psn.ffss.logger.Logger;
import com.zennolor.psn.ffss.logger.ThrowableLogger;
import com.zennolor.pss.tcpip.ConnectionIOException;
import com.zennolor.pss.tcpip.DataTransmissionException;
import com.zennolor.pss.tcpip.http.HttpHeader;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * <p>Title: Ext05RTAlarmHistorySyncCommand</p>
 * <p>Description: 本番用 リアルタイム受付 アラーム履歴管理 情報同期処理 </p>
 *
 */
public class Ext05RTAlarmHistorySyncCommand extends AbstractDBAccessibleCommand {
    /** ロガーオブジェクト */
    private ThrowableLogger logger;

    /**
     * Each send failure logs 0221 and returns at once, so no later step runs, including the
     * closing performance measurement. Database errors from the lookup step leave as
     * CanNotContinueException.
     */
    @Override
    public void execute() throws CanContinueException, CanNotContinueException {
      // バッチコンテキスト、コンフィグオブジェクトの取得
      BatchContext bctx = this.getBatchContext();
      BatchConfig batchConfig = bctx.getBatchConfig();
      // Stores the logger in the field that the private helpers log through, so they rely on
      // execute having set it first.
      logger = bctx.getLogger();
      // パフォーマンス測定の開始
      Long ID = ((Logger) logger).startPerformanceMeasurement();

      //リアルタイム 受付 アラーム履歴管理 同期データ取得I/F 接続情報取得
      String fmNodeIpAddress = (String) bctx.get("sendFMNodeIPAddress");
      // The port is kept as a string and parsed with Integer.parseInt for each request; a
      // non-numeric value throws NumberFormatException, which nothing here catches.
      String fmNodePort = (String) bctx.get("sendFMNodePort");
      String userAgent = (String) bctx.get("userAgent");
      //リアルタイム 受付 アラーム履歴管理 同期データ取得I/F URI
      String interfaceUri = (String) batchConfig.getProperties().get("interfaceUriRtAlarmHistoryGetSynchronization");

      //リアルタイム 受付 アラーム履歴管理 同期データ取得I/F(リクエスト) 接続情報セット
      HttpInfo httpInfo = null;
      // A new HttpInfo is built for every request because send fills the response body and header
      // into this same object, which is read back afterwards.
      httpInfo = new HttpInfo();
      // 送信先リソース情報
      httpInfo.setHost(fmNodeIpAddress);
      httpInfo.setPort(Integer.parseInt(fmNodePort));
      httpInfo.setInterfaceUri(interfaceUri);
      logger.logWrite("0226", fmNodeIpAddress, interfaceUri);
      // 送信ヘッダー
      httpInfo.setConnection("close");
      // The first two requests send empty session values; only the third request sets the
      // X-Mddbsession id to "0".
      httpInfo.setXMddbsessionId("");
      httpInfo.setUserAgent(userAgent);
      httpInfo.setSessionId("");
      //リクエスト（データ無し）
      HttpService httpService = new HttpService(httpInfo);
      try {
          // send returns nothing, so the reply is read from httpInfo below.
          httpService.send(null);
      } catch (IOException | ConnectionIOException | DataTransmissionException e) {
          logger.logWrite("0221"); // リアルタイム 受付 アラーム履歴管理 同期データ取得I/F リクエスト送信失敗
          return;
      }

      //レスポンスデータ(lost_rt_alarm_informationより取得)
      List<Map<String, String>> kyeItemList = new ArrayList<Map<String, String>>();
      // レスポンスデータから必要データを取得
      Map<String, Object> responceBody = httpInfo.getResponceBody();
      // Each map in the reply's kye_item_list is expected to carry an alarm_id, the only key the
      // lookup reads.
      kyeItemList = (List<Map<String, String>>) responceBody.get("kye_item_list");
      //lost_rt_alarm_informationに存在しないリアルタイム アラーム履歴データの取得
      List<Map<String, String>> alarmIds = getLostRtAlarmHistory(kyeItemList);

      //リアルタイム アラーム履歴管理データ ロストデータがあった場合、同期データ取得I/Fを送信する
      if (alarmIds.size() > 0) {
          //リアルタイム通報した際のアラーム発報時の各情報取得 接続情報取得
          interfaceUri = (String) batchConfig.getProperties().get("interfaceUriGetRtAlarmHistory");
          //リアルタイム通報した際のアラーム発報時の各情報取得 接続情報セット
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
          //リクエスト
          httpService = new HttpService(httpInfo);
          Map<String, Object> reqJson = new LinkedHashMap<String, Object>();
          // The request body wraps the lost IDs in the same kye_item_list shape, one {alarm_id:
          // id} map per ID.
          reqJson.put("kye_item_list", alarmIds);
          try {
              httpService.send(reqJson);
          } catch (IOException | ConnectionIOException | DataTransmissionException e) {
              logger.logWrite("0221"); // リアルタイム 受付 アラーム履歴管理 同期データ取得I/F リクエスト送信失敗
              return;

          }

          //レスポンスデータ(lost_rt_alarm_information更新用)
          List<Map<String, String>> lostDatas = new ArrayList<Map<String, String>>();
          responceBody = httpInfo.getResponceBody();
          // Each returned row must carry every column the insert binds, plus img, which holds the
          // Base64 image data written to thumbnail_file_path.
          lostDatas = (List<Map<String, String>>) responceBody.get("kye_item_list");
          //リアルタイム アラーム履歴情報永続化
          Map<String, Object> resultIds = updateRtAlarmHistoryLostDatas(lostDatas);
          //レスポンスデータ(同期状況更新用)
          List<String> duplicateErrorIds = (List<String>) resultIds.get("duplicate_error");
          // Both lists are always non-null because updateRtAlarmHistoryLostDatas creates all three
          // lists before looping.
          List<String> syncSuccessIds = (List<String>) resultIds.get("sync_success");
          List<Map<String, String>> resultAlarmIds = new ArrayList<Map<String, String>>();

          //同期データ取得・ロストデータ永続化 成功データあり
          if (!syncSuccessIds.isEmpty()) {

              // Successful IDs are wrapped as {alarm_id: id} maps, the shape the report request
              // sends.
              for (String row : syncSuccessIds) {
                  Map<String, String> rowMap = new HashMap<String, String>();
                  rowMap.put("alarm_id", row);
                  resultAlarmIds.add(rowMap);

              }
          }

          //重複エラーデータ有り
          List<String> duplicateUpdIds = new ArrayList<String>();
          // A unique-constraint clash means the row already exists, so only its completion flag is
          // updated. IDs whose update goes through join the report list. For example, with
          // successes [A] and duplicates [B, C], where only C's flag update succeeds, the third
          // request reports A then C.
          if (!duplicateErrorIds.isEmpty()) {
              //取得重複データ成功データ同期完了フラグ更新
              duplicateUpdIds = updateSynchronizationCompletionFlag(duplicateErrorIds);

              //同期データ成功あり
              if (!duplicateUpdIds.isEmpty()) {

                  for (String row : duplicateUpdIds) {
                      Map<String, String> rowMap = new HashMap<String, String>();
                      rowMap.put("alarm_id", row);
                      resultAlarmIds.add(rowMap);

                  }
              }
          }

          //同期状況更新I/F送信
          if (!resultAlarmIds.isEmpty()) {
              //リアルタイム 受付 アラーム履歴管理 同期情報更新I/F 接続情報取得
              interfaceUri = (String) batchConfig.getProperties().get("interfaceUriRtAlarmHistoryUpdateSynchronization");
              //リアルタイム アラーム履歴管理 同期情報更新I/F(リクエスト) 接続情報セット
              httpInfo = new HttpInfo();
              // 送信先リソース情報
              httpInfo.setHost(fmNodeIpAddress);
              httpInfo.setPort(Integer.parseInt(fmNodePort));
              httpInfo.setInterfaceUri(interfaceUri);
              logger.logWrite("0226", fmNodeIpAddress, interfaceUri);
              // 送信ヘッダー
              httpInfo.setConnection("close");
              httpInfo.setXMddbsessionId("0");
              httpInfo.setUserAgent(userAgent);
              httpInfo.setSessionId("");
              //リクエスト
              httpService = new HttpService(httpInfo);
              reqJson = new LinkedHashMap<String, Object>();
              reqJson.put("kye_item_list", resultAlarmIds);
              try {
                  httpService.send(reqJson);
              } catch (IOException | ConnectionIOException | DataTransmissionException e) {
                  logger.logWrite("0221"); // リアルタイム 受付 アラーム履歴管理 同期データ取得I/F リクエスト送信失敗
                  return;
              }
              //レスポンスヘッダーの取得
              HttpHeader resHeader = httpInfo.getResponceHeader();
              //ヘッダーの内容
              Map<String, String> headerDatas = resHeader.getAllHeaders();
              // Only X-Status is checked. Any value other than "0", including a missing header, is
              // logged with that value and execution still reaches the measurement end.
              if (!"0".equals(headerDatas.get("X-Status"))) {
                  //XMDDメッセージ送信処理結果が失敗の場合
                  logger.logWrite("0223", headerDatas.get("X-Status"));
              }
          }
      }
        // パフォーマンス測定の終了
        ((Logger) logger).endPerformanceMeasurement(ID, ID, "Ext05RTAlarmHistorySyncCommand");
    }

    /**
     * ロストしたアラームIDのリストを返す
     * @param datas
     * @return
     * @throws CanNotContinueException
     */
    private List<Map<String, String>>  getLostRtAlarmHistory(List<Map<String, String>> datas) throws CanNotContinueException {
        //返却データ
        List<Map<String, String>>  responses = new ArrayList<Map<String, String>>();
        //コネクションオブジェクトの生成
        DBConnection con = new DBConnection();
        // One pooled connection serves the whole loop and is closed in the finally block, whether
        // the loop completes or an SQLException is converted.
        try {
            //DBからのデータの読み込み
            con.setConnection(this.getBatchContext().getConnectionPoolManager());
            //DBアクセサオブジェクトの生成
            DBAccessor accessor = new DBAccessor(con);
            
            // The SQL parameter object is published once and reused; clear plus addValueList on
            // each pass leave it holding a single bind set for that row.
            SQLParameter sqlParam = this.getBatchContext().getSQLParameterPublisher().publish("EXT05009");
            
            //取得したデータの数の分処理を繰り返す
            for (Map<String, String> row : datas) {
                sqlParam.clear();
                //同期テーブルに存在しないアラームIDを取得
                sqlParam.setString(row.get("alarm_id"));
                // The code takes the first result row unguarded, so EXT05009 must return exactly
                // one row holding a cnt column for each alarm_id.
                sqlParam.addValueList();
                //EXT05009の実行
                List<Map<String, String>> histories = accessor.executeQuery(sqlParam);
                //実行結果が1件のため 必ずindex0にデータが入っている
                Map<String, String> history = histories.get(0);
                //重複データが0の場合
                if ("0".equals(history.get("cnt"))) {
                    // Only IDs whose count is "0" are returned, in input order; inputs [A, B] with
                    // counts 1 and 0 yield [B].
                    Map<String, String> data = new HashMap<String, String>();
                    data.put("alarm_id", row.get("alarm_id"));
                    responses.add(data);
                }
            }
            //成功なので処理結果を返却
            return responses;
        } catch (SQLException e) {
            //エラーログを出力
            logger.logWrite("006A", e);
            // クラス、エラーコード、例外、エラーメッセージを指定し、CanNotContinueExceptionを作成し送出
            throw new CanNotContinueException(e, this.logger.getErrorLogMessage("006A"));
        } finally {
                       con.close();
        }
    }

    /**
     * DBにリアルタイムアラーム履歴ロストデータを追加する。
     * @param lostDatas
     * @return
     * @throws CanNotContinueException
     */
    private Map<String, Object> updateRtAlarmHistoryLostDatas(List<Map<String, String>> lostDatas) throws CanNotContinueException {
        // Each row gets its own connection and commit, so one failing row leaves earlier rows
        // committed. The image is written after the insert but before the commit, so an
        // IOException from the write rolls back that row's insert.
        BatchContext bctx = this.getBatchContext();
        Map<String, Object> response = new HashMap<String, Object>();
        String strErrcode = "";
        List<String> duplicateErrorIds = new ArrayList<String>(); //重複エラーの場合のID配列
        List<String> syncErrorIds = new ArrayList<String>();//重複エラー以外の場合のID配列
        List<String> syncSuccessIds = new ArrayList<String>();//成功の場合のID配列

        // コネクションオブジェクトの生成
        DBConnection con = new DBConnection();

        SQLParameter sqlParam = bctx.getSQLParameterPublisher().publish("EXT05010");

        for (Map<String, String> row : lostDatas) {
            sqlParam.clear();
            // Parsing runs before the try, so a missing or non-numeric field throws
            // NumberFormatException out of the method instead of landing in an error list.
            sqlParam.setLong(Long.parseLong(row.get("rt_alarm_matching_info_id")));
            sqlParam.setLong(Long.parseLong(row.get("camera_id")));
            sqlParam.setShort(Short.parseShort(row.get("human_count_id")));
            sqlParam.setString(row.get("thumbnail_file_path"));
            sqlParam.setString(row.get("event_timestamp"));
            // The similarity is built from its string form as BigDecimal, so its decimal digits
            // are kept exactly.
            sqlParam.setBigDecimal(new BigDecimal(row.get("degree_of_similarity")));
            sqlParam.setString(row.get("create_user"));
            sqlParam.setString(row.get("create_datetime"));
            sqlParam.setString(row.get("update_user"));
            sqlParam.setString(row.get("update_datetime"));
            sqlParam.setInteger(Integer.parseInt(row.get("race")));
            sqlParam.setString(row.get("check_key"));
            sqlParam.setString(row.get("alarm_id"));
            // Binding is positional: thirteen values ending with alarm_id, in the order EXT05010
            // expects.
            sqlParam.addValueList();

            try {

                // The connection is taken inside the try and released in the finally block, once
                // per row.
                con.setConnection(bctx.getConnectionPoolManager());
                DBAccessor accessor = new DBAccessor(con);
                accessor.executeUpdate(sqlParam);
                //画像ファイルの保存
                Base64FileUtil.write(row.get("thumbnail_file_path"), row.get("img"));

                con.commit();
                syncSuccessIds.add(row.get("alarm_id"));
            } catch (SQLException e) {
                // エラーログを出力
                logger.logWrite("006A", e);
                try {
                    con.rollback();
                } catch (SQLException e1) {
                    // エラーログを出力
                    logger.logWrite("006A", e);

                }
                // SQLState 23505 is the standard unique-violation code; those IDs go to the
                // duplicate list, while every other SQL error goes to syncErrorIds.
                strErrcode = e.getSQLState();

                //ユニーク制約違反の場合
                if ("23505".equals(strErrcode)) {
                    //更新対象のアラームID取得
                    duplicateErrorIds.add(row.get("alarm_id"));
                } else { //その他のエラーの場合
                    //更新対象のアラームID取得
                    syncErrorIds.add(row.get("alarm_id"));
                }
            } catch (IOException e) {
                logger.logWrite("004C", e);
                try {
                    con.rollback();
                } catch (SQLException e1) {
                    // エラーログを出力
                    logger.logWrite("006A", e);

                }
                // A failed image write counts as a non-duplicate error, and the insert has already
                // been rolled back.
                syncErrorIds.add(row.get("alarm_id"));
            } finally {
                con.close();
                // コネクションを開放
            }
        }
        // Every row whose insert, write and commit either succeed or throw SQLException or
        // IOException lands in exactly one list. For example, three rows with one duplicate give
        // two successes and one duplicate.
        response.put("sync_success", syncSuccessIds);
        response.put("sync_error", syncErrorIds);
        response.put("duplicate_error", duplicateErrorIds);
        return response;
    }

    /**
     * 指定されたアラームIDの同期完了フラグを更新する
     *
     * @param datas 更新対象のアラームID
     * @return 更新に成功したアラームID
     */
    private List<String> updateSynchronizationCompletionFlag(List<String> datas) {
        //返却データ
        BatchContext bctx = this.getBatchContext();
        // Errors are logged and skipped rather than thrown, so the result is the subset of input
        // IDs, in input order, that got through the update.
        List<String> successsIDs = new ArrayList<String>();

        DBConnection con = new DBConnection();
        SQLParameter sqlParam = bctx.getSQLParameterPublisher().publish("EXT05011");
        for (String row : datas) {
            sqlParam.clear();
            sqlParam.setString(row);
            sqlParam.addValueList();

            try {
                con.setConnection(bctx.getConnectionPoolManager());
                // DBアクセサオブジェクトの生成
                DBAccessor accessor = new DBAccessor(con);
                // EXT05011の実行
                accessor.executeUpdate(sqlParam);
                // The ID is added once executeUpdate returns, before the commit, and the
                // affected-row count is not checked.
                successsIDs.add(row);
                con.commit();

            } catch (SQLException e) {
                // エラーログを出力
                logger.logWrite("006A", e);

            } finally {
                con.close();
            }
        }

        //成功なので処理結果を返却
        return successsIDs;

    }
}
