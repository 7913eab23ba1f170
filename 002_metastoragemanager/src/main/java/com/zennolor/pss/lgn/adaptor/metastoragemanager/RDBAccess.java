/*
 * Compares the face_image_id from the first row of two queries, the "High" side and the "Low"
 * side, and deletes the record that keeps them apart. The static initializer gets the
 * MetaDataManager and loads the DB connection definition from the XSD and XML paths set in the
 * environment. From that definition it builds the publisher that turns SQL ids into parameters.
 * CheckFaceID yields a map with table and id keys, and repairDb takes that map to issue the delete
 * on the named side. A single instance is shared through the synchronized getInstance.
 */
package com.zennolor.pss.lgn.adaptor.metastoragemanager;

import com.zennolor.psn.common.ffss.util.LoggerBuilder;
import com.zennolor.psn.ffss.db.ConnectionPoolManagerLoader;
import com.zennolor.psn.ffss.db.SQLParameter;
import com.zennolor.psn.ffss.db.SQLParameterPublisher;
import com.zennolor.psn.ffss.logger.ThrowableLogger;
import com.zennolor.pss.common.lgn.adaptor.manager.MSStructurelFileException;
import com.zennolor.pss.common.lgn.adaptor.manager.MetaDataManager;
import com.zennolor.pss.common.lgn.adaptor.manager.metadbhandler.MetaDBConnectionParameter;
import com.zennolor.pss.common.lgn.adaptor.manager.metadbhandler.MetaDBQueryResult;
import com.zennolor.pss.common.lgn.adaptor.manager.metadbhandler.rdb.RDBParameterKey;
import com.zennolor.pss.mdw.common.menvironment.IEnvironment;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * RDBアクセスクラス
 *
 */
public class RDBAccess {

  /** 環境変数取得用クラス */
  private static final IEnvironment ENV = LoggerBuilder.getEnv();

  /**
   * ログ出力用クラス
   */
  protected static final ThrowableLogger LOGGER =
          LoggerBuilder.getLogger();

  /**
   * メタデータの接続を管理するクラス<br>
   * 当クラスを経由して、MetaDBへのアクセスは行う。
   */
  private static final MetaDataManager manager;

  /** SQLパラメータ生成クラス */
  private static final SQLParameterPublisher publisher;

  static {
      // If either initialization step fails, ExceptionInInitializerError is thrown, and the class
      // cannot be used for the rest of the JVM's life.
      try {
          manager = MetaDataManager.getInstance();
      } catch (MSStructurelFileException e) {
          e.printStackTrace();
          throw new ExceptionInInitializerError(e);
      }

      final File xsdFilePath = new File(ENV.getValue("db-conf-xsd"));
      final File xmlFilePath = new File(ENV.getValue("db-conf-xml"));

      // 「DB接続定義ファイルローダ」のロードを初期化
      final ConnectionPoolManagerLoader loader = new ConnectionPoolManagerLoader();

      try {
          loader.load(xsdFilePath, xmlFilePath);
      } catch (final SAXException e) {
          throw new ExceptionInInitializerError(e);
      }

      // Publisherの生成
      publisher = loader.newSQLParameterPublisher();
  }

  /** RDBAccessインスタンス */
  private static RDBAccess instance;

  /**
   *
   * コンストラクタ.<br>
   *
   */
  private RDBAccess() {
      // 実装なし
  }

  /**
   * 本クラスのインスタンス取得メソッド.<br>
   *
   * @return 本クラスのインスタンス
   */
  public final static synchronized RDBAccess getInstance() {

      // The instance is created lazily; synchronized ensures concurrent first calls create only
      // one.
      if (instance == null) {
          instance = new RDBAccess();
      }
      return instance;
  }

