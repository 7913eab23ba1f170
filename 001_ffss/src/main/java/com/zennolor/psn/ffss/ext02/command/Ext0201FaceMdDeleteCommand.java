/*
 * Picks date-suffixed face tables and their low counterparts for removal, writes DROP TABLE
 * statements for them into FaceMdDeleteTable.sql in the working directory, and then starts
 * FaceMdDelete.exe on that file. execute runs the steps in a fixed order: store the time
 * difference in a field, build the flagged face list and the low list, write the file, then use
 * the delete_mddb_flg values set while writing to decide on an MDDB update. Both lists hold string
 * maps keyed by table_date, table_name and cnt, plus flag keys, and later steps read and change
 * the same map objects. Face tables are flagged only when the current hour is inside the
 * configured execution window, either by the retention period or by a running row-count limit. An
 * existing SQL file stops the run before any MDDB update or launch.
 */
package com.zennolor.psn.ffss.ext02.command;

import com.zennolor.psn.common.ffss.command.AbstractDBAccessibleCommand;
import com.zennolor.psn.common.ffss.core.CanContinueException;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.ffss.db.DBAccessor;
import com.zennolor.psn.ffss.db.DBConnection;
import com.zennolor.psn.ffss.db.SQLParameter;
import com.zennolor.psn.ffss.logger.ThrowableLogger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Batch command whose single entry point is execute; the private helpers share the logger and
 * time_diff fields that execute sets before calling them.
 */
public class Ext0201FaceMdDeleteCommand extends AbstractDBAccessibleCommand {

    /** ロガーハンドラ */
    private ThrowableLogger logger;

    /**
     * Set to true when deleteConditionFlag is exactly "0"; in the code shown it is only written
     * and logged.
     */
    private boolean blnDeletConFlag;
    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance; the digits after
     * the seconds are literal text, so milliseconds always print as 000 and the date part keeps
     * fixed positions.
     */
    private static ThreadLocal<DateFormat> dfLocal = new ThreadLocal<DateFormat>() {
        protected DateFormat initialValue() {
            // 保持期限日時の書式
            return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.000");
        };
    };
    /**
     * Fallback cutoff for when the converted cutoff cannot be parsed or is negative; having eight
     * digits, it is larger than any six-digit table suffix, so every table then passes the date
     * test.
     */
    private int iMinCheckTime = 20000101;
    /**
     * Replaces a negative configured retention count before the running-count comparison.
     */
    private int iMaxRetensionNumber = 50000000;

    /**
     * Matched with indexOf anywhere in a table name; note that this string also occurs inside
     * names that carry the low prefix below.
     */
    private String preFaceTableName = "face_md_data_related_info_";
    private String preFaceLowTableName = "face_md_data_related_info_low_";

    /**
     * Hours as read from the timeDifference property; must be set before the face list is built
     * because that step parses it.
     */
    private String time_diff;

