/*
 * Decodes a Base64 string and writes the bytes to a file, creating missing parent directories and
 * replacing any existing file.
 */
package com.zennolor.psn.common.ffss.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

/**
 * Base64で受け取ったファイル（静止画など）の保存
 */
public class Base64FileUtil {

	/**
	 * Base64文字列を復号してファイルに書く（フォルダがなければ作成し、既存のファイルは上書きする）
	 * @param path 保存先ファイルのパス
	 * @param base64 ファイル内容のBase64文字列
	 * @throws IOException 復号または書き込みに失敗
	 */
	public static void write(String path, String base64) throws IOException {
		byte[] data;
		try {
			// The MIME decoder skips line breaks and any other characters outside the Base64
			// alphabet, so wrapped input still decodes. A null string throws NullPointerException,
			// which the catch turns into IOException.
			data = Base64.getMimeDecoder().decode(base64);
		} catch (IllegalArgumentException | NullPointerException e) {
			throw new IOException("cannot decode Base64 content for " + path, e);
		}
		// The path is made absolute first so that getParent is not null for a bare file name such
		// as "a.jpg".
		Path file = Paths.get(path).toAbsolutePath();
		Files.createDirectories(file.getParent());
		Files.write(file, data);
	}
}
