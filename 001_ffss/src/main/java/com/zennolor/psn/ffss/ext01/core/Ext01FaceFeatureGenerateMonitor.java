/*
 * Runs a periodic monitor that reads received-data keys from a Redis list, loads each key's hash,
 * keeps the entries for configured cameras, and packs them into face-feature tasks submitted to
 * the inherited pool. On each timer tick, startsMonitoring starts a thread that runs three steps
 * in order: it collects finished futures with checkFaceFeatureTaskEnd, drops them and lowers the
 * running count in deleteFaceFeatureTaskEnd, then builds and submits new tasks from
 * getFaceFeatureTaskList. Two sets of static state exist: taskFutures and taskCnt when
 * getTaskClass names the default generate task, and mtaskFutures and mtaskCnt for any other task
 * class a subclass returns. The counters are static, so every monitor instance in the JVM shares
 * them. loadParameter runs before scheduling because it fills the context value that setParameter
 * copies into each child context.
 */
package com.zennolor.psn.ffss.ext01.core;

import com.zennolor.psn.common.ffss.core.BatchContext;
import com.zennolor.psn.common.ffss.core.BatchException;
import com.zennolor.psn.common.ffss.core.CanContinueException;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.common.ffss.core.DefaultTask;
import com.zennolor.psn.common.ffss.core.monitor.DefaultExceptionMonitor;
import com.zennolor.psn.common.ffss.util.redis.RedisManager;
import com.zennolor.psn.common.ffss.util.redis.SetErrorManager;
import com.zennolor.psn.ffss.logger.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * <p>並列処理の個数を制御するためのモニタ処理を行うClassです。</p>
 *
 */
public class Ext01FaceFeatureGenerateMonitor extends DefaultExceptionMonitor {

    /** 並列実行クラス(DefaultTaskのサブクラス)のクラス名 */
    protected String generateTaskClassName = "com.zennolor.psn.ffss.ext01.core.Ext01FaceFeatureGenerateTask";

    /**
     * Multiplier from seconds to milliseconds.
     */
    private static final int DIVISOR = 1000;
    /**
     * Counts generate tasks created and not yet removed after completion. It is raised by the
     * tick's task count in getFaceFeatureTaskList before tasks are built, and lowered once per
     * removed future, always under the class monitor. It is compared with the batch-wide limit to
     * decide whether a tick may create more tasks.
     */
    private static int taskCnt = 0;
    /**
     * Counts consecutive ticks on which the generate branch found taskCnt at or above the batch
     * limit. It resets to 0 on the first tick with room and is multiplied by the interval to
     * report a wait time.
     */
    private static int contiWaitCnt = 0;
    /**
     * Fair lock taken only through tryLock, so a tick that finds it held skips fetching rather
     * than waiting.
     */
    private static final ReentrantLock lock = new ReentrantLock(true);
    /**
     * Signalled just before each unlock in getFaceFeatureTaskList.
     */
    private static final Condition condition = lock.newCondition();
    /**
     * Same role as taskCnt, for a task class whose name differs from generateTaskClassName.
     */
    private static int mtaskCnt = 0;

    /**
     * Holds the futures of submitted generate tasks, keyed by the task instance. It is a
     * concurrent map because the submitting tick and a later tick's check can touch it at the same
     * time. Entries leave only through deleteFaceFeatureTaskEnd.
     */
    private static Map<Callable<BatchException>, Future<BatchException>> taskFutures =
                                              new ConcurrentHashMap<Callable<BatchException>, Future<BatchException>>();
    /**
     * Futures for tasks of any other task class, paired with mtaskCnt.
     */
    private static Map<Callable<BatchException>, Future<BatchException>> mtaskFutures =
                                              new ConcurrentHashMap<Callable<BatchException>, Future<BatchException>>();

