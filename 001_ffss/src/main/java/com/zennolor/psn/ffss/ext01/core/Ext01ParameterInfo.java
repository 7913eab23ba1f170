package com.zennolor.psn.ffss.ext01.core;

import com.zennolor.psn.common.ffss.core.BatchContext;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.common.ffss.util.CommonParameterInfo;

/**
 * パラメーターインフォメーションの取得クラス
 *
 */
public class Ext01ParameterInfo {

    /**
     * SQL
     */
    private static final String SQLID_PARAMETER_INFO = "EXT01000";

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
     * @return パラメーターインフォメーション（該当行がなければnull）
     * @throws CanNotContinueException
     *             処理続行不可能例外
     */
    public static String getParameterInfo(BatchContext bctx, short use_class, String key1, String key2)
            throws CanNotContinueException {
        // Fixes the SQL ID to EXT01000 and passes the other arguments through unchanged.
        return CommonParameterInfo.getParameterInfo(SQLID_PARAMETER_INFO, bctx, use_class, key1, key2);
    }
}
