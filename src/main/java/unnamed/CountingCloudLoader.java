/*
 * Loads a conversation's message history page by page, combining messages already stored on the
 * device with pages fetched from a server sync endpoint, and hands each page to a MessageLoader
 * held by weak reference. A caller enters through syncMessages or startSync, which registers the
 * loader with registerCallback and then moves to a worker HandlerThread. There the code either
 * reads locally (loadFromLocal, loadOfflineMessages) or asks the server (startSyncCloud,
 * fixTimeLineHole, startSyncRequest). Server pages arrive in SyncCallback, are converted and
 * written to the local store, extend the synced time ranges in mSyncDurations, and then
 * startSyncCloud runs again to read the page back from the store. Results reach the loader on the
 * main thread through postFinishMessages. The mSyncSeq counter lets late callbacks be dropped, and
 * a 10-second timeout falls back to a local FetchTask.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.HttpChannel;
import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.cloud.itf.CloudSyncRequestTimeDuration;
import com.alibaba.mobileim.channel.constant.WXConstant;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.message.IMsg;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageType;
import com.alibaba.mobileim.lib.model.message.AddDynamicMessage;
import com.alibaba.mobileim.lib.model.message.Message;
import com.alibaba.mobileim.lib.model.message.UpdateDynamicMessage;
import com.alibaba.mobileim.lib.presenter.account.Account;
import com.alibaba.wxlib.util.AppMonitorWrapper;
import com.alibaba.wxlib.util.ut.UTWrapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance state is touched from the worker looper thread, the main thread, AsyncTask background
 * threads and the HTTP callback threads, so only the sequence counter and a few methods are
 * synchronized. Every other field relies on work being posted to the right handler.
 */
public class CountingCloudLoader extends BaseConversation implements RoamingSyncApi {
    private static final String TAG = CountingCloudLoader.class.getSimpleName();
    /**
     * Cursor in seconds for paging. Each local read sets it to the time of the first message of
     * the page, and the next local read or server request starts from it.
     */
    private long mOffsetTime = 0;
    /**
     * Once set, by fixTimeLineHole when the next gap starts before mCloudStartTime or by server
     * error code 6, startSyncCloud only reads locally in syncModeBatch. Nothing in this class
     * clears it again.
     */
    private boolean mExceededCacheTime = false;
    /**
     * Codes 23 and 24 in postFinishMessages set or clear this flag, and error code 4 clears it.
     * While it is false, startSync serves pages from the local store in syncModeRefetch instead of
     * contacting the server.
     */
    private boolean mHasMore = true;
    /**
     * Paging key returned as result[1] by the server, passed with the next page request.
     * updateSyncRecord takes an empty key to mean the whole requested range was received.
     */
    private String mNextKey = null;
    /**
     * Holds a placeholder Message in slot 0 that carries a time, followed by the delivered
     * messages that share exactly that time. See cacheTimelineMessages. It is passed to the base
     * class on local reads.
     */
    private List<Message> mLocalMessages = new ArrayList<Message>();
    /**
     * Generation number of the current request. Each asynchronous callback captures it and does
     * nothing if it has moved on. Registration, timeouts, some errors and FetchTask delivery all
     * increment it.
     */
    private int mSyncSeq = 0;
    /**
     * Copy of the openConversation flag. While it is true, the first result of a request is parked
     * in postFinishMessages until registerCallback's handshake runnable releases it.
     */
    private boolean mCloudPulling = false;
    private HandlerThread mThread = new HandlerThread("CloudMessageManager");
    private TimeoutTask mTimeoutRunnable = new TimeoutTask();
    /**
     * Handshake state between registerCallback and postFinishMessages. -1 means nothing is parked
     * and the handshake has not run. 88 means the handshake ran first. Any other value is the code
     * of a parked result. Delivery resets it to -1.
     */
    private int mResultCode = -1;
    /**
     * Time of the first message the caller already shows, taken from startSync's latestMesssages,
     * or 0. getFromLocal never starts a read later than this.
     */
    private long mLatestLoadedTime;
    /**
     * Oldest time in seconds that server sync may reach, computed by initCloudStartTime. Ranges
     * reaching below it are served locally.
     */
    private long mCloudStartTime;
    /**
     * When true, FetchTask skips its local read, reports error 9 to mErrorCallback, and clears the
     * flag.
     */
    private boolean mTimedOut;
    private IWxCallback mErrorCallback;

    /**
     * Set by computeOffsetTime when the caller's latest messages and the first synced duration
     * leave the read position in the middle of the timeline. It changes result codes and makes
     * getFromLocal ignore mLocalMessages.
     */
    private boolean mHasMiddleQuery;
    private boolean mIsFirstPull;
    private boolean mBatchSucceeded;
    private long mBatchFirstTime;
    private long mRequestStartTime;
    /**
     * Synced time ranges of this conversation. They are loaded on the worker thread by the second
     * constructor, merged and extended by updateSyncRecord, and saved back through
     * TimeLineManager.
     */
    private List<CloudSyncRequestTimeDuration> mSyncDurations;

    private Handler mWorkHandler;
    private Handler mUIHandler;
    private TimeLineManager mSyncManager;
    private MessageConverter mMessageFactory;
    /**
     * The loader waiting for the current request. A non-null reference means a request is in
     * flight and registerCallback refuses new ones. Delivery, code 5 handling and release set it
     * back to null. It is weak, so the loader can still be garbage collected while a request runs.
     */
    private WeakReference<MessageLoader> mCallbackRef;
    /**
     * Callback object handed back to the loader with every loadMessages call of the current
     * request.
     */
    private IWxCallback mResult;

    /**
     * Filled by loadOfflineMessages from the account's tribe cache. A size of 0 there sends the
     * request to the server instead of delivering the local page.
     */
    private Sizeable mTribe;
    /**
     * Mode values passed to getFromLocal and loadFromLocal. syncModeLocalFill is used only by
     * startSyncCloud.
     */
    private final int syncModeFirst = 2;
    private final int syncModeBatch = 3;
    private final int syncModeResume = 4;
    private final int syncModeRetry = 5;
    private final int syncModeRefetch = 6;
    private final int syncModeLocalFill = 7;
    /**
     * Messages of a parked result, delivered by registerCallback's handshake runnable together
     * with mResultCode.
     */
    private List<Message> mPendingMessages;
    private boolean mPrefetched = false;

    /**
     * Receives one server page request. flag is the mSyncSeq value at send time; start and end are
     * the requested range, used for updateSyncRecord and for failure logging. Monitoring events
     * are committed on the calling thread; all state changes are posted to the worker thread.
     */
    class SyncCallback implements IWxCallback {
        private int flag;
        private long start;
        private long end;
        private String mSessionKey;
        private boolean mIsP2P;

        private boolean mIsAtTribe;

        private SyncCallback(int flag, long start, long end, boolean isP2P, boolean isAtTribe) {
            this.flag = flag;
            this.start = start;
            this.end = end;
            mIsP2P = isP2P;
            mIsAtTribe = isAtTribe;
        }

