/*
 * Reads the error notification files handed over by the watcher, takes the occurrenceTime and
 * errorCode values from their tagged lines and turns them into notices on a background thread.
 * execute only checks that the context holds at least one destination and starts SubThread, which
 * uses this command's BatchContext for destinations, addresses and the store directory. Each
 * notice goes to every destination, either as a message built by a reflectively loaded
 * MessageCreatorIF and sent through TCPIPClient, or as bytes over a fresh socket per notice.
 * Afterwards the files are moved to the store directory, but only when at least one notice was
 * produced.
 */
package com.zennolor.psn.ffss.srh02.command;

import com.zennolor.psn.common.ffss.command.AbstractDBAccessibleCommand;
import com.zennolor.psn.common.ffss.core.BatchContext;
import com.zennolor.psn.common.ffss.core.CanContinueException;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.common.ffss.core.MessageCreatorIF;
import com.zennolor.psn.common.ffss.core.TCPIPMessageCreator;
import com.zennolor.psn.ffss.logger.ThrowableLogger;
import com.zennolor.psn.ffss.srh02.core.Srh02ErrorNotificationContent;
import com.zennolor.pss.tcpip.client.TCPIPClient;
import com.zennolor.pss.tcpip.http.HttpResponse;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * エラー通知を行う。<br>
 * ※本クラスは別スレッドにて動作します。<br>
 */
public class Srh020101SubCommand extends AbstractDBAccessibleCommand {
    /**
     * Paths of the files to process, passed as they are to SubThread.
     */
    private final List<String> files;
    