    /**
     * SQLException is logged with code 0072 and any other exception is only printed; either way
     * the steps after the failing one (file, MDDB update, launch) are skipped, but the measurement
     * is still ended.
     */
    public void execute() throws CanContinueException, CanNotContinueException {
        DBAccessor accessor = getDBAccessor();
        SQLParameter param = null;

        // ロガー取得
        logger = getBatchContext().getLogger();

        // 開始ログ出力
        logger.logWrite("0092", "++++ Ext0201FaceMdDeleteCommand:execute START");
        // 性能測定ログ
        Long mID = ((com.zennolor.psn.ffss.logger.Logger) logger).startPerformanceMeasurement();

        // パラメータ取得
        // 削除条件
        String deletConFlag = (String)getBatchContext().getBatchConfig().getProperties().get("deleteConditionFlag");
        // チェックデータあるかのチェック
        if (deletConFlag == null || deletConFlag.isEmpty()) {
            // 削除条件未定義
            logger.logWrite("0071");
            // A missing or empty flag stops here, before any query and before the performance
            // measurement started above is ended.
            return;
        }
        // Any value other than "0", including "1", gives false; the run continues the same way in
        // both cases.
        blnDeletConFlag = deletConFlag.equals("0");
        logger.logWrite("0092", "blnDeletConFlag" + blnDeletConFlag);

        // 顔情報削除処理
        try {

            // 時差の取得
            time_diff = (String)getBatchContext().getBatchConfig().getProperties().get("timeDifference");

            // --------------------------------------------------
            // 顔検出結果情報削除対象の取得
            // --------------------------------------------------
            List<Map<String, String>> faceDatas = getFaceMdDataRelatedInfoDelDatas(accessor);

            // Unlike the face list, the low list is read with no execution-window check.
            List<Map<String, String>> faceLowDatas = getFaceMdDataRelatedInfoLowDelDatas(accessor);

            // --------------------------------------------------
            // SQLファイル作成(DROP FACE_MD)
            // --------------------------------------------------
            boolean fileResult = createFaceMdDeleteFile(faceDatas, faceLowDatas);
            // false means the file already existed or writing it failed at open or close;
            // returning leaves an existing file untouched and skips the MDDB update and the
            // launch.
            if (!fileResult) {
                logger.logWrite("0092", "File(FaceMdDeleteTable.sql is exist...");
                return;
            }

            // --------------------------------------------------
            // MDDBにデータ削除対象データがあるかを判断
            //   MDDr上データ削除フラグに更新日時を付与
            // --------------------------------------------------
            createMddbDeleteData(accessor, faceDatas);

            // --------------------------------------------------
            // FaceMdDelete起動
            // --------------------------------------------------
            String command = "FaceMdDelete.exe FaceMdDeleteTable.sql";
            // Runtime.exec splits the string on whitespace and starts the program in the JVM's
            // working directory; the call returns at once without waiting for the process or
            // reading its exit status.
            Runtime.getRuntime().exec(command);

        } catch (SQLException e) {
            logger.logWrite("0072", e);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 性能測定ログ
        ((com.zennolor.psn.ffss.logger.Logger) logger).endPerformanceMeasurement(mID, mID, "Ext02");
    }

    /**
     * 削除対象のFaceMdDataRelatedInfoのデータを取得する。<br/>
     *
     * @param accessor データベースアクセス権の取得
     * @return 顔識別情報リスト
     * @throws SQLException SQLException
     */
    private List<Map<String, String>> getFaceMdDataRelatedInfoDelDatas(DBAccessor accessor) throws SQLException {

        SQLParameter param = null;

        // bdファイルから保持期間情報取得
        String period = (String)getBatchContext().getBatchConfig().getProperties().get("faceMdDataRelatedInfoRetentionPeriod");
        logger.logWrite("0092", "保持期間:" + period);

        // bdファイルより保持件数情報取得
        String retentionNumber = (String)getBatchContext().getBatchConfig().getProperties().get("faceMdDataRelatedInfoRetentionNumberr");
        logger.logWrite("0092", "保持件数:" + retentionNumber);

        List<Map<String, String>> mddbInfos = new ArrayList<Map<String, String>>();
        List<Map<String, String>> allFaceDatas = new ArrayList<Map<String, String>>();
        List<Map<String, String>> checkFace = new ArrayList<Map<String, String>>();

        // 現在時刻を取得
        SQLParameter dateParam = getBatchContext().getSQLParameterPublisher().publish("EXT02027");
        // new Integer throws NumberFormatException for a missing or non-numeric time difference;
        // that is not an SQLException, so it reaches execute's generic catch.
        dateParam.setInteger(new Integer(time_diff));
        dateParam.addValueList();

        List<Map<String, String>> nowDates = accessor.executeQuery(dateParam);
        // Only the first row is read, and an empty result throws; this hour from EXT02027 drives
        // the execution-window check, while the EXT02025 row below drives the cutoff date.
        int nowHour = Integer.parseInt(nowDates.get(0).get("now_hour"));
        logger.logWrite("0092", "nowHour:" + nowHour);

        param = getBatchContext().getSQLParameterPublisher().publish("EXT02025");
        // システム現在日時を取得
        List<Map<String, String>> sysNowDates = new ArrayList<Map<String, String>>();
        sysNowDates = accessor.executeQuery(param);

        // 時差を数値化
        int iTimeDiff = Integer.parseInt(time_diff);

        // システム現在日時
        Map<String, String> sysNowDate = sysNowDates.get(0);
        int sysHour = Integer.parseInt(sysNowDate.get("now_hour"));   // 時
        int sysMin  = Integer.parseInt(sysNowDate.get("now_minute")); // 分
        // Minutes since midnight of the system time, e.g. 16:30 gives 16*60+30 = 990.
        int sumMin  = (sysHour * 60) + sysMin;

        // 保持日数判断用時分を求める。
        // 00:00を切った or 00:00を過ぎる場合は現在時刻-1日しないと保持期日とできない。
        // 求める基準は時差+00時00分。
        int lower = 0;
        int upper = 0;
        int iPeriod = Integer.parseInt(period);
        int addHour = 0;

        // With a zero difference the cutoff is midnight of the system date minus the period.
        if (iTimeDiff == 0) {
            // 時差0時間の場合、取得時間そのものが判断基準になる。
            addHour = 0;
        } else if (iTimeDiff < 0) {
            // マイナス時差：現在時分が時差分の時間に満たない場合は期間を1日延ばす。
            upper = (-iTimeDiff) * 60;
            // Example with difference -5: upper is 300, so at 03:00 (180) the period grows by one
            // and at 06:00 (360) it does not; addHour is 5 either way.
            if (sumMin < upper) {
                iPeriod = iPeriod + 1;
            }

            addHour = -iTimeDiff; // カレンダー取得時に使用。
        } else {
            // プラス時差：期間を1日延ばし、現在時分が(24-時差)時以降であれば元に戻す。
            lower = (24 - iTimeDiff) * 60;
            // Example with difference 9: lower is 900, so at 16:30 (990) the period ends up as
            // configured and at 10:00 (600) it stays one day longer; addHour is 15.
            iPeriod = iPeriod + 1;
            if (lower <= sumMin) {
                iPeriod = iPeriod -1;
            }

            addHour = 24 - iTimeDiff; // カレンダー取得時に使用。
        }

        // 保持期限日時を算出
        Calendar cal = Calendar.getInstance();
        // Month is zero-based, hence the minus one; set leaves the milliseconds taken from
        // getInstance, which the format never prints.
        cal.set(Integer.parseInt(sysNowDate.get("now_year")),
                Integer.parseInt(sysNowDate.get("now_month")) - 1,
                Integer.parseInt(sysNowDate.get("now_day")),
                addHour, 0, 0);
        // Calendar.add handles month and year boundaries; with period 7, difference 9 and 16:30,
        // the cutoff becomes the system date minus 7 days at 15:00:00.000.
        cal.add(Calendar.DATE, -iPeriod);
        String nowDateTime = dfLocal.get().format(cal.getTime());
        logger.logWrite("0092", "期間_TIME:" + nowDateTime);

        // 削除実行時間を取得
        String delStart = (String)getBatchContext().getBatchConfig().getProperties().get("faceMdDataDeleteExecutionTimeStart");
        String delEnd = (String)getBatchContext().getBatchConfig().getProperties().get("faceMdDataDeleteExecutionTimeEnd");
        // Start and end hours are parsed without a guard; a missing property throws
        // NumberFormatException out of this method.
        int iStart = Integer.parseInt(delStart);
        int iDel   = Integer.parseInt(delEnd);
        logger.logWrite("0092", "Face Delete period: Start[" + iStart + "] ---> End[" + iDel + "]");

        // The window is half-open: start 1 and end 5 allow hours 1 to 4; if end is not above start
        // nothing runs, and outside the window the empty list created above is returned, so no
        // face table is dropped.
        if (iStart <= nowHour && nowHour < iDel) {
            // 削除実行時間の場合のみ実行
            try {
                // getMddbInfo logs its own query errors and returns an empty list instead of
                // throwing.
                mddbInfos = getMddbInfo();

                // 保持件数
                int iRetentionNumber = Integer.parseInt(retentionNumber);

                // Each returned row is read for its tablename and cnt columns; the row order
                // decides which tables the later loops treat as first and last.
                SQLParameter selParam = getBatchContext().getSQLParameterPublisher().publish("EXT02928");
                List<Map<String, String>> tableInfos = accessor.executeQuery(selParam);
                // テーブル毎の件数を取得
                if (tableInfos != null){
                    if(tableInfos.size() > 0){

                        String tablename = "";
                        for (Map<String, String> row : tableInfos) {
                            Map<String, String> checkFaceMap = new HashMap<String, String>();
                            tablename = row.get("tablename");
                            // split with limit 0 drops trailing empty strings; the last segment is
                            // the date suffix, e.g. face_md_data_related_info_YYMMDD gives YYMMDD,
                            // and a name without underscores yields the whole name, which the
                            // filter then rejects.
                            String[] names = tablename.split("_", 0);

                            String sDate = names[names.length - 1];
                            checkFaceMap.put("table_date",     sDate);
                            checkFaceMap.put("table_name",     tablename);
                            // cnt stays a string here and is first parsed in the filter.
                            checkFaceMap.put("cnt",            (String) row.get("cnt"));
                            checkFaceMap.put("object_id",      "");
                            // Both flags start at "0"; only face maps carry delete_mddb_flg, which
                            // the file writer and createMddbDeleteData read later.
                            checkFaceMap.put("delete_flg",     "0");
                            checkFaceMap.put("delete_mddb_flg","0");
                            checkFace.add(checkFaceMap);
                        }
                        logger.logWrite("0092", checkFace.toString());
                    }
                }
                // 顔検出結果情報の存在チェック
                if (checkFace != null && checkFace.size() > 0) {

                    // 削除対象チェック
                    //  １．削除予定日+保持期間が同日又は過ぎているか
                    //  ２．最大保持可能日数を保持数量が超えているか
                    int maxCountLimit = 0;
                    String delete_flg = "0";

                    // 削除予定日(保持期限日時の日付をテーブル名の日付形式に変換)
                    String checkTime = nowDateTime.substring(2, 4)
                            + nowDateTime.substring(5, 7)
                            + nowDateTime.substring(8, 10);

                    // Characters 2-3, 5-6 and 8-9 of the formatted cutoff form a yyMMdd number
                    // comparable with the table suffixes, keeping only the last two year digits.
                    int iCheckTime = iMinCheckTime;
                    try {
                        iCheckTime = Integer.parseInt(checkTime);
                        // 負数の場合最小値にしておく
                        if (iCheckTime < 0) iCheckTime = iMinCheckTime;
                    }catch(NumberFormatException nex) {
                        iCheckTime = iMinCheckTime;
                        logger.logWrite("0092", "iCheckTime[Error] " + nex.getMessage());
                    }
                    // 負数の場合最大値にしておく
                    if (iRetentionNumber < 0) iRetentionNumber = iMaxRetensionNumber;
                    // 対象のリストを取得
                    checkFace = checkFaceMdDataRelatedInfoDatas(checkFace);
                    // The filter returns a new list of the same map objects, holding only valid
                    // face tables in query order.
                    if (checkFace != null && checkFace.size() > 0) {

                        Map<String, String> fmd = checkFace.get(checkFace.size()-1);
                        String lastTime = fmd.get("table_date");
                        int iLastTime = Integer.parseInt(lastTime);
                        // If the cutoff is after the last row's suffix, the flag starts at 1 and
                        // every kept table is flagged.
                        if (iCheckTime > iLastTime) {
                            delete_flg = "1";
                        }

                        // 削除対象を求める
                        for (int i = checkFace.size() - 1; i >= 0; i--) {

                            // Walking from the last row to the first, delete_flg never goes back
                            // to 0, so every row before the first trigger is flagged too. The
                            // strict > test flags the current row; the count and >= tests run
                            // after it and only affect earlier rows, so a row dated on the cutoff,
                            // or the one whose running count reaches the limit, is kept. Example
                            // with limit 100 and counts 30, 50, 40, 20: sums are 20, 60, 110, so
                            // only the 30-row table is flagged.
                            Map<String, String> fd = checkFace.get(i);

                            String sTime = fd.get("table_date");
                            int iTime = Integer.parseInt(sTime);

                            if (iCheckTime > iTime) {
                                delete_flg = "1";
                            }
                            if (delete_flg.equals("1")) {
                                fd.replace("delete_flg", delete_flg);
                            }

                            logger.logWrite("0092", "PARTITION TARGET tablename:"+fd.get("table_name")+"::"+fd.get("cnt"));
                            // Parsing cannot fail here because the filter already parsed cnt for
                            // each kept row.
                            maxCountLimit = maxCountLimit + Integer.parseInt(fd.get("cnt"));
                            logger.logWrite("0092", "maxCountLimit::"+maxCountLimit);

                            if (iRetentionNumber <= maxCountLimit) {
                                delete_flg = "1";
                            }

                            if (iCheckTime >= iTime) {
                                delete_flg = "1";
                            }
                        }

                        logger.logWrite("0092", checkFace.toString());

                    }
                }
            } catch (SQLException e) {
                // SQLエラー時はログ出力を行い、処理を続行する
                logger.logWrite("006B", e);
            }
        }

        // Within the window this is the filtered list with flags set, or an empty list when the
        // table query fails.
        return checkFace;
    }

    /**
     * 指定された顔情報リストの中で、顔情報がある日付を絞り込む<br/>
     * @param checkFace 顔情報リスト
     * @return 正常な顔情報リスト
     */
    private List<Map<String, String>> checkFaceMdDataRelatedInfoDatas(List<Map<String, String>> checkFace) {
        // Face tables are matched by the plain prefix.
        return checkFaceMdDataRelatedInfoDatasCommon(checkFace,preFaceTableName);
    }

    /**
     * 指定された顔情報リストの中で、顔情報(low)がある日付を絞り込む<br/>
     * @param checkFace 顔情報リスト
     * @return 正常な顔情報リスト
     */
    private List<Map<String, String>> checkFaceMdDataRelatedInfoLowDatas(List<Map<String, String>> checkFace) {
        // Low tables are matched by the low prefix.
        return checkFaceMdDataRelatedInfoDatasCommon(checkFace,preFaceLowTableName);
    }

    /**
     * 指定された顔情報リストの中で、顔情報がある日付を絞り込む<br/>
     * @param checkFace 顔情報リスト
     * @param tableName 対象テーブル名の接頭辞
     * @return 正常な顔情報リスト
     */
    private List<Map<String, String>> checkFaceMdDataRelatedInfoDatasCommon(List<Map<String, String>> checkFace,String tableName) {
        // Builds a new list but keeps the caller's map objects, so changes made here are seen
        // through the old list as well.
        List<Map<String, String>> faceDatas = new ArrayList<Map<String, String>>();
        for(Map<String, String> fd : checkFace) {
            try {
                Map<String, String> faceData = fd;
                String table_date = (String) faceData.get("table_date");
                String table_name = (String) faceData.get("table_name");
                String cnt        = (String) faceData.get("cnt");

                // Rows whose suffix is not exactly six characters are dropped silently; a
                // six-character suffix must also parse as an integer.
                if(table_date.length() == 6) {
                    // チェック１．数字でないデータ
                    int tableDateNum = Integer.parseInt(table_date);

                    // チェック２．対象テーブル以外のテーブル
                    int iPos = table_name.indexOf(tableName);
                    // indexOf accepts the prefix anywhere in the name, not only at its start.
                    if (iPos >= 0) {
                        // チェック３．件数が数値でないテーブル
                        int iCnt = Integer.parseInt(cnt);

                        // The flag is reset in the shared map, so flagging by the caller always
                        // starts from 0.
                        String delete_flg = (String) faceData.get("delete_flg");
                        if (!delete_flg.equals("0")) {
                            faceData.replace("delete_flg", "0");
                        }

                        // 上記条件を満たすデータのみ有効とする。
                        faceDatas.add(faceData);
                    }
                }
            } catch (NumberFormatException nex) {
                // A non-numeric suffix or count drops only that row and logs the message.
                logger.logWrite("0092", "faceDatasException: " + nex.getMessage());
            } catch (Exception ex) {
                // Other failures, such as a null field, also drop just that row and the loop goes
                // on.
                logger.logWrite("0092", "faceDatasException: " + ex.getMessage());
            }
        }

        return faceDatas;
    }

    /**
     * 削除対象のFaceMdDataRelatedInfo_Lowのデータを取得する。<br/>
     *
     * @param accessor データベースアクセス権の取得
     * @return 顔識別情報リスト
     * @throws SQLException SQLException
     */
    private List<Map<String, String>> getFaceMdDataRelatedInfoLowDelDatas(DBAccessor accessor) throws SQLException {

        // EXT02929 lists the low tables with tablename and cnt; no time window or retention rule
        // applies to them.
        SQLParameter param = getBatchContext().getSQLParameterPublisher().publish("EXT02929");
        List<Map<String, String>> tableInfosLow = accessor.executeQuery(param);

        List<Map<String, String>> checkFaceLow = new ArrayList<Map<String, String>>();
        // テーブル毎の件数を取得
        if (tableInfosLow != null){
            if(tableInfosLow.size() > 0){

                String tablename = "";
                for (Map<String, String> row : tableInfosLow) {
                    Map<String, String> checkFaceLowMap = new HashMap<String, String>();
                    tablename = row.get("tablename");
                    String[] names = tablename.split("_", 0);

                    String sDate = names[names.length - 1];
                    checkFaceLowMap.put("table_date",     sDate);
                    checkFaceLowMap.put("table_name",     tablename);
                    checkFaceLowMap.put("cnt",            (String) row.get("cnt"));
                    checkFaceLowMap.put("object_id",      "");
                    // Low maps get no delete_mddb_flg key; only their delete_flg is read by the
                    // filter.
                    checkFaceLowMap.put("delete_flg",     "0");
                    checkFaceLow.add(checkFaceLowMap);
                }
                logger.logWrite("0092", checkFaceLow.toString());
            }
        }

        // 対象のリストを取得(faceLow)
        checkFaceLow = checkFaceMdDataRelatedInfoLowDatas(checkFaceLow);
        // Both branches return the same list, which may be empty.
        if (checkFaceLow != null && checkFaceLow.size() > 0) {
            // 存在した場合そのままリストを返却
            return checkFaceLow;
        }

        // faceLowにデータが取得できなくても問題ない。
        return checkFaceLow;
    }

    /**
     * FaceMdDeleteファイル作成
     *
     * @param faceDatas 顔検出結果情報リスト
     * @param faceLowDatas 顔検出結果情報(low)リスト
     * @return 正常終了:true / 異常終了:false
     */
    private boolean createFaceMdDeleteFile(List<Map<String, String>> faceDatas, List<Map<String, String>> faceLowDatas) {
        boolean retsts = false;

        //
        // テーブル削除用SQLファイルをチェック＆作成する。
        //
        String sqlFileName = "FaceMdDeleteTable.sql";
        // The relative name resolves against the JVM working directory, which is logged below and
        // is also where FaceMdDelete.exe is started.
        File file = new File(sqlFileName);
        // The parent of the absolute form of "." is the working directory itself, e.g. /work/.
        // gives /work.
        String currentPath = new File(".").getAbsoluteFile().getParent(); // ﾊﾞｯﾁのﾌｧｲﾙﾊﾟｽ
        logger.logWrite("0092", "EXT02_CurrentPath[" + currentPath + "]");
        // An existing file is never overwritten; it blocks this run completely.
        if (!file.exists()) {

            try (BufferedWriter bw = new BufferedWriter(new FileWriter(sqlFileName))) {

                try {

                    // Each flagged face table yields a DROP line, followed by a DROP for the first
                    // low table with the same suffix.
                    for (int i = 0; i < faceDatas.size(); i++) {
                        Map<String, String> fd = faceDatas.get(i);
                        String delete_flg = (String)fd.get("delete_flg");
                        if (delete_flg == "1") {
                            String table_date = (String)fd.get("table_date");
                            String table_name = (String)fd.get("table_name");
                            logger.logWrite("0092", "CreateFile: " + table_name + "[" + table_date + "]");
                            bw.write("DROP TABLE " + table_name + ";");
                            bw.newLine();

                            boolean bSearch = false;
                            for (int j = 0; j < faceLowDatas.size(); j++) {
                                Map<String, String> fld = faceLowDatas.get(j);
                                String low_table_date = (String)fld.get("table_date");
                                String low_table_name = (String)fld.get("table_name");
                                logger.logWrite("0092", "CreateFile: " + low_table_name + "[" + low_table_date + "]");
                                if (table_date.equals(low_table_date)) {
                                    bSearch = true;
                                    bw.write("DROP TABLE " + low_table_name + ";");
                                    bw.newLine();

                                    // faceと件数合わせ
                                    int fdCnt = Integer.parseInt((String)fd.get("cnt"));
                                    int fldCnt = Integer.parseInt((String)fld.get("cnt"));
                                    // Differing row counts mark the face map with delete_mddb_flg
                                    // 1, which createMddbDeleteData reads next.
                                    if (fdCnt != fldCnt) {
                                        fd.replace("delete_mddb_flg", "1");
                                    }
                                    break;
                                }
                            }
                            // 対になるfaceLowがない場合も件数をあわせるために同期がとれるようにしておく。
                            if (!bSearch) {
                                // A flagged face table with no low partner is marked for MDDB sync
                                // as well.
                                fd.replace("delete_mddb_flg", "1");
                            }
                        }
                    }

                    // 最初の削除対象faceテーブルより古いfaceLowテーブルも削除する
                    int dNum = 0;
                    // Only the first flagged face table by list position sets the reference
                    // suffix. Low tables are scanned from the start and dropped while their suffix
                    // is smaller, stopping at the first that is not, so this assumes ascending
                    // suffix order; suffixes 2, 3, 7, 4 against reference 5 drop 2 and 3 only.
                    for (int i = 0; i < faceDatas.size(); i++) {
                        Map<String, String> fd = faceDatas.get(i);
                        if (fd.get("delete_flg") == "1") {
                            dNum = Integer.parseInt((String)fd.get("table_date"));
                            for (int j = 0; j < faceLowDatas.size(); j++) {
                                Map<String, String> fld = faceLowDatas.get(j);
                                int ldNum = Integer.parseInt((String)fld.get("table_date"));
                                if (ldNum < dNum) {
                                    String low_table_name = (String)fld.get("table_name");
                                    bw.write("DROP TABLE " + low_table_name + ";");
                                    bw.newLine();
                                } else {
                                    break;
                                }
                            }
                            break;
                        }
                    }

                    logger.logWrite("0092", faceDatas.toString());
                } catch (Exception e) {
                    // Any failure while writing is logged and swallowed, so the method still
                    // returns true and keeps whatever was written.
                    logger.logWrite("0092", e.getMessage());
                } finally {
                    // try-with-resources closes the writer again; a second close on a
                    // BufferedWriter has no effect.
                    bw.close();
                }
                retsts = true;
            } catch (IOException e) {
                // A failure to open the file, or an IOException from close, leaves retsts false.
                e.printStackTrace();
            }

        } else {
            logger.logWrite("0092", "[" + currentPath + "] " + "File(FaceMdDeleteTable.sql) is exist.");
        }

        return retsts;
    }

    /**
     * MDDBにデータ削除対象データがあるかを判断し、
     * MDDr上データ削除フラグに更新日時を付与する。
     *
     * @param accessor データベースアクセス権の取得
     * @param faceDatas 顔検出結果情報リスト
     * @throws SQLException SQLException
     */
    private void createMddbDeleteData(DBAccessor accessor, List<Map<String, String>> faceDatas) throws SQLException {

        SQLParameter param = null;
        List<Map<String, String>> mddbInfos = new ArrayList<Map<String, String>>();
        // Filled with matching instance rows below and stored in the command context as
        // MDDB_DELETE_LIST at the end, even when empty.
        List<Map<String, String>> mddbInstanceAllDatas = new ArrayList<Map<String, String>>();

        // MDDBデータ削除フラグが立っている最新のテーブルを対象とする。
        String maxCountSubtableTarget = "";
        // From the last entry toward the first, the first map with delete_mddb_flg 1 becomes the
        // target; each face map carries that key, so equals does not meet null.
        for (int i = faceDatas.size() - 1; i >= 0; i--) {
            Map<String, String> fd    = faceDatas.get(i);
            String table_name         = fd.get("table_name");
            String delete_mddb_flg    = fd.get("delete_mddb_flg");

            logger.logWrite("0092", table_name+"[delete_mddb_flg="+delete_mddb_flg+"]");
            if (delete_mddb_flg.equals("1")) {
                maxCountSubtableTarget = table_name;
                logger.logWrite("0092", "MDDB Data delete: table[" + table_name + "]");
                break;
            }
        }

        // 対象テーブルがある場合のみ実行
        if (!maxCountSubtableTarget.equals("")) {

            // MDDB情報を取得
            mddbInfos = getMddbInfo();

            // インスタンス情報取得用SQL
            param = getBatchContext().getSQLParameterPublisher().publish("EXT02124");

            // The same query, bound to the target table, runs once per listed instance; its first
            // row is recorded only when its mddb_instance_id equals that instance's id.
            for (Map<String, String> row : mddbInfos) {
                String mddbInstanceId = (String)row.get("mddb_instance_id");

                // 対象テーブルよりmddbid取得
                param.clear();
                // One parameter object is reused and is cleared and rebound to the target table on
                // every pass.
                param.replaceBindParam(0, maxCountSubtableTarget);

                List<Map<String, String>> instanceDatas = new ArrayList<Map<String, String>>();
                try {
                    instanceDatas = accessor.executeQuery(param);
                    logger.logWrite("0095", "mddb_instance_id:" + mddbInstanceId);
                    if (!instanceDatas.isEmpty()) {
                        Map<String, String> id = instanceDatas.get(0);
                        String mddb_instance_id = id.get("mddb_instance_id");
                        if (mddb_instance_id.equals(mddbInstanceId)) {
                            mddbInstanceAllDatas.add(id);
                            logger.logWrite("0095", "mddb_id:" + instanceDatas.get(0).get("mddb_id"));
                            logger.logWrite("0092", mddbInstanceAllDatas.toString());
                        }
                    }
                } catch (SQLException e) {
                    // An SQL error for one instance is printed and the loop moves on to the next
                    // instance.
                    e.printStackTrace();
                }

            }

            boolean fNeedUpdate = false;
            if (!mddbInstanceAllDatas.isEmpty()) {
                logger.logWrite("0092", "Found deleted data.");
                fNeedUpdate = true;
            }

            // EXT02040 runs once at most, with no values bound in this code, whatever the number
            // of matches.
            if (fNeedUpdate == true) {
                //    データ削除更新対象あり
                // MDDr上データ削除フラグに更新日時を付与
                SQLParameter mddbUpdate = getBatchContext().getSQLParameterPublisher().publish("EXT02040");
                accessor.executeUpdate(mddbUpdate);
                logger.logWrite("0092", "Update update_datetime in mddb_info.");
            }
        }

        // コマンドコンテキストに格納
        getCommandContext().set("MDDB_DELETE_LIST", mddbInstanceAllDatas);

    }

    /**
     * 登録されているMDDBの情報を返却します。
     *
     * @return MDDB情報リスト
     * @throws SQLException SQLException
     */
    private List<Map<String, String>> getMddbInfo() throws SQLException {

        // The query runs through the accessor, while a separate DBConnection is taken from the
        // pool and closed in finally whatever the outcome.
        DBAccessor accessor = getDBAccessor();
        SQLParameter param = null;
        // Local logger shadowing the field, so this method does not depend on execute having set
        // it.
        ThrowableLogger logger = getBatchContext().getLogger();

        // MDDB情報を取得
        DBConnection con = new DBConnection();
        param = getBatchContext().getSQLParameterPublisher().publish("EXT02023");
        List<Map<String, String>> mddbInfos = new ArrayList<Map<String, String>>();
        try {
            con.setConnection(getBatchContext().getConnectionPoolManager());
            mddbInfos = accessor.executeQuery(param);
        } catch (SQLException e) {
            // The query's SQLException is logged with code 0058 and an empty list returned, so
            // callers never see it thrown.
            logger.logWrite("0058", e);
            return mddbInfos;
        } finally {
            con.close();
        }

        return mddbInfos;
    }

}
