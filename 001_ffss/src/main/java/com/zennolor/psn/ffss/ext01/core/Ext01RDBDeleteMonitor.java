package com.zennolor.psn.ffss.ext01.core;

import com.zennolor.psn.common.ffss.core.monitor.DefaultExceptionMonitor;

/**
 * Ext01 RDBデータ削除の監視クラス<br>
 * バッチ定義の実行間隔（executionIntervalMills）ごとに、バッチ定義のタスク（taskClass）で
 * コマンド（commandClasses：Ext01RDBDeleteCommand）を実行する。
 * Ext01ThreadPool は名前に DefaultExceptionMonitor を含むモニタを起動しないため、このクラス名で定義する。
 */
public class Ext01RDBDeleteMonitor extends DefaultExceptionMonitor {
}
