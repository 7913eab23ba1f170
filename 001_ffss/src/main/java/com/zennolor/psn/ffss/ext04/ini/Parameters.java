package com.zennolor.psn.ffss.ext04.ini;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * iniファイルの1セクション分のパラメータ（パラメータ名→パラメータ値）を保持します。
 * 
 * 
 *
 */
public class Parameters implements Cloneable {

    /**
     * Keeps the order in which parameters were read or added, so INIFile.write() emits them in
     * that order; adding an existing name replaces its value in place.
     */
    private Map<String, String> parameters;

    /**
     * Each single put or get is atomic. A compound step needs a lock on the map, as clone takes.
     */
    public Parameters() {
        this.parameters = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    }

    /**
     * パラメータを追加します。
     * @param parameterName パラメータ名
     * @param parameterValue パラメータ値
     */
    public void addParameter(String parameterName, String parameterValue) {
        parameters.put(parameterName, parameterValue);
    }

    /**
     * パラメータ値を取得します。
     * @param parameterName パラメータ名
     * @return パラメータ値（無い場合はnull）
     */
    public String get(String parameterName) {
        return parameters.get(parameterName);
    }

    /**
     * すべてのパラメータを取得します。
     * @return パラメータ名→パラメータ値のマップ
     */
    public Map<String, String> getAll() {
        // Returns the live map, so later changes show through. Callers that iterate it must
        // synchronize on it.
        return parameters;
    }

    /**
     * パラメータを複製します。
     * 
     * @return Parametersオブジェクト
     */
    @Override
    public Parameters clone() {
        Parameters clone = new Parameters();
        // Holding the map's lock keeps other threads from putting while putAll iterates over it.
        synchronized (parameters) {
            clone.parameters.putAll(parameters);
        }
        return clone;
    }
}
