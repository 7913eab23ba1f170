/*
 * Fetches registered work rows with query SRH01000, bound to the retry-count property as a single
 * short parameter. The rows are stored in the command context under REGISTERED_WORK_DATA, and
 * their count is logged. A bad property or a failed query records error data and stops the batch
 * with a CanNotContinueException.
 */
package com.zennolor.psn.ffss.srh01.command;

import com.zennolor.psn.common.ffss.command.AbstractDBAccessibleCommand;
import com.zennolor.psn.common.ffss.core.CanContinueException;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.common.ffss.util.redis.SetErrorManager;
import com.zennolor.psn.ffss.db.DBAccessor;
import com.zennolor.psn.ffss.db.SQLParameter;
import com.zennolor.psn.ffss.logger.Logger;
import com.zennolor.psn.ffss.logger.ThrowableLogger;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * End Batch Dispatcherからの起動要求情報を取得する.
 *
 */
public class Srh0101Command extends AbstractDBAccessibleCommand {

	/**
	 * 実処理を行う.
	 */
	@Override
	public void execute() throws CanContinueException, CanNotContinueException {
		Long mID = ((Logger)getBatchContext().getLogger()).startPerformanceMeasurement();

		ThrowableLogger logger = getBatchContext().getLogger();

		SQLParameter sqlParam = getBatchContext().getSQLParameterPublisher().publish("SRH01000");

        try {
        	// parseShort rejects a missing property (null), non-numeric text and values outside
        	// -32768..32767; for example "3" binds 3, and "40000" ends with 007D.
        	sqlParam.setShort(Short.parseShort((String)getBatchContext().getBatchConfig().getProperties().get(Srh01Key.PROP_KEY_RETRY_COUNT)));
		} catch (NumberFormatException e) {
			// プロパティファイルのリトライ回数nの値が不正
			SetErrorManager.setErrorData(getBatchContext(), "007D", "31", "01");	// プロパティファイルのリトライ回数nの値が不正
			logger.logWrite("007D", e);
			throw new CanNotContinueException(e, logger.getErrorLogMessage("007D"));
		}
        sqlParam.addValueList();

        DBAccessor accessor = getDBAccessor();
        try {
			getCommandContext().set(Srh01Key.REGISTERED_WORK_DATA,  accessor.executeQuery(sqlParam));
			// The count is read back from the stored list, so an empty result logs "0".
			logger.logWrite("0080", Integer.toString(((List<Map<String, String>>)getCommandContext().get(Srh01Key.REGISTERED_WORK_DATA)).size()));
		} catch (SQLException e) {
			// 0075:クエリ実行に失敗しました。
			SetErrorManager.setErrorData(getBatchContext(), "0075", "31", "01");
			logger.logWrite("0075", e);
			throw new CanNotContinueException(e, logger.getErrorLogMessage("0075"));
		}

		((Logger)getBatchContext().getLogger()).endPerformanceMeasurement(mID, (Long)getCommandContext().get("currentMID"));
	}

}
