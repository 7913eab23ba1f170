package com.zennolor.psn.ffss.ext02.core;

import com.zennolor.psn.common.ffss.core.BatchContext;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.common.ffss.util.CommonParameterInfo;

/**
 * パラメーターインフォメーションの取得クラス
 *
 */
public class Ext02ParameterInfo {

    /**
     * SQL
     */
    private static final String SQLID_PARAMETER_INFO = "EXT02000";

    /**
     * パラメーターインフォメーションを取得します。
     *
     * @param bctx
     *            バッチコンテキスト
     * @param use_class
     *            利用種別
     * @param key1
     *            KEY1
     * @param key2
     *            KEY2
     * @return パラメーターインフォメーション
     * @throws CanNotContinueException
     *             処理続行不可能例外
     */
    public static String getParameterInfo(BatchContext bctx, short use_class, String key1, String key2)
            throws CanNotContinueException {
        // Reads parameter info through the shared helper, using this batch's SQL ID EXT02000.
        return CommonParameterInfo.getParameterInfo(SQLID_PARAMETER_INFO, bctx, use_class, key1, key2);
    }
}
