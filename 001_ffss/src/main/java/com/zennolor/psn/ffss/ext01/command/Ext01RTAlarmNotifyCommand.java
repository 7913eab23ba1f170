/*
 * Fans out real-time alarm notifications to background threads and returns without waiting for
 * them. execute reads the processed alarm rows from the command context and the destination,
 * camera and message info from the batch context, then starts one SubThread per destination, which
 * sends over TCP/IP or HTTP. When the command context also holds camera rows joined with alarm
 * history, it starts SubThread3, which launches an external alarm sender for division "6"
 * destinations, and SubThread2, which launches an external task sender for rows flagged "99". All
 * threads get the same list and map references and the shared batch context, and each logs its own
 * failures.
 */
package com.zennolor.psn.ffss.ext01.command;

import com.zennolor.psn.common.ffss.command.AbstractDBAccessibleCommand;
import com.zennolor.psn.common.ffss.command.CommandContext;
import com.zennolor.psn.common.ffss.core.BatchContext;
import com.zennolor.psn.common.ffss.core.CanContinueException;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.common.ffss.core.HTTPMessageCreator;
import com.zennolor.psn.common.ffss.core.MessageCreatorIF;
import com.zennolor.psn.common.ffss.core.TCPIPMessageCreator;
import com.zennolor.psn.common.ffss.util.ViAlarmData;
import com.zennolor.psn.ffss.ext01.core.Ext01RTAlarmContent;
import com.zennolor.psn.ffss.logger.ThrowableLogger;
import com.zennolor.pss.tcpip.client.TCPIPClient;
import com.zennolor.pss.tcpip.http.HttpResponse;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * リアルタイムアラーム通知
 */
public class Ext01RTAlarmNotifyCommand extends AbstractDBAccessibleCommand {

    /** ThrowableLogger */
    private ThrowableLogger logger;

    /**
     * Ends quietly, sending nothing, when there are no processed alarms, no destinations or no
     * cameras. Only the alarm list is checked for null, and any exception raised here is logged as
     * 0091 by the catch at the end.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void execute() throws CanContinueException, CanNotContinueException {

        BatchContext bctx = this.getBatchContext();
        CommandContext cctx = bctx.getCommandContext();
        // Kept in the field so the catch below can log even after an early failure.
        logger = bctx.getLogger();

        try {
            // 加工を行ったリアルタイムアラーム通知処理データ件数が０件の場合は終了する
            List<Map<String, String>> targets = (List<Map<String, String>>) cctx
                    .get("key_rt_alarm_notify_proc_data");
            if (targets == null || targets.isEmpty()) {
                return;
            }

            // ◆通知先選定
            // 通知先情報データを取得する。
            // １件も存在しない場合は、通知処理を行えないので、本命令を終了する。
            List<Map<String, String>> infos = (List<Map<String, String>>) this.getBatchContext().get(
                    "key_notification_destination_info");
            if (infos.isEmpty()) {
                return;
            }

            // カメラ情報データを取得する。
            // １件も存在しない場合は、通知処理を行えないので、本命令を終了する。
            List<Map<String, String>> camera_infos = (List<Map<String, String>>) this.getBatchContext().get(
                    "key_camera_info");
            if (camera_infos.isEmpty()) {
                return;
            }

            // 基盤から取得した通知用メッセージ情報を取得する。
            Map<String, String> msgInfos = (Map<String, String>) this.getBatchContext().get(
                    "key_rt_alarm_notify_message_info");

            // One thread per destination row, so three destinations start three threads and each
            // walks the full alarm list. The threads are never joined, so this method can return
            // while they are still sending.
            int threadCnt = infos.size();
            SubThread[] threads = new SubThread[threadCnt];

            for (int i = 0; i < threadCnt; i++) {
                threads[i] = new SubThread(msgInfos, targets, infos.get(i), camera_infos, bctx);
                threads[i].start();
            }

            // Rows for the enhanced alarm and task threads come from the command context, not the
            // batch context. An empty list skips both threads. They are started in this order, but
            // nothing orders their work relative to each other or to the SubThreads.
            List<Map<String, String>> cameraInfos = (List<Map<String, String>>) cctx.get("key_cameraInfoWithRtAlarmHistory");
            if (cameraInfos.isEmpty()) {
                logger.logWrite("0056", "<Enhanced Alarm Thread> No data");
            } else {
                SubThread3 thread3 = new SubThread3(targets, infos, cameraInfos, bctx);
                thread3.start();
                SubThread2 thread2 = new SubThread2(targets, infos, bctx, cameraInfos);
                thread2.start();
            }
        } catch (Throwable t) {
            // Covers failures in this method only. Exceptions inside the started threads are
            // handled by their own run methods.
            logger.logWrite("0091", t);
        }
    }

    /**
     * Sends every processed alarm to a single destination. Division "0" or "5" uses HTTP through
     * the message creator, and division "6" sends nothing here. Any other division uses a raw
     * TCP/IP message on a new socket per alarm.
     */
    private class SubThread extends Thread {

