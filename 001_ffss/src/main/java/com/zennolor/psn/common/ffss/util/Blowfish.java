/*
 * Decrypts a Blowfish-encrypted file into another file, using a key, mode and padding fixed at
 * construction. decrypt reads the whole source into memory and builds the transformation
 * "Blowfish/<mode>/<padding>". For any mode other than ECB, it takes the first 8 bytes of the file
 * as the IV and decrypts only the rest. I/O, cryptographic and runtime failures are rethrown as
 * BatchException naming the source file.
 */
package com.zennolor.psn.common.ffss.util;

import com.zennolor.psn.common.ffss.core.BatchException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Blowfish暗号（JDK の Blowfish 暗号）によるファイルの復号<br>
 * 鍵はバッチ定義の blowfishKey（UTF-8）、暗号モードは blockMode、パディングは padding。
 * ECB 以外のモードでは、暗号化ファイルの先頭8バイトを初期化ベクトルとする。
 */
public class Blowfish {

	/** アルゴリズム名 */
	private static final String ALGORITHM = "Blowfish";
	/** ブロック長（初期化ベクトル長） */
	private static final int BLOCK_SIZE = 8;

	private final String key;
	private final String blockMode;
	private final String padding;

	/**
	 * @param key 鍵
	 * @param blockMode 暗号モード（ECB, CBC など）
	 * @param padding パディング（PKCS5Padding, NoPadding など）
	 */
	public Blowfish(String key, String blockMode, String padding) {
		this.key = key;
		this.blockMode = blockMode;
		this.padding = padding;
	}

	/**
	 * 暗号化ファイルを復号して出力ファイルに書く
	 *
	 * @param src 暗号化ファイル
	 * @param dst 復号したファイル
	 * @throws BatchException 読み書き・復号に失敗した場合
	 */
	public void decrypt(File src, File dst) throws BatchException {
		try {
			byte[] data = Files.readAllBytes(src.toPath());
			// For example, mode "CBC" with padding "PKCS5Padding" gives
			// "Blowfish/CBC/PKCS5Padding". An unknown mode or padding fails here with a
			// GeneralSecurityException.
			Cipher cipher = Cipher.getInstance(ALGORITHM + "/" + blockMode + "/" + padding);
			// The key bytes are the UTF-8 encoding of the key string, so a non-ASCII character
			// adds several bytes to the key length.
			SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), ALGORITHM);
			byte[] plain;
			if ("ECB".equalsIgnoreCase(blockMode)) {
				cipher.init(Cipher.DECRYPT_MODE, keySpec);
				plain = cipher.doFinal(data);
			} else {
				// For a 40-byte file, bytes 0 to 7 form the IV and bytes 8 to 39 are the
				// ciphertext passed to doFinal.
				cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(Arrays.copyOf(data, BLOCK_SIZE)));
				plain = cipher.doFinal(data, BLOCK_SIZE, data.length - BLOCK_SIZE);
			}
			Files.write(dst.toPath(), plain);
		} catch (IOException | GeneralSecurityException | RuntimeException e) {
			throw new BatchException(e, "Blowfish decrypt failed: " + src);
		}
	}
}
