/*
 * Schedules a repeating timer job that runs the query published as EXT01032 on its own pooled
 * connection and commits it. The first run starts with no delay, and later runs repeat at the
 * batch config's execution interval in milliseconds. Each failure is logged and handled inside
 * run, so no exception leaves it.
 */
package com.zennolor.psn.ffss.ext01.core;

import com.zennolor.psn.common.ffss.core.CanContinueException;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.common.ffss.core.monitor.DefaultExceptionMonitor;
import com.zennolor.psn.ffss.db.DBAccessor;
import com.zennolor.psn.ffss.db.DBConnection;
import com.zennolor.psn.ffss.db.SQLParameter;
import com.zennolor.psn.ffss.db.SQLParameterPublisher;

import java.util.Calendar;
import java.util.TimerTask;

/**
 * Ext01年齢・性別統計の監視クラス
 *
 */
public class Ext01AgeAndSexStatisticalMonitor extends DefaultExceptionMonitor {
	private static final int DIVISOR = 1000;
	
	public void startsMonitoring() throws CanContinueException, CanNotContinueException {
		
		
		// 開始時間を算出
		Calendar cal = Calendar.getInstance();
		long delay = cal.get(Calendar.SECOND) * DIVISOR;
		delay += cal.get(Calendar.MILLISECOND);
		delay = 0;
		
		
		/**
		 * Ext01年齢・性別統計のタイマー処理
		 *
		 */
		class Ext01AgeAndSexStatisticalTimerTask extends TimerTask {
			public void run() {
				
				// 開始ログ出力
				monitorLogWrite("02C2");
				logger.logWrite("0001");
				
				DBConnection con = new DBConnection();
				try {
					con.setConnection(bctx.getConnectionPoolManager());
					DBAccessor accessor = new DBAccessor(con);
					SQLParameterPublisher publisher = bctx.getSQLParameterPublisher();
					
					SQLParameter sqlParam = null;
					sqlParam = publisher.publish("EXT01032");
					accessor.executeQuery(sqlParam);
					con.commit();

				} catch (Throwable e) {
					logger.logWrite("006A", e);
					try {
						// The wrapped CanNotContinueException is caught at once, so 006A is logged
						// twice and run simply returns.
						throw new CanNotContinueException(e, logger.getErrorLogMessage("006A"));
					} catch (CanNotContinueException e1) {
						logger.logWrite("006A", e);
						return;
					}
				} finally {
					// Runs on both success and failure, so each cycle closes the connection and
					// writes the end log 0002.
					con.close();
					logger.logWrite("0002");
				}
			}
		}
		
		schedule(new Ext01AgeAndSexStatisticalTimerTask() , delay, pool.getBatchConfig().getExecutionIntervalMills());
	}
	
}
