/*
 * Holds an INI file's sections in insertion order, each name mapped to a Parameters object, and
 * moves them between disk and memory. read parses a file line by line into a new instance,
 * addSection and addParameter build or change it, and write saves every section back to the stored
 * path, which setPath can change first. Comment and blank lines are dropped during read, so a read
 * followed by write keeps only headers and name=value pairs. The camera info map is a separate
 * field, set only through setCameraInfoMap and not filled by read.
 */
package com.zennolor.psn.ffss.ext04.ini;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

/**
 * iniファイルの内容を保持します。
 * 
 * 
 *
 */
public class INIFile implements Cloneable {

    /** #コメントプレフィックス */
    private static final String PRIFIX_COMMENT_PRIFIX_SHARP = "#";

    /** セミコロンコメントプレフィックス */
    private static final String PRIFIX_COMMENT_PRIFIX_SEMICOLON = ";";

    /** セクションを検索するためのパターン */
    private static final String PERTTERN_SECTION = "\\[.*\\]";

    /** セクションのプレフィックス */
    private static final String PRIFIX_SECTION = "[";

    /** セクションのサフィックス */
    private static final String SUFFIX_SECTION = "]";

    /** パラメータを検索するためのパターン */
    private static final String PERTTERN_PARAMETER = ".*=.*";

    /** パラメータ名とパラメータ値のセパレータ */
    private static final String PARAMETER_NAME_VALUE_SEPARETOR = "=";

    /** セクションリスト */
    private Map<String, Parameters> sections;

    /** INIファイルパス */
    private Path iniFilePath;

    /** カメラID/モードマップ*/
    private Map<String, String> cameraInfoMap;

    INIFile(Path iniFilePath) {
        this.iniFilePath = iniFilePath;
        // A LinkedHashMap keeps insertion order, so write emits sections in the order they were
        // read or added; the wrapper synchronizes each single map call.
        this.sections = Collections.synchronizedMap(new LinkedHashMap<String, Parameters>());
    }

    /**
     * セクション名でセクションを追加します。
     * @param sectionName セクション名
     */
    void addSection(String sectionName) {
        // Replaces any section of the same name with an empty one, so a repeated "[Setting]"
        // header during read discards the pairs gathered under the first.
        sections.put(sectionName, new Parameters());
    }

    /**
     * セクション名/パラメータで追加します。
     * @param sectionName セクション名
     * @param parameters パラメータ
     */
    void addSection(String sectionName, Parameters parameters) {
        sections.put(sectionName, parameters);
    }

    /**
     * パラメータを追加します。
     * @param sectionName セクション名
     * @param parameterName パラメータ名
     * @param prameterValue パラメータ値
     */
    public void addParameter(String sectionName, String parameterName, String prameterValue) {
        // The section is created on demand, so adding to an unknown section works without a prior
        // addSection call.
        if (!sections.containsKey(sectionName)) {
            addSection(sectionName);
        }

        sections.get(sectionName).addParameter(parameterName, prameterValue);
    }

    public Parameters getSection(String sectionName) {
        return sections.get(sectionName);
    }

    public String getParameterValue(String sectionName, String parameterName) {
        // The section must exist; otherwise sections.get returns null and this call throws
        // NullPointerException.
        return sections.get(sectionName).get(parameterName);
    }

    public Path getPath() {
        return iniFilePath;
    }

    public void setPath(Path iniFilePath) {
        this.iniFilePath = iniFilePath;
    }

    public Map<String, String> getCameraInfoMap() {
        return cameraInfoMap;
    }

    public void setCameraInfoMap(Map<String, String> cameraInfoMap) {
        this.cameraInfoMap = cameraInfoMap;
    }

