package com.zennolor.pss.lgn.adaptor.metastoragemanager;

import com.zennolor.pss.common.lgn.adaptor.manager.EnvDefineCommon;

/**
 * 環境設定情報のキー名を定数として集約したインタフェース.<br>
 *
 */
public interface EnvDefineMsm extends EnvDefineCommon {

    /**
     * 環境設定情報のキー名の定数値：顔検出モデルのファイルのパス
     */
    public static final String ENV_FACE_DETECT_MODEL_PATH = "faceDetectModelPath";

    /** 環境設定情報のキー名の定数値：face_feature_generator_pool_max_idle */
    public static final String ENV_FACE_FEATURE_GENERATOR_POOL_MAX_IDLE =
        "face_feature_generator_pool_max_idle";

    /** 環境設定情報のキー名の定数値：init_idle_capacity */
    public static final String ENV_INIT_IDLE_CAPACITY = "init_idle_capacity";

    /** 環境設定情報のキー名の定数値：fvArrayGeneratorMaxIdNum */
    public static final String ENV_FV_ARRAY_GENERATOR_MAX_ID_NUM = "fvArrayGeneratorMaxIdNum";

    /** 環境設定情報のキー名の定数値：evaluationValueA */
    public static final String ENV_FV_EVALUATION_VALUE_A = "evaluationValueA";

    /** 環境設定情報のキー名の定数値：evaluationValueB */
    public static final String ENV_FV_EVALUATION_VALUE_B = "evaluationValueB";

    /** 環境設定情報のキー名の定数値：eyeIntervalValue */
    public static final String ENV_FV_EYE_INTERVAL_VALUE = "eyeIntervalValue";

    /** 環境設定情報のキー名の定数値：imgWidthMin */
    public static final String IMG_WIDTH_MIN = "imgWidthMin";

    /** 環境設定情報のキー名の定数値：imgHeightMin */
    public static final String IMG_HEIGHT_MIN = "imgHeightMin";

    /** 環境設定情報のキー名の定数値：imgWidthMax */
    public static final String IMG_WIDTH_MAX = "imgWidthMax";

    /** 環境設定情報のキー名の定数値：imgHeightMax */
    public static final String IMG_HEIGHT_MAX = "imgHeightMax";

    /** 環境設定情報のキー名の定数値：scaleRateMax */
    public static final String SCALE_RATE_MAX = "scaleRateMax";

    /** 環境設定情報のキー名の定数値：rectNumMax */
    public static final String RECT_NUM_MAX = "rectNumMax";

    /** 環境設定情報のキー名の定数値：resultNumMax */
    public static final String RESULT_NUM_MAX = "resultNumMax";

    /** 環境設定情報のキー名の定数値：imgGrayWidth */
    public static final String IMG_GRAY_WIDTH = "imgGrayWidth";

    /** 環境設定情報のキー名の定数値：imgGrayHeight */
    public static final String IMG_GRAY_HEIGHT = "imgGrayHeight";

    /** 環境設定情報のキー名の定数値：imgExcessRegion */
    public static final String IMG_EXCESS_REGION = "imgExcessRegion";

    /** 環境設定情報のキー名の定数値：mddbRpairIndexExe */
    public static final String ENV_MDDB_RPAIR_INDEX_EXE = "mddbRpairIndexExe";

    /** 環境設定情報のキー名の定数値：dbRpairIndexExe */
    public static final String ENV_DB_RPAIR_INDEX_EXE = "dbRpairIndexExe";

    /** 環境設定情報のキー名の定数値：V1人物登録のcorefileパス */
    public static final String ENV_V1_PD_CORE_FILE_PATH = "v1_pd_corefile_path";

    /** 環境設定情報のキー名の定数値：V1人物登録のモデルファイルパス親 */
    public static final String ENV_V1_FD_MODEL_PATH = "v1_fd_model_path";

    /** 環境設定情報のキー名の定数値：V1人物登録のモデルファイルパス子 */
    public static final String ENV_V1_PD_MODEL_PATH = "v1_pd_model_path";

}
