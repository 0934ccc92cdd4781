/*
 * Collects daily push-message delivery statistics per app key and reports them through
 * AppMonitorWrapper counters and alarms. init() runs once on a single-thread executor: it loads
 * unreported rows from the XPush content provider, reports finished days, and seeds each key's
 * record with this process run's alive and connect spans. After that, message callbacks are posted
 * to a private HandlerThread and classify each message against the record's power, network, alive
 * and connect spans before updating counts and the database asynchronously. The map of current
 * records is shared by all these threads, and updates to it synchronize on the map itself.
 */
package unnamed;

import android.app.Notification;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.tcms.database.TcmsProvider;
import com.alibaba.wxlib.util.AppMonitorWrapper;
import com.alibaba.wxlib.util.IMPrefsTools;
import com.alibaba.wxlib.util.SysUtil;
import com.alibaba.wxlib.util.TimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

//XPush统计
public class MsgStatisticManager {

    private static final String TAG = "XPushMsgStatisticDataMa";

    /**
     * Small icon for the debug delay notification; stays 0 unless a caller assigns this static
     * field.
     */
    public static int iconResId = 0;

    /**
     * Delivery deadlines in seconds: 10 s, 60 s, 180 s and 600 s after the message time, one per
     * arrival-rate metric family.
     */
    private final int TIMEOUT_0 = 10;
    private final int TIMEOUT_1 = 60;
    private final int TIMEOUT_3 = TIMEOUT_1 * 3;
    private final int TIMEOUT_10 = TIMEOUT_1 * 10;
    /**
     * 3 hours = 10,800,000 ms between two arrival-percent reports.
     */
    private final int checkIntervalMillis = 3 * 3600 * 1000; // ms

    /**
     * Server time in milliseconds of the last percent report; it starts at 0, so the first
     * eligible call reports at once.
     */
    private long lastPercentCheckTime;
    /**
     * One worker thread, so the body of init() never runs concurrently with itself.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(1);

    private final String MONITOR_MODULE = "XPush";

    private final String nativeArrivalRate0Metric = "NativeArrivalRate0";
    private final String nativeArrivalRateMetric = "NativeArrivalRate";
    private final String nativeArrivalRate3Metric = "NativeArrivalRate3";
    private final String nativeArrivalRate10Metric = "NativeArrivalRate10";

    private final String appArrivalRate0Metric = "AppArrivalRate0";
    private final String appArrivalRateMetric = "AppArrivalRate";
    private final String appArrivalRate3Metric = "AppArrivalRate3";
    private final String appArrivalRate10Metric = "AppArrivalRate10";

    /**
     * Seconds value read from and written back to preferences; messages older than this are
     * counted without span checks.
     */
    private long tcmsFirstBootTime;

    //使能
    public boolean enabled = true;

    /**
     * Spans of the current process run, created in init(); they stay null if init() returned
     * early, which isAliveSpanMissing treats as missing.
     */
    private TcmsAliveDuration tcmsAliveSpan;
    private TcmsConnectDuration tcmsConnectSpan;


    /**
     * One current record per app key; the key "global" holds span data until a real app key
     * arrives.
     */
    private final ConcurrentHashMap<String, XPushMsgStatisticData> recordsByAppKey = new ConcurrentHashMap<>();

    //收到通知后处理统计数据
    private HandlerThread handlerThread;
    /**
     * Handler on the "XPushMsgStatistic" thread, so message callbacks are processed one at a time
     * in posting order.
     */
    private Handler handler;

