package com.zennolor.psn.ffss.ext04.core;

import com.zennolor.psn.ffss.ext04.jni.StreamingDataProcessController;

/**
 * バッチコンテキストに格納するデータのキーです。
 *
 */
public class Ext04ContextKey {
	/** 実行ファイルパス */
	public static final String EXE_FILE_PATH = "exeFilePath";
	/** INIファイル */
	public static final String INI_FILES = "INIFiles";
	/** StreamingDataControllerのコントローラ */
	public static final String STREAMING_DATA_CONTROLLER = StreamingDataProcessController.class.getName();
	/** 実行プロセスを格納するリスト */
	public static final String EXECUTION_PROCESS = "execution_process";
	/** ストリーミング受信でのデータキャッシュを登録している状態かを判断するKEY：システムパラメータ （登録任意可否フラグ）の情報を一時保持*/
	public static final String KEY_CAMERA_RECEIVE_SAVE_TMP_RECEIVE_INFO = "key_camera_receive_save_tmp_receive_infoe";
	/** 見つからなかった場合のデフォルト値設定 */
	public static String DEFAULT_SAVE_TMP_RECEIVE_INFO = "0";
}