        @Override
        public void onSuccess(final Object... result) {
            // Measured from mRequestStartTime, which the most recent startSyncRequest or
            // fetchTimeLine call sets.
            long timeSpent = SystemClock.elapsedRealtime() - mRequestStartTime;
            if (mIsP2P) {
                AppMonitorWrapper.alarmCommitSuccess("Msg", "漫游", "单聊");
                UTWrapper.commitCustomUTEvent("Page_P2PChat", 65121, false, null, "1", String.valueOf(timeSpent), null);
            } else if (mIsAtTribe) {
                AppMonitorWrapper.alarmCommitSuccess("Msg", "漫游", "群AT");
                UTWrapper.commitCustomUTEvent("Page_TribeChatAtMsgs", 65122, false, null, "1", String.valueOf(timeSpent), null);
            } else {
                AppMonitorWrapper.alarmCommitSuccess("Msg", "漫游", "群聊");
                UTWrapper.commitCustomUTEvent("Page_TribeChat", 65122, false, null, "1", String.valueOf(timeSpent), null);
            }
            // Conversion, database writes and mSyncDurations updates run on the worker thread, the
            // same thread that runs startSync's decisions, so they stay ordered with it.
            mWorkHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A timeout, error or new registration increments the sequence, and this late
                    // page is then ignored entirely.
                    if (flag == getSyncSeq()) {

                        StringSetCache.addKey(mSessionKey);
                        // The expected result is [List<IMsg>, String nextKey]. Any other shape is
                        // handled as failure code 0, which reads locally in syncModeFirst.
                        if (result != null && result.length == 2) {
                            final List<IMsg> msgs = (List<IMsg>) result[0];
                            final String nextKey = (String) result[1];

                            mMessageFactory.filterWithdrawnMsgs(msgs);

                            // mNextKey is stored before updateSyncRecord reads it, and
                            // convertMessages writes the page to the store before startSyncCloud
                            // reads it back. Reordering these steps would record the wrong range
                            // or read an incomplete page.
                            if (msgs != null) {
                                mNextKey = nextKey;
                                convertMessages(msgs);
                                updateSyncRecord(msgs, start, end);
                                // Checked again because conversion and database writes take time,
                                // during which a timeout may have claimed the request.
                                if (flag == getSyncSeq()) {
                                    WxLog.d(TAG, "startGetSyncCloudMessage 5");
                                    // Re-running startSyncCloud reads the freshly stored page
                                    // locally. If the page is still short or a hole remains,
                                    // fixTimeLineHole sends the next request, so successive
                                    // callbacks loop until a full page is delivered or the cloud
                                    // start time is passed.
                                    startSyncCloud(getSyncSeq());
                                    WxLog.d(TAG, "漫游消息成功，msgSize = " + msgs.size() + ", nextKey = " + nextKey);
                                }
                            }
                        } else {
                            onSyncFailed(0, start, end);
                        }
                    }
                }
            });
        }

        @Override
        public void onError(final int code, final String info) {
            long timeSpent = SystemClock.elapsedRealtime() - mRequestStartTime;
            if (mIsP2P) {
                AppMonitorWrapper.alarmCommitFail("Msg", "漫游", "单聊", String.valueOf(code), info);
                UTWrapper.commitCustomUTEvent("Page_P2PChat", 65121, true, null, "0", String.valueOf(timeSpent), null);
            } else {
                AppMonitorWrapper.alarmCommitFail("Msg", "漫游", "群聊", String.valueOf(code), info);
                UTWrapper.commitCustomUTEvent("Page_TribeChat", 65122, true, null, "0", String.valueOf(timeSpent), null);
            }
            mWorkHandler.post(new Runnable() {
                @Override
                public void run() {
                    onSyncFailed(code, start, end);
                }
            });
        }

        @Override
        public void onProgress(int i) {
        }
    }


    private String mTbUserId;
    private int mMsgCount;
    private TribeAtMessageManager mDynamicHelper;


    /**
     * Constructor without a conversation. It starts the worker thread and handlers, and it also
     * initialises CloudSyncModule.
     */
    public CountingCloudLoader(Context context, Account account) {
        super(context, account);
        CloudSyncModule.init();
        // The thread must be started before getLooper. getLooper blocks until the looper exists.
        mThread.start();
        mWorkHandler = new Handler(mThread.getLooper());
        mUIHandler = new Handler(Looper.getMainLooper());
        mSyncManager = TimeLineManager.getInstance(mEgoAccount.getID());
        mMessageFactory = MessageConverter.getInstance(account.getLid());
        mMessageFactory.setAccount(account);
        initCloudStartTime();
    }

    /**
     * For P2P and SHOP conversations the peer id is converted into mTbUserId for requests. For
     * tribe types maxTime holds tribeId, which is later passed as the tribe id to
     * syncTribeMessages and storeMessages.
     */
    public CountingCloudLoader(String conversationId, Context context, Account account,
                               YWConversationType conversationType, long tribeId, String userId, int count) {
        super(context, account, conversationId, conversationType, tribeId);
        mThread.start();
        mWorkHandler = new Handler(mThread.getLooper());
        mUIHandler = new Handler(Looper.getMainLooper());
        mSyncManager = TimeLineManager.getInstance(mEgoAccount.getID());
        mMessageFactory = MessageConverter.getInstance(account.getLid());
        mMessageFactory.setAccount(account);
        if (this.conversationType == YWConversationType.P2P
                || this.conversationType == YWConversationType.SHOP) {
            mTbUserId = AccountUtils.hupanIdToTbId(userId);
        } else if (this.conversationType == YWConversationType.Tribe || this.conversationType == YWConversationType.HJTribe) {
            this.maxTime = tribeId;
        }
        mMsgCount = count;
        initCloudStartTime();
        // Posting the timeline load to the worker thread puts it ahead of any startSync work in
        // the same queue, so mSyncDurations is populated before startSyncCloud reads it.
        mWorkHandler.post(new Runnable() {
            @Override
            public void run() {
                mSyncDurations = mSyncManager.loadTimeLine(CountingCloudLoader.this.conversationId, mUserId, mContext);
            }
        });
        mDynamicHelper = new TribeAtMessageManager(context, account, conversationId, conversationType, tribeId, count);
    }

    /**
     * Returns true only when a new request was registered. An empty conversationId posts code 0
     * with no messages and returns false. A null loader or callback makes the current loader, if
     * any, receive code 0. A request already in flight makes the current loader receive code 8
     * with the new callback, and the running request is kept.
     */
    private boolean registerCallback(final IWxCallback result, final MessageLoader op, final boolean needFetchOnRegister) {
        boolean ret = false;
        if (TextUtils.isEmpty(conversationId)) {
            if (IMChannel.DEBUG) {
                WxLog.d(TAG, "会话id为空，漫游失败！");
            }
            postFinishMessages(0, null);
        } else {
            if (op == null || result == null) {
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallbackRef != null) {
                            MessageLoader notify = mCallbackRef.get();
                            if (notify != null) {
                                WxLog.d(TAG, "请求失败");
                                notify.loadMessages(conversationId, 0, null, result);
                            }
                        }
                    }
                });
            } else {

                if (mCallbackRef != null) {
                    mUIHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mCallbackRef != null) {
                                MessageLoader notify = mCallbackRef.get();
                                if (notify != null) {
                                    WxLog.d(TAG, "正在请求");
                                    notify.loadMessages(conversationId, 8, null, result);
                                }
                            }
                        }
                    });
                } else {
                    // Incrementing the sequence here invalidates any callbacks still pending from
                    // an earlier request.
                    incrementSyncSeq();
                    mCallbackRef = new WeakReference<MessageLoader>(op);
                    mResult = result;

                    WxLog.d(TAG, "initManagerCallback, notify = " + op + ", mPNotify = " + mCallbackRef);
                    // loadLatest is posted to the main thread before any result, so the loader
                    // sees it before loadMessages.
                    mUIHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mCallbackRef != null) {
                                MessageLoader notify = mCallbackRef.get();
                                if (notify != null) {
                                    notify.loadLatest(mResult);
                                }
                            }
                        }
                    });

                    // Handshake for results that arrive early. If postFinishMessages parked a
                    // result before this runs, it is delivered now. Otherwise 88 is stored, so
                    // that postFinishMessages delivers later results directly. Example: the worker
                    // posts code 17 after this runnable has run; mResultCode is 88, so the result
                    // goes straight to the loader.
                    if (needFetchOnRegister) {
                        mUIHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mResultCode != -1) {
                                    postFinishMessages(mResultCode, mPendingMessages);
                                } else {
                                    mResultCode = 88;
                                }
                            }
                        }, 0);
                    }
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * Runs on the main thread, cancels whichever timeout is pending and arms a new 10-second one
     * with the given action. When timerAsBegan is true the sequence is incremented first. The
     * callers in this class pass false.
     */
    private void scheduleTimeout(final boolean timerAsBegan, final TimeoutAction action) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                mUIHandler.removeCallbacks(mTimeoutRunnable);
                if (timerAsBegan) {
                    incrementSyncSeq();
                }
                mTimeoutRunnable.setAction(action);
                mUIHandler.postDelayed(mTimeoutRunnable, 10 * 1000);
            }
        });
    }

    /**
     * Codes 23 and 24 update mHasMore at once on the caller's thread. Delivery happens on the main
     * thread in one of three ways. The result is parked while no handshake has run, the code is
     * not 21 and cloud pulling is on. It is dropped when the code is 88 with no messages.
     * Otherwise it is handed to the loader.
     */
    private void postFinishMessages(final int code, final List<Message> msgs) {
        {
            if (code == 23) {
                mHasMore = true;
            } else if (code == 24) {
                mHasMore = false;
            }
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (IMChannel.DEBUG) {
                        WxLog.d(TAG, "获取漫游消息成功, resultCode = " + code);
                        if (msgs != null) {
                            WxLog.d(TAG, "msgSize = " + msgs.size());
                        }
                    }
                    if (mResultCode == -1 && code != 21 && mCloudPulling) {
                        if (mPendingMessages == null) {
                            mPendingMessages = new ArrayList<Message>();
                        }
                        // At most one result is parked per request, because mResultCode stops
                        // being -1 after the first one.
                        mPendingMessages.clear();
                        if (msgs != null) {
                            mPendingMessages.addAll(msgs);
                        }
                        mResultCode = code;
                    } else if (code != 88 || !(msgs == null || msgs.size() == 0)) {
                        if (mCallbackRef != null) {
                            MessageLoader notify = mCallbackRef.get();
                            if (notify != null) {
                                // Cancelling the timeout and clearing all request fields ends the
                                // request, so registerCallback accepts the next one.
                                mUIHandler.removeCallbacks(mTimeoutRunnable);
                                if (msgs == null || msgs.isEmpty()) {
                                    notify.loadMessages(conversationId, code, null, mResult);
                                } else {
                                    // The loader receives its own copy of the list.
                                    notify.loadMessages(conversationId, code, new ArrayList<YWMessage>(msgs), mResult);
                                }
                                mPendingMessages = null;
                                mResultCode = -1;
                                mCallbackRef = null;
                                mResult = null;
                                WxLog.d(TAG, "postFinishMessages, mPNotify = null");
                            }
                            // Caching runs on the worker thread whenever a loader reference
                            // exists, even if the loader has been collected. That thread also
                            // performs the local reads that use mLocalMessages.
                            mWorkHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (msgs != null && !msgs.isEmpty()) {
                                        cacheTimelineMessages(msgs, msgs.get(0).getTime());
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Merges the stored ranges, then records what this page covered. With an empty next key the
     * full requested range is recorded. Otherwise the range runs only down to the time of the last
     * message in the page. Example: request 1000..500, page ends at 800 with a next key, so
     * 1000..800 is inserted. A non-empty key with no messages records nothing. The list returned
     * by saveTimeLine replaces the field.
     */
    private void updateSyncRecord(final List<IMsg> msgs, final long start, final long end) {
        mSyncManager.sortAndMerge(mSyncDurations);
        if (TextUtils.isEmpty(mNextKey)) {
            mSyncManager.insertRange(mSyncDurations, start, end);
        } else if (msgs != null && msgs.size() > 0) {
            mSyncManager.insertRange(mSyncDurations, start, msgs.get(msgs.size() - 1).getTime());
        }
        mSyncDurations = mSyncManager.saveTimeLine(conversationId, mSyncDurations, mUserId, mContext);
    }

    /**
     * Update commands for dynamic messages are applied to their stored original and never kept.
     * Every other message is stored as read, with the conversation id filled in when it is
     * missing. The kept list is then written by saveMessages or storeMessages according to
     * conversation type; both convert the entries again.
     */
    private List<IMsg> convertMessages(final List<IMsg> imMsgs) {
        final List<IMsg> localMsgs = new ArrayList<IMsg>();
        if (imMsgs != null && imMsgs.size() > 0) {
            for (IMsg imMsg : imMsgs) {
                if (imMsg != null) {
                    final Message msg = mMessageFactory.convertMsg(imMsg, imMsg.getAuthorName());
                    if (msg != null && msg instanceof UpdateDynamicMessage) {
                        applyDynamicUpdate(msg);
                    } else {
                        if (msg != null) {
                            msg.setHasRead(YWMessageType.ReadState.read);
                            localMsgs.add(msg);
                            if (TextUtils.isEmpty(msg.getConversationId())) {
                                msg.setConversationId(conversationId);
                            }
                        }
                    }
                }
            }
        }
        if (conversationType == YWConversationType.P2P || conversationType == YWConversationType.SHOP) {
            saveMessages(localMsgs, mContext, conversationId, mUserId, true, true);
        } else if (conversationType == YWConversationType.Tribe || conversationType == YWConversationType.HJTribe) {
            storeMessages(localMsgs, mContext, conversationId, mUserId, true, maxTime);
        }
        return localMsgs;
    }

    /**
     * Finds the stored original by origin message id, author and conversation, taking the oldest
     * match; the sort string carries "limit 1". It then writes the update time and status 1 into
     * the original's add_expand JSON. An update whose time is not newer than the stored
     * recent_update_time is ignored, so equal times are skipped here, unlike updateDynamicRecord.
     */
    private void applyDynamicUpdate(final Message msg) {
        final UpdateDynamicMessage up = (UpdateDynamicMessage) msg;
        if (TextUtils.isEmpty(msg.getConversationId())) {
            msg.setConversationId(conversationId);
        }
        String selection = new String("messageId=? and sendId=? and conversationId=?");
        String lid = account.getLid();

        String[] args = new String[]{String.valueOf(up.getOriginMsgId()), msg.getAuthorId(), msg.getConversationId()};
        Cursor cursor = ContentProviderHelper.query(AccountSession.getApplication(), ImDatabaseTables.MessageContract.CONTENT_URI, lid, null, selection, args, "time asc, _id asc  limit 1");
        if (cursor != null && cursor.moveToFirst()) {
            AddDynamicMessage original = new AddDynamicMessage(cursor);
            if (original.getRecentUpdateTime() >= up.getTime()) {
                WxLog.i(TAG, up.getTime() + " newsest update time is older than last " + original.getRecentUpdateTime());
            } else {
                try {
                    JSONObject contentjson = new JSONObject(original.getContent());
                    JSONObject expandJson = contentjson.optJSONObject("add_expand");
                    expandJson.put("recent_update_time", up.getTime());
                    expandJson.put("status", 1);
                    contentjson.put("add_expand", expandJson);
                    original.setContent(contentjson.toString());
                } catch (JSONException e) {
                    WxLog.i(TAG, "组装更新指令失败" + original.getContent());
                    e.printStackTrace();
                    return;
                }

                ContentProviderHelper.updateModel(mContext, ImDatabaseTables.MessageContract.CONTENT_URI, mUserId, selection, args, original);
            }
        } else {
            WxLog.i(TAG, "can not find msgid=" + up.getOriginMsgId() + " to update");
        }
    }

    /**
     * Chooses the next server range, with the later time first, from the first gap after
     * mOffsetTime. A gap starting before mCloudStartTime switches to local-only reads. If start is
     * later than the first synced duration's start, the request fills from start down to it. A
     * closed gap is requested as is. An open gap ends at mCloudStartTime, or at its own start
     * minus the constant when it starts exactly at mCloudStartTime. Example: gap start 5000, open,
     * mCloudStartTime 1000 gives a request for 5000..1000.
     */
    private void fixTimeLineHole(final long start) {
        CloudSyncRequestTimeDuration range;
        range = mSyncManager.getGapAfter(mSyncDurations, mOffsetTime, false);
        if (IMChannel.DEBUG) {
            WxLog.d(TAG, "fixTimeLineHole, offsetTime = " + formatTime(mOffsetTime));
            WxLog.d(TAG, "fixTimeLineHole, startTime = " + formatTime(range.getStartTime()) + ", endTime = " + formatTime(range.getEndTime()));
            WxLog.d(TAG, "fixTimeLineHole, MONTH = " + formatTime(mCloudStartTime));
            WxLog.d(TAG, "fixTimeLineHole, start = " + start);
        }
        if (range.getStartTime() < mCloudStartTime) {
            mExceededCacheTime = true;
            WxLog.d(TAG, "startGetSyncCloudMessage 1");
            startSyncCloud(getSyncSeq());
        } else {
            if (mSyncDurations != null && !mSyncDurations.isEmpty() && start > mSyncDurations.get(0).getStartTime()) {
                startSyncRequest(start, mSyncDurations.get(0).getStartTime());
            } else if (range.getEndTime() != -1) {
                startSyncRequest(range.getStartTime(), range.getEndTime());
            } else {
                long endtime = range.getStartTime() > mCloudStartTime ? mCloudStartTime : range.getStartTime() - 311040000L;
                startSyncRequest(range.getStartTime(), endtime);
            }
        }
    }

    /**
     * Synchronized because the worker thread and FetchTask's main-thread delivery both call it.
     * When the time changes, the cache is reset to a new placeholder. Every message with exactly
     * that time is appended. Example: page times 300, 300, 290 with time 300 give a placeholder at
     * 300 plus the two messages at 300.
     */
    private synchronized void cacheTimelineMessages(List<Message> datas, long time) {

        if (mLocalMessages.isEmpty()) {
            mLocalMessages.add(0, new Message());
            mLocalMessages.get(0).setTime(time);
        } else {
            if (mLocalMessages.get(0).getTime() != time) {
                mLocalMessages.clear();
                mLocalMessages.add(0, new Message());
                mLocalMessages.get(0).setTime(time);
            }
        }

        for (Message item : datas) {
            if (item.getTime() == time) {
                mLocalMessages.add(item);
            }
        }
    }

    /**
     * Server time is converted from milliseconds to seconds. The result is the later of the cloud
     * open time and server time minus the constant, and the constant-based bound is used when the
     * open time is not positive. Example: server time 2,000,000,000 s gives a bound of
     * 1,688,960,000, and an open time of 1,700,000,000 is later, so it is used.
     */
    private void initCloudStartTime() {

        long openCloudTime = mEgoAccount.getCloudOpenTime();
        if (openCloudTime <= 0) {
            mCloudStartTime = (account.getServerTime() / 1000) - 311040000L;
        } else {
            if (openCloudTime > (account.getServerTime() / 1000) - 311040000L) {
                mCloudStartTime = openCloudTime;
            } else {
                mCloudStartTime = (account.getServerTime() / 1000) - 311040000L;
            }
        }
    }

    /**
     * Sends one page request for P2P or SHOP (by mTbUserId) or for Tribe or HJTribe (by the tribe
     * id in maxTime). The callback carries the current sequence number. For any other conversation
     * type nothing is sent.
     */
    private void startSyncRequest(final long start, final long end) {
        final String startTime = formatTime(start);
        final String endTime = formatTime(end);
        WxLog.d(TAG + "@mList", "startTime:" + startTime + "   endTime:" + endTime);
        if (conversationType == YWConversationType.P2P || conversationType == YWConversationType.SHOP) {
            AppMonitorWrapper.counterCommit("Msg", "漫游", "单聊", 1.0);
            mRequestStartTime = SystemClock.elapsedRealtime();
            HttpChannel.getInstance().syncP2PMessages(mEgoAccount, mTbUserId, start, end, mMsgCount, mNextKey, true, new SyncCallback(getSyncSeq(), start, end, true, false));
            if (IMChannel.DEBUG) {
                WxLog.d(TAG, "开始漫游单聊消息, userId = " + mTbUserId + ", startTime =" + startTime + ", endTime = " + endTime + ", msgCount = " + mMsgCount + ", needVerify = true nextKey=" + mNextKey);
            }
        } else if (conversationType == YWConversationType.Tribe || conversationType == YWConversationType.HJTribe) {
            WxLog.i(TAG, "sync tribe msg");
            AppMonitorWrapper.counterCommit("Msg", "漫游", "群聊", 1.0);
            mRequestStartTime = SystemClock.elapsedRealtime();
            HttpChannel.getInstance().syncTribeMessages(mEgoAccount, maxTime, start, end, mMsgCount, mNextKey, true, new SyncCallback(getSyncSeq(), start, end, false, false));
            if (IMChannel.DEBUG) {
                WxLog.d(TAG, "开始漫游群聊消息" + "tribeId = " + maxTime + ", startTime =" + startTime + ", endTime = " + endTime + ", msgCount = " + mMsgCount + ", needVerify = true");
            }
        }
    }

    /**
     * Does nothing when the loader is gone. Code 0 and unknown codes read locally in
     * syncModeFirst. Code 4 stops the timeout, increments the sequence, clears mHasMore, reads in
     * syncModeRefetch and then posts code 10. Code 5 stops the timeout, increments the sequence,
     * posts code 9 and drops the loader reference. Code 6 switches to local-only reads.
     */
    private synchronized void onSyncFailed(int resultCode, final long start, final long end) {
        if (IMChannel.DEBUG) {
            WxLog.d(TAG, "漫游消息失败"
                    + ", retCode = " + resultCode
                    + ", startTime = " + formatTime(start)
                    + ", endTime = " + formatTime(end));
        }
        if (mCallbackRef == null || mCallbackRef.get() == null) {
            if (mCallbackRef == null) {
                WxLog.d(TAG, "mPNotify = null");
            } else {
                WxLog.d(TAG, "mPNotify.get() = null");
            }
        } else {
            switch (resultCode) {
                case 0:
                    loadFromLocal(syncModeFirst);
                    break;
                case 4:
                    mUIHandler.removeCallbacks(mTimeoutRunnable);
                    // Incrementing the sequence makes any page still in flight from this request
                    // stale.
                    incrementSyncSeq();
                    mHasMore = false;
                    loadFromLocal(syncModeRefetch);
                    mUIHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mCallbackRef != null) {
                                MessageLoader notify = mCallbackRef.get();
                                if (notify != null) {
                                    WxLog.d(TAG, "漫游状态没有开启, 漫游消息失败");
                                    notify.loadMessages(conversationId, 10, null, mResult);
                                }
                            }
                        }
                    });
                    break;
                case 5:
                    mUIHandler.removeCallbacks(mTimeoutRunnable);
                    incrementSyncSeq();
                    mUIHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mCallbackRef != null) {
                                MessageLoader notify = mCallbackRef.get();
                                if (notify != null) {
                                    WxLog.d(TAG, "当前请求的认证校验失效，需重新设置");
                                    notify.loadMessages(conversationId, 9, null, mResult);
                                }
                                mCallbackRef = null;
                            }
                        }
                    });
                    break;
                case 6:
                    mExceededCacheTime = true;
                    WxLog.d(TAG, "startGetSyncCloudMessage 4");
                    startSyncCloud(getSyncSeq());
                    break;
                default:
                    loadFromLocal(syncModeFirst);
                    break;
            }
        }
    }

    /**
     * Reads a page locally, moves mOffsetTime to its first message and maps the mode to a result
     * code. Example with mMsgCount 20 in syncModeRetry on a first pull: 12 messages give code 19
     * and 20 messages give code 18. syncModeBatch uses the size split only on a first pull;
     * otherwise the code follows mBatchSucceeded and mHasMiddleQuery.
     */
    private void loadFromLocal(int type) {
        if (IMChannel.DEBUG) {
            WxLog.d(TAG, "开始从本地漫游消息，type = " + type);
        }
        final List<Message> msgs = getFromLocal(mOffsetTime, mLocalMessages, mMsgCount, type);
        if (!msgs.isEmpty()) {
            mOffsetTime = msgs.get(0).getTime();
        }
        if (IMChannel.DEBUG) {
            WxLog.d(TAG, "mOffsetTime = " + mOffsetTime);
        }
        switch (type) {
            case syncModeFirst:
                postFinishMessages(4, msgs);
                break;
            case syncModeRetry:
                if (!mIsFirstPull) {
                    postFinishMessages(28, msgs);
                } else {
                    if (msgs.size() < mMsgCount) {
                        postFinishMessages(19, msgs);
                    } else {
                        postFinishMessages(18, msgs);
                    }
                }
                break;
            case syncModeRefetch:
                if (msgs.size() < mMsgCount) {
                    postFinishMessages(34, msgs);
                } else {
                    postFinishMessages(33, msgs);
                }
                break;
            case syncModeResume:
                postFinishMessages(17, msgs);
                break;
            case syncModeBatch:
                if (mIsFirstPull) {
                    if (msgs.size() < mMsgCount) {
                        postFinishMessages(3, msgs);
                    } else {
                        postFinishMessages(4, msgs);
                    }
                } else {
                    if (!mBatchSucceeded) {
                        postFinishMessages(40, msgs);
                    } else {
                        if (mBatchSucceeded && mHasMiddleQuery) {
                            postFinishMessages(26, msgs);
                        } else {
                            postFinishMessages(1, msgs);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Converts epoch seconds to a local-time string for logs, using Date's year offset of 1900 and
     * month index starting at 0.
     */
    private String formatTime(long time) {
        Date date = new Date(time * 1000);
        return date.getYear() + 1900 + "/" + (date.getMonth() + 1) + "/" + date.getDate() + "/" + date.getHours() + ":" + date.getMinutes() + ":" + date.getSeconds();
    }

    /**
     * Synchronized because the sequence is read and incremented from the worker thread, the main
     * thread, HTTP callback threads and AsyncTask threads.
     */
    private synchronized int getSyncSeq() {
        return mSyncSeq;
    }

    private synchronized void incrementSyncSeq() {
        ++mSyncSeq;
    }

    /**
     * Writes P2P or SHOP messages not yet stored. Input is first deduplicated by the key msgId +
     * authorId + conversationId. A single OR'd selection then finds rows already present, matching
     * by message id or, for id 0, by time. The input is converted again, rows found in the store
     * are removed, and the rest is written with saveCloudMessages. The written list is returned.
     */
    static List<Message> saveMessages(final List<IMsg> imMsgs, final Context context, final String conversationId, final String userId, boolean updateConversation, boolean increUnRead) {
        List<Message> msgs = removeDuplicateMsgs(imMsgs, context, userId, conversationId);
        if (msgs != null && msgs.size() > 0) {
            StringBuilder sb = new StringBuilder();
            List<String> args = new ArrayList<String>();
            for (int i = 0; i < msgs.size(); i++) {
                long msgId = msgs.get(i).getMsgId();
                String sendId = msgs.get(i).getAuthorId();
                msgs.get(i).setConversationId(conversationId);
                msgs.get(i).setHasSend(YWMessageType.SendState.received);

                long time = msgs.get(i).getTime();
                if (!TextUtils.isEmpty(sendId) && !TextUtils.isEmpty(conversationId) && msgId != 0) {
                    if (i == 0) {
                        sb.append("messageId=?").append(" and ").
                                append("sendId=?").append(" and ").
                                append("conversationId=?").append("");
                        args.add(String.valueOf(msgId));
                        args.add(sendId);
                        args.add(conversationId);
                    } else {
                        sb.append(" or ").append("messageId=?").append(" and ").
                                append("sendId=?").append(" and ").
                                append("conversationId=?");
                        args.add(String.valueOf(msgId));
                        args.add(sendId);
                        args.add(conversationId);
                    }
                } else if (msgId == 0) {
                    if (i == 0) {
                        sb.append("time=?").append(" and ").
                                append("sendId=?").append(" and ").
                                append("conversationId=?");
                        args.add(String.valueOf(time));
                        args.add(sendId);
                        args.add(conversationId);
                    } else {
                        sb.append(" or ").append("time=?").append(" and ").
                                append("sendId=?").append(" and ").
                                append("conversationId=?");
                        args.add(String.valueOf(time));
                        args.add(sendId);
                        args.add(conversationId);
                    }
                }
            }

            MessageConverter factory = MessageConverter.getInstance(userId);

            // In a LinkedHashMap a repeated key keeps its first position but takes the later
            // message.
            Map<String, Message> messageMap = new LinkedHashMap<String, Message>(imMsgs.size());
            for (IMsg imMsg : imMsgs) {
                if (imMsg != null) {
                    Message msg = factory.convertMsg(imMsg, imMsg.getAuthorId());
                    if (msg != null && !(msg instanceof UpdateDynamicMessage)) {
                        msg.setConversationId(conversationId);
                        msg.setHasSend(YWMessageType.SendState.received);
                        String key = msg.getMsgId() + msg.getAuthorId() + msg.getConversationId();
                        messageMap.put(key, msg);
                    }
                }
            }
            Cursor cursor = null;
            try {
                // The cursor is closed in finally even if reading columns throws.
                cursor = ContentProviderHelper.query(context, ImDatabaseTables.MessageContract.CONTENT_URI, userId, null, sb.toString(), args.toArray(new String[args.size()]), null);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        long msgId = cursor.getLong(cursor.getColumnIndex("messageId"));
                        String sendId = cursor.getString(cursor.getColumnIndex("sendId"));
                        String conversation = cursor.getString(cursor.getColumnIndex("conversationId"));
                        // This key must be built exactly as at the map insertion for the removal
                        // to match. Example: id 42, sender "a", conversation "c" both give "42ac".
                        String key = msgId + sendId + conversation;
                        Message msg = messageMap.get(key);
                        if (msg != null) {
                            messageMap.remove(key);
                        }
                        cursor.moveToNext();
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // What remains in the map, in first-seen order, is exactly what gets inserted and
            // returned.
            msgs = new ArrayList<Message>();
            Set<Map.Entry<String, Message>> entrySet = messageMap.entrySet();
            for (Map.Entry<String, Message> entry : entrySet) {
                Message message = entry.getValue();
                msgs.add(message);
            }
            saveCloudMessages(context, msgs, updateConversation, userId);
        }
        return msgs;
    }

    /**
     * Converts the input, applies dynamic-message updates directly to the store, and deduplicates
     * the rest by id, author and conversation. A null input gives an empty list. The elapsed
     * milliseconds are logged.
     */
    private static List<Message> removeDuplicateMsgs(final List<IMsg> imMsgs, final Context context, final String userId, final String conversationId) {
        long start = System.currentTimeMillis();
        List<Message> filterMsgs;
        if (imMsgs != null) {
            MessageConverter factory = MessageConverter.getInstance(userId);

            Map<String, Message> messageMap = new LinkedHashMap<String, Message>(imMsgs.size());
            filterMsgs = new ArrayList<Message>();
            for (IMsg imMsg : imMsgs) {
                if (imMsg != null) {
                    Message msg = factory.convertMsg(imMsg, imMsg.getAuthorName());
                    if (msg != null && msg instanceof UpdateDynamicMessage) {
                        updateDynamicRecord(msg, context, userId, conversationId);
                    } else {
                        if (msg != null) {
                            msg.setConversationId(conversationId);
                            String key = msg.getMsgId() + msg.getAuthorId() + msg.getConversationId();
                            messageMap.put(key, msg);
                        }
                    }
                }
            }

            Set<Map.Entry<String, Message>> entrySet = messageMap.entrySet();
            for (Map.Entry<String, Message> entry : entrySet) {
                Message message = entry.getValue();
                filterMsgs.add(message);
            }
            WxLog.v(TAG, "rmDupSingleMsgs, time = " + (System.currentTimeMillis() - start));
        } else {
            filterMsgs = new ArrayList<Message>();
        }
        return filterMsgs;
    }

    /**
     * Static counterpart of applyDynamicUpdate used by the store routines. An update with the same
     * time as the stored one is applied again, since only an older one is skipped.
     */
    private static void updateDynamicRecord(final Message msg, Context context, String userId, String conversationId) {

        final UpdateDynamicMessage up = (UpdateDynamicMessage) msg;
        if (TextUtils.isEmpty(msg.getConversationId())) {
            msg.setConversationId(conversationId);
        }
        String selection = new String("messageId=? and sendId=? and conversationId=?");

        String[] args = new String[]{String.valueOf(up.getOriginMsgId()), msg.getAuthorId(), msg.getConversationId()};
        Cursor cursor = ContentProviderHelper.query(AccountSession.getApplication(), ImDatabaseTables.MessageContract.CONTENT_URI, userId, null, selection, args, "time asc, _id asc  limit 1");
        if (cursor != null && cursor.moveToFirst()) {
            AddDynamicMessage original = new AddDynamicMessage(cursor);
            if (original.getRecentUpdateTime() > up.getTime()) {
                WxLog.i(TAG, up.getTime() + " newsest update time is older than last " + original.getRecentUpdateTime());
            } else {
                try {
                    JSONObject contentjson = new JSONObject(original.getContent());
                    JSONObject expandJson = contentjson.optJSONObject("add_expand");
                    expandJson.put("recent_update_time", up.getTime());
                    expandJson.put("status", 1);
                    contentjson.put("add_expand", expandJson);
                    original.setContent(contentjson.toString());
                } catch (JSONException e) {
                    WxLog.i(TAG, "组装更新指令失败" + original.getContent());
                    e.printStackTrace();
                    return;
                }

                ContentProviderHelper.updateModel(context, ImDatabaseTables.MessageContract.CONTENT_URI, userId, selection, args, original);
            }
        } else {
            WxLog.i(TAG, "can not find msgid=" + up.getOriginMsgId() + " to update");
        }
    }

    /**
     * Each row is flagged as a cloud message and carries "_sqlReplace" set to true. Written at once,
     * as the sync reads the page back from the local store right after; a page comes newest first
     * and is written oldest first, as local reads order messages of one second by _id.
     */
    private static void saveCloudMessages(final Context context, final List<Message> msgs, boolean updateConversation, String userId) {
        final int count = msgs.size();
        if (count > 0) {
            ContentValues[] values = new ContentValues[count];
            for (int i = 0; i < count; i++) {
                Message msg = msgs.get(i);
                if (msg != null) {
                    msg.setCloud(true);
                    // Reverses the order. Example with count 3: msgs[0] goes to values[2] and
                    // msgs[2] goes to values[0].
                    values[count - 1 - i] = msg.getContentValues();
                    values[count - 1 - i].put("_sqlReplace", true);
                }
            }
            ContentProviderHelper.insertValues(context, ImDatabaseTables.MessageContract.CONTENT_URI, userId, values, true);
        }
    }

    /**
     * Tribe version of saveMessages. @-flagged messages are first passed to TribeAtMessageManager,
     * only when updateConversation is true, and receive the full input list. Message id and time
     * are written into the selection as literal numbers; only sender and conversation are bound
     * arguments.
     */
    public static List<Message> storeMessages(final List<IMsg> imMsgs, final Context context, final String conversationId, final String userId, boolean updateConversation, long tribeId) {
        //筛选出@消息
        List<IMsg> atMessages = filterAtMessages(imMsgs);
        if (atMessages != null && atMessages.size() > 0 && updateConversation) {
            TribeAtMessageManager.processAtMessages(imMsgs, context, conversationId, userId, !updateConversation, tribeId);
        }

        // Unlike removeDuplicateMsgs, buildMessageList returns null for null input, and the write
        // step is then skipped.
        List<Message> msgs = buildMessageList(imMsgs, context, userId, conversationId);
        if (msgs != null && msgs.size() > 0) {
            StringBuilder sb = new StringBuilder();
            List<String> args = new ArrayList<String>();
            for (int i = 0; i < msgs.size(); i++) {
                long msgId = msgs.get(i).getMsgId();
                String sendId = msgs.get(i).getAuthorId();
                msgs.get(i).setConversationId(conversationId);
                msgs.get(i).setHasSend(YWMessageType.SendState.received);
                String realConversationId = msgs.get(i).getConversationId();
                long time = msgs.get(i).getTime();
                WxLog.v(TAG, "msgContent = " + msgs.get(i).getContent() + ", msgId = " + msgId);
                if (!TextUtils.isEmpty(sendId) && !TextUtils.isEmpty(realConversationId) && msgId != 0) {
                    if (i == 0) {
                        sb.append("messageId=").append(msgId).append(" and ").
                                append("sendId=?").append(" and ").
                                append("conversationId=?");
                    } else {
                        sb.append(" or ").append("messageId=").append(msgId).append(" and ").
                                append("sendId=?").append(" and ").
                                append("conversationId=?");
                    }
                    args.add(String.valueOf(sendId));
                    args.add(String.valueOf(realConversationId));
                } else if (msgId == 0) {
                    if (i == 0) {
                        sb.append("time=").append(time).append(" and ").
                                append("sendId=?").append(" and ").
                                append("conversationId=?");
                    } else {
                        sb.append(" or ").append("time=").append(time).append(" and ").
                                append("sendId=?").append(" and ").
                                append("conversationId=?");
                    }
                    args.add(String.valueOf(sendId));
                    args.add(String.valueOf(realConversationId));
                }
            }

            Map<String, Message> messageMap = new LinkedHashMap<String, Message>(imMsgs.size());
            Message msg;
            IMsg imMsg;
            MessageConverter factory = MessageConverter.getInstance(userId);
            for (Iterator<IMsg> imter = imMsgs.iterator(); imter.hasNext(); ) {
                imMsg = imter.next();
                if (imMsg != null) {
                    msg = factory.convertMsg(imMsg, imMsg.getAuthorName());
                    if (msg != null && !(msg instanceof UpdateDynamicMessage)) {
                        msg.setConversationId(conversationId);
                        msg.setHasSend(YWMessageType.SendState.received);
                        String key = msg.getMsgId() + msg.getAuthorId() + msg.getConversationId();
                        messageMap.put(key, msg);
                    }
                }
            }

            Cursor cursor = null;
            try {

                cursor = ContentProviderHelper.query(context, ImDatabaseTables.MessageContract.CONTENT_URI, userId, null, sb.toString(), args.toArray(new String[args.size()]), null);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        long msgId = cursor.getLong(cursor.getColumnIndex("messageId"));
                        String sendId = cursor.getString(cursor.getColumnIndex("sendId"));
                        String conversation = cursor.getString(cursor.getColumnIndex("conversationId"));
                        String key = msgId + sendId + conversation;
                        msg = messageMap.get(key);
                        if (msg != null) {
                            messageMap.remove(key);
                        }
                        cursor.moveToNext();
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            msgs = new ArrayList<Message>();
            Set<Map.Entry<String, Message>> entrySet = messageMap.entrySet();
            for (Map.Entry<String, Message> entry : entrySet) {
                Message message = entry.getValue();
                msgs.add(message);
            }
            saveCloudMessages(context, msgs, updateConversation, userId);
        }
        return msgs;
    }

    /**
     * Same conversion, dynamic update handling and deduplication as removeDuplicateMsgs, but a
     * null input gives null and no timing is logged.
     */
    private static List<Message> buildMessageList(final List<IMsg> imMsgs, final Context context, final String userId, final String conversationId) {
        List<Message> filterMsgs;
        if (imMsgs != null) {
            MessageConverter factory = MessageConverter.getInstance(userId);

            Message msg;
            Map<String, Message> messageMap = new LinkedHashMap<String, Message>(imMsgs.size());
            filterMsgs = new ArrayList<Message>();
            for (IMsg imMsg : imMsgs) {
                if (imMsg != null) {
                    msg = factory.convertMsg(imMsg, imMsg.getAuthorName());
                    if (msg != null && msg instanceof UpdateDynamicMessage) {
                        updateDynamicRecord(msg, context, userId, conversationId);
                    } else {
                        if (msg != null) {
                            msg.setConversationId(conversationId);
                            String key = msg.getMsgId() + msg.getAuthorId() + msg.getConversationId();
                            messageMap.put(key, msg);
                        }
                    }
                }
            }

            Set<Map.Entry<String, Message>> entrySet = messageMap.entrySet();
            for (Map.Entry<String, Message> entry : entrySet) {
                Message message = entry.getValue();
                filterMsgs.add(message);
            }

        } else {
            filterMsgs = null;
        }
        return filterMsgs;
    }

    /**
     * Used when the conversation is opened without cloud pulling. It resets the cursor to the
     * server time and clears the cache, then reads the newest local page. For Tribe conversations
     * (not HJTribe) with a non-empty page, the tribe id comes from the text after "tribe" in
     * conversationId, so "tribe12345" gives 12345. A cached tribe with size 0 sends a server
     * request from now down to the last local message instead of delivering code 16.
     */
    private void loadOfflineMessages(int seq) {
        mOffsetTime = account.getServerTime() / 1000;
        mLocalMessages.clear();
        List<Message> msgs = loadConversationMessages(0, mLocalMessages, mMsgCount);
        if (IMChannel.DEBUG) {
            WxLog.d(TAG, "开始从本地获取漫游消息！");
        }

        //群聊时根据群信息决定是否改为从服务器同步
        if (conversationType == YWConversationType.Tribe && msgs != null && msgs.size() > 0) {
            long tribeId = Long.parseLong(conversationId.substring("tribe".length()));
            mTribe = account.getTribeCache().getTribe(tribeId);

            if (mTribe != null && mTribe.getSize() == 0) {
                long endtime = account.getServerTime() / 1000;
                startSyncRequest(endtime, msgs.get(msgs.size() - 1).getTime());
                return;
            }

        }

        postFinishMessages(16, msgs);
    }

    /**
     * Clears mPrefetched, then forces isSimpleLogin off for the OpenIM app id and for app id 2
     * before delegating to startSync.
     */
    @Override
    public void syncMessages(IWxCallback callback, MessageLoader op, List<YWMessage> latestMesssages, boolean isBatchSuccess, String nextKey, boolean isSimpleLogin, boolean openConversation, boolean isFirstPull, boolean initFetch) {
        mPrefetched = false;
        account.getPrefix();
        int appId = IMChannel.getAppId();
        if (appId == WXConstant.APPID.APPID_OPENIM) {
            isSimpleLogin = false;
        }
        if (appId == 2) {
            isSimpleLogin = false;
        }

        startSync(callback, op, latestMesssages, isBatchSuccess, nextKey, isSimpleLogin, openConversation, isFirstPull, initFetch);
    }

    /**
     * Drops the loader and quits the worker looper. Messages still queued there are discarded, so
     * worker work posted after this never runs. Runnables already posted to the main thread still
     * execute.
     */
    @Override
    public void release() {
        mCallbackRef = null;
        if (mThread != null) {
            mThread.quit();
        }
        WxLog.d(TAG, "recycleManager, mPNotify = null");
    }

    /**
     * Page size for local reads and server requests. Zero is ignored.
     */
    public void setMsgCount(int msgCount) {
        if (msgCount != 0) {
            mMsgCount = msgCount;
        }
    }

    /**
     * Captures the sequence and the start time at the moment the timeout is armed. It fires only
     * if that request is still current and a loader is registered. Incrementing the sequence first
     * makes any late server page stale, and FetchTask then runs under the new number.
     */
    class TimeoutAction {
        private int mSeq = 0;
        private long mStartTime = 0;

        public TimeoutAction(int value, long starttime) {
            mSeq = value;
            mStartTime = starttime;
        }

        public void onTimeout() {
            if (mSeq == getSyncSeq() && mCallbackRef != null) {
                incrementSyncSeq();
                if (IMChannel.DEBUG) {
                    WxLog.d(TAG, "TimeOutAction");
                }
                new FetchTask(getSyncSeq(), mStartTime).execute();
            }
        }
    }

    /**
     * The same instance is reused for every timeout, so removeCallbacks(mTimeoutRunnable) cancels
     * whichever one is pending. The action is cleared after running, so a repeated run does
     * nothing.
     */
    class TimeoutTask implements Runnable {
        private TimeoutAction mAction;

        private TimeoutTask() {
        }

        @Override
        public void run() {
            if (mAction != null) {
                mAction.onTimeout();
            }
            mAction = null;
        }

        public void setAction(TimeoutAction action) {
            mAction = action;
        }
    }

    /**
     * Local fallback after a timeout. The read runs on an AsyncTask background thread and delivery
     * happens on the main thread, always with code 2.
     */
    class FetchTask extends AsyncTask<Void, Void, List<Message>> {

        private int mSeq = 0;
        private long mStartTime = 0;

        public FetchTask(int seq, long time) {
            mSeq = seq;
            mStartTime = time;
        }

        @Override
        protected List<Message> doInBackground(Void... params) {
            return fetchInBackground(params);
        }

        protected List<Message> fetchInBackground(Void... params) {
            List<Message> msgs = null;
            if (!mTimedOut) {
                // After a non-first pull the read restarts from the time captured by the timeout
                // instead of the current cursor.
                if (!mIsFirstPull && mStartTime != 0) {
                    mOffsetTime = mStartTime;
                }
                msgs = loadConversationMessages(mOffsetTime, mLocalMessages, mMsgCount);
                if (!msgs.isEmpty()) {
                    mOffsetTime = msgs.get(0).getTime();
                }
            }
            return msgs;
        }


        @Override
        protected void onPostExecute(List<Message> msgs) {
            deliverResult(msgs);
        }

        protected void deliverResult(List<Message> msgs) {
            if (mTimedOut) {
                mUIHandler.removeCallbacks(mTimeoutRunnable);
                if (mErrorCallback != null) {
                    mErrorCallback.onError(9, "Time out!");
                }
                WxLog.d(TAG, "漫游上下文超时。");
                mTimedOut = false;
            }
            // Delivers only if no newer request has taken over. The sequence is incremented even
            // when the loader has been collected, so no later page of this request is accepted.
            if (mCallbackRef != null && mSeq == getSyncSeq()) {
                MessageLoader notify = mCallbackRef.get();
                if (notify != null && msgs != null) {
                    notify.loadMessages(conversationId, 2, new ArrayList<YWMessage>(msgs), mResult);
                    mPendingMessages = null;
                    mResultCode = -1;
                    mCallbackRef = null;
                    mResult = null;
                    WxLog.d(TAG, "onPostExecute, mPNotify = null");
                    if (!msgs.isEmpty()) {
                        cacheTimelineMessages(msgs, msgs.get(0).getTime());
                    }
                }
                incrementSyncSeq();
            }
            super.onPostExecute(msgs);
        }
    }

    /**
     * Registers the loader, records mLatestLoadedTime on the caller thread, then decides on the
     * worker thread. If openConversation is false, the local offline page is read. If the config
     * asks for local messages, syncModeResume is used. If mHasMore is false, syncModeRefetch is
     * used. Simple login uses syncModeRetry. A first pull goes to startSyncCloud. initFetch
     * requests now down to mCloudStartTime. Otherwise the cursor comes from computeOffsetTime
     * before startSyncCloud runs.
     */
    public void startSync(IWxCallback callback, MessageLoader op, List<YWMessage> latestMesssages, boolean isBatchSuccess, String nextKey, boolean isSimpleLogin, boolean openConversation, boolean isFirstPull, boolean initFetch) {
        if (registerCallback(callback, op, openConversation)) {
            if (latestMesssages != null && latestMesssages.size() > 0) {
                mLatestLoadedTime = latestMesssages.get(0).getTime();
            } else {
                mLatestLoadedTime = 0;
            }

            mWorkHandler.post(new Runnable() {
                @Override
                public void run() {
                    long startTime = 0;
                    long begin = System.currentTimeMillis();
                    WxLog.i("pptime", "异步开始" + begin);
                    // The flags are copied on the worker thread, so every later step of this
                    // request reads them on the same thread.
                    mBatchSucceeded = isBatchSuccess;
                    mIsFirstPull = isFirstPull;
                    mCloudPulling = openConversation;
                    mHasMiddleQuery = false;
                    mBatchFirstTime = 0;

                    // On a non-first pull the newest message the caller already has becomes the
                    // resume point and also the syncModeFirst fallback in getFromLocal.
                    if (!mIsFirstPull && latestMesssages != null && !latestMesssages.isEmpty()) {
                        startTime = latestMesssages.get(0).getTime();
                        mBatchFirstTime = startTime;
                    }
                    if (openConversation) {
                        // The timeout is armed only when pulling for an open conversation. Offline
                        // loads and the refusal path get none.
                        scheduleTimeout(false, new TimeoutAction(getSyncSeq(), startTime));
                        if (AccountSession.getInstance().getConfig().useLocalMessages()) {
                            if (!mIsFirstPull) {
                                mOffsetTime = startTime;
                            }
                            loadFromLocal(syncModeResume);
                            return;
                        } else {
                            if (!mHasMore) {
                                if (!mIsFirstPull) {
                                    mOffsetTime = startTime;
                                }
                                loadFromLocal(syncModeRefetch);
                                return;
                            } else if (isSimpleLogin) {
                                if (!mIsFirstPull) {
                                    mOffsetTime = startTime;
                                }
                                loadFromLocal(syncModeRetry);
                                return;
                            } else {
                                if (mIsFirstPull) {
                                    WxLog.d(TAG, "mIsBatchSuccess = " + mBatchSucceeded + "第一次下拉成功完成，开始走正常的云端化消息收取逻辑");
                                    WxLog.d(TAG, "startGetSyncCloudMessage 2");
                                    startSyncCloud(getSyncSeq());
                                } else {
                                    if (initFetch) {
                                        mOffsetTime = account.getServerTime() / 1000;
                                        startSyncRequest(mOffsetTime, mCloudStartTime);
                                    } else {
                                        WxLog.d(TAG, "mIsBatchSuccess = " + mBatchSucceeded + "没有开始第一次下拉 || 第一次下拉没成功，设定OffsetTime");
                                        CloudSyncRequestTimeDuration range = mSyncManager.getFirstDuration(mSyncDurations);
                                        mOffsetTime = computeOffsetTime(latestMesssages == null ? null : new ArrayList<YWMessage>(latestMesssages), range);
                                        WxLog.d(TAG, "mNextKey = " + mNextKey + ", mOffsetTime = " + formatTime(mOffsetTime));
                                        WxLog.d(TAG, "startGetSyncCloudMessage 3");
                                        startSyncCloud(getSyncSeq());
                                    }
                                }
                            }
                        }
                    } else {
                        WxLog.d(TAG, "mIsBatchSuccess = " + mBatchSucceeded + "打开聊天窗口，开始从本地获取漫游消息");
                        loadOfflineMessages(getSyncSeq());
                    }
                    long end = System.currentTimeMillis();
                    WxLog.i("pptime", "异步结束" + end);
                    WxLog.i("pptime", "异步时间" + (end - begin));
                }
            });
        } else {
            // Reached only when registration was refused. registerCallback may also have posted
            // code 0 or 8 to the loader already registered.
            if (callback != null) {
                callback.onError(0, "initManagerCallback return false");
            }
        }
    }

    /**
     * One-off request outside the sequence and timeout handling, made only for P2P and SHOP and
     * without a next key. The page is filtered, converted and stored, then the callback receives a
     * local read starting at startTime through the base class, bypassing getFromLocal's clamping.
     * A result of another shape or another conversation type never calls the callback.
     */
    @Override
    public void fetchTimeLine(final long startTime, final long endTime, final int count, final IWxCallback callback) {
        if (conversationType == YWConversationType.P2P
                || conversationType == YWConversationType.SHOP) {
            AppMonitorWrapper.counterCommit("Msg", "漫游", "单聊", 1.0);
            mRequestStartTime = SystemClock.elapsedRealtime();
            HttpChannel.getInstance().syncP2PMessages(mEgoAccount, mTbUserId, startTime, endTime, count, "", true, new IWxCallback() {

                @Override
                public void onSuccess(Object... result) {
                    if (result != null && result.length == 2) {
                        List<IMsg> imMsgs = (List<IMsg>) result[0];
                        mMessageFactory.filterWithdrawnMsgs(imMsgs);
                        if (imMsgs != null) {
                            convertMessages(imMsgs);
                        }
                        if (callback != null) {
                            callback.onSuccess(CountingCloudLoader.super.loadConversationMessages(startTime, null, count));
                        }
                    }
                }

                @Override
                public void onError(int errCode, String description) {
                    if (callback != null) {
                        callback.onError(errCode, description);
                    }


                }

                @Override
                public void onProgress(int progress) {


                }

            });
        }
    }


    /**
     * Core loop step on the worker thread. If local-only mode is on, the page is read in
     * syncModeBatch. With no synced ranges it requests from the cursor (or now) down to
     * mCloudStartTime. Otherwise it reads a local page and checks it. An empty page fixes the
     * first gap. A short page, or a page whose span from the cursor is not fully synced, fixes the
     * hole at the cursor. A full page inside synced ranges is delivered.
     */
    private void startSyncCloud(final int flag) {
        if (IMChannel.DEBUG) {
            WxLog.d(TAG, "漫游开启时间：" + formatTime(mEgoAccount.getCloudOpenTime()));
        }

        long start0 = System.currentTimeMillis();
        if (mExceededCacheTime) {
            loadFromLocal(syncModeBatch);
            WxLog.d(TAG, "超出服务器缓存时间，开始从本地获取消息");
        } else {
            if (mSyncDurations.isEmpty()) {
                if (mOffsetTime == 0) {
                    mOffsetTime = account.getServerTime() / 1000;
                }
                startSyncRequest(mOffsetTime, mCloudStartTime);
            } else {
                long start = System.currentTimeMillis();
                WxLog.i("pptime", "getFromLocal前用时" + (start - start0));
                final List<Message> msgs = getFromLocal(mOffsetTime, mLocalMessages, mMsgCount, syncModeLocalFill);
                long end = System.currentTimeMillis();
                WxLog.i("pptime", "getFromLocal用时" + (end - start));
                if (msgs.isEmpty()) {
                    WxLog.d(TAG, "fixTimeLineHole msgs.isEmpty() ");
                    fixTimeLineHole(mSyncManager.getFirstGap(mSyncDurations).getStartTime());
                } else {
                    long time = msgs.get(0).getTime();
                    // Example with mMsgCount 20: cursor 1000, 20 local messages with the first at
                    // 900, and a synced range covering 1000..900 give delivery. With 15 messages,
                    // or with 950..900 unsynced, fixTimeLineHole(1000) runs instead.
                    boolean hole = !mSyncManager.containsRange(mSyncDurations, mOffsetTime, time);
                    if (hole || msgs.size() < mMsgCount) {
                        WxLog.d(TAG, "fixTimeLineHole  " + hole + "  " + msgs.size());
                        fixTimeLineHole(mOffsetTime);
                    } else {
                        // Codes follow the syncModeBatch scheme of loadFromLocal, except that a
                        // first pull here always uses code 1.
                        mOffsetTime = msgs.get(0).getTime();
                        if (mIsFirstPull) {
                            if (IMChannel.DEBUG) {
                                WxLog.d(TAG, "第一次下拉已经完成过了，走正常的漫游逻辑！");
                            }
                            postFinishMessages(1, msgs);
                        } else {
                            if (!mBatchSucceeded) {
                                if (IMChannel.DEBUG) {
                                    WxLog.d(TAG, "用户第一次下拉，并且batch接口没有调用成功！");
                                }
                                postFinishMessages(40, msgs);
                            } else if (mBatchSucceeded && mHasMiddleQuery) {
                                if (IMChannel.DEBUG) {
                                    WxLog.d(TAG, "用户第一次下拉，并且batch接口成功，并且存在向中间查消息的情况！");
                                }
                                postFinishMessages(26, msgs);
                            } else {
                                if (IMChannel.DEBUG) {
                                    WxLog.d(TAG, "用户第一次下拉，并且batch接口成功，从最后一条去重加入消息！");
                                }
                                postFinishMessages(1, msgs);
                            }
                        }
                        WxLog.i("pptime", "getFromLocal后时" + (System.currentTimeMillis() - end));
                    }
                }
            }
        }
    }

    /**
     * Only acts when the batch succeeded and both the messages and the first synced range exist;
     * otherwise it keeps mOffsetTime. Example with message times 100, 150, 300: range end 350
     * keeps the cursor and marks a middle query. Range end 140 picks 150, the closest time not
     * below it, and marks a middle query. Range end 80 picks 100 and clears the flag.
     */
    private long computeOffsetTime(ArrayList<YWMessage> messsages, CloudSyncRequestTimeDuration range) {
        long ret = mOffsetTime;
        if (messsages != null && !messsages.isEmpty() && mBatchSucceeded && range != null) {
            long endTime = messsages.get(messsages.size() - 1).getTime();
            ret = messsages.get(0).getTime();
            long time = range.getEndTime();
            if (time >= endTime) {
                ret = mOffsetTime;
                mHasMiddleQuery = true;
            } else {
                if (ret < time) {
                    ret = 0;
                    long deltaMin = Long.MAX_VALUE;
                    // A time equal to the range end wins at once. Otherwise the smallest positive
                    // difference wins. Since the last message time exceeds the range end in this
                    // branch, some message always qualifies.
                    for (YWMessage msg : messsages) {
                        long deltaTime = msg.getTime() - time;
                        if (deltaTime == 0) {
                            ret = msg.getTime();
                            break;
                        } else if ((deltaTime > 0) && (deltaTime < deltaMin)) {
                            ret = msg.getTime();
                            deltaMin = deltaTime;
                        }
                    }
                    mHasMiddleQuery = true;
                } else {
                    mHasMiddleQuery = false;
                }
            }
        }
        return ret;
    }

    /**
     * Wraps the base class read. The start is clamped to mLatestLoadedTime when that is set and
     * earlier; example: offset 2000 with latest 1500 reads from 1500, while latest 0 leaves 2000.
     */
    protected List<Message> getFromLocal(long offsetTime, List<Message> messageList, int count, int loadTimeType) {
        List<Message> ret;
        WxLog.d(TAG + "@mList", "start in getFromLocal():  " + formatTime(offsetTime) + " mStartTimeInMsgList:" + formatTime(mLatestLoadedTime));
        if (offsetTime > mLatestLoadedTime && mLatestLoadedTime != 0) {
            offsetTime = mLatestLoadedTime;
        }

        // On a non-first pull where the batch failed or a middle query exists, batch, first and
        // fill reads get a fresh empty list instead of mLocalMessages, so the cached same-time
        // messages are not used.
        if (!mIsFirstPull && (mHasMiddleQuery || !mBatchSucceeded)
                && (loadTimeType == syncModeBatch || loadTimeType == syncModeFirst || loadTimeType == syncModeLocalFill)) {
            messageList = new ArrayList<Message>();
        }

        // This sets the field, not the local offsetTime, so this read is unaffected. loadFromLocal
        // then overwrites the field again whenever the page is not empty.
        if (!mIsFirstPull && loadTimeType == syncModeFirst && mBatchFirstTime != 0) {
            mOffsetTime = mBatchFirstTime;
        }

        if (!mIsFirstPull && mHasMiddleQuery && mBatchSucceeded && loadTimeType == syncModeLocalFill) {
            ret = super.loadConversationMessages(offsetTime, new ArrayList<Message>(), count);
        } else {
            ret = super.loadConversationMessages(offsetTime, messageList, count);
        }
        return ret;
    }


    /**
     * 筛选出带@标记的消息
     */
    private static List<IMsg> filterAtMessages(List<IMsg> imMsgs) {
        // The input list must be non-null. Null entries are skipped, and any positive @ flag
        // counts, with input order kept.
        final List<IMsg> localMsgs = new ArrayList<IMsg>();
        IMsg imMsg;
        for (Iterator<IMsg> iter = imMsgs.iterator(); iter.hasNext(); ) {
            imMsg = iter.next();
            if (imMsg != null) {
                if (imMsg.getAtFlag() > 0) {
                    localMsgs.add(imMsg);
                }
            }
        }
        return localMsgs;
    }
}
