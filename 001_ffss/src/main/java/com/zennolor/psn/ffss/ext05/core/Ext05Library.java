/*
 * Static helpers around the XML alive-monitoring state file, whose path is the
 * aliveMonitoringInfoXmlFile property, plus a timestamp comparator. Both loaders return an
 * AliveMonitoringInfo whatever happens, and fall back to the epoch timestamp when a loaded file
 * has no final date. getInitialAliveMonitoringInfo also rewrites an unparsable file from the given
 * defaults and reloads it. updSyncAliveMonitorInfo writes the state and datetime into the file and
 * reports success as a boolean, printing the root cause's stack trace to standard output on
 * failure.
 */
package com.zennolor.psn.ffss.ext05.core;

import com.zennolor.psn.common.ffss.core.config.BatchConfig;
import com.zennolor.psn.common.ffss.util.AliveMonitoringInfo;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Map;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

public class Ext05Library {
    
    /**
     * <p>機能概要: アライブ監視情報ファイルオブジェクト取得</p>
     * <p>補足説明: 渡されたバッチコンフィグから同ソフトウェアが使用するアライブ監視情報ファイルオブジェクトを生成し、返却する。</p>
     * @param batchConfig バッチコンフィグ
     * @return aliveMonitoringInfo アライブ監視情報オブジェクト
     */
    public static AliveMonitoringInfo getAliveMonitoringInfo(BatchConfig batchConfig) {
        String stateFilePath = (String) batchConfig.getProperties().get("aliveMonitoringInfoXmlFile"); //ファイルパス
        String updateDatetime = "";
        //サーバ停止検知日時取得処理
        AliveMonitoringInfo active = new AliveMonitoringInfo(stateFilePath);
        try {
            active.loadFile();
        } catch (Throwable e) {
            // Any load failure returns the object as constructed and skips the epoch default, so a
            // caller may see an empty or null state and final date.
            return active;
        }
        updateDatetime = active.getFinalDate();

        if (updateDatetime == null || updateDatetime.isEmpty()) {
            // A loaded file with no final date gets the epoch time, which sorts before any real
            // timestamp in diffUpdateDatetime.
            active.setFinalDate("1970-01-01 00:00:00.000");           
        }

        return active;
    }
    
    /**
     * <p>機能概要: アライブ監視情報ファイルオブジェクト取得</p>
     * <p>補足説明: ファイルの解析に失敗した場合は渡された初期値でファイルを作成する。</p>
     * @param updateData 初期値
     * @param batchConfig バッチコンフィグ
     * @return aliveMonitoringInfo アライブ監視情報オブジェクト
     */
    public static AliveMonitoringInfo getInitialAliveMonitoringInfo(Map<String, String> updateData,BatchConfig batchConfig) {
        String stateFilePath = (String) batchConfig.getProperties().get("aliveMonitoringInfoXmlFile"); //ファイルパス
        String updateDatetime = "";
        boolean updFlg = true;
        //サーバ停止検知日時取得処理
        AliveMonitoringInfo active = new AliveMonitoringInfo(stateFilePath);
        try {
            active.loadFile();
        } catch (SAXException e) {
            
            //ファイルが解析できないのでファイルを作成し、初期値を設定する。
            updFlg = Ext05Library.updSyncAliveMonitorInfo(updateData, batchConfig);

            if (!updFlg) {
                // If the rewrite fails, the object is returned without a second load.
                return active;
            }
            
            //再度ファイル情報を読み込む。
            try {
                active.loadFile();
            } catch (Throwable e1) {
                return active;
            }
        } catch (Throwable e) {
            return active;
        }
        updateDatetime = active.getFinalDate();

        if (updateDatetime == null || updateDatetime.isEmpty()) {
            active.setFinalDate("1970-01-01 00:00:00.000");           
        }

        return active;
    }
    
