/*
 * Cleans up temporary receive data in two phases. The first phase works in one transaction: it
 * runs update EXT01055 and reads rows with EXT01056. For each row it queues EXT01057 and EXT01059
 * by the row's five-part key, and EXT01058 by its thumbnail path, then commits, or rolls back on
 * SQLException. The second phase reads rows past a configured retention period with EXT01060 and
 * deletes them with EXT01057, trying again on SQLException up to a configured number of attempts.
 * Every Throwable is logged, and none reaches the caller.
 */
package com.zennolor.psn.ffss.ext01.command;

import com.zennolor.psn.common.ffss.command.AbstractDBAccessibleCommand;
import com.zennolor.psn.common.ffss.core.CanContinueException;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.ffss.db.DBAccessor;
import com.zennolor.psn.ffss.db.DBConnection;
import com.zennolor.psn.ffss.db.SQLParameter;
import com.zennolor.psn.ffss.logger.ThrowableLogger;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * <i>RDBデータ削除バッチのコマンドクラスです。</i>
 */
public class Ext01RDBDeleteCommand extends AbstractDBAccessibleCommand {

    // ロガー
    private ThrowableLogger logger;

    /**
     * Ext01RDBDeleteCommand は、バッチ処理のためのコマンドクラスです。
     *  RDB上のデータの定期削除を行います。
     */
    public void execute() throws CanContinueException, CanNotContinueException {

        // Assigned on each execute call and used by both phases.
        logger = getBatchContext().getLogger();

        try {
            // This one DBConnection serves both phases: it is closed after the first and
            // reconnected through setConnection on each attempt of the second.
            DBConnection con = new DBConnection();
            try {
                // DBコネクションを設定
                con.setConnection(getBatchContext().getConnectionPoolManager());
                // DBAccessorオブジェクトを生成
                DBAccessor accessor = new DBAccessor(con);

                // SQLパラメータを生成：更新SQL
                SQLParameter param = getBatchContext().getSQLParameterPublisher().publish("EXT01055");
                // 更新SQLを発行
                accessor.executeUpdate(param);

                // SQLパラメータを初期化
                param.clear();
                // SQLパラメータを生成：取得SQL
                param = getBatchContext().getSQLParameterPublisher().publish("EXT01056");
                // 取得SQLを発行
                List<Map<String, String>> histories = accessor.executeQuery(param);

                // With no rows, the three batches are skipped, but commit still runs for the
                // EXT01055 update.
                if (histories != null && !histories.isEmpty()) {
                    // SQLパラメータを生成：更新SQL
                    SQLParameter tmpParam = getBatchContext().getSQLParameterPublisher().publish("EXT01057");
                    SQLParameter wrkParam = getBatchContext().getSQLParameterPublisher().publish("EXT01058");
                    SQLParameter hisParam = getBatchContext().getSQLParameterPublisher().publish("EXT01059");
                    // 取得した履歴をパラメータに格納
                    for (Map<String, String> row : histories) {
                        // 一時更新情報クリア用のパラメータを設定
                        tmpParam.setBigDecimal(new BigDecimal(row.get("camera_id")));
                        // camera_id is parsed as BigDecimal and the other three numbers as int. A
                        // non-numeric value throws an exception that is not an SQLException, so
                        // neither commit nor rollback runs. The connection is closed, the outer
                        // catch logs it, and the retention phase does not run.
                        tmpParam.setString(row.get("send_time"));
                        tmpParam.setInteger(Integer.parseInt(row.get("content_number")));
                        tmpParam.setInteger(Integer.parseInt(row.get("human_count_id")));
                        tmpParam.setInteger(Integer.parseInt(row.get("area_id")));
                        // Each addValueList closes one row's five values. tmpParam and hisParam
                        // therefore get one entry per history row, while wrkParam gets entries
                        // only for rows with a thumbnail path.
                        tmpParam.addValueList();

                        // RT処理履歴一時更新クリア用のパラメータを設定
                        hisParam.setBigDecimal(new BigDecimal(row.get("camera_id")));
                        hisParam.setString(row.get("send_time"));
                        hisParam.setInteger(Integer.parseInt(row.get("content_number")));
                        hisParam.setInteger(Integer.parseInt(row.get("human_count_id")));
                        hisParam.setInteger(Integer.parseInt(row.get("area_id")));
                        hisParam.addValueList();

                        // サムネイルが存在する場合にのみパラメータを生成
                        if (row.get("thumbnail_file_path") != null
                                && !row.get("thumbnail_file_path").isEmpty()) {
                            // SQLパラメータにサムネイルファイルパスをセット
                            wrkParam.setString(row.get("thumbnail_file_path"));

                            // パラメータを登録
                            wrkParam.addValueList();
                        }
                    }
                    // 一時更新情報をクリア
                    if (!tmpParam.isEmpty()) {
                        // The three batches run in this order before the single commit below. An
                        // SQLException in any of them sends control to the catch, which calls
                        // rollback instead of commit.
                        accessor.executeBatch(tmpParam);
                    }
                    // サムネイルのワーク情報をクリア
                    if (!wrkParam.isEmpty()) {
                        accessor.executeBatch(wrkParam);
                    }
                    // RT処理履歴一時更新をクリア
                    if (!hisParam.isEmpty()) {
                        accessor.executeBatch(hisParam);
                    }
                }

                // コミットする
                con.commit();
            } catch (SQLException e) {
                // DB例外をログ出力
                logger.logWrite("0058", e);
                // ロールバックする
                try {
                    con.rollback();
                } catch (SQLException e1) {
                    logger.logWrite("0058", e1);
                }
            } finally {
                // DBコネクションを切断
                con.close();
            }

            // 保管日数取得
            String period = (String) getBatchContext().getBatchConfig().getProperties().get("tmpReceiveInfoRetentionPeriod");
            // A missing property yields null, and parseInt throws. The delete phase is then
            // skipped, and the outer catch logs the error.
            int iPeriod = Integer.parseInt(period);

            // 再試行回数取得
            String times = (String) getBatchContext().getBatchConfig().getProperties().get("tmpReceiveInfoRetryTimes");
            // This counts attempts, not extra tries: a value of 0 or less runs no query at all.
            int iTimes = Integer.parseInt(times);

            // 削除処理
            SQLParameter sqlParam = getBatchContext().getSQLParameterPublisher().publish("EXT01060");
            // The same statement the first phase used to clear temporary update info, here bound
            // with the keys of expired rows.
            SQLParameter delParam = getBatchContext().getSQLParameterPublisher().publish("EXT01057");
            int i = 0;
            for (; i < iTimes; i++) {
                try {
                    // DBコネクションを設定
                    con.setConnection(getBatchContext().getConnectionPoolManager());
                    // DBAccessorオブジェクトを生成
                    DBAccessor accessor = new DBAccessor(con);
                    // SQLパラメータを初期化
                    sqlParam.clear();
                    // SQLパラメータに保持期間を設定
                    sqlParam.setInteger(iPeriod + i);
                    // パラメータを登録
                    sqlParam.addValueList();
                    // 取得SQLを発行
                    List<Map<String, String>> tmpInfos = accessor.executeQuery(sqlParam);
                    if (tmpInfos != null && tmpInfos.size() > 0) {
                        // 保持期限を過ぎたデータの削除を実施
                        // SQLパラメータを初期化
                        delParam.clear();
                        for (Map<String, String> row : tmpInfos) {
                            // SQLパラメータに削除対象データのキーを設定
                            delParam.setBigDecimal(new BigDecimal(row.get("camera_id")));
                            delParam.setString(row.get("send_time"));
                            delParam.setInteger(Integer.parseInt(row.get("content_number")));
                            delParam.setInteger(Integer.parseInt(row.get("human_count_id")));
                            delParam.setInteger(Integer.parseInt(row.get("area_id")));
                            delParam.addValueList();
                        }
                        // 削除SQLを発行
                        accessor.executeUpdate(delParam);
                        con.commit();
                        // Stops after the first successful delete and commit.
                        break;
                    }
                } catch (SQLException e2) {
                    // DB例外をログ出力
                    logger.logWrite("0058", e2);
                    // Moves to the next attempt once finally has closed the connection. If every
                    // attempt fails, the loop ends without deleting anything.
                    continue;
                } finally {
                    // DBコネクションを切断
                    con.close();
                }
                // Reached when the query returned no rows. Nothing is deleted or committed, and no
                // further attempt is made.
                break;
            }

        } catch (Throwable e) {
            // すべて未処理例外は当処理でログを出力するため呼び出し元に伝えない。
            logger.logWrite("0091", e);
        }
    }
}
