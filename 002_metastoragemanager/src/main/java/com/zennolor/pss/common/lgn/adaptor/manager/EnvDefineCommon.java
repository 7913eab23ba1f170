package com.zennolor.pss.common.lgn.adaptor.manager;

/**
 * 環境設定情報のキー名を定数として集約したインタフェース（マネージャ共通）
 */
public interface EnvDefineCommon {
}