    /**
     * INIファイルを出力します。
     * 
     * @param charset
     * @throws IOException ファイル書込エラー
     */
    public void write(Charset charset) throws IOException {

        // With CREATE and TRUNCATE_EXISTING, a missing file is created and an existing one loses
        // its old content before writing.
        try (BufferedWriter bw = Files.newBufferedWriter(iniFilePath, charset, StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING);) {

            Iterator<Entry<String, Parameters>> ite = sections.entrySet().iterator();

            while (ite.hasNext()) {

                Entry<String, Parameters> ent = ite.next();

                // Section "Setting" holding MVPFID=12 is written as "[Setting]", then "MVPFID=12",
                // then a blank line.
                bw.write(PRIFIX_SECTION + ent.getKey() + SUFFIX_SECTION);
                bw.newLine();

                Parameters parameters = ent.getValue();

                Iterator<Entry<String, String>> pIte = parameters.getAll().entrySet().iterator();

                while (pIte.hasNext()) {
                    Entry<String, String> pEnt = pIte.next();
                    bw.write(pEnt.getKey() + PARAMETER_NAME_VALUE_SEPARETOR + pEnt.getValue());
                    bw.newLine();
                }

                // The blank line follows every section, the last one included.
                bw.newLine();
            }

            bw.flush();
        }

    }

    /**
     * INIファイルを読込でINIFileオブジェクトに格納します。
     * 
     * @param iniFilePath INIファイルパス
     * @param charset キャラクタセット
     * @return INIファイルオブジェクト
     * @throws IOException ファイル読込エラー
     */
    public static INIFile read(Path iniFilePath, Charset charset) throws IOException {

        // The instance keeps this path, so a later write goes back to the same file.
        INIFile contents = new INIFile(iniFilePath);

        try (BufferedReader br = Files.newBufferedReader(iniFilePath, charset);) {

            String line = null;
            // sectionName stays null until the first header, so pairs before any header are stored
            // under a null section name.
            String sectionName = null;

            while ((line = br.readLine()) != null) {

                // Trimming first lets indented headers, pairs and comment markers be recognised.
                line = line.trim();

                // 空行/コメント行の場合は対象外
                if (line.isEmpty() || line.startsWith(PRIFIX_COMMENT_PRIFIX_SHARP) || line.startsWith(PRIFIX_COMMENT_PRIFIX_SEMICOLON)) {
                    continue;
                }

                // matches needs the whole line to start with "[" and end with "]". Lines that are
                // neither headers nor contain "=" are ignored. For pairs, name and value are not
                // trimmed separately, so "a = 1" gives the name "a " and the value " 1".
                if (line.matches(PERTTERN_SECTION)) {
                    // Takes the text between the first "[" and the first "]": "[a]b]" gives "a",
                    // and "[ Setting ]" keeps its inner spaces.
                    sectionName = line.substring(line.indexOf(PRIFIX_SECTION) + 1, line.indexOf(SUFFIX_SECTION));
                    contents.addSection(sectionName);
                } else if (line.matches(PERTTERN_PARAMETER)) {
                    // 値が空の場合も要素を残す
                    String[] parameters = line.split(PARAMETER_NAME_VALUE_SEPARETOR, 2);
                    // Split at the first "=" only; for "k=v=w" the value becomes "v=w".
                    contents.addParameter(sectionName, parameters[0], parameters[1]);
                }
            }
        }

        return contents;
    }

    /**
     * INIファイルを削除します。
     * 
     * @throws IOException IO例外
     */
    public void delete() throws IOException {
        // Files.delete throws NoSuchFileException when the file is absent; the in-memory sections
        // are left untouched.
        Files.delete(iniFilePath);
    }
    
    /**
     * INIファイルオブジェクトを複製します。
     * 
     * @return INIFileオブジェクト
     */
    @Override
    public INIFile clone() {

        // Builds a new Path from the string form, pointing to the same location.
        INIFile clone = new INIFile(new File(iniFilePath.toString()).toPath());

        Iterator<Entry<String,Parameters>> ite = sections.entrySet().iterator();

        while (ite.hasNext()) {
            Entry<String,Parameters> ent = ite.next();
            // Each Parameters is copied through its own clone. cameraInfoMap is not copied, so it
            // is null in the clone until setCameraInfoMap is called.
            clone.addSection(new String(ent.getKey()), ent.getValue().clone());
        }

        return clone;

    }
}
