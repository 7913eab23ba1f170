/*
 * Hands out rows of an extracted list to concurrent readers, locking on the list itself so that
 * removal and lookup don't interleave.
 */
package com.zennolor.psn.ffss.srh01.core;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SRH01のデータ共有
 */
public class Srh01Data {

    /**
     * 抽出データ
     */
    private List<Map<String, String>> datas;

    /**
     * コンストラクタ
     * 
     * @param datas 抽出データ
     */
    public Srh01Data(List<Map<String, String>> datas) {
        this.datas = datas;
    }

    /**
     * 配信データを取得する
     * 
     * @return 配信データ
     */
    public Map<String, String> getData() {

        // Takes the head row and removes it, so two callers never receive the same row; an empty
        // list yields a fresh empty map, never null.
        synchronized (this.datas) {
            Map<String, String> ret = new HashMap<>();
            if (datas.isEmpty()) {
                return ret;

            } else {
                ret = datas.get(0);
                datas.remove(0);
                return ret;
            }
        }
    }

    /**
     * 引数で指定したインデックスの配信データを取得する
     * 
     * @param index 配信データのインデックス
     * @return 配信データ
     */
    public Map<String, String> getData(int index) {

        synchronized (this.datas) {
            // An out-of-range index returns null; a found row stays in the list.
            if (index < 0 || datas.size() <= index) {
                return null;
            }
            Map<String, String> ret = datas.get(index);
            return ret;
        }
    }

}