    /**
     * 間引き計算するY座標オフセット値をクラス変数に設定(パラメータ取得時エラーの場合はキャッシュにデフォルト値保持)
     *
     */
    protected void loadParameter() throws CanNotContinueException {
        // Any exception from the parameter lookup falls to the outer catch, which stores the
        // default "10".
        try {
            String ext01_mabiki_y_coordinate = Ext01ParameterInfo.getParameterInfo(bctx, (short) 1, "ext01_mabiki",
                    "ext01_y_coordinate");
            // 0(%)～100(%)のみ許し、それ以外はデフォルト値
            try {
                // Only an integer from 0 to 100 is accepted: "50" is kept, while "150" or "abc"
                // becomes "10". The value is stored as a String, not an int.
                int percent = Integer.parseInt(ext01_mabiki_y_coordinate);
                if (percent < 0 || percent > 100)
                    ext01_mabiki_y_coordinate = "10";
            } catch (NumberFormatException e) {
                ext01_mabiki_y_coordinate = "10";
            }
            // ｸﾞﾛｰﾊﾞﾙ変数に設定
            bctx.set("key_mabiki_y_coordinate", ext01_mabiki_y_coordinate);
        } catch (Exception e) {
            // ｸﾞﾛｰﾊﾞﾙ変数にデフォルト値を設定
            bctx.set("key_mabiki_y_coordinate", "10");
        }

        try {
            // A missing property makes parseInt receive null, which throws NumberFormatException,
            // so absent and non-numeric settings both fall to the default. Unlike the Y offset,
            // these four values are stored as Integer.
            int maskFaceAdjustAddedValue = Integer.parseInt((String) bctx.getBatchConfig().getProperties().get("maskFaceAdjustAddedValue"));
            // ｸﾞﾛｰﾊﾞﾙ変数に設定
            bctx.set("maskFaceAdjustAddedValue", maskFaceAdjustAddedValue);
        } catch (Exception e) {
            // Default added value for the mask adjustment.
            bctx.set("maskFaceAdjustAddedValue", 40);
        }
        try {
            // Same parse-or-default pattern, with a default of 2000.
            int maskFaceAdjustBaseValue = Integer.parseInt((String) bctx.getBatchConfig().getProperties().get("maskFaceAdjustBaseValue"));
            // ｸﾞﾛｰﾊﾞﾙ変数に設定
            bctx.set("maskFaceAdjustBaseValue", maskFaceAdjustBaseValue);
        } catch (Exception e) {
            bctx.set("maskFaceAdjustBaseValue", 2000);
        }
        try {
            // The lwq pair mirrors the mask pair and uses the same defaults, 40 and 2000.
            int lwqFaceAdjustAddedValue = Integer.parseInt((String) bctx.getBatchConfig().getProperties().get("lwqFaceAdjustAddedValue"));
            // ｸﾞﾛｰﾊﾞﾙ変数に設定
            bctx.set("lwqFaceAdjustAddedValue", lwqFaceAdjustAddedValue);
        } catch (Exception e) {
            bctx.set("lwqFaceAdjustAddedValue", 40);
        }
        try {
            int lwqFaceAdjustBaseValue = Integer.parseInt((String) bctx.getBatchConfig().getProperties().get("lwqFaceAdjustBaseValue"));
            // ｸﾞﾛｰﾊﾞﾙ変数に設定
            bctx.set("lwqFaceAdjustBaseValue", lwqFaceAdjustBaseValue);
        } catch (Exception e) {
            bctx.set("lwqFaceAdjustBaseValue", 2000);
        }
    }

    /**
     * クラス変数に設定を行う
     *
     * @param newBctx
     *            並列処理で使用するBatchContext
     */
    protected void setParameter(BatchContext newBctx) {
        // 間引きY座標オフセット値を子スレッド用のBatchContextに引き継ぐ
        newBctx.set("key_mabiki_y_coordinate", bctx.get("key_mabiki_y_coordinate"));
    }

