/*
 * Moves alarm thumbnail files selected by query into a storage directory, deletes their rows in
 * batches, then moves any parent folders left empty. execute counts targets with EXT02005, fetches
 * them in passes with EXT02016, moves each file, queues its path for the EXT02018 batch delete and
 * records its parent folder. deleteRecursively then climbs from those folders, moving each empty
 * one and retrying with its parent. The climb stops at a folder named like the last element of the
 * save path.
 */
package com.zennolor.psn.ffss.ext02.command;

import com.zennolor.psn.common.ffss.command.AbstractDBAccessibleCommand;
import com.zennolor.psn.common.ffss.core.CanContinueException;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.ffss.db.DBAccessor;
import com.zennolor.psn.ffss.db.SQLParameter;
import com.zennolor.psn.ffss.logger.Logger;
import com.zennolor.psn.ffss.logger.ThrowableLogger;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 釘刺し人検知通知情報サムネイル画像削除.
 *
 */
public class Ext0201AlarmHistoryThumbnailDeleteCommand extends AbstractDBAccessibleCommand{
	
    /**
     * ロガー.
     */
    private ThrowableLogger logger;

    /**
     * ホームフォルダ.
     */
    private static Path homeDirName;

    /**
     * 保管先.
     */
    private static Path storageDirPath;

    /**
     * バッチ実行.
     */
    public void execute() throws CanContinueException, CanNotContinueException{

        // アラームサムネイル保存先(ホームフォルダ取得
        String imgSavePath = (String)this.getBatchContext().get("alarmThumbnailSavePath");
        Path dirPath = Paths.get(imgSavePath);
        // Only the last name element is kept; deleteRecursively compares folder names, not full
        // paths, against it, so any folder with that name halts the climb.
        this.homeDirName = dirPath.getFileName();
        // ファイル保管ディレクトリ（保管先取得
        String storageDir = (String)this.getBatchContext().getBatchConfig().getProperties().get("deleteFileStorageDirectory");
        this.storageDirPath = Paths.get(storageDir);
        
        // DB接続
		DBAccessor accessor = this.getDBAccessor();
		SQLParameter param = null;

		// ロガー
        logger = this.getBatchContext().getLogger();
        
        // 計測開始時刻
        Long mID = ((Logger)logger).startPerformanceMeasurement();

        try {

            // 削除データ件数取得
        	param = this.getBatchContext().getSQLParameterPublisher().publish("EXT02005");
        	List<Map<String,String>> delDatas = accessor.executeQuery(param);
            // EXT02005 returns one row whose cnt column gives the number of rows to remove; a
            // missing or non-numeric value makes parseInt throw, which lands in the Throwable
            // catch.
            int delNum = Integer.parseInt(delDatas.get(0).get("cnt"));

            // 削除する場合
            if(delNum > 0){
                
                // ループ回数算出
                BigDecimal bd = BigDecimal.valueOf(delNum / 1000.0);
                // Rounds the count up to passes of 1000: delNum 2500 gives 2.5, so 3 passes run,
                // with limits 1000, 2000 and 3000.
                int cnt = bd.setScale(0, BigDecimal.ROUND_UP).intValue();
                
                // 再帰的削除用
                Map<String, Path> nextDeleteFiles = new HashMap<String, Path>();

                for(int i=0; i < cnt; i++){
                    int limit = (i+1)*1000;
                    // データ取得SQLセット
                    param.clear();
                	param = this.getBatchContext().getSQLParameterPublisher().publish("EXT02016");
                	// 取得件数上限
                	param.setInteger(limit);
                	// The limit is the only bound value for EXT02016; an empty or null result ends
                	// the passes early.
                	param.addValueList();
                    // 削除対象データ取得
                	List<Map<String,String>> delFiles = accessor.executeQuery(param);
                	// データが取得できなければ終了
                	if(delFiles == null || delFiles.size() == 0){
                	    // Leaves the loop so deleteRecursively and endPerformanceMeasurement
                	    // still run.
                	    break;
                	}
                    // データ削除クエリセット
                    param.clear();
                    param = this.getBatchContext().getSQLParameterPublisher().publish("EXT02018");
                	
                	// A file that cannot be moved is logged with 0028, but its row is still queued
                	// for deletion and its folder is still queued for cleanup.
                	for(Map<String, String> deleteFile : delFiles){
                		// パス取得
                		String thmbFile = deleteFile.get("thumbnail_file_path");
                		Path thmbPath = Paths.get(thmbFile);
                		// ファイルが存在する場合は移動
                		try{
                			// REPLACE_EXISTING lets a file overwrite one of the same name already
                			// in storage, because only the file name is carried over.
                			Files.move(thmbPath, storageDirPath.resolve(thmbPath.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                		} catch (Throwable e) {
                			/* (※2) (3) 処理実行中ログ出力処理 */
                			logger.logWrite("0028", e);
                		}
                		// 再帰的削除用Mapに追加
                		nextDeleteFiles.put(thmbFile, thmbPath.getParent());
                		// データ削除クエリセット
                        param.setString(thmbFile);
                        param.addValueList();
                	}
        			// まとめてデータ削除
        			accessor.executeBatch(param);
                }
            	// 再帰的削除
    			deleteRecursively(nextDeleteFiles);
    			
    			nextDeleteFiles.clear();
    			nextDeleteFiles = null;
            }
        } catch (SQLException e) {
            /* (※1) (2) 処理実行中ログ出力処理 */
            logger.logWrite("0072", e);
        } catch (Throwable e) {
            /* (※2) (3) 処理実行中ログ出力処理 */
            logger.logWrite("0028", e);
        }
        ((Logger)logger).endPerformanceMeasurement(mID, mID, "Ext02");
    }

	/**
	 * 再帰的削除.
	 * @param targets 対象リスト
	 */
	private void deleteRecursively(Map<String, Path> targets){
		// Keys only keep entries apart; the value is the folder to examine. Several files sharing
		// a folder yield that folder repeatedly, but after the first move isDirectory turns false
		// and the later copies are skipped.
		Map<String, Path> nextDeleteFiles = new HashMap<String, Path>();
		String key;
		Path target;
		Iterator<String> ite = targets.keySet().iterator();

		// 引数ループ
		while(ite.hasNext()){
			try {
				key = ite.next();
				target = targets.get(key);
	            // 削除対象でなければスキップ
	            if(target == null || this.homeDirName.equals(target.getFileName())){
	                continue;
                // ディレクトリでない場合はスキップ
	            }else if(!Files.isDirectory(target)){
	            	continue;
	            }

	            // フォルダ内にファイルが無い場合は移動
	            File file = new File(target.toString());
	            // listFiles counts hidden entries too, so a folder holding anything stays in
	            // place; a null result raises NullPointerException, which is not caught here and
	            // reaches the Throwable catch in execute.
	            if(file.listFiles().length == 0){
					Files.move(target, storageDirPath.resolve(target.getFileName()), StandardCopyOption.REPLACE_EXISTING);
					// 再帰削除フォルダリストに追加
					nextDeleteFiles.put(target.toString(), target.getParent());
	            }
			} catch (IOException e) {
				/* (※2) (3) 処理実行中ログ出力処理 */
				logger.logWrite("0028", e);
			}
		}

		// 次のループ要素がある場合はループ
		if(!nextDeleteFiles.isEmpty()){
			// Each level moves only folders found empty, so the recursion ends once a pass moves
			// no folder.
			this.deleteRecursively(nextDeleteFiles);
		}
	}
}
