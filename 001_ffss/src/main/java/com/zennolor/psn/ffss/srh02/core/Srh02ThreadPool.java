/*
 * Extends the default pool so its batch context carries notification settings and a directory
 * watcher. Destination rows and the user-agent, server-version and IP-address values are read from
 * the database. If any step throws, they fall back to the logger's
 * NotificationDestinationInformation. A WatchService registered for file creation in the
 * configured watch directory is kept in the context and in fields, so shutdown can cancel and
 * close it after the parent pool shuts down.
 */
package com.zennolor.psn.ffss.srh02.core;

import com.zennolor.psn.common.ffss.core.BatchContext;
import com.zennolor.psn.common.ffss.core.CanContinueException;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.common.ffss.core.DefaultThreadPool;
import com.zennolor.psn.ffss.db.DBAccessor;
import com.zennolor.psn.ffss.db.DBConnection;
import com.zennolor.psn.ffss.db.SQLParameter;
import com.zennolor.psn.ffss.db.SQLParameterPublisher;
import com.zennolor.psn.ffss.error.NotificationDestinationInformation;
import com.zennolor.psn.ffss.srh02.command.Srh02Key;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Srh02ThreadPool extends DefaultThreadPool {

	private WatchService watcher;
	private WatchKey watchKey;

	@Override
	protected BatchContext createBatchContext() throws CanContinueException, CanNotContinueException {
		BatchContext bctx = super.createBatchContext();
		DBConnection con = new DBConnection();
		List<Map<String, String>> results = new ArrayList<>();
		NotificationDestinationInformation info = logger.getNotificationDestinationInformation();
		String userAgent = null;
		String serverVer = null;
		String ipAddress = null;

		try {
			con.setConnection(bctx.getConnectionPoolManager());
			DBAccessor accessor = new DBAccessor(con);
			SQLParameterPublisher publisher = bctx.getSQLParameterPublisher();

			// SRH02001 binds no parameters; its rows become the notification destinations.
			SQLParameter sqlParam = publisher.publish("SRH02001");

			results = accessor.executeQuery(sqlParam);

			sqlParam.clear();
			sqlParam = publisher.publish("SRH02002");

			// The three values bind positionally for SRH02002; the same SQLParameter is cleared
			// and re-bound below for each of the three lookups.
			sqlParam.setInteger(1);
			sqlParam.setString("request");
			sqlParam.setString("user_agent");
			sqlParam.addValueList();

			//ユーザーエージェント用のクエリを実行
			List<Map<String, String>> paramInfos = new ArrayList<>();
			paramInfos = accessor.executeQuery(sqlParam);
			// Only the first row's "value" column is used; an empty result makes get(0) throw,
			// which sends control to the fallback block.
			userAgent = (String)paramInfos.get(0).get("value");

			//リクエスト用のクエリ検索条件を設定
			sqlParam.clear();
			sqlParam.setInteger(1);
			sqlParam.setString("request");
			sqlParam.setString("server_version");
			sqlParam.addValueList();

			//バージョン番号用のクエリを実行
			paramInfos = new ArrayList<>();
			paramInfos = accessor.executeQuery(sqlParam);
			serverVer = (String)paramInfos.get(0).get("value");

			//IPアドレス用のクエリ検索条件を設定
			sqlParam.clear();
			sqlParam.setInteger(1);
			sqlParam.setString("basic_Message");
			sqlParam.setString("ip_address");
			sqlParam.addValueList();

			//IPアドレス用のクエリを実行
			paramInfos = new ArrayList<>();
			paramInfos = accessor.executeQuery(sqlParam);
			ipAddress = (String)paramInfos.get(0).get("value");

		} catch (Throwable e) {
			logger.logWrite("006A", e);
			results = info.getDestinations();
			userAgent = info.getUserAgent();
			serverVer = info.getServerVersion();
			ipAddress = info.getIpAddress();
		} finally {
			if (con.getConnections() != null) {
				con.close();
			}
		}
		bctx.set("notification_destination_information", results);

		// The watch directory comes from the logger's settings, not the database, so it is used
		// whether or not the queries succeeded.
		Path targetDir = new File(info.getWatchDir()).toPath();
		try {
			watcher = FileSystems.getDefault().newWatchService();
			watchKey = targetDir.register(watcher, StandardWatchEventKinds.ENTRY_CREATE);
		} catch (IOException e) {
			throw new CanNotContinueException(e, "failed new WatchService.");
		}
		bctx.set("watchDir", targetDir);
		bctx.set(Srh02Key.WATCH_SERVICE, watcher);
		bctx.set(Srh02Key.WATCH_KEY, watchKey);
		bctx.set("storeDir", info.getStoreDir());
		bctx.set("errorNotificationFilePrefix", info.getErrorNotificationFilePrefix());
		bctx.set("userAgent", userAgent);
		bctx.set("ServerVersion", serverVer);
		bctx.set("ipAddress", ipAddress);

		// "fileList" starts as an empty, mutable list in the context.
		List<String> file = new ArrayList<>();
		bctx.set("fileList", file);

		return bctx;
	}

	@Override
	public synchronized void shutdown() throws CanNotContinueException {
		super.shutdown();
		// The null checks cover a shutdown called before createBatchContext set the watcher.
		if (watchKey != null) {
			watchKey.cancel();
		}
		if (watcher != null) {
			try {
				watcher.close();
			} catch (IOException e) {
				throw new CanNotContinueException(e, "WatchService faild to close.");
			}
		}
	}
}