  /**
   *
   * 機能概要 : DBからHigh側、Low側のface_image_idを取得し比較する.<br>
   * 補足説明 : 取得できない場合や一致する場合はnull。不一致の場合は修復対象のテーブル(table)とID(id)を返す。
   *
   *
   * @return Map<String, String> 修復対象の情報
   */
  public Map<String, String> CheckFaceID() {

      // This stays null when a query result, a first row or a face_image_id is missing, or when
      // both IDs are equal.
      Map<String, String> repairInfo = null;

      try {
          // SQLパラメータ
          final SQLParameter sqlParamHigh = publisher.publish("MSM00017");
          final SQLParameter sqlParamLow = publisher.publish("MSM00018");

          // DB引数パラメタ
          final Map<Object, Object> rdbParamHigh = new HashMap<>();
          rdbParamHigh.put(RDBParameterKey.SQL_PARAMETER, sqlParamHigh);
          final Map<Object, Object> rdbParamLow = new HashMap<>();
          rdbParamLow.put(RDBParameterKey.SQL_PARAMETER, sqlParamLow);

          // 接続コネクションパラメタ
          final MetaDBConnectionParameter connectionParameter = new MetaDBConnectionParameter();
          connectionParameter.setMetaType("rdb");

          // DB接続
          LOGGER.logWrite("0092", "retrieveXML(MSM00017)");
          final MetaDBQueryResult rdbQueryResultHigh = manager
                  .retrieveXML(connectionParameter, rdbParamHigh);
          LOGGER.logWrite("0092", "retrieveXML(MSM00018)");
          final MetaDBQueryResult rdbQueryResultLow = manager
                  .retrieveXML(connectionParameter, rdbParamLow);

          final List<Map<String, String>> resultsHigh = (List<Map<String, String>>) rdbQueryResultHigh
                  .getResultData();
          final List<Map<String, String>> resultsLow = (List<Map<String, String>>) rdbQueryResultLow
                  .getResultData();

          // DBからの結果の判定
          if ((resultsHigh == null) || (resultsLow == null)) {
              LOGGER.logWrite("0057", "Could not get both result from DB.");
              return repairInfo;
          }

          String idHigh = null;
          String idLow = null;

          if (resultsHigh != null) {

              Iterator<Map<String, String>> iterator = resultsHigh.iterator();
              // 先頭行のみ参照する
              if (iterator.hasNext()) {
                  final Map<String, String> row = iterator.next();
                  if (row.containsKey("face_image_id")) {
                      idHigh = row.get("face_image_id");
                  }
              }
          }

          if (resultsLow != null) {

              Iterator<Map<String, String>> iterator = resultsLow.iterator();
              // 先頭行のみ参照する
              if (iterator.hasNext()) {
                  final Map<String, String> row = iterator.next();
                  if (row.containsKey("face_image_id")) {
                      idLow = row.get("face_image_id");
                  }
              }
          }

          LOGGER.logWrite("0057", "resultsHigh=" + resultsHigh);
          LOGGER.logWrite("0057", "resultsLow=" + resultsLow);

          // A null here means the result had no rows or its first row lacked face_image_id.
          if ((idHigh == null) || (idLow == null)) {
              LOGGER.logWrite("0057", "Could not get both face_image_id from DB.");
              return repairInfo;
          }
          if (idLow.equals(idHigh)) {
              LOGGER.logWrite("0057", "Both face_image_id have the same value.");
              return repairInfo;
          }

          // 戻り値用Mapの生成
          repairInfo = new HashMap<>();

          // The returned id is always the smaller of the two, and table names the side holding the
          // larger. For example, High 100 and Low 120 gives table Low, id "100"; High 130 and Low
          // 120 gives table High, id "120". A non-numeric ID throws before any put, so the catch
          // returns an empty map rather than null.
          final long idH = Long.parseLong(idHigh);
          final long idL = Long.parseLong(idLow);

          if (idH < idL) {
              repairInfo.put("table", "Low");
              repairInfo.put("id", idHigh);
          } else {
              repairInfo.put("table", "High");
              repairInfo.put("id", idLow);
          }

          LOGGER.logWrite("0057", "★不整合あり ID repairInfo=" + repairInfo);
      } catch (Throwable e) {
          // Any Throwable is logged, and the map built so far is returned.
          LOGGER.logWrite("0058", e);
      }

      return repairInfo;
  }

  /**
   * 機能概要 : DBのデータの不整合を修復する.<br>
   * 補足説明 : tableがHighの場合はHigh側、それ以外の場合はLow側から指定IDのデータを削除する。
   *
   * @param repairInfo 修復対象の情報
   *
   * @return Boolean DB修復実施成否
   */
  public Boolean repairDb(final Map<String, String> repairInfo) {

      // This returns true only when deleteXML completes without throwing. A null map, a missing
      // key, a non-numeric id or a delete error returns false.
      try {
          // DBからの結果の判定
          if (repairInfo == null) {
              LOGGER.logWrite("0057", "Could not repair DB. lowerInfo is null.");
              return false;
          }

          if (!repairInfo.containsKey("table") || !repairInfo.containsKey("id")) {
              LOGGER.logWrite("0057", "Could not repair DB. lowerInfo does not have the required key.");
              return false;
          }

          // SQLパラメータ
          SQLParameter sqlParam;
          // "High" in any letter case selects MSM00019; any other table value selects MSM00020.
          if (repairInfo.get("table").equalsIgnoreCase("High")) {
              sqlParam = publisher.publish("MSM00019");
          } else {
              sqlParam = publisher.publish("MSM00020");
          }

          final String delID = repairInfo.get("id");
          final long idLong = Long.parseLong(delID);
          // The id is parsed as a long and bound as the delete's only value before addValueList is
          // called.
          sqlParam.setLong(idLong);
          sqlParam.addValueList();

          // DB引数パラメタ
          final Map<Object, Object> rdbParam = new HashMap<>();
          rdbParam.put(RDBParameterKey.SQL_PARAMETER, sqlParam);

          // 接続コネクションパラメタ
          final MetaDBConnectionParameter connectionParameter = new MetaDBConnectionParameter();
          connectionParameter.setMetaType("rdb");

          // DB接続
          LOGGER.logWrite("0092", "deleteXML() start");
          manager.deleteXML(connectionParameter, rdbParam);

          LOGGER.logWrite("0092", "deleteXML() end");

      } catch (Throwable e) {
          LOGGER.logWrite("0058", e);
          return false;
      }
      return true;
  }
}