    /** 日付としてのフォーマットを定義します。ブロックで呼び出されたスレッド毎に一度だけインスタンスを生成します。格納された値によって保持されているスレッド状態とは無関係です。 */
    private static final ThreadLocal<DateFormat> dfLocal = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            // Pattern of the occurrenceTime text in the files; dfLocal2 then writes the parsed
            // instant with hyphens in the date part.
            return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
        }
    };
    
    /** システム日付として設定する際のフォーマットを定義します。ブロックで呼び出されたスレッド毎に一度だけインスタンスを生成します。格納された値によって保持されているスレッド状態とは無関係です。 */
    private static final ThreadLocal<DateFormat> dfLocal2 = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        }
    };
    
    /**
     * 本サブコマンドクラスのコンストラクタです。
     * @param files エラー通知対象ファイル一覧
     */
    Srh020101SubCommand(List<String> files) {
        this.files = files;
    }
    
    /** 
     * {@inheritDoc}
     */
    @Override
    public void execute() throws CanContinueException, CanNotContinueException {

        BatchContext ctx = getBatchContext();
        @SuppressWarnings("unchecked")
        final List<Map<String, String>> infos = (List<Map<String, String>>)ctx.get(Srh02Key.NOTIFICATION_DESTINATION_INFORMATION);
        // With no destinations the files are neither read nor moved, so they stay in the watched
        // directory.
        if(infos.size()==0) return;

        //別スレッドの起動
        SubThread thread = new SubThread(files, infos);
        // execute returns at once; the thread reads getBatchContext() of this command, so the
        // context must be set before execute is called.
        thread.start();
    }
    
    
    //------------------------------------------------------------------------------------------------------
    // 以下、別スレッドとして稼働する部分
    //------------------------------------------------------------------------------------------------------
    
    private class SubThread extends Thread {
        /** 読み込み対象ファイルの一覧 */
        private final List<String> files;
        
        /**
         * Destination maps taken from the context; the thread writes userAgent and ServerVersion
         * into these same map objects.
         */
        private List<Map<String, String>> infos;
        
        SubThread(List<String> files, List<Map<String, String>> infos) {
            this.files = files;
            this.infos = infos;
        }
        
        @Override
        public void run() {

            BatchContext ctx = getBatchContext();
            ThrowableLogger logger = ctx.getLogger();
            // One map per reportable file, holding the reformatted time and the notice code.
            List<Map<String, String>> noticeDatas = new ArrayList<Map<String, String>>();
            //ファイル毎の処理
            for(String filePath : files) {
                Path path = Paths.get(filePath);
                // A file that cannot be opened or read is logged and adds no notice, but it still
                // takes part in the move step below.
                try (BufferedReader br = Files.newBufferedReader(path, Charset.forName("UTF-8"))) {
                        
                    String line = null;
                    String occurrenceTime = null;
                    String errorCode = null;

                    while ((line = br.readLine()) != null) {
                        //Occurrence_time,エラーコードの取得
                        if(line.indexOf("occurrenceTime") != -1) {
                            // Takes the text between the first '>' and the next '<' on the line.
                            int start = line.indexOf(">");
                            int end = line.indexOf("<", start);
                            String time = line.substring(start + 1, end);
                            // An empty tag leaves any earlier time in place.
                            if(time.length() > 0) {
                                try {
                                    // Parses with dfLocal (slashes) and formats with dfLocal2
                                    // (hyphens), keeping the milliseconds; the Long is formatted
                                    // as epoch milliseconds.
                                    occurrenceTime = dfLocal2.get().format(Long.valueOf(dfLocal.get().parse(time).getTime()));
                                } catch (ParseException e) {
                                    // Clearing the time drops the file unless a later
                                    // occurrenceTime line parses.
                                    occurrenceTime = null;
                                    logger.logWrite("0189", e);
                                }
                            }
                        }
                        if(line.indexOf("errorCode") != -1) {
                            // Same extraction as for the time, so a line like
                            // <errorCode>ABC1234</errorCode> yields ABC1234.
                            int start = line.indexOf(">");
                            int end = line.indexOf("<", start);
                            errorCode = line.substring(start + 1, end);
                        }
                    }
                    // A file is reported only if both values were found and the error code has at
                    // least four characters; when a tag appears several times, the last one wins.
                    if((occurrenceTime == null)||(errorCode == null)||(errorCode.length() < 4)) continue;
                    // Only the last four characters select the notice code, so ABC1234 looks up
                    // 1234; a code without a notice mapping drops the file.
                    String notice = logger.getNoticeCode(errorCode.substring(errorCode.length()-4));
                    if(notice == null) continue;
                    Map<String, String> datas = new HashMap<String, String>();
                    datas.put("occurrenceTime", occurrenceTime);
                    datas.put("errorCode", notice);
                    noticeDatas.add(datas);
                } catch (IOException e) {
                    logger.logWrite("0189", e);
                }
            }
            // When no file produced a notice, returning here also skips the move below and leaves
            // every file in place.
            if(noticeDatas.size()==0) return;
            
            //通知先の数分繰り返す
            for(Map<String, String> info : infos) {
                // The method entry selects the transport: a value containing HTTP is the class
                // name of a MessageCreatorIF, and any other value means the raw socket path.
                String className = info.get("method");
                info.put("userAgent", (String)ctx.get(Srh02Key.USER_AGENT));
                info.put("ServerVersion", (String)ctx.get(Srh02Key.SERVER_VERSION));
                // Any throwable for one destination, such as a missing class or a non-numeric
                // port, is logged and the loop goes on with the next destination; notices not yet
                // sent to that one are dropped.
                try {
                    if(className.indexOf("HTTP") != -1) {
                        @SuppressWarnings("unchecked")
                        Class<MessageCreatorIF> clazz = (Class<MessageCreatorIF>)Class.forName(className);
                        // newInstance needs an accessible no-argument constructor; one creator and
                        // one client serve all notices for this destination.
                        MessageCreatorIF mc = clazz.newInstance();
                        TCPIPClient client = new TCPIPClient();
                        for(Map<String, String> row : noticeDatas) {
                            Srh02ErrorNotificationContent content = new Srh02ErrorNotificationContent(row.get("errorCode"), info);
                            // One request per notice; the content combines the notice code with
                            // the destination map.
                            client.send(mc.createMessage(content), HttpResponse.class);
                        }
                    }else {
                        // Sequence numbers restart at 1 for each destination.
                        int logNo = 1;

                        //システムマネージャへの通知は個々にデータを送信します。
                        for(Map<String, String> row : noticeDatas) {
                            Map<String, Object> params = new HashMap<String, Object>();
                            params.put("ip_address", ctx.get(Srh02Key.IP_ADDRESS));
                            params.put("log_no", logNo);
                            params.put("message", row.get("errorCode"));
                            params.put("batch_id", ctx.getBatchConfig().getBatchID());
                            params.put("event_timestamp", row.get("occurrenceTime"));

                            byte[] ret = TCPIPMessageCreator.createMessage(params);

                            //通し番号はロール制
                            logNo++;
                            // Wraps before reaching 0xFFFF, so the numbers sent run from 1 to
                            // 65534 and then start again at 1.
                            if(logNo == 0xFFFF) logNo = 1;

                            Socket socket = null;
                            BufferedOutputStream stream = null;
                            try {
                                // Each notice opens its own connection to the destination's host
                                // and port, writes once and closes; no reply is read, and a failed
                                // connection is logged before the next notice is tried.
                                socket = new Socket(info.get("host"), Integer.parseInt(info.get("port")));

                                stream = new BufferedOutputStream(socket.getOutputStream());
                                stream.write(ret);
                            }catch(IOException e) {
                                logger.logWrite("0189", e);
                            }finally {
                                // Closing the buffered stream flushes the bytes to the socket; if
                                // that fails, the error is logged and the socket is still closed.
                                if (stream != null) {
                                    try {
                                        stream.close();
                                    }catch(IOException e) {
                                        logger.logWrite("0189", e);
                                    }
                                }
                                if (socket != null) {
                                    try {
                                        socket.close();
                                    }catch(IOException e) {
                                        logger.logWrite("0189", e);
                                    }
                                }
                            }
                        }
                    }
                }catch(Throwable e) {
                    //送信先格納エラー時はログ出力のみ行う
                    logger.logWrite("0189", e);
                }
            }
            
            //ポーリング判定をするディレクトリとは異なる場所にデータファイルを格納します。
            String storeDir = (String)ctx.get("storeDir");
            // Every file of this batch is moved, including files that produced no notice, as long
            // as at least one file did.
            for(String filePath : files) {
                Path path = Paths.get(filePath);
                if (path == null) continue;
                String fileName = path.getFileName().toString();
                // ATOMIC_MOVE throws when the move cannot be atomic, for instance across file
                // stores; the file then stays where it is and the error is logged.
                try {
                    //ファイルのアトミックmove(格納)処理
                    Files.move(Paths.get(path.toAbsolutePath().toString()), Paths.get(storeDir + fileName), StandardCopyOption.ATOMIC_MOVE);
                } catch (IOException e) {
                    logger.logWrite("0189", e);
                }
            }
        }
    }
    
}