        /**
         * Supplies basic_Message, server_id and fmnode_node_no for the TCP/IP message, and is
         * handed whole to the HTTP content.
         */
        private final Map<String, String> msgInfos;
        private final List<Map<String, String>> rtAlarmSubList;
        /**
         * A single destination row whose division picks the branch, whose seq is matched against
         * camera terminal lists, and whose host and port are the send target.
         */
        private Map<String, String> infos;
        private BatchContext bctx;
        private List<Map<String, String>> camera_infos;

        SubThread(Map<String, String> msgInfos, List<Map<String, String>> rtAlarmSubList, Map<String, String> infos,
                List<Map<String, String>> camera_infos, BatchContext bctx) {
            this.msgInfos = msgInfos;
            this.rtAlarmSubList = rtAlarmSubList;
            this.infos = infos;
            this.bctx = bctx;
            this.camera_infos = camera_infos;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void run() {

            ThrowableLogger logger = this.bctx.getLogger();
            // Parsed before the try, so a missing or non-numeric connectTimeout ends this thread
            // without reaching the catch at the end. The same value bounds both the connect and
            // socket reads, in milliseconds as java.net defines them.
            int conTimeout = Integer.parseInt((String) bctx.get("connectTimeout"));

            List<String> notificationIDList = new ArrayList<String>();

            try {
                // 加工したリアルタイムアラーム通知処理データの件数分、繰り返し処理を行う。
                if (!infos.get("rt_alarm_notification_division").equals("0")
                        && !infos.get("rt_alarm_notification_division").equals("5")
                        && !infos.get("rt_alarm_notification_division").equals("6")) {
                    // Only used so the destination host is logged once, before the first send
                    // attempt.
                    int debugCnt = 0;
                    // ログNO
                    int logNo = 1;
                    for (Map<String, String> rtAlarmInfo : rtAlarmSubList) {
                        notificationIDList = new ArrayList<String>();
                        for (int i = 0; i < camera_infos.size(); i++) {
                            // The first camera row with the same camera_id wins. Its terminal list
                            // is split on commas with no trimming, so "1,3" gives "1" and "3", but
                            // "1, 3" gives " 3", which never equals seq "3".
                            if (rtAlarmInfo.get("camera_id").equals(camera_infos.get(i).get("camera_id"))) {
                                // カメラ情報からアラーム通知先端末IDsを取得
                                notificationIDList = Arrays.asList(camera_infos.get(i).get("alarm_notification_terminal")
                                        .split(","));
                                logger.logWrite("0056", "カメラID(通知用):" + rtAlarmInfo.get("camera_id") + " カメラID(カメラ情報):"
                                        + camera_infos.get(i).get("camera_id"));
                                break;
                            }
                        }
                        // "0" in the camera's terminal list means every destination. Otherwise
                        // this destination's seq must be listed, or the alarm is skipped. The list
                        // is cleared for each alarm, so an alarm with no matching camera is
                        // skipped.
                        if (!notificationIDList.contains("0") && !notificationIDList.contains(infos.get("seq"))) {
                            continue;
                        }

                        // Paramマップ作成
                        Map<String, Object> params = new HashMap<String, Object>();
                        // ・__ip_address(基盤へ転送するIPアドレス)
                        params.put("ip_address", this.msgInfos.get("basic_Message"));
                        // ・__log_no(基盤へ転送するログ識別No.)
                        params.put("log_no", logNo);
                        // ・__message(基盤へ転送するGUID)
                        params.put("message", rtAlarmInfo.get("guid"));
                        // ・__batch_id(バッチ定義ID)
                        params.put("batch_id", bctx.getBatchConfig().getBatchID());
                        // ・__event_timestamp(アラーム通知日時)
                        params.put("event_timestamp", rtAlarmInfo.get("event_timestamp"));
                        // ・__notification_destination_type(通知先種別)
                        params.put("notification_destination_type", infos.get("rt_alarm_notification_division"));
                        // ・__alarm_history_data(アラーム通知履歴データ)
                        params.put("alarm_history_data", rtAlarmInfo);
                        // ・__fmnode_node_no(記録系ノード番号)
                        params.put("fmnode_node_no", msgInfos.get("fmnode_node_no"));

                        // Stays empty unless the alive-monitoring search below finds a node on the
                        // destination's subnet. An empty value makes server_id fall back to the
                        // message info's server_id.
                        String alive_monitoring_info_id_deside = "";

                        // 通知先の抽出
                        String msIP = infos.get("host");
                        // Only a host with exactly four dot-separated parts triggers the lookup. A
                        // plain host name splits into one part and goes straight to the fallback.
                        String[] hostIPs = msIP.split("\\.");
                        // IPの上位3オクテットを取得

                        if (hostIPs.length == 4) {
                            // The first three parts rejoined, so host "a.b.c.d" gives "a.b.c",
                            // which is searched for within each candidate node's ip_address.
                            String host3Ip = hostIPs[0] + "." + hostIPs[1] + "." + hostIPs[2];
                            List<Map<String, String>> aliveMonitoringInfos = (List<Map<String, String>>) bctx
                                    .get("key_alive_monitoring_info");
                            // 死活監視情報からノードタイプ・ノード番号を取得
                            for (int i = 0; i < aliveMonitoringInfos.size(); i++) {
                                String alive_monitoring_info_id = aliveMonitoringInfos.get(i)
                                        .get("alive_monitoring_info_id");
                                // Finds the alive-monitoring row for this server whose node_type
                                // is not "0", then scans every row with that same node_type and
                                // node_no. The first one whose ip_address contains the three-part
                                // prefix supplies the id.
                                if (msgInfos.get("server_id").equals(alive_monitoring_info_id)
                                        && !aliveMonitoringInfos.get(i).get("node_type").equals("0")) {
                                    String nodeType = aliveMonitoringInfos.get(i).get("node_type");
                                    String nodeNo = aliveMonitoringInfos.get(i).get("node_no");
                                    for (int j = 0; j < aliveMonitoringInfos.size(); j++) {
                                        if (aliveMonitoringInfos.get(j).get("node_type").equals(nodeType)
                                                && aliveMonitoringInfos.get(j).get("node_no").equals(nodeNo)) {
                                            // 文字が含まれる場合
                                            if (aliveMonitoringInfos.get(j).get("ip_address").indexOf(host3Ip, 0) != -1) {
                                                // alive_monitoring_info_id再セット
                                                alive_monitoring_info_id_deside = aliveMonitoringInfos.get(j)
                                                        .get("alive_monitoring_info_id");
                                                break;
                                            }
                                        }
                                    }
                                    // Stops after the first matching server row, whether or not a
                                    // same-subnet node was found.
                                    break;
                                }
                            }
                        }

                        // 送信先を特定できない場合、通知用メッセージ情報のサーバーIDを使用する
                        // ・__server_id(サーバー識別ID)
                        if (alive_monitoring_info_id_deside.equals("")) {
                            params.put("server_id", this.msgInfos.get("server_id"));
                        } else {
                            params.put("server_id", alive_monitoring_info_id_deside);
                        }

                        // ・__area(エリア補正データ)
                        params.put("area", rtAlarmInfo.get("area"));
                        // ・__matching_list_id(該当リストID)
                        params.put("matching_list_id", rtAlarmInfo.get("matching_list_id"));
                        // ・__detect_status(アラート検出状態)
                        params.put("detect_status", rtAlarmInfo.get("detect_status"));

                        logger.logWrite("0057", "電文:" + params);

                        // リアルタイムアラーム通知先端末へのメッセージ送信（TCP/IP形式）
                        // このエラーが発生した場合、リトライは行なわない。

                        // 作成したメッセージを、リアルタイムアラーム通知先に転送する。
                        // 送信時のタイムアウト時間は、connectTimeout の設定に従う。
                        byte[] ret = TCPIPMessageCreator.createMessage(params);
                        // A message numbered 65535 is sent as 65535, then the counter resets to 1
                        // and the increment makes it 2. After the wrap, the next message uses 2,
                        // and 1 is used only for the first message. Skipped alarms never advance
                        // the counter.
                        if (logNo == 65535) {
                            // ログNOがMAXなら「1」
                            logNo = 1;
                        }
                        // ログNOをインクリメントして、次に備える
                        logNo++;

                        // A new connection is opened and closed for each alarm, and no reply is
                        // read from it.
                        Socket socket = null;
                        BufferedOutputStream stream = null;
                        try {
                            if (debugCnt == 0) {
                                logger.logWrite("0056", "アラーム通知先:" + infos.get("host"));
                            }

                            socket = new Socket();
                            socket.setSoTimeout(conTimeout);

                            // 接続に失敗した場合はIOExceptionをスローするので、ログを出力してこの通知先への送信を終了する
                            // conTimeout時間で接続のタイムアウトを設定する。
                            socket.connect(new InetSocketAddress(this.infos.get("host"),
                                    Integer.parseInt(this.infos.get("port"))), conTimeout);

                            // The bytes sit in the buffer until close in the finally block flushes
                            // them to the socket. A failure during that flush is only logged, and
                            // the loop moves on to the next alarm.
                            stream = new BufferedOutputStream(socket.getOutputStream());
                            stream.write(ret);
                        } catch (IOException e) {
                            // ログを出力し、この通知先への送信を終了する
                            logger.logWrite("018A", e);
                            // The first connect or write failure abandons the remaining alarms for
                            // this destination. The finally block still runs first.
                            break;
                        } finally {
                            // Counts attempts, failed ones included, so the host is logged only
                            // before the first attempt.
                            debugCnt++;

                            if (stream != null) {
                                try {
                                    stream.close();
                                } catch (IOException e) {
                                    logger.logWrite("018A", e);
                                }
                            }

                            // Closed after the stream, so the buffered bytes are flushed while the
                            // connection is still open.
                            if (socket != null) {
                                try {
                                    socket.close();
                                } catch (IOException e) {
                                    logger.logWrite("018A", e);
                                }
                            }
                        }
                    }
                } else {
                    // Division "6" also arrives here and logs its host, but sends nothing below.
                    // One creator and one client are reused for every alarm of this destination.
                    Class<HTTPMessageCreator> clazz = HTTPMessageCreator.class;
                    logger.logWrite("0056", "アラーム通知先:" + infos.get("host"));
                    MessageCreatorIF mc = clazz.newInstance();
                    TCPIPClient client = new TCPIPClient();
                    
                    // Reset for each alarm, so an alarm with no matching camera keeps empty values
                    // and never inherits the previous camera's address.
                    String cameraIp = "";
                    String cameraPort= "";
                    for (Map<String, String> rtAlarmInfo : rtAlarmSubList) {
                        notificationIDList = new ArrayList<String>();
                        cameraIp = "";
                        cameraPort = "";
                        
                        for (int i = 0; i < camera_infos.size(); i++) {
                            if (rtAlarmInfo.get("camera_id").equals(camera_infos.get(i).get("camera_id"))) {
                                // カメラ情報からアラーム通知先端末IDsを取得
                                notificationIDList = Arrays.asList(camera_infos.get(i).get("alarm_notification_terminal")
                                        .split(","));
                                logger.logWrite("0056", "カメラID(通知用):" + rtAlarmInfo.get("camera_id") + " カメラID(カメラ情報):"
                                        + camera_infos.get(i).get("camera_id"));
                                cameraIp = camera_infos.get(i).get("ip_address");
                                cameraPort = camera_infos.get(i).get("port");
                                break;
                            }
                        }
                        // The same terminal-list rule as the TCP/IP branch: "0" or this
                        // destination's seq lets the alarm through.
                        if (notificationIDList.contains("0") || notificationIDList.contains(infos.get("seq"))) {
                            // Built before the division check, so division "6" creates the content
                            // and then discards it.
                            Ext01RTAlarmContent content = new Ext01RTAlarmContent(rtAlarmInfo.get("guid"),
                                    rtAlarmInfo.get("send_time"), infos, msgInfos);
                            // Division "5" adds the alarm row and camera address and uses
                            // createMessageMs. Division "0" uses createMessage. The HttpResponse
                            // returned by send is not inspected.
                            if (infos.get("rt_alarm_notification_division").equals("5")) {
                                content.setAlarmInfos(rtAlarmInfo);
                                content.setCameraIp(cameraIp);
                                // The camera port must be numeric. If the matched camera row has
                                // no numeric port, parsing throws, which ends this thread
                                // through the outer catch.
                                content.setCameraPort(Integer.parseInt(cameraPort));
                                logger.logWrite("0056", "カメラＩＰ:" + cameraIp + "XML");
                                // An exception from send reaches the outer catch and ends all
                                // remaining alarms for this destination.
                                client.send(mc.createMessageMs(content), HttpResponse.class);
                            } else if(infos.get("rt_alarm_notification_division").equals("6")){
                                //do nothing
                            } else {
                                logger.logWrite("0056", "カメラＩＰ:" +cameraIp + "HTTP");
                                client.send(mc.createMessage(content), HttpResponse.class);
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                // Logs and ends only this destination's thread. The other threads continue.
                logger.logWrite("018A", t);
            }
        }
    }


    /**
     * For each alarm, finds camera-history rows with the same rt_alarm_history_id and mail_enable
     * "99". For each terminal whose seq equals that row's mail_image_sending, it starts
     * InsightAPITaskSender.exe with the terminal's host and port and the task, user, password and
     * token taken from the camera row.
     */
    private class SubThread2 extends Thread {

        private final List<Map<String, String>> notifyDatas; // アラーム履歴情報
        private List<Map<String, String>> terminalInfos;
        private List<Map<String, String>> cameraInfos;
        private BatchContext bctx;

        SubThread2(List<Map<String, String>> notifyDatas, List<Map<String, String>> terminalInfos, BatchContext bctx,
                List<Map<String, String>> cameraInfos) {
            this.notifyDatas = notifyDatas;
            this.terminalInfos = terminalInfos;
            this.cameraInfos = cameraInfos;
            this.bctx = bctx;
        }

        @Override
        public void run() {
            ThrowableLogger logger = this.bctx.getLogger();
            try {
                // Declared once and reassigned for every matching terminal. The task, user and
                // password fields are cleared each time, so values never carry over from an
                // earlier row.
                String ipAddress = "";
                String port = "";
                String[] command;
                String taskID = "";
                String viuser = "";
                String vipass = "";
                String token = "";
                String dest_mail_address = "";
                String[] taskUserPass;

                for (Map<String, String> row : notifyDatas) {
                    for (Map<String, String> row2 : cameraInfos) {
                        if (row.get("rt_alarm_history_id").equals(row2.get("rt_alarm_history_id"))) {
                            if (row2.get("mail_enable").equals("99")) {
                                for (Map<String, String> row3 : terminalInfos) {
                                    if (row3.get("seq").equals(row2.get("mail_image_sending"))) {
                                        try {
                                            ipAddress = row3.get("host");
                                            port = row3.get("port");
                                            taskID = "";
                                            viuser = "";
                                            vipass = "";
                                            // The token comes from the template path column, and
                                            // dest_mail_address is reused to hold the task
                                            // credentials.
                                            token = row2.get("alarm_mail_tmplate_path");
                                            dest_mail_address = row2.get("dest_mail_address");

                                            // 「タスクID,ユーザー,パスワード」の形式で格納されている
                                            taskUserPass = dest_mail_address.split(",");
                                            if (taskUserPass.length > 0) {
                                                taskID = taskUserPass[0];
                                            }
                                            if (taskUserPass.length > 1) {
                                                viuser = taskUserPass[1];
                                            }
                                            if (taskUserPass.length > 2) {
                                                vipass = taskUserPass[2];
                                            }
                                            // The user and password are kept out of this log line.
                                            logger.logWrite("0056", "VIサーバーTask実行 [seq]" + row3.get("seq") + ", [host]"
                                                    + row3.get("host") + ", [Task]" + taskID);

                                            command = new String[] { "InsightAPITaskSender.exe", ipAddress, port,
                                                    taskID, viuser, vipass, token };
                                            // Starts the process without waiting for it or reading
                                            // its output, so a failing sender goes unnoticed here.
                                            Runtime.getRuntime().exec(command);
                                        } catch (Exception e) {
                                            logger.logWrite("0091", e);
                                            // Leaves only the terminal loop for the current camera
                                            // row. Later camera rows and alarms are still
                                            // processed.
                                            break; // 送信先ループを抜け出す
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                // Any other failure, such as a missing column, ends this thread's remaining work.
                logger.logWrite("018A", t);
            }
        }
    }

    /**
     * For each alarm and each camera-history row with the same rt_alarm_history_id, every division
     * "6" terminal with vi_enhanced_alarm "1" gets an XML file from ViAlarmData, and
     * ViAlarmSender.exe is started with the terminal's connection settings and that file's path.
     * Unlike SubThread, terminals are not filtered by the camera's terminal list.
     */
    private class SubThread3 extends Thread {

        private final List<Map<String, String>> rtAlarmSubList;
        private List<Map<String, String>> terminalInfos;
        private List<Map<String, String>> camera_infos;
        private BatchContext bctx;

        SubThread3(List<Map<String, String>> rtAlarmSubList, List<Map<String, String>> terminalInfos,
                List<Map<String, String>> camera_infos, BatchContext bctx) {
            this.rtAlarmSubList = rtAlarmSubList;
            this.terminalInfos = terminalInfos;
            this.camera_infos = camera_infos;
            this.bctx = bctx;
        }

        @Override
        public void run() {
            ThrowableLogger logger = this.bctx.getLogger();
            try {
                for (Map<String, String> rtAlarmInfo : rtAlarmSubList) {
                    for (Map<String, String> camera_info : camera_infos) {
                        if (rtAlarmInfo.get("rt_alarm_history_id").equals(camera_info.get("rt_alarm_history_id"))) {
                            for (Map<String, String> terminalInfo : terminalInfos) {
                                if (terminalInfo.get("rt_alarm_notification_division").equals("6")) {
                                    String alarm_enable = terminalInfo.get("vi_enhanced_alarm");
                                    if (alarm_enable.equals("1")) {
                                        try {
                                            String vms_host = terminalInfo.get("host");
                                            String vms_port = terminalInfo.get("vi_enhanced_alarm_port");
                                            String vms_user = terminalInfo.get("vms_user");
                                            String vms_pw = terminalInfo.get("vms_pw");
                                            String vms_keyno = terminalInfo.get("vms_keyno");
                                            String vms_ssl = terminalInfo.get("vi_enhanced_alarm_ssl");

                                            logger.logWrite("0056", "<Enhanced Alarm> アラーム通知先:" + vms_host + "["
                                                    + vms_port + "]");
                                            // The password is written as asterisks, while user,
                                            // key number, port and SSL flag are logged as they
                                            // are.
                                            logger.logWrite("0056", "<Enhanced Alarm Thread> user/pw/keyno/alarme/port/ssl ["
                                                    + vms_user + "/" + "****" + "/" + vms_keyno + "/" + vms_port + "/"
                                                    + vms_ssl + "]");
                                            // Passes null for the message info, so this content
                                            // relies only on the terminal row, the alarm row and
                                            // the camera row set below.
                                            Ext01RTAlarmContent alarmContent= new Ext01RTAlarmContent(
                                                    rtAlarmInfo.get("guid"), rtAlarmInfo.get("send_time"), terminalInfo, null);
                                            alarmContent.setAlarmInfos(rtAlarmInfo);
                                            alarmContent.setParamInfos(camera_info);
                                            
                                            // Writes the alarm data out, and the returned path
                                            // becomes the sender's last argument.
                                            String xmlPath = ViAlarmData.createMessage(alarmContent, 1);
                                            String[] command = new String[] { "ViAlarmSender.exe", vms_host,
                                                    vms_port, vms_ssl, vms_user, vms_pw, vms_keyno, xmlPath };
                                            // Started without waiting. The XML file is left for
                                            // the external process to read.
                                            Runtime.getRuntime().exec(command);
                                        } catch (Exception e) {
                                            logger.logWrite("0091", e);
                                            // Leaves the terminal loop for this camera row only,
                                            // and later camera rows and alarms continue.
                                            break; // 送信先ループを抜け出す
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                // Ends this thread's remaining work after logging. The other threads are
                // unaffected.
                logger.logWrite("018A", t);
            }
        }
    }
}
