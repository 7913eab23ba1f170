/*
 * Cancels every pending task registered under a request's X-Mddb-Session-Id and then answers OK.
 * It spins until the future list has been marked as set, looks up that session's tasks in the
 * process map, and calls cancel on each one still running.
 */
package com.zennolor.pss.lgn.adaptor.metastoragemanager.event;

import com.zennolor.psn.ffss.logger.Logger;
import com.zennolor.pss.common.lgn.adaptor.manager.event.FutureInfo;
import com.zennolor.pss.tcpip.DataTransmissionException;
import com.zennolor.pss.tcpip.http.HttpRequest;
import com.zennolor.pss.tcpip.http.HttpResponse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Future;

public class CancelEvent extends MetastorageManagerEvent {

    /* (non-Javadoc)
     * @see com.zennolor.pss.common.lgn.adaptor.manager.event.ManagerEvent#execute(com.zennolor.pss.tcpip.http.HttpRequest)
     */
    @Override
    public HttpResponse execute(HttpRequest<?> request) throws DataTransmissionException {

        /** wait until "process" is set */
        while (!this.wasSetFutureInfoList);

        long mID = ((Logger) logger).startPerformanceMeasurement();
        /* get X-Mddb-Session-Id */
        String xMddbSessionId = request.getHeader().getHeaderValue("X-Mddb-Session-Id");

        /* get FutureInfo interface */
        List<FutureInfo> futureInfoList = process.get(xMddbSessionId);

        /* cancel all process */
        // A copy is iterated: a cancelled search's dispatcher clears the session's list at once.
        Iterator<FutureInfo> ite = new ArrayList<FutureInfo>(futureInfoList).iterator();
        while(ite.hasNext()) {
            FutureInfo futureInfo = ite.next();
            Future<HttpResponse> future = futureInfo.getFuture();
            // Null futures and ones that have already finished are skipped; cancel(true) also
            // interrupts a task that is running.
            if(future != null && !future.isDone() && !futureInfo.equals(this.getClass().getName())) {
                future.cancel(true);
            }
        }

        // *** PERF-LOG ***
        ((Logger) logger).endPerformanceMeasurement(mID, mID, null);

        // The reply is OK however many tasks were cancelled, including none.
        return new NullBodyResponse(defaultCharset, XStatus.OK, xMddbSessionId);
    }
}
