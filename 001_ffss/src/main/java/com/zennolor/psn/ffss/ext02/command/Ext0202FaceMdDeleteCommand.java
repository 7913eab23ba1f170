/*
 * Deletes metadata-database entries listed in the command context, making one
 * MetaDataManager.deleteXML call per row. A single connection parameter and a single parameter map
 * are refilled for each row. Each row is read as a string map with mddb_path, object_id,
 * create_datetime, config_file_path and mddb_instance_id, and is logged before its delete. The
 * whole run and each row are timed through the logger, which must be a Logger for the casts to
 * succeed.
 */
package com.zennolor.psn.ffss.ext02.command;

import com.zennolor.psn.common.ffss.command.AbstractDBAccessibleCommand;
import com.zennolor.psn.common.ffss.core.CanContinueException;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.ffss.logger.Logger;
import com.zennolor.psn.ffss.logger.ThrowableLogger;
import com.zennolor.pss.common.lgn.adaptor.manager.MSStructurelFileException;
import com.zennolor.pss.common.lgn.adaptor.manager.MetaDataManager;
import com.zennolor.pss.common.lgn.adaptor.manager.metadbhandler.MetaDBConnectionParameter;
import com.zennolor.pss.common.lgn.adaptor.manager.metadbhandler.MetaDBHandlerException;
import com.zennolor.pss.common.lgn.adaptor.manager.metadbhandler.mddb.MDDBParameterKey;
import com.zennolor.pss.common.lgn.mddb.def.DeleteType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Ext0202FaceMdDeleteCommand extends AbstractDBAccessibleCommand {

    @SuppressWarnings("unchecked")
    @Override
    public void execute() throws CanContinueException, CanNotContinueException {

        // Stays null if getInstance throws; this is checked only once there are rows to delete, so
        // an empty list still finishes.
        MetaDataManager manager = null;
        ThrowableLogger logger = getBatchContext().getLogger();

        try {
            // If the manager cannot be obtained the error is logged; with entries to delete the
            // command cannot continue.
            manager = MetaDataManager.getInstance();
        } catch (MSStructurelFileException e) {
            logger.logWrite("0073", e);
        }

        try {

            // The cast is unchecked, so a value of another shape fails either here or when its
            // rows are read.
            List<Map<String, String>> mddbDelInfos =
                    (List<Map<String, String>>) this.getCommandContext().get(Ext02Key.COMMAND_CONTEXT_KEY_MDDB_DELETE_LIST);

            // Reused for every row; each put replaces the previous row's value under the same key.
            Map<Object, Object> mddbParam = new HashMap<>();

            // Times the whole run; the measurement is ended after the loop, including when the
            // list is null or empty.
            Long mID = ((Logger) logger).startPerformanceMeasurement();

            if (mddbDelInfos != null && !mddbDelInfos.isEmpty()) {

                if (manager == null) {
                    throw new CanNotContinueException(logger.getErrorLogMessage("0073"));
                }

                // Created once with type mddb; its path, instance id and config file fields are
                // overwritten for each row before deleteXML.
                MetaDBConnectionParameter connectionParameter = new MetaDBConnectionParameter();
                connectionParameter.setMetaType("mddb");

                for (Map<String, String> row : mddbDelInfos) {

                    String mddbPath = row.get("mddb_path");

                    mddbParam.put(MDDBParameterKey.INDEX_NAME, mddbPath);
                    // Each call passes an object id array holding one empty string, the row's
                    // object_id as the last object id, its create_datetime, and delete type TYPE2.
                    mddbParam.put(MDDBParameterKey.OBJECT_ID_ARRAY, new String[] {""});
                    mddbParam.put(MDDBParameterKey.LAST_OBJECT_ID, row.get("object_id"));
                    mddbParam.put(MDDBParameterKey.DATE_TIME, row.get("create_datetime"));
                    mddbParam.put(MDDBParameterKey.DEL_TYPE, DeleteType.TYPE2);

                    String configFile = row.get("config_file_path");

                    String mddbInstanceId = row.get("mddb_instance_id");

                    // Logs four fields of the row under 0092 before the delete is attempted, so a
                    // failing row's values are already in the log.
                    logger.logWrite("0092", new StringBuilder("mddb_path:").append(mddbPath).toString());
                    logger.logWrite("0092", new StringBuilder("object_id:").append(row.get("object_id")).toString());
                    logger.logWrite("0092", new StringBuilder("config_file_path:").append(configFile).toString());
                    logger.logWrite("0092", new StringBuilder("mddb_instance_id:").append(mddbInstanceId).toString());

                    Long mID1 = ((Logger) logger).startPerformanceMeasurement();

                    connectionParameter.setMddbPath(mddbPath);
                    connectionParameter.setMddbInstanceId(mddbInstanceId);
                    connectionParameter.setConfigFilePath(configFile);

                    // A MetaDBHandlerException here skips the end of this row's measurement, the
                    // end of the overall one and the clear below.
                    manager.deleteXML(connectionParameter, mddbParam);

                    ((Logger) logger).endPerformanceMeasurement(mID1, mID1, "a_mddb_data");

                }

            }

            ((Logger) logger).endPerformanceMeasurement(mID, mID, "all_mddb_data");
            mddbParam.clear();

        } catch (MetaDBHandlerException e) {

            // A failure on one row is logged and ends the loop, so later rows are not deleted in
            // this run; the task fails and its mddb_info update is rolled back.
            logger.logWrite("0074", e);
            // Rethrown as a CanContinueException that carries the cause and the 0074 message.
            throw new CanContinueException(e, logger.getErrorLogMessage("0074"));

        }

    }

}
