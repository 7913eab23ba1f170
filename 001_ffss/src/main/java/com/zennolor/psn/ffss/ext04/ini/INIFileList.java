/*
 * Maps camera IDs to their INIFile objects in a HashMap. add replaces any earlier file under the
 * same ID, and get returns null for an unknown ID. Both list methods build a fresh ArrayList on
 * each call, in the map's unspecified iteration order.
 */
package com.zennolor.psn.ffss.ext04.ini;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * INIファイルリスト
 * 
 * INIファイルを保持します。
 * 
 * 
 *
 */
public class INIFileList {

    private Map<String, INIFile> iniFiles;

    public INIFileList() {
        iniFiles = new HashMap<String, INIFile>();
    }

    /**
     * INIFileを追加します。
     * @param cameraID カメラID
     * @param iniFile INIFileオブジェクト
     */
    public void add(String cameraID, INIFile iniFile) {
        iniFiles.put(cameraID, iniFile);
    }

    /**
     * INIFileを取得します。
     * @param cameraID カメラID
     * @return INIFileオブジェクト
     */
    public INIFile get(String cameraID) {
        return iniFiles.get(cameraID);
    }

    /**
     * INIFileのカメラIDリストを返します。
     * @return カメラIDリスト
     */
    public List<String> getCameraIDList() {
        // The returned list is separate from the map, so changing it does not affect the stored
        // files.
        List<String> retList = new ArrayList<>();
        Iterator<String> ite = iniFiles.keySet().iterator();
        while(ite.hasNext()) {
            retList.add(ite.next());
        }
        return retList;
    }
    
    /**
     * INIFileのリストを返します。
     * @return INIFileのリスト
     */
    public List<INIFile> getINIFileList() {
        // With no add in between, this follows the same iteration order as getCameraIDList, so
        // index i in both lists refers to the same camera.
        List<INIFile> retList = new ArrayList<>();
        Iterator<Entry<String, INIFile>> ite = iniFiles.entrySet().iterator();
        while(ite.hasNext()) {
            Entry<String,INIFile> ent = ite.next();
            retList.add(ent.getValue());
        }
        return retList;
    }


}
