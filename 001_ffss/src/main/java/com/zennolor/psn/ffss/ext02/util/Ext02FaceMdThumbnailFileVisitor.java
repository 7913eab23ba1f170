/*
 * Collects each file path passed to visitFile during a Files.walkFileTree walk into one list,
 * which getResults hands back; done clears and drops that list once the caller has used it.
 */
package com.zennolor.psn.ffss.ext02.util;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

/**
 * EXT02APIの登録ユーザサムネイルディレクトリ下のファイルを再起的に取得するためのクラス
 *
 */
public class Ext02FaceMdThumbnailFileVisitor extends SimpleFileVisitor<Path> {

		//getResults()でファイル一覧をListとして取得できるように定義
		private List<Path> fileList = new ArrayList<>();

		//Visitorパターンによってファイルが通過するたびにファイル名をリストに追加
		@Override
		public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
				throws IOException {
			fileList.add(file);
			return FileVisitResult.CONTINUE;
		}

		/**
		 * Returns the live list itself, so later visits or a call to done change what the caller
		 * holds.
		 */
		public List<Path> getResults(){
			return fileList;
		}

		public void done(){
			// The list is cleared and nulled only when it has entries, so after done on a
			// non-empty list getResults returns null, while an empty list is kept.
			if(fileList != null && !fileList.isEmpty()){
				fileList.clear();
				fileList = null;
			}
		}
}
