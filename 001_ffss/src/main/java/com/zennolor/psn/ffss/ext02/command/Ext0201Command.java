/*
 * Runs retention cleanup and statistics aggregation, but only when the current hour returned by
 * the database falls inside the configured deletion window. Inside the window it deletes old
 * latency cumulative rows, latency history rows and age/sex rows. It then drops empty partitions
 * of the datetime table, runs the latency aggregation, drops empty per-reporter partitions and
 * finally deletes old alarm history. Each SQL is fetched by ID from the batch context's publisher,
 * and its bind values are set in placeholder order before it runs. An SQLException from any step
 * is logged as 0072 and skips the remaining steps.
 */
package com.zennolor.psn.ffss.ext02.command;

import com.zennolor.psn.common.ffss.command.AbstractDBAccessibleCommand;
import com.zennolor.psn.common.ffss.core.CanContinueException;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.ffss.db.DBAccessor;
import com.zennolor.psn.ffss.db.SQLParameter;
import com.zennolor.psn.ffss.logger.Logger;
import com.zennolor.psn.ffss.logger.ThrowableLogger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * データ削除バッチ処理.
 *
 */
public class Ext0201Command extends AbstractDBAccessibleCommand {

    /**
     * ロガー.
     */
	private ThrowableLogger logger;
	
	/**
	 *EXT02_timeDifference.
	 */
	private String time_diff;
	
