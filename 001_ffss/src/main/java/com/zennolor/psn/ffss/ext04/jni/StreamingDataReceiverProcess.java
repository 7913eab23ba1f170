/*
 * Launches the streaming data receiver executable as a child process, with arguments built from
 * camera settings in an INI file, then finds its operating-system process ID by listing running
 * processes with the same image name. A static synchronized set shared by every instance records
 * the IDs already claimed, so several receivers running the same executable each take a different
 * ID. start must be called first; isAlive, stop and kill then act on the started process, and each
 * of them releases the claimed ID from the shared set when it ends the process. stop sends SIGINT
 * to the claimed ID through a native method, while kill destroys the Process handle directly.
 */
package com.zennolor.psn.ffss.ext04.jni;

import com.zennolor.psn.common.ffss.core.BatchContext;
import com.zennolor.psn.ffss.ext04.ini.INIFile;
import com.zennolor.psn.ffss.logger.ThrowableLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Loading this class also loads the native SIGINTSender library in its static block, so if that
 * library is absent the first use fails with UnsatisfiedLinkError.
 */
class StreamingDataReceiverProcess {

    /** MVPF端末ID */
    private static final String ARGUMENT_MVPFID = "-d %d";

    /** 解像度 */
    private static final String ARGUMENT_RESOLUTION = "-r %d";

    /** カメラIPアドレス */
    private static final String ARGUMENT_CAMERA_IP = "-h %s";
    
    /** HTTPポート */
    private static final String ARGUMENT_HTTP_PORT = "-p %d";

    /** カメラユーザー情報 */
    private static final String ARGUMENT_USER_INFO = "-u %s:%s";

    /** カメラストリーム番号 */
    private static final String ARGUMENT_CAMERA_STREAM_NUMBER = "-s %s";

    /** MACアドレス */
    private static final String ARGUMENT_MAC_ADDRESS = "-m %s";
    
    /** チャネル番号 */
    private static final String ARGUMENT_CHANNEL_NUMBER = "-ch %d";

    /** 入力ソース */
    private static final String ARGUMENT_INPUT_SOURCE = "-i %d";
    
    /** ストリームフォーマット */
    private static final String ARGUMENT_STREAM_FORMAT = "-f %d";
    
    /** アスペクト比の変換設定 */
    private static final String ARGUMENT_STREAM_ASPECT_RATIO = "-a %d";

    /** コマンド:タスクリスト */
    private static final String COMANND_TASKLIST = "tasklist";

    /** タスクリストへ渡す引数文字列 */
    private static final String ARGUMENT_NARROW_DOWN = "/fi";
    
    /** タスクリストへ渡す引数フォーマット文字列 */
    private static final String FORMAT_QUERY = "imagename eq %s";


    /** 稼働プロセスIDリスト */
    private static Set<String> pids = Collections.synchronizedSet(new LinkedHashSet<String>());

    static {
        //MVPF.exe 終了命令送信用ライブラリの読み込み
        System.loadLibrary("SIGINTSender");
    }

    /** ストリーミングデータ受信プロセスコマンドファイル */
    private Path commandFilePath;

    /** ストリーミングデータ受信プログラム起動時のワークダイレクトリ */
    private Path commandFolderPath;

    /** ストリーミングデータ受信プロセスへ渡すカメラ設定情報 */
    private INIFile inifile;

    /** ストリーミングデータ受信プロセス */
    private Process process;
    
    /** ストリーミングデータ受信プロセスID(複数プロセス稼働時は重複解消したpidを返す) */
    private String pid;

    /** 共通ロガー*/
    private ThrowableLogger logger;

    private BatchContext bctx;
    
    /**
     * コンストラクタ
     * @param commandFilePath 実行ファイルパス
     * @param commandFolderPath 作業フォルダ
     * @param inifile カメラ設定情報
     */
    public StreamingDataReceiverProcess(Path commandFilePath, Path commandFolderPath, INIFile inifile, ThrowableLogger logger, BatchContext bctx) {
        // Both paths are checked up front so start can rely on an existing executable and working
        // directory; inifile, logger and bctx are stored without checks.
        if(commandFilePath == null) {
            throw new IllegalArgumentException("commandFilePath is null.");
        }
        if(Files.exists(commandFilePath) == false || Files.isExecutable(commandFilePath) == false) {
            throw new IllegalArgumentException("commandFilePath is null.");
        }
        if(commandFolderPath == null) {
            throw new IllegalArgumentException("commandFolderPath is null.");
        }
        if(Files.exists(commandFolderPath) == false) {
            throw new IllegalArgumentException("commandFolderPath not found.");
        }
        
        this.commandFilePath = commandFilePath;
        this.commandFolderPath = commandFolderPath;
        this.inifile = inifile;
        this.logger = logger;
        this.bctx = bctx;
    }