    /**
     * Private constructor; only InstanceHolder creates the instance, which starts the statistics
     * thread immediately.
     */
    private MsgStatisticManager() {
        handlerThread = new HandlerThread("XPushMsgStatistic");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    public static MsgStatisticManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Loads persisted state and starts the once-a-minute alive stamp; the rest of this class
     * depends on it having run, since records, spans and tcmsFirstBootTime are filled here.
     */
    public void init() {
        // Committed before the initialization check, so a process start is counted even when
        // statistics are then skipped.
        AppMonitorWrapper.counterCommit("Tcms", "ProcessStart", 1.0);
        if (!TcmsProvider.initialized) {
            return;
        }

        tcmsAliveSpan = new TcmsAliveDuration(0, 0);
        tcmsConnectSpan = new TcmsConnectDuration(0, 0);

        // Captured before the task is queued, so the spans use the time init() was called rather
        // than when the worker ran.
        final long nowSeconds = ServerTime.getServerTimeSeconds();
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences preferences = IMPrefsTools.getPreferences(SysUtil.sApp, "XPushStatistics");

                long powerOffTime = preferences.getLong("PowerOffTime", -1);
                long powerOnTime = preferences.getLong("PowerOnTime", -1);
                tcmsFirstBootTime = preferences.getLong("TcmsFirstBootTime", -1);
                long oldElapsedRealtime = preferences.getLong("TcmsElapsedRealtime", -1);
                long tcmsLastDeadTime = preferences.getLong("TcmsDeadTime", -1);

                //重新开机
                long newElapsedRealtime;
                // No stored boot time (default -1) means first run: the current server time
                // becomes the first boot time.
                if (tcmsFirstBootTime < 0) {
                    tcmsFirstBootTime = nowSeconds;
                    newElapsedRealtime = SystemClock.elapsedRealtime();
                } else {
                    // SystemClock.elapsedRealtime() counts from device boot, so a stored value
                    // larger than the current one means the device rebooted since it was saved;
                    // the first boot time is then reset to now.
                    if (oldElapsedRealtime > SystemClock.elapsedRealtime()) {
                        tcmsFirstBootTime = nowSeconds;
                    }
                    newElapsedRealtime = SystemClock.elapsedRealtime();
                }

                //有关机时间而没有开机时间时，开机时间取TCMS首次启动时间
                if (powerOffTime > 0 && powerOnTime <= 0) {
                    powerOnTime = tcmsFirstBootTime;
                }

                // The first boot time is reset to now when the power-on time is later than it, or
                // when the second comparison holds as written.
                if (powerOnTime > tcmsFirstBootTime
                        || nowSeconds - SystemClock.elapsedRealtime() > tcmsFirstBootTime) {
                    tcmsFirstBootTime = nowSeconds;
                }

                // With no stamp from startAliveCheck yet, the last dead time falls back to the
                // day-start value TimeUtils gives for the current server time.
                if (tcmsLastDeadTime == -1) {
                    tcmsLastDeadTime = TimeUtils.getGivenDay0ClockInSec(ServerTime.getServerTimeMillis());
                }
                // Both spans run from the last recorded alive stamp to now, so the gap while the
                // process was down lies between them.
                tcmsAliveSpan.setOffTime(tcmsLastDeadTime);
                tcmsAliveSpan.setOnTime(nowSeconds);
                tcmsConnectSpan.setOffTime(tcmsLastDeadTime);
                tcmsConnectSpan.setOnTime(nowSeconds);

                Log.d(TAG, "powerOffTime:" + powerOffTime + ", powerOnTime:" + powerOnTime + ",tcmsFirstBootTime:" + tcmsFirstBootTime);
                Log.d(TAG, "tcmsLastDeadTime:" + tcmsLastDeadTime + ", tcmsAliveTime:" + tcmsAliveSpan.getOnTime());

                String[] columnProjection = {
                        "recordId",
                        "appKey",
                        "xpushVersion",
                        "powerOnOffDuration",
                        "networkOnOffDuration",
                        "tcmsAliveOnOff",
                        "tcmsConnectOnOff",
                        "max(latestTime) as latestTime",
                        "msgTotalCount",
                        "msgToAppCount",
                        "msgTotalCountIncPowerOnOff",
                        "msgToAppCountIncPowerOnOff",
                        "msgToNativeCountNetOff",
                        "msgToAppCountNetOff",
                        "msgInTimeCount",
                        "msgInTimeCountNetOff",
                        "monitorHasSend",
                        "msgIds"
                };

                // The GROUP BY is appended to the WHERE text; with max(latestTime) in the
                // projection, SQLite returns one row per appKey and takes the other columns from
                // the row holding that maximum.
                String selections = "monitorHasSend=? group by (appKey)";
                String sortOrder = "latestTime desc";
                String[] selectionArgs = {String.valueOf(0)};

                Cursor cursor = null;
                try {
                    cursor = DataBaseUtils.query(SysUtil.sApp, XPushMsgContract.XPushMsgColumns.CONTENT_URI, columnProjection,
                            selections, selectionArgs, sortOrder);
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            XPushMsgStatisticData recordFromCursor = new XPushMsgStatisticData(cursor);
                            // a key that began collecting while this loaded keeps its in-memory record
                            if (recordsByAppKey.putIfAbsent(recordFromCursor.getAppKey(), recordFromCursor) != null) {
                                continue;
                            }
                            // Runs before the span handling so a finished day is reported and
                            // marked before it is possibly replaced below.
                            reportRecord(recordFromCursor);
                            String appKey = recordFromCursor.getAppKey();
                            // A record still on today keeps collecting and gets this run's spans
                            // appended; otherwise a fresh record carrying only this run's spans
                            // replaces it in the map.
                            if (recordFromCursor.isLatestToday()) {
                                recordFromCursor.getTcmsAliveOnOff().addDuration(tcmsAliveSpan);
                                recordFromCursor.getTcmsConnectOnOff().addDuration(tcmsConnectSpan);
                            } else {
                                XPushMsgStatisticData todayRecord = new XPushMsgStatisticData();
                                todayRecord.setAppKey(appKey);

                                todayRecord.getTcmsAliveOnOff().addDuration(tcmsAliveSpan);
                                todayRecord.getTcmsConnectOnOff().addDuration(tcmsConnectSpan);
                                recordsByAppKey.put(appKey, todayRecord);
                            }
                        }
                        while (cursor.moveToNext());
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // No unreported row and no early callback: a single record is created so later
                // span updates have a target.
                if (recordsByAppKey.size() == 0) {
                    XPushMsgStatisticData todayRecord = new XPushMsgStatisticData();
                    if (!TextUtils.isEmpty(SysUtil.getAppkey())) {
                        todayRecord.setAppKey(SysUtil.getAppkey());
                    } else {
                        todayRecord.setAppKey("global");
                    }

                    todayRecord.getTcmsAliveOnOff().addDuration(tcmsAliveSpan);
                    todayRecord.getTcmsConnectOnOff().addDuration(tcmsConnectSpan);

                    // The "global" placeholder is only kept in memory; it is never inserted, and
                    // its durations are copied when a real app key first appears.
                    if (!todayRecord.getAppKey().equals("global")) {
                        insertRecord(todayRecord);
                    }

                    recordsByAppKey.put(todayRecord.getAppKey(), todayRecord);
                }


                // The editor is obtained before the on/off updates but applied after them, so the
                // preferences reset only once every record has been stamped.
                SharedPreferences.Editor editor = preferences.edit();
                // Zero or negative times mean no pending event; after this run both are stored as
                // 0, so each power event is applied only once.
                if (powerOffTime > 0) {
                    updateAppOnOff(powerOffTime, false);
                }

                if (powerOnTime > 0) {
                    updateAppOnOff(powerOnTime, true);
                }

                editor.putLong("PowerOffTime", 0);
                editor.putLong("PowerOnTime", 0);
                editor.putLong("TcmsFirstBootTime", tcmsFirstBootTime);
                // Saved so the next start can detect a reboot by comparing elapsed realtime.
                editor.putLong("TcmsElapsedRealtime", newElapsedRealtime);
                editor.apply();

                // Started last, so the first alive stamp is written only after the previous dead
                // time has been read above.
                startAliveCheck();
            }
        });
    }

    /**
     * Reports a record at most once: only when its latest time is before the start of today and
     * monitorHasSend is still 0.
     */
    private void reportRecord(XPushMsgStatisticData recordFromCursor) {
        if (recordFromCursor != null && recordFromCursor.getLatestTime() < TimeUtils.getCurDay0ClockInSec()
                && recordFromCursor.getMonitorHasSend() == 0) {
            // Marked in memory and in the stored row, so the same day is not reported again by
            // init() or by the message callbacks.
            recordFromCursor.setMonitorHasSend(1);
            ContentValues contentValues = recordFromCursor.getContentValues();
            contentValues.put("monitorHasSend", 1);

            // The row is matched by appKey and latestTime, the same values the init query groups
            // and selects on.
            String selection = "appKey=? and latestTime=?";
            String[] selectionArg = {recordFromCursor.getAppKey(), String.valueOf(recordFromCursor.getLatestTime())};
            DataBaseUtils.updateAsync(SysUtil.sApp, XPushMsgContract.XPushMsgColumns.CONTENT_URI, contentValues, selection, selectionArg);

            int tcmsAliveMinutes = calcTcmsAliveMinutes(recordFromCursor);
            int tcmsConnectMinutes = calcTcmsConnectMinutes(recordFromCursor);
            AppMonitorWrapper.counterCommit(MONITOR_MODULE, "TcmsAliveTime", tcmsAliveMinutes);
            // Connect minutes go to the "Tcms" module while alive minutes go to MONITOR_MODULE.
            AppMonitorWrapper.counterCommit("Tcms", "TcmsConnectTime", tcmsConnectMinutes);
            Logger.debug(TAG, "NowTime:" + ServerTime.getServerTimeMillis() + ", TcmsAliveTime:" + tcmsAliveMinutes +
                    ", TcmsConnectTime:" + tcmsConnectMinutes);
        }
    }

    /**
     * Estimates alive minutes for the previous day, the window [today start − 86400, today start)
     * in seconds; the local variable shadows the field of the same name.
     */
    private int calcTcmsAliveMinutes(XPushMsgStatisticData recordFromCursor) {
        int tcmsAliveSpan = 0;
        TcmsAliveDurationList aliveDurationList = recordFromCursor.getTcmsAliveOnOff();
        // A missing list yields 1440 directly, already in minutes, and bypasses the division by
        // 60.
        if (aliveDurationList == null) {
            tcmsAliveSpan = 24 * 60;
        } else {
            List<TcmsAliveDuration> aliveDurations = new ArrayList<>(aliveDurationList.getDurations());
            Collections.sort(aliveDurations);

            // Both window bounds come from the current server time, so the result depends on the
            // day the report runs, not on the record's own date.
            long todayStartTime = TimeUtils.getGivenDay0ClockInSec(ServerTime.getServerTimeMillis());
            long lastDayStartTime = todayStartTime - 24 * 3600;

            // With one duration, the seconds from its on time to the end of that day count when it
            // falls in yesterday, a full 86400 count when it is earlier, and none when it is
            // today; the off time adds the part of yesterday before it. Example: on at 22:00 and
            // off at 08:00 yesterday give 7200 + 28800 = 36000 s, or 600 minutes.
            if (aliveDurationList.getDurations().size() == 1) {
                TcmsAliveDuration aliveDuration = aliveDurationList.getDurations().get(0);
                if (aliveDuration.getOnTime() >= lastDayStartTime && aliveDuration.getOnTime() < todayStartTime) {
                    tcmsAliveSpan += (int) (TimeUtils.getGivenDay24ClockInSec(aliveDuration.getOnTime() * 1000) - aliveDuration.getOnTime());
                } else if (aliveDuration.getOnTime() >= todayStartTime) {
                    tcmsAliveSpan += 0;
                } else if (aliveDuration.getOnTime() < lastDayStartTime) {
                    // 86400 seconds becomes 1440 after the division by 60.
                    tcmsAliveSpan += 24 * 3600;
                }

                if (aliveDuration.getOffTime() >= lastDayStartTime && aliveDuration.getOffTime() < todayStartTime) {
                    tcmsAliveSpan += aliveDuration.getOffTime() - lastDayStartTime;
                }
            } else {
                // With several durations, each consecutive pair adds the time from the earlier
                // entry's on time, clipped to yesterday's start, up to the later entry's off time,
                // when that off time lies in yesterday.
                TcmsAliveDuration preAliveDuration = null;
                TcmsAliveDuration lastAliveDuration = null;
                for (int i = 0; i < aliveDurationList.getDurations().size(); i++) {
                    if (i > 0) {
                        preAliveDuration = aliveDurationList.getDurations().get(i - 1);
                    }

                    lastAliveDuration = aliveDurationList.getDurations().get(i);
                    if (preAliveDuration != null) {
                        // The upper bound here is inclusive, unlike the single-duration branch, so
                        // an off time exactly at today's start is counted.
                        if (lastAliveDuration.getOffTime() >= lastDayStartTime && lastAliveDuration.getOffTime() <= todayStartTime) {
                            if (preAliveDuration.getOnTime() < lastDayStartTime) {
                                tcmsAliveSpan += lastAliveDuration.getOffTime() - lastDayStartTime;
                            } else {
                                tcmsAliveSpan += lastAliveDuration.getOffTime() - preAliveDuration.getOnTime();
                            }
                        }
                    }
                }

                // The final entry's on time adds the rest of its day when it lies in yesterday,
                // covering time alive up to midnight.
                if (lastAliveDuration != null && lastAliveDuration.getOnTime() >= lastDayStartTime && lastAliveDuration.getOnTime() < todayStartTime) {
                    tcmsAliveSpan += (int) (TimeUtils.getGivenDay24ClockInSec(lastAliveDuration.getOnTime() * 1000) - lastAliveDuration.getOnTime());
                }
            }

            // Integer division truncates, so 119 seconds become 1 minute; the += above narrow long
            // values to int implicitly.
            tcmsAliveSpan /= 60;
        }
        return tcmsAliveSpan;
    }

    /**
     * Same computation as calcTcmsAliveMinutes, applied to the connect on/off list.
     */
    private int calcTcmsConnectMinutes(XPushMsgStatisticData recordFromCursor) {
        int tcmsAliveSpan = 0;
        TcmsConnectDurationList connectDurationList = recordFromCursor.getTcmsConnectOnOff();
        if (connectDurationList == null) {
            tcmsAliveSpan = 24 * 60;
        } else {
            List<TcmsConnectDuration> connectDurations = new ArrayList<>(connectDurationList.getDurations());
            Collections.sort(connectDurations);

            long todayStartTime = TimeUtils.getGivenDay0ClockInSec(ServerTime.getServerTimeMillis());
            long lastDayStartTime = todayStartTime - 24 * 3600;

            if (connectDurationList.getDurations().size() == 1) {
                TcmsConnectDuration connectDuration = connectDurationList.getDurations().get(0);
                if (connectDuration.getOnTime() >= lastDayStartTime && connectDuration.getOnTime() < todayStartTime) {
                    tcmsAliveSpan += (int) (TimeUtils.getGivenDay24ClockInSec(connectDuration.getOnTime() * 1000) - connectDuration.getOnTime());
                } else if (connectDuration.getOnTime() >= todayStartTime) {
                    tcmsAliveSpan += 0;
                } else if (connectDuration.getOnTime() < lastDayStartTime) {
                    tcmsAliveSpan += 24 * 3600;
                }

                if (connectDuration.getOffTime() >= lastDayStartTime && connectDuration.getOffTime() < todayStartTime) {
                    tcmsAliveSpan += connectDuration.getOffTime() - lastDayStartTime;
                }
            } else {
                TcmsConnectDuration preConnectDuration = null;
                TcmsConnectDuration lastConnectDuration = null;
                for (int i = 0; i < connectDurationList.getDurations().size(); i++) {
                    if (i > 0) {
                        preConnectDuration = connectDurationList.getDurations().get(i - 1);
                    }

                    lastConnectDuration = connectDurationList.getDurations().get(i);
                    if (preConnectDuration != null) {
                        if (lastConnectDuration.getOffTime() >= lastDayStartTime && lastConnectDuration.getOffTime() <= todayStartTime) {
                            if (preConnectDuration.getOnTime() < lastDayStartTime) {
                                tcmsAliveSpan += lastConnectDuration.getOffTime() - lastDayStartTime;
                            } else {
                                tcmsAliveSpan += lastConnectDuration.getOffTime() - preConnectDuration.getOnTime();
                            }
                        }
                    }
                }

                if (lastConnectDuration != null && lastConnectDuration.getOnTime() >= lastDayStartTime && lastConnectDuration.getOnTime() < todayStartTime) {
                    tcmsAliveSpan += (int) (TimeUtils.getGivenDay24ClockInSec(lastConnectDuration.getOnTime() * 1000) - lastConnectDuration.getOnTime());
                }
            }

            tcmsAliveSpan /= 60;
        }

        return tcmsAliveSpan;
    }

    /**
     * Counts a message seen by the native side for appKey; msgId must encode the message time that
     * TimeUtils extracts.
     */
    public void updateMsgData(final String appKey, final long msgId) {
        if (!TcmsProvider.initialized) {
            return;
        }

        // Posted to the statistics thread, so callers return at once and messages are handled in
        // order.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Locks the same monitor as the update* methods, so spans cannot change while a
                // message is classified.
                synchronized (recordsByAppKey) {
                    XPushMsgStatisticData todayRecord = recordsByAppKey.get(appKey);
                    if (todayRecord == null) {
                        todayRecord = new XPushMsgStatisticData();
                        todayRecord.setAppKey(appKey);

                        //把global的开关机信息迁移过来
                        XPushMsgStatisticData globalRecord = recordsByAppKey.get("global");
                        if (globalRecord != null) {
                            todayRecord.getTcmsConnectOnOff().getDurations().addAll(globalRecord.getTcmsConnectOnOff().getDurations());
                            todayRecord.getTcmsAliveOnOff().getDurations().addAll(globalRecord.getTcmsAliveOnOff().getDurations());
                            todayRecord.getPowerOnOffDuration().getDurations().addAll(globalRecord.getPowerOnOffDuration().getDurations());
                            todayRecord.getNetworkOnOffDuration().getDurations().addAll(globalRecord.getNetworkOnOffDuration().getDurations());
                        }

                        // The new record is stored in the map before the asynchronous insert, so
                        // later messages find it without waiting for the database.
                        recordsByAppKey.put(appKey, todayRecord);
                        insertRecord(todayRecord);
                    }

                    long msgTime = TimeUtils.getMsgTimeFromMsgId(msgId);
                    long now = ServerTime.getServerTimeSeconds();

                    // A record from an earlier day is reported and replaced by a fresh one seeded
                    // by initDayRecords; the nested lock is reentrant and holds no extra effect.
                    if (!todayRecord.isLatestToday()) {
                        reportRecord(todayRecord);
                        synchronized (recordsByAppKey) {
                            todayRecord = new XPushMsgStatisticData();
                            todayRecord.setAppKey(appKey);
                            initDayRecords(todayRecord);
                            recordsByAppKey.put(appKey, todayRecord);
                            insertRecord(todayRecord);
                        }
                    }

                    // Messages outside the power on/off range or older than the first boot time
                    // only raise the power-inclusive total, and all three span flags are sent as
                    // false.
                    if (isOutsideTcmsRange(msgTime, todayRecord) || isBeforeBootTime(msgTime)) {
                        todayRecord.setMsgTotalCountIncPowerOnOff(todayRecord.getMsgTotalCountIncPowerOnOff() + 1);
                        updateRecord(todayRecord);
                        countNativeArrival(todayRecord, false, false, false, 0, now, msgTime);
                    } else {
                        // The record's version field is overwritten with the constant whenever it
                        // differs.
                        if (!todayRecord.getXpushVersion().equals("20170828")) {
                            todayRecord.setXpushVersion("20170828");
                        }

                        // When isInCurrentSpan is false, the message counts as arriving while the
                        // network was off: only the net-off and power-inclusive counters rise, and
                        // latestTime is not touched.
                        if (!isInCurrentSpan(msgTime, todayRecord)) {
                            todayRecord.setMsgToNativeCountNetOff(todayRecord.getMsgToNativeCountNetOff() + 1);
                            todayRecord.setMsgTotalCountIncPowerOnOff(todayRecord.getMsgTotalCountIncPowerOnOff() + 1);
                            updateRecord(todayRecord);

                            countNativeArrival(todayRecord, true, false, false, 0, now, msgTime);

                        } else {
                            // Arrival flags: alive span missing sends connect false; otherwise the
                            // connect check sets the error code to 1 inside a connect span and 0
                            // outside it.
                            if (isAliveSpanMissing(msgTime, todayRecord)) {
                                countNativeArrival(todayRecord, true, true, false, 0, now, msgTime);
                            } else {
                                if (isInConnectSpan(msgTime, todayRecord)) {
                                    //count normal conn span
                                    countNativeArrival(todayRecord, true, true, true, 1, now, msgTime);
                                } else {
                                    //count missed conn span
                                    countNativeArrival(todayRecord, true, true, true, 0, now, msgTime);
                                }
                            }

                            // Only this branch moves latestTime, which reportRecord and the
                            // stored-row match rely on.
                            todayRecord.setLatestTime(now);
                            todayRecord.setMsgTotalCount(todayRecord.getMsgTotalCount() + 1);
                            todayRecord.setMsgTotalCountIncPowerOnOff(todayRecord.getMsgTotalCountIncPowerOnOff() + 1);
                            updateRecord(todayRecord);
                        }

                    }
                }

            }
        });

    }

    /**
     * Counts a message delivered to the app for appKey; it mirrors updateMsgData but updates the
     * app-side counters and also reports delays and the arrival percent.
     */
    public void onNativeMsgReceived(final String appKey, final long msgId) {
        if (!TcmsProvider.initialized) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (recordsByAppKey) {
                    XPushMsgStatisticData record = recordsByAppKey.get(appKey);
                    if (record == null) {
                        Logger.logError(TAG, "native层没收到消息或者比java层慢???");
                        record = new XPushMsgStatisticData();
                        record.setAppKey(appKey);

                        //把global的开关机信息迁移过来
                        XPushMsgStatisticData globalRecord = recordsByAppKey.get("global");
                        if (globalRecord != null) {
                            record.getTcmsConnectOnOff().getDurations().addAll(globalRecord.getTcmsConnectOnOff().getDurations());
                            record.getTcmsAliveOnOff().getDurations().addAll(globalRecord.getTcmsAliveOnOff().getDurations());
                            record.getPowerOnOffDuration().getDurations().addAll(globalRecord.getPowerOnOffDuration().getDurations());
                            record.getNetworkOnOffDuration().getDurations().addAll(globalRecord.getNetworkOnOffDuration().getDurations());
                        }

                        recordsByAppKey.put(appKey, record);
                        insertRecord(record);
                    }

                    long msgTime = TimeUtils.getMsgTimeFromMsgId(msgId);

                    // Day rollover is handled before any counting, so counts always go to today's
                    // record.
                    if (!record.isLatestToday()) {
                        reportRecord(record);
                        synchronized (recordsByAppKey) {
                            record = new XPushMsgStatisticData();
                            record.setAppKey(appKey);
                            initDayRecords(record);
                            recordsByAppKey.put(appKey, record);
                            insertRecord(record);
                        }
                    }

                    if (!record.getXpushVersion().equals("20170828")) {
                        record.setXpushVersion("20170828");
                    }

                    long now = ServerTime.getServerTimeSeconds();

                    // Out-of-range or pre-boot messages raise only the power-inclusive app count
                    // and are reported with all span flags false.
                    if (isOutsideTcmsRange(msgTime, record) || isBeforeBootTime(msgTime)) {
                        record.setMsgToAppCountIncPowerOnOff(record.getMsgToAppCountIncPowerOnOff() + 1);
                        updateRecord(record);
                        countAppArrival(record, false, false, false, 0, now, msgTime);
                    } else {
                        if (!isInCurrentSpan(msgTime, record)) {
                            //push to app only
                            record.setMsgToAppCountNetOff(record.getMsgToAppCountNetOff() + 1);
                            record.setMsgToAppCountIncPowerOnOff(record.getMsgToAppCountIncPowerOnOff() + 1);

                            // A message counts as in time when received within 60 s of its message
                            // time; example: msgTime 1000 and now 1060 is in time, 1061 is not.
                            if (now <= (msgTime + TIMEOUT_1)) {
                                record.setMsgInTimeCountNetOff(record.getMsgInTimeCountNetOff() + 1);
                            }

                            countAppArrival(record, true, false, false, 0, now, msgTime);
                            updateRecord(record);
                        } else {
                            //sum count, push to app count, msg time, timeout count, mark
                            record.setMsgToAppCount(record.getMsgToAppCount() + 1);
                            record.setMsgToAppCountIncPowerOnOff(record.getMsgToAppCountIncPowerOnOff() + 1);
                            record.setLatestTime(now);
                            if (now <= (msgTime + TIMEOUT_1)) {
                                record.setMsgInTimeCount(record.getMsgInTimeCount() + 1);
                            }

                            if (isAliveSpanMissing(msgTime, record)) {
                                countAppArrival(record, true, true, false, 0, now, msgTime);
                            } else if (isInConnectSpan(msgTime, record)) {
                                countAppArrival(record, true, true, true, 1, now, msgTime);
                                // Debug builds show a notification whenever the delay in a connect
                                // span exceeds 10 s.
                                if (SysUtil.isDebug() && now > msgTime + TIMEOUT_0) {
                                    showDelayNotification((int) (now - msgTime));
                                }

                                // More than 180 s late while connected raises an alarm carrying
                                // the msgId.
                                if (now > msgTime + TIMEOUT_3) {
                                    Logger.logError(TAG, "进程在连接在消息超时，msgId:" + msgId + ", msgTime:" + msgTime);
                                    AppMonitorWrapper.alarmCommitFail(MONITOR_MODULE, "MsgArriveException", "-1", String.valueOf(msgId));
                                }
                            } else {
                                countAppArrival(record, true, true, true, 0, now, msgTime);
                            }

                            updateRecord(record);

                            // Only messages in the current span trigger the throttled percent
                            // report.
                            reportArrivalPercent(record);
                        }
                    }
                }
            }
        });

    }

    //per day
    private void initDayRecords(XPushMsgStatisticData record) {
        // Seeds the alive and connect lists of a new day's record with a single duration built
        // from today's day-start second and the second after it, replacing any lists the record
        // had.
        if (record != null) {
            List<TcmsAliveDuration> tcmsAliveDurations = new ArrayList<>();
            long curDay0ClockInSec = TimeUtils.getCurDay0ClockInSec();
            tcmsAliveDurations.add(new TcmsAliveDuration(curDay0ClockInSec + 1, curDay0ClockInSec));
            record.setTcmsAliveOnOff(new TcmsAliveDurationList(tcmsAliveDurations));

            List<TcmsConnectDuration> tcmsConnectDurations = new ArrayList<>();
            tcmsConnectDurations.add(new TcmsConnectDuration(curDay0ClockInSec + 1, curDay0ClockInSec));
            record.setTcmsConnectOnOff(new TcmsConnectDurationList(tcmsConnectDurations));
        }

    }

    /**
     * Throttled to one report per 3 hours across all app keys; the ratio uses the record passed
     * in, with in-time counts from onNativeMsgReceived over totals raised by updateMsgData.
     */
    private void reportArrivalPercent(XPushMsgStatisticData record) {
        long now = ServerTime.getServerTimeMillis();
        if (now - lastPercentCheckTime > checkIntervalMillis) {
            float percent;
            // A zero denominator reports 100% instead of dividing by zero.
            if (record.getMsgTotalCount() + record.getMsgToNativeCountNetOff() == 0) {
                percent = 1;
            } else {
                percent = (record.getMsgInTimeCount() + record.getMsgInTimeCountNetOff()) * 1.0f /
                        (record.getMsgTotalCount() + record.getMsgToNativeCountNetOff());
            }

            // Truncates toward zero; example: 0.956 gives 95.
            int percentInt = (int) (percent * 100);

            // Anything under 0.95 or above 1.0 is committed as a failure; example: 96 in time of
            // 100 gives 0.96 and a success with "96%", while 90 of 100 gives a failure with "90%".
            if (percent > 1.0f || percent < 0.95f) {
                AppMonitorWrapper.alarmCommitFail(MONITOR_MODULE, "MsgArrivePercent", percentInt + "%", "", "到达率有问题");
            } else {
                AppMonitorWrapper.alarmCommitSuccess(MONITOR_MODULE, "MsgArrivePercent", percentInt + "%");
            }

            // Updated only after a report, so calls inside the interval leave the timer unchanged.
            lastPercentCheckTime = now;
        }
    }

    /**
     * Returns the network list's isOutOfDuration result for the time; a false result routes
     * messages to the net-off counters.
     */
    private boolean isInCurrentSpan(long time, XPushMsgStatisticData xPushMsgStatistic) {
        return xPushMsgStatistic.getNetworkOnOffDuration().isOutOfDuration(time);
    }

    /**
     * Returns the connect list's isOutOfDuration result; true selects error code 1 in the arrival
     * counters.
     */
    private boolean isInConnectSpan(long time, XPushMsgStatisticData xPushMsgStatistic) {
        return xPushMsgStatistic.getTcmsConnectOnOff().isOutOfDuration(time);
    }

    /**
     * 更新TCMS首次启动的时间后，历史消息不统计时间偏移
     */
    private boolean isBeforeBootTime(long msgTime) {
        // Both values are in seconds; before init() sets it, the field is 0, so no message is
        // treated as pre-boot.
        return msgTime < tcmsFirstBootTime;
    }

    /**
     * True when init() has not created the process span, when the record's alive list does not
     * report the time as out of duration, or when the message predates this process run's start.
     */
    private boolean isAliveSpanMissing(final long time, XPushMsgStatisticData xPushMsgStatistic) {
        return tcmsAliveSpan == null || !xPushMsgStatistic.getTcmsAliveOnOff().isOutOfDuration(time) || time < tcmsAliveSpan.getOnTime();
    }

    /**
     * True when the record's power on/off list does not report the time as out of duration.
     */
    private boolean isOutsideTcmsRange(final long time, XPushMsgStatisticData xPushMsgStatistic) {
        return !xPushMsgStatistic.getPowerOnOffDuration().isOutOfDuration(time);
    }

    //更新app的开关机时间
    private void updateAppOnOff(final long time, final boolean powerOn) {
        if (!TcmsProvider.initialized) {
            return;
        }

        // Runs on init's executor thread while holding the map lock, so message callbacks wait
        // until every record is stamped.
        synchronized (recordsByAppKey) {
            for (Map.Entry<String, XPushMsgStatisticData> entry : recordsByAppKey.entrySet()) {
                XPushMsgStatisticData xPushMsgStatistic = entry.getValue();
                // obtainDuration picks the duration to stamp for this time and direction; the
                // method then sets the matching end and persists the record.
                PowerOnOffDuration duration = xPushMsgStatistic.getPowerOnOffDuration().obtainDuration(time, powerOn);
                if (powerOn) {
                    duration.setOnTime(time);
                } else {
                    duration.setOffTime(time);
                }

                updateRecord(xPushMsgStatistic);
            }
        }
    }

    /**
     * Stamps a network connect or disconnect time on every current record and persists each one.
     */
    public void updateNativeOnOff(final long time, final boolean netConn) {
        if (!TcmsProvider.initialized) {
            return;
        }

        synchronized (recordsByAppKey) {
            for (Map.Entry<String, XPushMsgStatisticData> entry : recordsByAppKey.entrySet()) {
                XPushMsgStatisticData xPushMsgStatistic = entry.getValue();
                NetworkOnOffDuration duration = xPushMsgStatistic.getNetworkOnOffDuration().obtainDuration(time, netConn);
                if (netConn) {
                    duration.setOnTime(time);
                } else {
                    duration.setOffTime(time);
                }

                updateRecord(xPushMsgStatistic);
            }
        }
    }

    /**
     * Stamps a TCMS connect or disconnect time on every current record and persists each one.
     */
    public void updateTcmsConnect(final long time, final boolean netConn) {
        if (!TcmsProvider.initialized) {
            return;
        }

        synchronized (recordsByAppKey) {
            for (Map.Entry<String, XPushMsgStatisticData> entry : recordsByAppKey.entrySet()) {
                XPushMsgStatisticData xPushMsgStatistic = entry.getValue();
                TcmsConnectDuration duration = xPushMsgStatistic.getTcmsConnectOnOff().obtainDuration(time, netConn);
                if (netConn) {
                    duration.setOnTime(time);
                } else {
                    // An off time already set is kept, so repeated disconnect calls do not move
                    // the first recorded disconnect.
                    if (duration.getOffTime() == 0) {
                        duration.setOffTime(time);
                    }
                }

                updateRecord(xPushMsgStatistic);
            }
        }

    }

    //每分钟记录一次当前时间，作为TCMS最后存活时间
    public void startAliveCheck() {
        // Each call starts its own thread and loop, so calling this more than once writes the
        // stamp from several threads.
        HandlerThread ht = new HandlerThread("TcmsAliveCheck");
        ht.start();

        final Handler aliveHandler = new Handler(ht.getLooper());

        // One editor is reused for every write; each apply() persists the latest stamp.
        final SharedPreferences.Editor preferences = IMPrefsTools.getPreferences(SysUtil.sApp, "XPushStatistics").edit();
        aliveHandler.post(new Runnable() {
            @Override
            public void run() {
                long now = ServerTime.getServerTimeSeconds();
                // The stored time is read at the next init() as the moment the previous process
                // was last known alive, so it can be up to a minute stale.
                preferences.putLong("TcmsDeadTime", now).apply();
                // Reschedules itself every 60 seconds for as long as the thread's looper runs.
                aliveHandler.postDelayed(this, 1 * 60 * 1000);
            }
        });
    }

    /**
     * Commits one counter per deadline, using a bit code as the dimension: 0b100 for the first
     * flag, 0b10 for alive, 0b10000 for connect, 0b1000 for error code 1, and 1 when received by
     * the deadline. Example: all flags true, error 1, received 30 s late gives "30" for the 10 s
     * metric and "31" for the 60, 180 and 600 s metrics.
     */
    private void countAppArrival(XPushMsgStatisticData record, boolean inSpan, boolean inAliveSpan, boolean inConnectSpan, int errorCode, long receiveSeconds, long msgTime) {
        int errorCode0 = 0;

        if (inSpan) {
            errorCode0 |= 0b100;
        }

        if (inAliveSpan) {
            errorCode0 |= 0b10;
        }

        if (inConnectSpan) {
            errorCode0 |= 0b10000;
        }

        if (errorCode == 1) {
            errorCode0 |= 0b1000;
        }

        // Only the deadline bit differs between the four codes; the other bits are the same in
        // every block.
        if (receiveSeconds <= msgTime + TIMEOUT_0) {
            errorCode0 |= 1;
        }
        AppMonitorWrapper.counterCommit(MONITOR_MODULE, appArrivalRate0Metric, String.valueOf(errorCode0), 1.0);

        int errorCode1 = 0;
        if (inSpan) {
            errorCode1 |= 0b100;
        }

        if (inAliveSpan) {
            errorCode1 |= 0b10;
        }

        if (inConnectSpan) {
            errorCode1 |= 0b10000;
        }

        if (errorCode == 1) {
            errorCode1 |= 0b1000;
        }
        if (receiveSeconds <= msgTime + TIMEOUT_1) {
            errorCode1 |= 1;
        }

        AppMonitorWrapper.counterCommit(MONITOR_MODULE, appArrivalRateMetric, String.valueOf(errorCode1), 1.0);

        int errorCode2 = 0;
        if (inSpan) {
            errorCode2 |= 0b100;
        }

        if (inAliveSpan) {
            errorCode2 |= 0b10;
        }

        if (inConnectSpan) {
            errorCode2 |= 0b10000;
        }

        if (errorCode == 1) {
            errorCode2 |= 0b1000;
        }

        if (receiveSeconds <= msgTime + TIMEOUT_3) {
            errorCode2 |= 1;
        }
        AppMonitorWrapper.counterCommit(MONITOR_MODULE, appArrivalRate3Metric, String.valueOf(errorCode2), 1.0);

        int errorCode3 = 0;
        if (inSpan) {
            errorCode3 |= 0b100;
        }

        if (inAliveSpan) {
            errorCode3 |= 0b10;
        }

        if (inConnectSpan) {
            errorCode3 |= 0b10000;
        }

        if (errorCode == 1) {
            errorCode3 |= 0b1000;
        }


        if (receiveSeconds <= msgTime + TIMEOUT_10) {
            errorCode3 |= 1;
        }
        AppMonitorWrapper.counterCommit(MONITOR_MODULE, appArrivalRate10Metric, String.valueOf(errorCode3), 1.0);
    }

    /**
     * Same bit coding as countAppArrival, committed under the native arrival-rate metric names.
     */
    private void countNativeArrival(XPushMsgStatisticData record, boolean inSpan, boolean inAliveSpan, boolean inConnectSpan, int errorCode, long receiveSeconds, long msgTime) {
        int errorCode0 = 0;

        if (inSpan) {
            errorCode0 |= 0b100;
        }

        if (inAliveSpan) {
            errorCode0 |= 0b10;
        }

        if (inConnectSpan) {
            errorCode0 |= 0b10000;
        }

        if (errorCode == 1) {
            errorCode0 |= 0b1000;
        }

        if (receiveSeconds <= msgTime + TIMEOUT_0) {
            errorCode0 |= 1;
        }
        AppMonitorWrapper.counterCommit(MONITOR_MODULE, nativeArrivalRate0Metric, String.valueOf(errorCode0), 1.0);

        int errorCode1 = 0;
        if (inSpan) {
            errorCode1 |= 0b100;
        }

        if (inAliveSpan) {
            errorCode1 |= 0b10;
        }

        if (inConnectSpan) {
            errorCode1 |= 0b10000;
        }

        if (errorCode == 1) {
            errorCode1 |= 0b1000;
        }
        if (receiveSeconds <= msgTime + TIMEOUT_1) {
            errorCode1 |= 1;
        }

        AppMonitorWrapper.counterCommit(MONITOR_MODULE, nativeArrivalRateMetric, String.valueOf(errorCode1), 1.0);

        int errorCode2 = 0;
        if (inSpan) {
            errorCode2 |= 0b100;
        }

        if (inAliveSpan) {
            errorCode2 |= 0b10;
        }

        if (inConnectSpan) {
            errorCode2 |= 0b10000;
        }

        if (errorCode == 1) {
            errorCode2 |= 0b1000;
        }

        if (receiveSeconds <= msgTime + TIMEOUT_3) {
            errorCode2 |= 1;
        }
        AppMonitorWrapper.counterCommit(MONITOR_MODULE, nativeArrivalRate3Metric, String.valueOf(errorCode2), 1.0);

        int errorCode3 = 0;
        if (inSpan) {
            errorCode3 |= 0b100;
        }

        if (inAliveSpan) {
            errorCode3 |= 0b10;
        }

        if (inConnectSpan) {
            errorCode3 |= 0b10000;
        }

        if (errorCode == 1) {
            errorCode3 |= 0b1000;
        }


        if (receiveSeconds <= msgTime + TIMEOUT_10) {
            errorCode3 |= 1;
        }
        AppMonitorWrapper.counterCommit(MONITOR_MODULE, nativeArrivalRate10Metric, String.valueOf(errorCode3), 1.0);
    }

    /**
     * Inserts asynchronously, so the row may not exist yet when a following updateRecord runs.
     */
    private void insertRecord(XPushMsgStatisticData record) {
        DataBaseUtils.insertAsync(SysUtil.sApp, XPushMsgContract.XPushMsgColumns.CONTENT_URI, record.getContentValues());
    }

    /**
     * Rows are matched by appKey and the record's id, unlike reportRecord, which matches by
     * latestTime.
     */
    private void updateRecord(XPushMsgStatisticData record) {
        DataBaseUtils.updateAsync(SysUtil.sApp, XPushMsgContract.XPushMsgColumns.CONTENT_URI,
                record.getContentValues(),
                "appKey = ? and recordId = ?",
                new String[]{record.getAppKey(), String.valueOf(record.getId())});
    }

    //显示通知
    private void showDelayNotification(int timeDelayInSeconds) {
        // Debug-only delay alert; the delay in seconds is put into both the ticker and the body
        // text.
        NotificationCompat.Builder mBuilder2 = new NotificationCompat.Builder(SysUtil.sApp)
                .setContentTitle("XPush")
                .setTicker("DEBUG: 推送消息延迟" + timeDelayInSeconds + "s，请通知李明排查！")
                .setContentText("DEBUG: 推送消息延迟" + timeDelayInSeconds + "s，请通知李明排查！")
                .setLights(Color.parseColor("#00b4ff"), 300, 1000)
                .setSmallIcon(iconResId)
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true);

        // A fixed notification id makes each new delay alert replace the previous one instead of
        // stacking.
        NotificationManagerCompat.from(SysUtil.sApp).notify(123456, mBuilder2.build());
    }

    /**
     * Holder class: the instance is created when getInstance first touches it, and class
     * initialization runs once, so every caller gets the same manager.
     */
    static class InstanceHolder {
        public static MsgStatisticManager instance = new MsgStatisticManager();
    }
}