    /**
     * バッチ実行.<br>
     * 
     */
    public void execute() throws CanContinueException, CanNotContinueException{

		// DB接続
		DBAccessor accessor = this.getDBAccessor();
		SQLParameter param = null;

		// ロガー
        this.logger = this.getBatchContext().getLogger();
        
        // 計測開始時刻
        Long mID = ((Logger)this.logger).startPerformanceMeasurement();

        // Only SQLException is caught; a missing or non-numeric property value raises
        // NumberFormatException, which leaves execute without reaching endPerformanceMeasurement.
        try {
            
        	// 時差取得
    		time_diff = (String)this.getBatchContext().getBatchConfig().getProperties().get("timeDifference");
        	
            // SQLID:EXT02027<br>時間取得クエリパラメータ作成
            SQLParameter dateParam = this.getBatchContext().getSQLParameterPublisher().publish("EXT02027");
            // The time difference is bound as an integer, and EXT02027 returns the current hour
            // computed with it.
            dateParam.setInteger(new Integer(time_diff));
            dateParam.addValueList();
            // 時間取得（時間のみ）
            List<Map<String,String>> nowDates = accessor.executeQuery(dateParam);
            int nowHour = Integer.parseInt(nowDates.get(0).get("now_hour"));
            logger.logWrite("0092", "nowHour:" + nowHour);

        	// 削除実施時間帯の取得
    		String delStart =  (String)this.getBatchContext().getBatchConfig().getProperties().get("faceMdDataDeleteExecutionTimeStart");
    		String delEnd =  (String)this.getBatchContext().getBatchConfig().getProperties().get("faceMdDataDeleteExecutionTimeEnd");
            // The window bounds are read from properties as strings and compared as integer hours.
            int iStart =Integer.parseInt(delStart);
            logger.logWrite("0092", "iStart:" + iStart);
            int iDel =Integer.parseInt(delEnd);
            logger.logWrite("0092", "iDel:" + iDel);

            // 削除実施時間帯内かチェック
    		if( iStart <= nowHour && nowHour < iDel ){

            	// SQLID:EXT02002<br>
        		// 計測遅延統計情報（累積テーブル）削除実行.
    			String period = (String)this.getBatchContext().getBatchConfig().getProperties().get("measureLatencyStatisticalInfoRetentionPeriod");
    			param = this.getBatchContext().getSQLParameterPublisher().publish("EXT02002");
    			// Each retention delete binds timeDifference twice and then the retention period,
    			// in the order of its SQL placeholders; the properties are strings, so new Integer
    			// parses them.
    			param.setInteger(new Integer(time_diff));
    			param.setInteger(new Integer(time_diff));
    			param.setInteger(new Integer(period));
    			param.addValueList();
    			accessor.executeUpdate(param);

            	// SQLID:EXT02003<br>
        		// 計測遅延統計履歴情報（日時テーブル）削除実行.
    			period = (String)this.getBatchContext().getBatchConfig().getProperties().get("measureLatencyStatisticalHistoryRetentionPeriod");
    			param = this.getBatchContext().getSQLParameterPublisher().publish("EXT02003");
    			param.setInteger(new Integer(time_diff));
    			param.setInteger(new Integer(time_diff));
    			param.setInteger(new Integer(period));
    			param.addValueList();
    			accessor.executeUpdate(param);

            	// SQLID:EXT02004<br>
        		// 年代・性別別統計情報削除実行.
    			period = (String)this.getBatchContext().getBatchConfig().getProperties().get("ageAndSexStatisticalInfoRetentionPeriod");
    			param = this.getBatchContext().getSQLParameterPublisher().publish("EXT02004");
    			param.setInteger(new Integer(time_diff));
    			param.setInteger(new Integer(time_diff));
    			param.setInteger(new Integer(period));
    			param.addValueList();
    			accessor.executeUpdate(param);

    			// 統計集計時刻後のパーティション削除処理(日時テーブル)
            	// クエリ・情報用意
                SQLParameter selParam = this.getBatchContext().getSQLParameterPublisher().publish("EXT02031");
                SQLParameter cntParam = this.getBatchContext().getSQLParameterPublisher().publish("EXT02032");
                SQLParameter drpParam = this.getBatchContext().getSQLParameterPublisher().publish("EXT02035");
                List<Map<String, String>> tableCounts = new ArrayList<Map<String, String>>();
                Map<String, String> tableRow = new HashMap<String, String>();

                // パーティションテーブル抽出
                List<Map<String, String>> tableInfos = accessor.executeQuery(selParam);
                // A partition is dropped only when its count query returns a row with cnt exactly
                // 0; an empty result or a nonzero count keeps the table.
                if(tableInfos!= null && tableInfos.size() > 0){
                	// ループしてデータ件数0のテーブルはDROP
                	for(Map<String, String> row : tableInfos){
                		// Both parameters are reused for every table: clear resets them, and
                		// replaceBindParam puts the table name into bind slot 0 before each run.
                		cntParam.clear();
                		drpParam.clear();
                		logger.logWrite("0092", "PARTITION TARGET tablename:" + row.get("tablename"));
                		// テーブルデータ件数取得
                		cntParam.replaceBindParam(0, row.get("tablename"));
                		tableCounts = accessor.executeQuery(cntParam);
                		// 件数が取得できた場合
                		if(!tableCounts.isEmpty()){
                			tableRow = tableCounts.get(0);
                			// 0以外はスキップ
                			if(Integer.parseInt(tableRow.get("cnt")) != 0){
                				continue;
                			}
                			// テーブルDROP
                			logger.logWrite("0092", "PARTITION DROP tablename:" + row.get("tablename"));
                			drpParam.replaceBindParam(0, row.get("tablename"));
                			// Each table is dropped in the same loop step as its count, so a table
                			// is checked and dropped in one pass.
                			accessor.executeUpdate(drpParam);
                		}
                	}
                }

            	// SQLID:EXT02008<br>
        		// 計測遅延統計集計実行.
    			param = this.getBatchContext().getSQLParameterPublisher().publish("EXT02008");
    			param.setInteger(new Integer(time_diff));
    			param.setInteger(new Integer(time_diff));
    			// period still holds ageAndSexStatisticalInfoRetentionPeriod, read for EXT02004,
    			// so the aggregation binds that value after the two time differences.
    			param.setInteger(new Integer(period));
    			param.addValueList();
    			accessor.executeUpdate(param);

                // 統計集計時刻後のパーティション削除処理(通報者別テーブル)
            	// クエリ・情報用意
                selParam.clear();
                cntParam.clear();
                drpParam.clear();
                selParam = this.getBatchContext().getSQLParameterPublisher().publish("EXT02033");
                cntParam = this.getBatchContext().getSQLParameterPublisher().publish("EXT02034");
                drpParam = this.getBatchContext().getSQLParameterPublisher().publish("EXT02035");
                tableCounts = new ArrayList<Map<String, String>>();
                tableRow = new HashMap<String, String>();

                // パーティションテーブル抽出(通報者別検出結果統計集計テーブル
                tableInfos = accessor.executeQuery(selParam);
                if(tableInfos!= null && tableInfos.size() > 0){
                	// ループしてデータ件数0のテーブルはDROP
                	for(Map<String, String> row : tableInfos){
                		cntParam.clear();
                		drpParam.clear();
                		logger.logWrite("0092", "PARTITION TARGET tablename:" + row.get("tablename"));
                		// テーブルデータ件数取得
                		cntParam.replaceBindParam(0, row.get("tablename"));
                		tableCounts = accessor.executeQuery(cntParam);
                		// 件数が取得できた場合
                		if(!tableCounts.isEmpty()){
                			tableRow = tableCounts.get(0);
                			// 0以外はスキップ
                			if(Integer.parseInt(tableRow.get("cnt")) != 0){
                				continue;
                			}
                			// テーブルDROP
                			logger.logWrite("0092", "PARTITION DROP tablename:" + row.get("tablename"));
                			drpParam.replaceBindParam(0, row.get("tablename"));
                			accessor.executeUpdate(drpParam);
                		}
                	}
                }

            	// SQLID:EXT02001<br>
        		// 釘刺し人検知履歴情報削除実行.
    			period = (String)this.getBatchContext().getBatchConfig().getProperties().get("rtAlarmHistoryRetentionPeriod");
    			// Clears the aggregation parameter before EXT02001 replaces it with a new one
    			// bound to the alarm history retention period.
    			param.clear();
    			param = this.getBatchContext().getSQLParameterPublisher().publish("EXT02001");
    			param.setInteger(new Integer(time_diff));
    			param.setInteger(new Integer(time_diff));
    			param.setInteger(new Integer(period));
    			param.addValueList();
    			accessor.executeUpdate(param);

    		}

        } catch (SQLException e) {
            /* (※1) (2) 処理実行中ログ出力処理 */
            logger.logWrite("0072", e);
        } 

        ((Logger)logger).endPerformanceMeasurement(mID, mID, "Ext02");

    }
}