    /**
     * 非同期にストリーミングデータ受信プロセスを起動します。
     */
    String start(Integer mvpfWaitMills) throws ProcessException, UnknownProcessIDException {
        String pidRet = null;
        // A non-null pid means this instance has already claimed a running process; after a -1 or
        // null result pid stays null, so this guard does not stop a second call.
        if(this.pid != null) {
            logger.logWrite("0092","mvpfID this process was already started ");
            throw new ProcessException("this process was already started.");
        }

        // The whole command line is built as one string, as it would be given to Windows; the log
        // line below shows that string.
        StringBuilder sb = new StringBuilder(commandFilePath.toString());
        sb.append("\" ");
        // Numeric settings pass through Integer.valueOf, so a non-numeric value throws
        // NumberFormatException here, outside the try block and before anything is launched.
        sb.append(String.format(ARGUMENT_MVPFID,Integer.valueOf(inifile.getParameterValue("Setting", "MVPFID"))));
        sb.append(" ");
        sb.append(String.format(ARGUMENT_RESOLUTION,Integer.valueOf(inifile.getParameterValue("Channel1", "Resolution"))));
        sb.append(" ");
        sb.append(String.format(ARGUMENT_CAMERA_IP,inifile.getParameterValue("Channel1", "CameraIP")));
        sb.append(" ");
        sb.append(String.format(ARGUMENT_HTTP_PORT,Integer.valueOf(inifile.getParameterValue("Channel1", "HttpPort"))));
        sb.append(" ");
        sb.append(String.format(ARGUMENT_CHANNEL_NUMBER,Integer.valueOf(inifile.getParameterValue("Channel1", "ChannelNumber"))));
        sb.append(" ");
        sb.append(String.format(ARGUMENT_INPUT_SOURCE,Integer.valueOf(inifile.getParameterValue("Channel1", "InputSource"))));
        sb.append(" ");
        sb.append(String.format(ARGUMENT_STREAM_FORMAT,Integer.valueOf(inifile.getParameterValue("Channel1", "StreamFormat"))));
        sb.append(" ");
        sb.append(String.format(ARGUMENT_STREAM_ASPECT_RATIO,Integer.valueOf(inifile.getParameterValue("Channel1", "AspectRatio"))));
        sb.append(" ");
        String cameraUser = inifile.getParameterValue("Channel1", "CameraUser");
        String userInfo = String.format(ARGUMENT_USER_INFO
                ,cameraUser
                ,inifile.getParameterValue("Channel1", "CameraPassword"));
        // パスワードはログに出力しない
        String maskedUserInfo = String.format(ARGUMENT_USER_INFO, cameraUser, "****");
        sb.append(userInfo);
        sb.append(" ");
        // The camera stream number is fixed at 1 rather than read from the INI file.
        sb.append(String.format(ARGUMENT_CAMERA_STREAM_NUMBER, 1));
        sb.append(" ");
        sb.append(String.format(ARGUMENT_MAC_ADDRESS,inifile.getParameterValue("Channel1", "MacAddress")));
        sb.append(" \"");

        // Only Windows splits one string into the program and its arguments, so they are handed over
        // separately: the program resolved from the current directory, the arguments split at spaces.
        List<String> command = new ArrayList<>(Arrays.asList(sb.substring(sb.indexOf("\" ") + 2, sb.length() - 2).split(" ")));
        // The path is made absolute against this JVM's current directory, so the working directory
        // set below does not change which file is run.
        command.add(0, commandFilePath.toAbsolutePath().toString());
        ProcessBuilder pb = new ProcessBuilder(command);
        // The full line is logged with the user:password argument replaced by its masked form.
        logger.logWrite("0092","sb:" + sb.toString().replace(userInfo, maskedUserInfo));

        try {
            File dir = new File(commandFolderPath.toString());
            pb.directory(dir);
            process = pb.start();
            //MVPFプロセス起動後に時間差を持たせてプロセスIDを確認する
            Thread.sleep(mvpfWaitMills);
            // The listing holds every running process with this image name, including receivers
            // started by other instances, which is why the shared set is consulted next.
            List<String> pidList = this.getPIDList();
            boolean isRegistered = false;

            // プロセスIDが取得できない場合も処理続行とする
            if(pidList.size() == 0) {
                logger.logWrite("0092","pidList.size():" + pidList.size());
                // An empty listing still counts as success: pidRet stays null and this.pid is not
                // set, so null is returned while the process runs, and stop will send no SIGINT.
                isRegistered = true;
            }
            // The first ID not yet in the shared set is claimed; with 100 already claimed and a
            // listing of 100 and 200, 100 sets pidRet to -1, then 200 is added, stored and
            // returned. If every listed ID is claimed, the loop ends with -1.
            for(String pid : pidList) {
                logger.logWrite("0092","pid:" + pid + " isRegistered:" + isRegistered);
                if(pids.contains(pid)) {
                    //登録済みのプロセスIDは対象外とし、-1を返す
                    isRegistered = false;
                    pidRet = "-1";
                }else {
                    pids.add(pid);
                    this.pid = pid;
                    pidRet = pid;
                    isRegistered = true;
                    break;
                }
            }
            // Only the all-claimed case reaches here; the started process is still held in
            // process, so kill can destroy it.
            if(!isRegistered) {
                logger.logWrite("0092","isRegistered :" + isRegistered);
                return pidRet;
            }
        }catch (IOException | InterruptedException e) {
            // Any occurrence of the credentials in the exception text is masked before logging.
            logger.logWrite("0092","MVPF.exe start error   :" + String.valueOf(e).replace(userInfo, maskedUserInfo) + " :");
            throw new ProcessException(e);
        }
        //関数のリターン値　ＭＶＰＦ起動成功時、ＰＩＤ
        logger.logWrite("0092","end pidRet:" + pidRet );
        return pidRet;
    }

