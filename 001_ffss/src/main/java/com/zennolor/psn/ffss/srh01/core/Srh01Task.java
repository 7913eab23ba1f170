/*
 * Task that makes the shared SRH01 data reachable from its command context; everything else is
 * inherited from the database-capable base task.
 */
package com.zennolor.psn.ffss.srh01.core;

import com.zennolor.psn.common.ffss.command.CommandContext;
import com.zennolor.psn.common.ffss.core.BatchContext;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.common.ffss.core.DBAccessibleTask;

/**
 * SRH01 業務ロジックタスク
 * 
 *
 */
public class Srh01Task extends DBAccessibleTask {

    /**
     * コンストラクタ
     * 
     * @param id タスク番号
     * @param ctx バッチコンテキスト
     * @throws CanNotContinueException 処理継続不可能な例外
     */
    public Srh01Task(Long id, BatchContext ctx) throws CanNotContinueException {
        super(id, ctx);

        CommandContext cctx = ctx.getCommandContext();
        // Stored under the same key SRH01_DATA; the task monitor puts one Srh01Data there before
        // constructing the task.
        cctx.set("SRH01_DATA", ctx.get("SRH01_DATA"));
    }
}
