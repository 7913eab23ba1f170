/*
 * Checked exception carrying the integer code that native processing ended with; no message
 * reaches the superclass, so getMessage returns null.
 */
package com.zennolor.psn.ffss.ext04.jni;

/**
 * C++側の処理が不正なコードと共に終了したことを表す例外クラスです。
 * 
 */
public class ProcessAbendException extends Exception {

	private static final long serialVersionUID = -1715144659527811142L;

	/** エラーコード */
	int code;

	/**
	 * コンストラクタです。
	 * @param code エラーコード
	 */
	public ProcessAbendException(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
