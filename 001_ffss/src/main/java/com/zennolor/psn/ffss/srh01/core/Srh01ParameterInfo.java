package com.zennolor.psn.ffss.srh01.core;

import com.zennolor.psn.common.ffss.core.BatchContext;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.common.ffss.util.CommonParameterInfo;

/**
 * パラメータ情報管理クラス
 * 
 *
 */
public class Srh01ParameterInfo {

    /**
     * SQL id used for every parameter lookup in this class.
     */
    public static final String SQLID_PARAMETER_INFO = "SRH01007";
    /**
     * Fallback used by the monitor when the stored value cannot be read.
     */
    public static final String DEFAULT_SRH01_SAVE_FLAG = "1";
    public static final String DEFAULT_SRH01_CULLING_MODE = "1";

    /**
     * 任意の区分で設定される値を取得する
     * 
     * @param bctx バッチコンテキスト
     * @param use_class 共通パラメータの区分
     * @param key1 共通パラメータのキー1
     * @param key2 共通パラメータのキー2
     * @return パラメータ値
     * @throws CanNotContinueException 回復不可能な異常
     */
    public static String getParameterInfo(BatchContext bctx, short use_class, String key1, String key2)
            throws CanNotContinueException {

        // Any lookup failure surfaces as CanNotContinueException; callers decide whether to fall
        // back to a default.
        return CommonParameterInfo.getParameterInfo(SQLID_PARAMETER_INFO, bctx, use_class, key1, key2);

    }

}