	/**
     * モニタリングスレッド処理を開始する
     *
     * @throws CanContinueException 再実行可能な例外
     * @throws CanNotContinueException 再実行不可能な例外
     */
    public void startsMonitoring() throws CanContinueException, CanNotContinueException {
        // Loaded first so the context holds the Y offset before any tick calls setParameter on a
        // child context.
        loadParameter();
        Calendar cal = Calendar.getInstance();
        long delay = cal.get(Calendar.SECOND) * DIVISOR;
        delay += cal.get(Calendar.MILLISECOND);
        // Tick interval in milliseconds, read from the batch properties under an overridable key.
        // A missing or non-numeric value throws NumberFormatException out of this method before
        // anything is scheduled. The interval is also passed to the fetch step to compute the
        // reported wait time.
        final long interval = new Long((String) this.bctx.getBatchConfig().getProperties()
                .get(getContextKeyExecutionIntervalMills()));
        delay = 0;
        // The task goes to the inherited schedule with this delay and interval. Each run starts a
        // fresh thread, so a slow tick can overlap the next one; this is why the fetch step guards
        // itself with tryLock and the futures live in concurrent maps.
        schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    // While the pool is paused a tick does nothing: no check, no removal and no
                    // new tasks.
                    if (!pool.isPaused()) {
                        // スレッドを起動してタスクの管理を行う
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Logs the monitoring message code, which subclasses can override.
                                monitorLogWrite(getMonitoringMessageCode());
                                try{
                                    // 完了タスクの有無チェック
                                    String className = getTaskClass().getName();
                                    // Finished tasks are removed before new ones are built, so
                                    // their slots are freed from the count that the fetch step
                                    // compares with the batch limit.
                                    List<Callable<BatchException>> delTasks = checkFaceFeatureTaskEnd(className);
                                    // 完了タスクの削除を行う
                                    deleteFaceFeatureTaskEnd(className,delTasks);
                                    // 未実行タスクの作成を行う
                                    long mID = ((Logger) bctx.getLogger()).startPerformanceMeasurement();
                                    // The measurement ID is stored in every child context as
                                    // batchMID, and the measurement ends once submission is done.
                                    List<Callable<BatchException>> tasks =
                                            getFaceFeatureTaskList(mID,className,interval);
                                    if (className.equals(generateTaskClassName)) {
                                        for (Callable<BatchException> task : tasks) {
                                            // A task whose submit returns null is logged under
                                            // 0055 and is not put in the map.
                                            Future<BatchException> future = pool.submit(task);
                                            if (future != null){
                                                taskFutures.put(task, future);
                                            } else {
                                                logger.logWrite("0055","pool.submit() future is null");
                                            }
                                        }
                                    } else {
                                        // Same submission loop, recording futures in mtaskFutures
                                        // for other task classes.
                                        for (Callable<BatchException> task : tasks) {
                                            Future<BatchException> future = pool.submit(task);
                                            if (future != null){
                                                mtaskFutures.put(task, future);
                                            } else {
                                                logger.logWrite("0055","pool.submit() future is null");
                                            }
                                        }
                                    }
                                    ((Logger)logger).endPerformanceMeasurement(mID, mID);
                                } catch (Throwable e) {
                                    // Any failure inside the tick thread is logged, then the pool
                                    // is shut down and the JVM exits with status 10. If shutdown
                                    // itself throws, the exit still happens with the same status.
                                    logger.logWrite("0058", e);
                                    /**
                                     * スレッドからはCanNotContinueExceptionの例外をスローしない。
                                     */
                                    // プールのシャットダウンを行いexitする
                                    try {
                                        pool.shutdown();
                                        System.exit(10);
                                    } catch (Throwable e2){
                                        System.exit(10);
                                    }
                                }
                            }
                        }).start();
                    }
                } catch (Throwable e) {
                    // The same exit path covers failures in the timer task itself, such as the
                    // isPaused check or starting the thread.
                    logger.logWrite("0058", e);
                    /**
                     * スレッドからはCanNotContinueExceptionの例外をスローしない。
                     */
                    // プールのシャットダウンを行いexitする
                    try {
                        pool.shutdown();
                        System.exit(10);
                    } catch (Throwable e2){
                        System.exit(10);
                    }
                }
            }
        }, delay, interval);
    }

    /**
     * 完了タスクの有無チェックを行い、スレッドプールにタスクが残っている場合は完了しているものを見つける処理を行う
     *
     * @param className クラス名
     * @return List<Callable<BatchException>>
     * @throws CanNotContinueException 再実行不可能な例外
     */
    protected List<Callable<BatchException>> checkFaceFeatureTaskEnd(String className)  throws CanNotContinueException {
        // Collects done tasks without removing them; removal is left to deleteFaceFeatureTaskEnd
        // so the count is lowered in one place.
        List<Callable<BatchException>> endTasks = new ArrayList<Callable<BatchException>>();
        if (className.equals(generateTaskClassName)) {
            // Iteration over a ConcurrentHashMap key set is weakly consistent, so a task added by
            // an overlapping tick may or may not be seen now. Any task not seen is picked up on a
            // later tick.
            for (Callable<BatchException> task : taskFutures.keySet()) {
                Future<BatchException> future = taskFutures.get(task);
                if (future != null) {
                    try {
                        if (future.isDone()){ //処理が完了
                            // get is called only after isDone, so it returns at once. The returned
                            // BatchException is the task's own result; a null result just marks
                            // the task finished without logging.
                            Throwable e = future.get(6000, TimeUnit.MILLISECONDS);
                            if (e != null){
                                // A returned CanNotContinueException shuts the pool down with that
                                // exception and exits with status 10. Any other returned exception
                                // is only logged, and the task still counts as finished.
                                if (e instanceof CanNotContinueException) {
                                    logger.logWrite("0058", e);
                                    // スレッドプールシャットダウンを行う
                                    pool.shutdown((CanNotContinueException) e);
                                    System.exit(10);
                                } else {
                                    logger.logWrite("0058", e);
                                }
                            }
                            // Tasks still running stay in the map for the next tick.
                            endTasks.add(task);
                        }
                    } catch (Exception e){
                        // 結果取得に失敗したタスクは次回再チェックする
                    }
                } else {
                    // A null future in the map is logged under 0055, and its entry stays.
                    logger.logWrite("0055", "getFuture() future is null");
                }
            }
        } else {
            // Same handling for other task classes, using mtaskFutures.
            for (Callable<BatchException> mtask : mtaskFutures.keySet()) {
                Future<BatchException> mfuture = mtaskFutures.get(mtask);
                if (mfuture != null) {
                    try {
                        if (mfuture.isDone()){ //処理が完了
                            Throwable e = mfuture.get(6000, TimeUnit.MILLISECONDS);
                            if (e != null){
                                if (e instanceof CanNotContinueException) {
                                    logger.logWrite("0058", e);
                                    // スレッドプールシャットダウンを行う
                                    pool.shutdown((CanNotContinueException) e);
                                    System.exit(10);
                                } else {
                                    logger.logWrite("0058", e);
                                }
                            }
                            endTasks.add(mtask);
                        }
                    } catch (Exception e){
                        // 結果取得に失敗したタスクは次回再チェックする
                    }
                } else {
                    logger.logWrite("0055", "getFuture() future is null");
                }
            }
        }
        // The list is empty when nothing has finished, and the delete step then changes nothing.
        return endTasks;
    }

    /**
     * 完了タスクの削除
     *
     * @param className クラス名
     * @param tasks タスクリスト
     * @throws CanNotContinueException 再実行不可能な例外
     */
    protected void deleteFaceFeatureTaskEnd(String className, List<Callable<BatchException>> tasks)
                                            throws CanNotContinueException {
        // A counter drops only when remove actually found the entry, so a task listed twice, or
        // already removed, lowers the count at most once.
        if (className.equals(generateTaskClassName)) {
            for (Callable<BatchException> task : tasks) {
                if (taskFutures.remove(task) != null) {
                    // Uses the same class monitor that guards reading and raising the counters in
                    // getFaceFeatureTaskList.
                    synchronized (Ext01FaceFeatureGenerateMonitor.class) {
                        taskCnt--;
                    }
                }
            }
            return;
        } else {
            // Mirror of the loop above, for mtaskFutures and mtaskCnt.
            for (Callable<BatchException> mtask : tasks) {
                if (mtaskFutures.remove(mtask) != null) {
                    synchronized (Ext01FaceFeatureGenerateMonitor.class) {
                        mtaskCnt--;
                    }
                }
            }
        }
    }

    /**
     * 未実行タスクを作成する
     *
     * @param mID 計測ID
     * @param className クラス名
     * @param interval 処理間隔
     * @return List<Callable<BatchException>>
     * @throws CanNotContinueException 再実行不可能な例外
     */
    protected List<Callable<BatchException>> getFaceFeatureTaskList(long mID, String className, long interval)
                                            throws CanNotContinueException {
        // A synchronized list, returned empty on every early exit; an empty result means the tick
        // submits nothing.
        List<Callable<BatchException>> tasks = Collections.synchronizedList(new ArrayList<Callable<BatchException>>());
        // メインのタスククラスとそれ以外で処理を分ける
        if (className.equals(generateTaskClassName)) {
            // モニタ情報設定用
            String hKey = "ext01_face_feature_generate";
            // These fields are written to the Redis hash ext01_face_feature_generate on each
            // generate tick that gets past the camera check.
            HashMap<String, String> monitors = new HashMap<String, String>();
            String dd = Long.toString(System.currentTimeMillis());
            // montime holds the tick start in epoch milliseconds. rcvdata starts at -1 and is
            // replaced by -2, -3 or the fetched key count, depending on the path the tick takes.
            monitors.put("montime", dd);
            monitors.put("rcvdata", "-1");

            List<String> cameraIdList = (List<String>)this.bctx.get("CAMERA_ID");
            // With no configured camera IDs, nothing is fetched and rcvdata -2 is written.
            if (cameraIdList == null || cameraIdList.size() == 0){
                monitors.put("rcvdata", "-2");
                RedisDataSet(hKey, monitors);

                return tasks;
            } else {
                /**
                 * 未実行タスクから実施するタスクのタスク数をロックで同期を取っている間に取得して
                 * タスクを作成し、後続処理に流す処理を行う
                 */
                double dNum = Double.parseDouble((String) this.bctx.get(getContextKeyTheNumberOfPerTask()));
                // dNum and iNum come from the same setting, the number of entries per task. dNum
                // feeds the division that gives the task count; iNum sets the fetch size and how
                // many entries each task takes. A non-integer value makes parseInt throw before
                // the lock is tried.
                int iNum = Integer.parseInt((String) this.bctx.get(getContextKeyTheNumberOfPerTask()));
                // 一回当たりのタスク作成上限数とバッチ全体のタスク上限数を取得
                int iThreadLimit = Integer.parseInt((String) this.bctx.get(
                        getContextKeyTasksUpperLimitOfPerExec()));
                // iThreadLimit caps the tasks created per tick, while iLimitOfPerBatch caps the
                // tasks alive across all ticks.
                int iLimitOfPerBatch =
                        Integer.parseInt((String) this.bctx.get(getContextKeyTasksUpperLimit()));
                // Non-blocking: if another tick holds the lock, this one writes rcvdata -3 and
                // returns no tasks.
                boolean isLocked = lock.tryLock();
                List<Integer> cameraIDs;
                cameraIDs = new ArrayList<>();
                for (String id : cameraIdList) {
                    // IDs are converted to Integer so they can be compared with the camera_id read
                    // from each Redis hash.
                    cameraIDs.add(new Integer(id));
                }
                int cntTsk = 0;
                List<Map<String, String>> tmpInfos = new ArrayList<Map<String, String>>();
                try {
                    if (!isLocked) {
                        monitors.put("rcvdata", "-3");
                        RedisDataSet(hKey, monitors);
                        return tasks;
                    }
                    // taskCnt is read and updated under the class monitor; the lock only keeps two
                    // ticks from fetching at once.
                    int localTskcnt;
                    synchronized (Ext01FaceFeatureGenerateMonitor.class) {
                        localTskcnt = taskCnt;
                    }
                    // The live count is written into the monitor hash before the limit check, so
                    // full ticks still report it.
                    monitors.put("tasknum", Integer.toString(localTskcnt));

                    // タスク上限数に達している場合は、タスクを作成しない
                    if (iLimitOfPerBatch <= localTskcnt) {
                        // 連続待ち回数から待ち時間を算出してモニタ情報に設定する
                        ++contiWaitCnt;
                        // The reported wait grows with consecutive full ticks; with a 1000 ms
                        // interval, the third full tick in a row reports 3000.
                        long watiTime = interval * contiWaitCnt;
                        monitors.put("waittime", Long.toString(watiTime));
                        RedisDataSet(hKey, monitors);

                        return tasks;
                    } else {
                        // The first tick with room clears the streak and reports a wait of 0.
                        contiWaitCnt = 0;
                        monitors.put("waittime", "0");
                    }
                    // The per-tick cap shrinks to the room left under the batch cap: a batch limit
                    // of 10, 8 live tasks and a per-tick cap of 5 give 2.
                    if (iLimitOfPerBatch - localTskcnt < iThreadLimit) {
                        iThreadLimit = iLimitOfPerBatch - localTskcnt;
                    }
                    // Number of keys to fetch is the tasks allowed this tick times the entries per
                    // task, for example 2 × 3 = 6.
                    int limit = iThreadLimit * iNum;
                    // ｷｬｯｼｭDBへの接続名取得
                    int casheDbIndex = Integer.parseInt((String) this.bctx.get("cacheDbIndexCameraReceiveData"));
                    Map<String, String> rcvdat = null;
                    // The connection is closed when the block ends. Any exception inside it is
                    // logged under 024D, and the tick continues with the entries already
                    // collected, so a Redis failure yields fewer or no tasks rather than an exit.
                    try (RedisManager redis = new RedisManager()) {
                        int minuslimit = 0;
                        // 評価用特徴量追加
                        String cacheTestrcvKey = getCacheDbKeyTestrcv();
                        List<String> rTestResult = null;
                        // Returning null from getCacheDbKeyTestrcv skips the test fetch. When the
                        // test fetch, asked for 1, returns a key, the main fetch asks for limit
                        // minus one, for example 5 instead of 6, with the test key appended after.
                        if (cacheTestrcvKey != null) {
                            //Redis
                            rTestResult = redis.lrangeWithTrime(
                                casheDbIndex, cacheTestrcvKey, (long) 1);

                            if (rTestResult != null && rTestResult.size() > 0) {
                                logger.logWrite("0056", "★★★テスト用顔画像あり");
                                minuslimit = 1;
                            }
                        }

                        //Redis
                        List<String> rResult = redis.lrangeWithTrime(casheDbIndex, getCacheDbKeyTmprcv(), (long) (limit - minuslimit));
                        // A null main result is replaced by an empty list so the test keys are
                        // still processed.
                        if (rTestResult != null) {
                            // テスト用データを追加
                            if (rResult == null) {
                                rResult = new ArrayList<>();
                            }
                            rResult.addAll(rTestResult);
                        }
                        if (rResult != null) {
                            // rcvdata becomes the number of keys fetched, test keys included; it
                            // stays -1 when both fetches returned null.
                            monitors.put("rcvdata", Integer.toString(rResult.size()));
                        }
                        // Written even when nothing was fetched.
                        RedisDataSet(hKey, monitors);

                        if (rResult != null) {
                            for (int i = 0; i < rResult.size(); i++){
                                // Each list element names the hash rcvdat:<element>, which holds
                                // the received record's fields.
                                String hashKey = new StringBuilder("rcvdat:").append(rResult.get(i)).toString();
                                rcvdat = redis.hgetData(casheDbIndex, hashKey);
                                // A missing or empty hash is skipped without creating an entry.
                                if (rcvdat != null && rcvdat.size() != 0){
                                    // キャッシュに存在するCameraIDだけ対象とする
                                    if (cameraIDs.contains(Integer.valueOf(rcvdat.get("camera_id")))) {
                                        tmpInfos.add(getTmpInfoFromCashe(rcvdat, hashKey));
                                    }
                                    // isRcvdatDelete returns false here, so hashes are kept unless
                                    // a subclass overrides it.
                                    if (isRcvdatDelete()){
                                        redis.delData(casheDbIndex, hashKey);
                                    }
                                    // クリア処理
                                    if (rcvdat != null) {
                                        // The fetched map can be cleared because
                                        // getTmpInfoFromCashe has already copied its fields into a
                                        // new map.
                                        rcvdat.clear();
                                    }
                                }
                            }

                            // クリア処理
                            if (rResult != null) {
                                rResult.clear();
                            }
                        }
                    } catch (Exception ex) {
                        logger.logWrite("024D", ex);
                    }
                    if (!tmpInfos.isEmpty()){
                        // The task count is the entry count divided by entries per task, rounded
                        // up: 7 entries at 3 per task gives 2.33, which becomes 3.
                        BigDecimal bd = BigDecimal.valueOf((double) (tmpInfos.size() / dNum));
                        cntTsk = bd.setScale(0, RoundingMode.UP).intValue();
                    } else {
                        // With no new entries, one task is still created if the context holds a
                        // non-empty trackInfo list, and that task gets an empty key_facial_feature
                        // list. Otherwise no task is created.
                        List<Ex01TrackInfo> trackInfos = (ArrayList<Ex01TrackInfo>)bctx.get("trackInfo");
                        if (trackInfos == null || trackInfos.size() == 0) {
                            return tasks;
                        } else {
                            cntTsk = 1;
                        }
                    }
                } catch (Throwable e) {
                    // Anything thrown while holding the lock, outside the Redis block, is logged
                    // under 006A and rethrown as CanNotContinueException; the tick thread turns
                    // that into a shutdown and exit.
                    logger.logWrite("006A", e);
                    throw new CanNotContinueException(e, logger.getErrorLogMessage("006A"));
                } finally {
                    // signal must be called while the lock is held, so it comes before unlock. The
                    // lock is released only if this call acquired it.
                    if (isLocked){
                        condition.signal();
                        lock.unlock();
                    }
                    if (cameraIDs != null)
                        cameraIDs.clear();
                }
                // The counter is raised by the full task count before any task is built, so the
                // next tick's limit check already sees these slots as used.
                Class<?> taskClass = getTaskClass();
                synchronized (Ext01FaceFeatureGenerateMonitor.class) {
                    taskCnt += cntTsk;
                }
                // Tasks are numbered from 0 within this tick. Entries are handed out in fetch
                // order, iNum at a time, so 7 entries at 3 per task give 3, 3 and 1.
                for (int i = 0; i < cntTsk; i++) {
                    try {
                        // The task class must have a public constructor taking (Long,
                        // BatchContext); the constructor is looked up again for each task.
                        Constructor<?> ct = taskClass.getConstructor(Long.class, BatchContext.class);
                        // Each task gets its own new context, holding its entries, the measurement
                        // ID and the values copied by setParameter.
                        BatchContext newBctx = createBatchContext();
                        List<Map<String, String>> featureDatas = new ArrayList<>();
                        for (int j = 0; j < iNum && !tmpInfos.isEmpty(); j++){
                            featureDatas.add(tmpInfos.get(0));
                            tmpInfos.remove(0);
                        }
                        newBctx.set("key_facial_feature", featureDatas);

                        // バッチ測定IDの設定
                        newBctx.set("batchMID", mID);
                        // タスク処理に伝搬するパラメータを子スレッドにセットする
                        setParameter(newBctx);
                        tasks.add((DefaultTask)ct.newInstance(new Long(i), newBctx));
                    } catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException
                            | IllegalArgumentException | InvocationTargetException e) {
                        // Any reflection failure records error data with "0066", "21" and the
                        // process ID, logs it and aborts with CanNotContinueException. Tasks built
                        // earlier in this loop are not returned.
                        if (tmpInfos != null)
                            tmpInfos.clear();
                        // タスクを生成できなかったため、異常終了する
                        SetErrorManager.setErrorData(bctx, "0066", "21", getProcessId());
                        logger.logWrite("0066", e);
                        throw new CanNotContinueException(e, logger.getErrorLogMessage("0066"));
                    }
                }
                return tasks;
            }
        } else { // その他のタスククラス
            // Other task classes follow the same flow, but without monitor writes to Redis, test
            // keys or the trackInfo fallback.
            List<String> cameraIdList = (List<String>)this.bctx.get("CAMERA_ID");
            if (cameraIdList == null || cameraIdList.size() == 0) {
                return tasks;
            } else {
                /**
                 * 未実行タスクから実施するタスクのタスク数をロックで同期を取っている間に取得して
                 * タスクを作成し、後続処理に流す処理を行う
                 */
                double dNum = Double.parseDouble((String) this.bctx.get(getContextKeyTheNumberOfPerTask()));
                int iNum = Integer.parseInt((String) this.bctx.get(getContextKeyTheNumberOfPerTask()));
                // 一回当たりのタスク作成上限数とバッチ全体のタスク上限数を取得
                int iThreadLimit = Integer.parseInt((String) this.bctx.get(getContextKeyTasksUpperLimitOfPerExec()));
                int iLimitOfPerBatch = Integer.parseInt((String) this.bctx.get(getContextKeyTasksUpperLimit()));
                // A busy lock makes this tick return no tasks.
                boolean isLocked = lock.tryLock();
                List<Integer> cameraIDs;
                cameraIDs = new ArrayList<>();
                for (String id : cameraIdList) {
                    cameraIDs.add(new Integer(id));
                }
                int cntTsk = 0;
                int mlocalTskcnt = 0;
                List<Map<String, String>> tmpInfos = new ArrayList<Map<String, String>>();
                try {
                    if (!isLocked) {
                        return tasks;
                    }
                    // タスク上限数に達している場合は、タスクを作成しない
                    synchronized (Ext01FaceFeatureGenerateMonitor.class) {
                        mlocalTskcnt = mtaskCnt;
                    }
                    // At or over the batch limit nothing is fetched; this branch keeps no wait
                    // streak.
                    if (iLimitOfPerBatch <= mlocalTskcnt) {
                        return tasks;
                    }
                    if (iLimitOfPerBatch - mlocalTskcnt < iThreadLimit) {
                        iThreadLimit = iLimitOfPerBatch - mlocalTskcnt;
                    }
                    int limit = iThreadLimit * iNum;
                    // ｷｬｯｼｭDBへの接続名取得
                    int casheDbIndex = Integer.parseInt((String) this.bctx.get("cacheDbIndexCameraReceiveData"));
                    Map<String, String> rcvdat = null;
                    try (RedisManager redis = new RedisManager()) {
                        //Redis
                        List<String> rResult = redis.lrangeWithTrime(casheDbIndex, getCacheDbKeyTmprcv(), (long) limit);
                        if (rResult != null) {
                            for (int i = 0; i < rResult.size(); i++){
                                String hashKey = new StringBuilder("rcvdat:").append(rResult.get(i)).toString();
                                rcvdat = redis.hgetData(casheDbIndex, hashKey);
                                // A missing or empty rcvdat hash causes the matching
                                // rcvdat2:<element> key to be deleted, and any delete error is
                                // swallowed.
                                if (rcvdat == null || rcvdat.size() == 0){
                                    try {
                                        // 受信データが無い場合は対応するrcvdat2のキーを削除する
                                        String hashKey2 = new StringBuilder("rcvdat2:").append(rResult.get(i)).toString();
                                        redis.delData(casheDbIndex, hashKey2);
                                    } catch (Throwable e){
                                        // 削除失敗は無視する
                                    }
                                } else {
                                    // キャッシュに存在するCameraIDだけ対象とする
                                    if (cameraIDs.contains(Integer.valueOf(rcvdat.get("camera_id")))) {
                                        tmpInfos.add(getTmpInfoFromCashe(rcvdat, hashKey));
                                    }
                                    if (isRcvdatDelete()){
                                        redis.delData(casheDbIndex, hashKey);
                                    }
                                    // クリア処理
                                    if (rcvdat != null) {
                                        rcvdat.clear();
                                    }
                                }
                            }
                            // クリア処理
                            if (rResult != null) {
                                rResult.clear();
                            }
                        } else {
                            // Logged only when the fetch returns null.
                            logger.logWrite("0056", "getFaceFeatureTaskList [tmpInfos is empty!!]");
                        }
                    } catch (Exception ex) {
                        logger.logWrite("024D", ex);
                    }
                    // No entries means no tasks; unlike the generate branch, there is no fallback.
                    if (tmpInfos.isEmpty()) {
                        return tasks;
                    } else {
                        // Rounded up the same way as in the generate branch.
                        BigDecimal bd = BigDecimal.valueOf((double) (tmpInfos.size() / dNum));
                        cntTsk = bd.setScale(0, RoundingMode.UP).intValue();
                    }
                } catch (Throwable e) {
                    logger.logWrite("006A", e);
                    throw new CanNotContinueException(e, logger.getErrorLogMessage("006A"));
                } finally {
                    if (isLocked){
                        condition.signal();
                        lock.unlock();
                    }
                    if (cameraIDs != null)
                        cameraIDs.clear();
                }
                Class<?> taskClass = getTaskClass();
                synchronized (Ext01FaceFeatureGenerateMonitor.class) {
                    // Raised before building, like taskCnt.
                    mtaskCnt += cntTsk;
                }
                for (int i = 0; i < cntTsk; i++) {
                    try {
                        Constructor<?> ct = taskClass.getConstructor(Long.class, BatchContext.class);
                        BatchContext newBctx = createBatchContext();
                        List<Map<String, String>> mfeatureDatas = new ArrayList<>();
                        for (int j = 0; j < iNum && !tmpInfos.isEmpty(); j++){
                            mfeatureDatas.add(tmpInfos.get(0));
                            tmpInfos.remove(0);
                        }
                        newBctx.set("key_facial_feature", mfeatureDatas);

                        // バッチ測定IDの設定
                        newBctx.set("batchMID", mID);
                        // タスク処理に伝搬するパラメータを子スレッドにセットする
                        setParameter(newBctx);
                        tasks.add((DefaultTask)ct.newInstance(new Long(i), newBctx));
                    } catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException
                            | IllegalArgumentException | InvocationTargetException e) {
                        if (tmpInfos != null)
                            tmpInfos.clear();
                        // タスクを生成できなかったため、異常終了する
                        SetErrorManager.setErrorData(bctx, "0066", "21", getProcessId());
                        logger.logWrite("0066", e);
                        throw new CanNotContinueException(e, logger.getErrorLogMessage("0066"));
                    }
                }
                return tasks;
            }
        }
    }

    /**
     * キャッシュテーブルの受信データ一時テーブルからデータを取得する
     *
     * @param info 受信データ一時テーブルからのデータ取得内容
     * @param rcvdatKey 受信データのキャッシュキー
     * @return キャッシュテーブルから取得した内容
     */
    protected Map<String, String> getTmpInfoFromCashe(Map<String, String> info, String rcvdatKey) {
        // Copies a fixed set of fields into a new map. Keys absent from the hash become null, and
        // five fields also turn empty strings into null through getValueOrNull.
        Map<String, String> result = new HashMap<String, String>();
        result.put("camera_id", info.get("camera_id"));
        result.put("guid", info.get("guid"));
        result.put("mac_address", info.get("mac_address"));
        result.put("sensor_kind", getValueOrNull(info.get("sensor_kind")));
        result.put("send_time", info.get("send_time"));
        result.put("content_number", info.get("content_number"));
        result.put("human_count_id", info.get("human_count_id"));
        result.put("start_time", info.get("start_time"));
        result.put("start_frame", getValueOrNull(info.get("start_frame")));
        result.put("bs_send_premise", getValueOrNull(info.get("bs_send_premise")));
        result.put("area_id", info.get("area_id"));
        result.put("thumbnail_file_path", getValueOrNull(info.get("thumbnail_file_path")));
        result.put("bs_chase_time", info.get("bs_chase_time"));
        result.put("bs_thumbnail_frame_info", getValueOrNull(info.get("bs_thumbnail_frame_info")));
        result.put("create_datetime", info.get("create_datetime"));
        result.put("adjust_threshold", info.get("adjust_threshold"));
        result.put("bs_frame", info.get("bs_frame"));
        result.put("is_wearing_mask", info.get("is_wearing_mask"));
        result.put("stream_aspect_ratio", info.get("stream_aspect_ratio"));
        result.put("is_required_to_decrypt", info.get("is_required_to_decrypt"));
        //キャッシュキーの保持
        result.put("rcvdat_key", rcvdatKey);
        return result;
    }

    /**
     *
     * 空文字、nullの場合、null変換
     *
     */
    private String getValueOrNull(String str) {
        // Maps both null and "" to null; any other string, including one of only spaces, is
        // returned unchanged.
        return (str == null || str.isEmpty()) ? null : str;
    }

    /**
     * サブクラスにてオーバーライド可能
     * @return ContextKey
     */
    protected String getContextKeyTheNumberOfPerTask() {
        // Context key for entries per task. Subclasses override these key getters to run the same
        // flow against other settings.
        return  "faceFeatureGenerateTheNumberOfPerTask";
    }

    /**
     * サブクラスにてオーバーライド可能
     * @return ContextKey
     */
    protected String getContextKeyTasksUpperLimitOfPerExec() {
        return "faceFeatureGenerateTasksUpperLimitOfPerExec";
    }

    protected String getContextKeyTasksUpperLimit() {
        // Context key for the batch-wide task limit.
        return "faceFeatureGenerateTasksUpperLimit";
    }

    protected String getContextKeyExecutionIntervalMills() {
        // Unlike the other keys, this one is read from the batch properties rather than the
        // context, to get the tick interval.
        return "faceFeatureGenerateExecutionIntervalMills";
    }

    protected Class<?> getTaskClass() {
        // Its name decides the branch: the default generate task selects taskFutures/taskCnt, and
        // any other class selects the m-prefixed state.
        return Ext01FaceFeatureGenerateTask.class;
    }

    protected String getCacheDbKeyTmprcv() {
        // Redis list whose elements name the rcvdat hashes.
        return "tmprcv";
    }

    // 評価用特徴量追加
    protected String getCacheDbKeyTestrcv() {
        return "testrcv";
    }

    /**
     * Passed to SetErrorManager when task construction fails.
     */
    protected String getProcessId() {
        return "01";
    }

    protected String getMonitoringMessageCode() {
        return "02C3";
    }

    protected Boolean isRcvdatDelete() {
        // Controls deletion of each processed rcvdat hash; false keeps them.
        return false;
    }

    /**
     * 情報をRedisに登録する
     *
     * @param hashKey 設定するキー文字列
     * @param datas   設定するデータ
     */
    protected void RedisDataSet(String hashKey, HashMap<String, String> datas) {
        // Uses the cacheDbIndex context value, which is separate from the receive-data index. A
        // missing value makes parseInt throw before any connection is opened.
        int dbIndex = Integer.parseInt((String) bctx.get("cacheDbIndex"));
        RedisManager redismon = null;
        try {
            // Opens a fresh connection for each write and closes it in finally even if hsetData
            // throws; exceptions still propagate to the caller.
            redismon = new RedisManager();
            redismon.hsetData(dbIndex, hashKey, datas);
        } finally {
            if (redismon != null) {
                redismon.close();
            }
        }
    }
}