    /**
     *
     * <p>機能概要: スタックトレースを表す文字列を取得する。</p>
     * <p>補足説明: 該当異常のオブジェクトのスタックトレースを文字列として取得する。</p>
     *
     * @param e 該当異常オブジェクト
     * @return スタックトレース
     */
    private static String getStackTrace(Throwable e) {

        // 該当例外に原因例外情報が付加されている場合、その例外オブジェクトを取得する。
        // 原因例外情報が付加されていない場合、引数の例外オブジェクトを設定する。
        Throwable t = e.getCause();
        // The trace printed is the cause's when one is attached, otherwise the exception's own;
        // only one level is unwrapped.
        if (t == null) {

            // 引数例外オブジェクトを設定
            t = e;
        }

        // スタックトレースを文字列で戻す
        String stackTrace = "";
        // try-with-resources closes both writers, and the catch is needed because
        // StringWriter.close declares IOException.
        try (StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw)) {

            // スタックトレースの出力
            t.printStackTrace(pw);
            stackTrace = sw.toString();
        } catch (IOException e1) {
            // 処理無し
        }
        return stackTrace;
    }
    
    /**
     *
     * <p>機能概要: アライブ監視テーブル更新実行</p>
     * <p>補足説明: 渡された更新データを元にXMLのアライブ監視情報ファイルを更新する</p>
     *
     * @param updateData 更新値
     * @param batchConfig バッチコンフィグ
     * @return 更新結果(true: 成功、false: 失敗)
     */
    public static boolean updSyncAliveMonitorInfo(Map<String, String> updateData,BatchConfig batchConfig) {
        //データをXMLに書き込み 
        String stateFilePath = (String) batchConfig.getProperties().get("aliveMonitoringInfoXmlFile"); //ファイルパス
        // A new object is built on the same path each time, so the update goes to the file, not to
        // any instance a caller already loaded.
        AliveMonitoringInfo active = new AliveMonitoringInfo(stateFilePath);
        
        try {
            active.updateFile(updateData.get("server_state"),updateData.get("update_datetime"));
        } catch (ParserConfigurationException | FactoryConfigurationError | TransformerException e) {
            System.out.println(Ext05Library.getStackTrace(e));
            return false;
        }

        return true;
    }

    /**
     * <p>機能概要: 日付比較</p>
     * <p>補足説明: </p>
     *
     * @param responseDateTime 年月日1(yyyy-MM-dd HH:mm:ss.fff)
     * @param dbDateTime 年月日2(yyyy-MM-dd HH:mm:ss.fff)
     * @return 比較結果（1：年月日1の方が年月日2より未来、0：年月日1、2が同じ時、-1:年月日1が年月日2より過去)
     */
    public static int diffUpdateDatetime(String responseDateTime, String dbDateTime) {

        // 比較対象となる所定の書式の入力値(String)からカレンダーオブジェクト（Calendar）を生成する
        // Calendar.MONTHは0始まりのため1を引く
        Calendar reqCal = Calendar.getInstance();
        // Fields are cut from fixed positions, so the input must follow yyyy-MM-dd HH:mm:ss.fff; a
        // shorter string throws StringIndexOutOfBoundsException.
        reqCal.set(Calendar.YEAR, Integer.parseInt(responseDateTime.substring(0, 4)));
        reqCal.set(Calendar.MONTH, Integer.parseInt(responseDateTime.substring(5, 7)) - 1);
        reqCal.set(Calendar.DATE, Integer.parseInt(responseDateTime.substring(8, 10)));
        reqCal.set(Calendar.HOUR, Integer.parseInt(responseDateTime.substring(11, 13)));
        reqCal.set(Calendar.MINUTE, Integer.parseInt(responseDateTime.substring(14, 16)));
        reqCal.set(Calendar.SECOND, Integer.parseInt(responseDateTime.substring(17, 19)));
        // Milliseconds are parsed from index 20 to the end, so a fraction of "5" gives 5 ms and
        // "500" gives 500 ms.
        reqCal.set(Calendar.MILLISECOND, Integer.parseInt(responseDateTime.substring(20)));
        Calendar dbCal = Calendar.getInstance();
        dbCal.set(Calendar.YEAR, Integer.parseInt(dbDateTime.substring(0, 4)));
        dbCal.set(Calendar.MONTH, Integer.parseInt(dbDateTime.substring(5, 7)) - 1);
        dbCal.set(Calendar.DATE, Integer.parseInt(dbDateTime.substring(8, 10)));
        dbCal.set(Calendar.HOUR, Integer.parseInt(dbDateTime.substring(11, 13)));
        dbCal.set(Calendar.MINUTE, Integer.parseInt(dbDateTime.substring(14, 16)));
        dbCal.set(Calendar.SECOND, Integer.parseInt(dbDateTime.substring(17, 19)));
        dbCal.set(Calendar.MILLISECOND, Integer.parseInt(dbDateTime.substring(20)));

        // 日時が同じか、どちらが過去若しくは未来かを判断
        int diff = reqCal.compareTo(dbCal);

        // Only the sign of the result matters: for example, 10:00:01.000 against 10:00:00.000 on
        // the same day gives a positive value.
        return diff;

    }
}