    /**
     * ストリーミングデータ受信プロセスが起動中かどうか判定します。
     * @return true:起動中 / false:停止中
     * @throws ProcessAbendException プロセスが異常終了しました
     */
    boolean isAlive() throws ProcessAbendException {
        try {
            // exitValue throws IllegalThreadStateException while the process still runs, which the
            // catch turns into true; process is null until start has launched it.
            int code = this.process.exitValue();
            // Once the process has exited, its ID is released before the exit code is judged, so
            // it is freed on both normal and abnormal ends.
            this.removePID();
            if(code != 0) {
                logger.logWrite("0092","isAlive MVPF code:" + code);
                throw new ProcessAbendException(code);
            }
            logger.logWrite("0092","isAlive MVPF false:");
            return false;
        } catch(IllegalThreadStateException e) {
            return true;
        }
    }

    /**
     * ストリーミングデータ受信プロセスを終了(SIGINT)します。
     * このメソッドはプロセスの終了を待ちません。
     * @throws ProcessException プロセスを正常に終了できませんでした
     */
    void stop() throws ProcessException {
        try {
            // SIGINTを送る。(MVPFを終了させる)
            if(this.pid != null) {
                logger.logWrite("0092","sendSIGINT pid:" + this.pid);
                // sendSIGINT returns 0 on success; it is called only when an ID was claimed, so
                // with no ID stop returns without error.
                int code = this.sendSIGINT(this.pid);
                if(code != 0) {
                    throw new ProcessException("failed to send SIGINT");
                }
            }
        }finally {
            // The ID is released even when sending fails or throws, so a failed stop still frees
            // it for other instances.
            this.removePID();
        }
    }

    /**
     * ストリーミングデータ受信プロセスを強制終了(kill)します。
     */
    void kill() {
        this.removePID();
        // destroy acts on the Process handle, so kill works even when no ID was claimed, but it
        // needs a prior start.
        this.process.destroy();
    }

    /**
     * ストリーミングデータ受信プロセスIDリストを取得します。
     * @return プロセスIDを含むリスト
     * @throws ProcessException プロセスIDリストの取得に失敗しました
     */
    List<String> getPIDList() throws ProcessException {

        // The tasklist filter uses only the executable's file name without its folder, so
        // same-named programs from any location are listed.
        ProcessBuilder pb = new ProcessBuilder(COMANND_TASKLIST, ARGUMENT_NARROW_DOWN, String.format(FORMAT_QUERY,commandFilePath.getFileName().toString()));

        Process p = null;
        List<String> pidList = new ArrayList<>();
        try {
            p = pb.start();
            InputStream is = p.getInputStream();

            try(BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
                String line;
                int lineNo = 0;
                // 先頭3行はヘッダのため読み飛ばす
                while((line = br.readLine()) != null) {
                    // lineNo++ counts every line read, so rows are parsed from the fourth line on.
                    if(lineNo++ >= 3) {
                        // Runs of spaces collapse to one so the second token is the PID column;
                        // "X.exe     1234 Console   1   10,000 K" becomes "X.exe 1234 Console 1
                        // 10,000 K" and yields 1234.
                        line = line.replaceAll(" +", " ");
                        pidList.add(line.split(" ")[1]);
                    }
                }
            }
            // The output is read to its end before waitFor(), so a large listing cannot fill the
            // pipe and block the process.
            p.waitFor();
            // The process has ended; it needs no destroy().
            p = null;
        } catch (Throwable e) {
            // Any failure, including runtime errors, is wrapped in ProcessException; the finally
            // then destroys the listing process if it did not complete.
            throw new ProcessException(e);
        }finally {
            if(p != null) p.destroy();
        }
        return pidList;
    }

    /**
     * this.pidを稼働プロセスIDリストから削除します。
     */
    private void removePID() {
        // Nothing happens when no ID is held, so repeated calls from isAlive, stop and kill
        // release an ID at most once.
        if(pid != null) {
            logger.logWrite("0092","removePID pid:" + pid);
            pids.remove(pid);
            this.pid = null;
        }
    }

    /**
     * JNI部 MVPFプロセスに終了するためのSIGINTを送る。
     * @param processId プロセスのID
     * @return 0 成功完了 0以外 失敗
     */
    private native int sendSIGINT(String processId);

    /**
     * Returns the claimed ID, or null before start, after a start that claimed none, or once the
     * ID has been released.
     */
    public String getPID() {
        return this.pid;
    }
}
