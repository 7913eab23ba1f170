/*
 * Updates the database for one detection on a separate thread, so execute returns at once without
 * waiting. The thread logs the given cause, binds the detect ID and camera ID as Long values and
 * dateGe as a string to SRH01002, and commits. Any Throwable is logged and rolled back, and
 * nothing reaches the caller.
 */
package com.zennolor.psn.ffss.srh01.command;

import com.zennolor.psn.common.ffss.command.AbstractDBAccessibleCommand;
import com.zennolor.psn.common.ffss.core.CanContinueException;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.ffss.db.DBAccessor;
import com.zennolor.psn.ffss.db.DBConnection;
import com.zennolor.psn.ffss.db.SQLParameter;
import com.zennolor.psn.ffss.logger.ThrowableLogger;

import java.sql.SQLException;

/**
 * 別スレッドでDBを更新するサブコマンドクラス.
 *
 */
public class Srh010201SubCommand extends AbstractDBAccessibleCommand {

    /** Throwable. */
    private final Throwable cause;
    /** 検知ID. */
    private final String detectID;
    /** カメラID. */
    private final String cameraID;
    /**  RestoreStartTime. */
    private final String dateGe;

	/**
	 * コンストラクタ.
	 * @param cause 例外
	 * @param detectID 検知ID
	 * @param cameraID カメラID
	 * @param dateGe RestoreStartTime
	 */
	Srh010201SubCommand(final Throwable cause, final String detectID, final String cameraID, final String dateGe) {
		this.cause = cause;
		this.detectID = detectID;
		this.cameraID = cameraID;
		this.dateGe = dateGe;
	}

    /**
     * 実処理を行う.<br>
     * DBを更新する。
     */
	@Override
	public void execute() throws CanContinueException, CanNotContinueException {
		Thread updateThread = new Thread(new Runnable() {

			@Override
			public void run() {
				ThrowableLogger logger = getBatchContext().getLogger();
				logger.logWrite("0056", cause);

				// DBコネクション
				DBConnection con = new DBConnection();
				try {
					// The thread takes its own pooled connection, separate from getDBAccessor, and
					// closes it itself in finally.
					con.setConnection(getBatchContext().getConnectionPoolManager());
					DBAccessor accessor = new DBAccessor(con);
					SQLParameter sqlParam = getBatchContext().getSQLParameterPublisher().publish("SRH01002");
					// new Long throws NumberFormatException for null or non-numeric IDs; the
					// Throwable catch then logs 0058 and rolls back.
					sqlParam.setLong(new Long(detectID));
					sqlParam.setLong(new Long(cameraID));
					sqlParam.setString(dateGe);
					sqlParam.addValueList();

					accessor.executeUpdate(sqlParam);
					con.commit();
				} catch (final Throwable t) {
					logger.logWrite("0058", t);
					try {
						con.rollback();
					} catch (SQLException e) {
						// 0058=DB処理中に、予期しないエラーが発生しました。異常時の復帰処理を試みましたが、エラーが発生しました。
						logger.logWrite("0058", e);
					}
				} finally {
					// 自分でCloseする
					con.close();
				}
			}
		});
		// シンプルに生成
		updateThread.start();
	}
}
