/*
 * Checked exception for a failed start, stop or process-ID lookup of the streaming receive
 * process.
 */
package com.zennolor.psn.ffss.ext04.jni;

/**
 * ストリーミングデータ受信プロセスの起動・終了・プロセスID取得に失敗したことを表す例外クラスです。
 * 
 */
public class ProcessException extends Exception {

    private static final long serialVersionUID = 1L;

    public ProcessException(String msg) {
        super(msg);
    }

    public ProcessException(Throwable cause) {
        super(cause);
    }
}
