/*
 * Keeps the in-memory message list for one conversation and keeps it in step with the local
 * content provider and, for P2P, Tribe, SHOP and HJTribe conversations, with a cloud history
 * loader. Messages arrive by three routes: database pages loaded on an AsyncTask, cloud sync
 * results delivered to loadMessages with a status code, and pushed batches through pushMessages
 * and pushSystemMessages. Each route merges into mList and then notifies the registered
 * ConversationListeners. A static 50-entry LRU of message keys is shared by every instance and
 * works with the base tryAddKey to drop repeats across pushes, sends and sync pages. Pushed
 * messages are written to the message, at-message and at-user tables, and @ acknowledgements
 * adjust read and unread counters both in memory and in the database.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.LruCache;

import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.YWEnum;
import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.message.IImageContentMsg;
import com.alibaba.mobileim.channel.message.IMsg;
import com.alibaba.mobileim.channel.message.MsgFeatureUtil;
import com.alibaba.mobileim.channel.message.dynamic.DynamicMsg;
import com.alibaba.mobileim.channel.message.template.TemplateMsg;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.conversation.YWAudioMessageBody;
import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageType;
import com.alibaba.mobileim.gingko.presenter.contact.IContact;
import com.alibaba.mobileim.lib.model.message.AddDynamicMessage;
import com.alibaba.mobileim.lib.model.message.Message;
import com.alibaba.mobileim.lib.model.message.SystemMessage;
import com.alibaba.mobileim.lib.model.message.UpdateDynamicMessage;
import com.alibaba.mobileim.lib.presenter.account.Account;
import com.alibaba.mobileim.utility.UIThreadArrayList;
import com.alibaba.wxlib.log.LogHelper;
import com.alibaba.wxlib.util.IMPrefsTools;
import com.alibaba.wxlib.util.UIHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import unnamed.ConversationObservers.ConversationListener;
import unnamed.ConversationObservers.ReadAwareListener;
import unnamed.ImDatabaseTables.AtMessagesContract;
import unnamed.ImDatabaseTables.AtUserListContract;
import unnamed.ImDatabaseTables.MessageContract;
import unnamed.WwTribeContract.WwTribeUserColumns;

/**
 * 消息历史记录
 *
 */
public class MessageList extends BaseConversation implements MessageLoader {
    /**
     * 消息清单
     */
    private List<YWMessage> mList = new UIThreadArrayList<YWMessage>();

    /**
     * Exposed only through getMessageItems; the callback in fetchCloudHistory declares a local of
     * the same name and does not touch this field.
     */
    public List<YWMessage> messageItems = new ArrayList<YWMessage>();

    private List<YWMessage> pendingMessages = new ArrayList<YWMessage>();

    /**
     * 消息列表监听
     */
    private Set<ConversationListener> mListeners = new HashSet<ConversationListener>();

    /**
     * Each observer gets onTemplateMessage when dispatchPushed stores a template message's content
     * in preferences instead of listing it.
     */
    private Set<InputListener> inputObservers = new HashSet<InputListener>();

    /**
     * Shared main-thread handler taken from UIHandler; cloud history results and the cached-list
     * callback in refreshFromDb are posted through it so they run on that handler's thread.
     */
    private static Handler handler = UIHandler.handler;

    /**
     * 新消息是否插在最后一条消息之前
     */
    private boolean insertBeforeLast = false;

    /**
     * Set only by the six-argument constructor. When false, loadPrevious passes true as the sixth
     * syncMessages argument for Tribe conversations.
     */
    private boolean keepOrder = true;
    /**
     * 历史服务器
     */
    private RoamingSyncApi cloudLoader;
    
    /**
     * Chooses the route in refreshList and loadPrevious: true sends requests to the cloud loader,
     * false reads from the database. The context-only constructor leaves it false.
     */
    private boolean mIsCloud = false;

    /**
     * 已收到的消息
     */
    private static LruCache<String, String> recentMsgKeys = new LruCache<String, String>(50);

    /**
     * Running value that each added or pushed message is passed through computeLatestTime with;
     * removeAll resets it to 0.
     */
    private long latestMessageTime = 0;

    /**
     * Null-checked before use; loadMessages reports the new last message to it only after a
     * notifying sync that leaves mList non-empty.
     */
    private LastMessageListener lastMsgListener;

    /**
     * 从远程获取更多历史记录
     */
    private boolean hasMoreRemote = false;

    /**
     * Cached result of getLastMessage. dispatchPushed also sets it for messages with msgId 0 and
     * for unpacked 65360 messages, and getFirstMessage overwrites it with the first item.
     */
    private YWMessage lastMessage;

    /**
     * 本地数据是否已和云端同步
     */
    private boolean isCloudSynced = false;

    /**
     * Status of the last sync that recorded one. While it holds 16, a later sync in loadMessages'
     * first status group first drops list items older than the newest incoming message.
     */
    private int syncType;

    /**
     * Passed unchanged to every syncMessages call; nothing in this class assigns it.
     */
    private String mNextKey = null;

    /**
     * Set by loadMessages, true only when a status-1 sync has nothing left after duplicate
     * filtering.
     */
    private boolean noMoreData = false;

    /**
     * Per-user converter set by the two full constructors. Instances from the context-only
     * constructor, as in resetCache, leave it null and only read stored messages.
     */
    private MessageConverter messageFactory;

    /**
     * 构造函数.
     *
     * @param context          上下文
     * @param account          行为主体
     * @param conversationId   消息列表的分组Id
     * @param conversationType 分组类型
     */
    public MessageList(Context context, Account account, String conversationId, YWConversationType conversationType) {
        super(context, account, conversationId, conversationType);
		// Only these four conversation types use the cloud loader.
		if(this.conversationType == YWConversationType.P2P || this.conversationType == YWConversationType.Tribe || this.conversationType == YWConversationType.SHOP || this.conversationType == YWConversationType.HJTribe){
			mIsCloud = true;
		}
        // With app id 100, Tribe conversations are read from the database instead of the cloud.
        if(AccountSession.getAppId() == 100&&this.conversationType== YWConversationType.Tribe){
            mIsCloud = false;
        }
        // Looked up after super(...) has run, keyed by mUserId.
        messageFactory = MessageConverter.getInstance(mUserId);
    }

    /**
     * 构造函数.
     *
     * @param context          上下文
     * @param account          行为主体
     * @param conversationId   消息列表的分组Id
     * @param conversationType 分组类型
     * @param lastSyncTime     上次同步时间
     */
    public MessageList(Context context, Account account, String conversationId, YWConversationType conversationType, long lastSyncTime, boolean keepAddedMsgOrder) {
        // The base class receives lastSyncTime; the rest matches the four-argument constructor.
        super(context, account, conversationId, conversationType, lastSyncTime);
		if(this.conversationType == YWConversationType.P2P || this.conversationType == YWConversationType.Tribe || this.conversationType == YWConversationType.SHOP || this.conversationType == YWConversationType.HJTribe){
			mIsCloud = true;
		}
        if(AccountSession.getAppId() == 100&&this.conversationType== YWConversationType.Tribe){
            mIsCloud = false;
        }
        messageFactory = MessageConverter.getInstance(mUserId);
        // The only place keepOrder can become false.
        keepOrder = keepAddedMsgOrder;
    }


    /**
     * 构造函数.
     *
     * @param context
     * @param conversationId
     */
    public MessageList(Context context, String conversationId) {
        // Sets neither messageFactory nor mIsCloud.
        super(context, conversationId);

    }

    /**
     * Returns the base retainedKeys set itself, not a copy. pushSystemMessages adds each new
     * author id to it and removeMessage takes the author id out.
     */
    public Set<String> getAuthorIds(){
    	return retainedKeys;
    }
    
    /**
     * Returns the live base systemMsgKeys set.
     */
    public Set<String> getKeySet(){
    	return systemMsgKeys;
    }
    
    public List<YWMessage> getMessageItems(){
    	return messageItems;
    }
    
    /**
     * Non-cloud conversations go to refreshFromDb, the rest to loadFromCloud. The callback is then
     * reached through loadFromDbAsync or through loadMessages.
     */
    public void refreshList(int limit, final IWxCallback callback) {
    	if (!mIsCloud) {
    		refreshFromDb(limit, callback);
    		return;
    	}
        loadFromCloud(limit, callback);
    }
    
	/**
	 * Only P2P and SHOP conversations fetch anything; for other types the call returns and the
	 * callback is never invoked. Each call builds its own loader, separate from the cloudLoader
	 * field, and releases it on success or error.
	 */
	public void fetchCloudHistory(int count, final IWxCallback callback){
		if(conversationType == YWConversationType.P2P || conversationType == YWConversationType.SHOP ){
			final RoamingSyncApi loader = CloudLoaderFactory.createLoader(conversationId, mContext, account, conversationType,
					maxTime, conversationId, count);
			// Server time is converted from milliseconds to seconds. The window then starts
			// 311040000 seconds earlier: a server time of 1700000000000 ms gives a latest time of
			// 1700000000 and a start of 1388960000.
			long folatestCloudMsgTime = account.getServerTime() / 1000;
			long gmtStart = folatestCloudMsgTime - 311040000L;
			loader.fetchTimeLine(folatestCloudMsgTime, gmtStart, count, new IWxCallback() {

				@Override
				public void onSuccess(Object... result) {
					// result[0] must be a List<YWMessage>; the cast is unchecked.
					List<YWMessage> messageItems = (List<YWMessage>)result[0];
					// The loader is released after posting, because the posted runnable only reads
					// the list, not the loader.
					postResultOnMain(messageItems, callback);
					loader.release();
				}

				@Override
				public void onError(int code, String info) {
					if (callback != null) {
						callback.onError(code, info);
					}
					loader.release();
				}

				@Override
				public void onProgress(int progress) {
				}
				
			});
		}
	}

	private void postResultOnMain(final List<YWMessage> messageItems, final IWxCallback callback) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				// Status 43 makes loadMessages merge by msgId and time, sort the list, keep
				// syncType and isCloudSynced unchanged, and notify listeners through
				// onListChangedWithResult.
				loadMessages(conversationId, 43, messageItems, callback);
									
			}
			
		});
	}
    
	/**
	 * The loader is created lazily and reused by later refreshList and loadPrevious calls until
	 * recycle releases it.
	 */
	private void loadFromCloud(int limit, final IWxCallback callback) {
		if (this.conversationType == YWConversationType.P2P || this.conversationType == YWConversationType.Tribe || this.conversationType == YWConversationType.SHOP || this.conversationType == YWConversationType.HJTribe) {
			if (cloudLoader == null) {
				// 服务器
				cloudLoader = CloudLoaderFactory.createLoader(conversationId, mContext,
						account, conversationType, maxTime, conversationId, limit);
			}
			// The factory can return null; then the method returns and the callback is never
			// invoked.
			if (cloudLoader == null)
				return;
			// StringSetCache gains the conversation id when loadMessages handles status 40, so
			// later refreshes see hasMoreRemote as true.
			hasMoreRemote = StringSetCache.isKeyCached(conversationId);
			if (conversationType == YWConversationType.Tribe) {
				// Tribe passes true as the sixth argument and the negation of hasMoreRemote as the
				// seventh.
				cloudLoader.syncMessages(callback, this, mList,hasMoreRemote,mNextKey, true, !hasMoreRemote,isCloudSynced, false);
			}else if(conversationType == YWConversationType.HJTribe)
            {
                // HJTribe always passes the fixed values false, true, false, true for the last
                // four arguments, whatever the sync state.
                cloudLoader.syncMessages(callback, this, mList,hasMoreRemote,mNextKey, false, true,false, true);
            } else {
				// Other types match the Tribe call except that the sixth argument is false.
				cloudLoader.syncMessages(callback, this, mList,hasMoreRemote,mNextKey, false, hasMoreRemote ? false : true,isCloudSynced,false);
			}
		}
	}
	
    /**
     * 从本地数据库加载消息后返回给用户
     *
     * @param limit
     * @param callback
     */
    private void refreshFromDb(int limit, final IWxCallback callback) {
        // A non-positive base lastTime clears the base state and loads the newest page from the
        // database. Otherwise the list already held is handed back on the handler, without any
        // reload.
        if (lastTime <= 0) {
            super.clear();
            // postCallback is false here, so the background load is never padded with a sleep.
            loadFromDbAsync(limit, true, callback, false);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onSuccess(mList);
                    }
                }
            });
        }

    }

    /**
     * 加载至少count数量的更多历史消息.
     *
     * @param count    加载的消息数量
     * @param callback 回调接口
     */
    public void loadPrevious(final int count, final IWxCallback callback) {
        // Forwards each event to the caller's callback with a null check, so the loaders can
        // invoke the wrapper without checking for null.
        IWxCallback wxCallback = new IWxCallback() {

			@Override
			public void onError(int code, String info) {
				if (callback != null) {
					callback.onError(code, info);
				}
			}

			@Override
			public void onProgress(int progress) {
				if (callback != null) {
					callback.onProgress(progress);
				}
			}

			@Override
			public void onSuccess(Object... result) {
				if (callback != null) {
					callback.onSuccess(result);
				}
			}
		};

        if (!mIsCloud) {
            // postCallback is true, so a fast database page is padded by a sleep in
            // doInBackground.
            loadFromDbAsync(count, true, wxCallback, true);
            return;
        }

        if (cloudLoader == null) {
            // 服务器
            cloudLoader = CloudLoaderFactory.createLoader(conversationId, mContext,
                    account, conversationType, maxTime, conversationId, count);
        } else {
            // Only a CountingCloudLoader can take a new page size; any other reused loader keeps
            // the count it was created with.
            if(cloudLoader instanceof CountingCloudLoader){
                ((CountingCloudLoader)cloudLoader).setMsgCount(count);
            }
        }
        // For conversation types outside these four, or a null loader, nothing is requested and
        // the callback is never invoked.
        if (cloudLoader != null
                && (conversationType == YWConversationType.P2P
                    || conversationType == YWConversationType.Tribe
                || conversationType == YWConversationType.SHOP
                || conversationType == YWConversationType.HJTribe)) {

            // Unlike loadFromCloud, the seventh argument is always true here.
            if(conversationType == YWConversationType.Tribe && !keepOrder){
                cloudLoader.syncMessages(wxCallback, this, mList,hasMoreRemote,mNextKey ,true, true,isCloudSynced,false);
            }else
                cloudLoader.syncMessages(wxCallback, this, mList,hasMoreRemote,mNextKey, false, true,isCloudSynced,false);
        }
    }

    /**
     * 将消息转换成Message
     * 
     * @param msg
     * @return
     */
    public Message convertMessage(IMsg msg) {
        // A null input gives a null result before the converter is touched.
        if (msg == null) {
            return null;
        }

        String authorName = msg.getAuthorName();
        // When the message carries no author name, the base resolveAuthorName supplies one from
        // the author id.
        if(TextUtils.isEmpty(authorName)){
            authorName = resolveAuthorName(msg.getAuthorId(), msg.getAuthorName());
        }

        // dispatchPushed treats a null result as an unknown subtype and skips the message.
        return messageFactory.convertMsg(msg, authorName);
    }

    /**
     * 从数据库异步加载消息
     *
     * @param limit 加载数量
     * @param callback 回调
     */
    private void loadFromDbAsync(final int limit, final boolean forward, final IWxCallback callback,
            final boolean postCallback) {
        // doInBackground reads the database off the main thread. onPostExecute then changes mList
        // and calls listeners on the main thread.
        new AsyncTask<Void, Void, Integer>() {

            // Filled in doInBackground and read in onPostExecute; AsyncTask orders those two
            // steps.
            private List<Message> list = new LinkedList<Message>();

            @Override
            protected void onPreExecute() {
                // Progress 0 is reported from onPreExecute, before any rows are read.
                if (callback != null) {
                    callback.onProgress(0);

                }
                super.onPreExecute();
            }

            @Override
            protected Integer doInBackground(Void... params) {
                long begin = System.currentTimeMillis();
                // The two system channel ids are read with loadSystemMessages; every other
                // conversation goes through loadOlderMessages.
                if(TextUtils.equals(conversationId, "sysfrdreq") || TextUtils.equals(conversationId, "sysTribe")){ //对于系统频道特判
                    list = loadSystemMessages(limit);
                }else{
                    WxLog.d("MessageList", "start loadFromDb!");
                    list = loadOlderMessages(limit, forward, true);
                }

                long timeCost = System.currentTimeMillis() - begin;
                // Loads shorter than 200 ms count as a single job.
                boolean singleJob = (timeCost < 200) ? true : false;

                try {
                    if (singleJob && postCallback) {
                        // A single-job load is padded by its own duration when postCallback is
                        // set: an 80 ms read sleeps another 80 ms, giving about 160 ms. Reads of
                        // 200 ms or more are not padded.
                        Thread.sleep(timeCost);
                    }
                } catch (InterruptedException e) {
                    // An interrupted sleep is only printed; the loaded list is still returned.
                    e.printStackTrace();
                }
                return list.size();
            }

            @Override
            protected void onPostExecute(Integer result) {
                // Time visibility for the page is set against server time before the page reaches
                // the list.
                MessageTimeUtil.updateTimeVisibility(list, account.getServerTime());
                WxLog.w("MessageList", "end loadFromDb!");
                // The page is inserted at the front, ahead of everything already in mList.
                mList.addAll(0, list);
                for (ConversationListener listener : mListeners) {
                    listener.onListChanged();
                }

                if (callback != null) {
                    // The callback receives the whole mList, not just the new page.
                    callback.onSuccess(mList);
                }
                super.onPostExecute(result);
            }
        }.execute();
    }



    /**
     * 获取总的消息条目数.
     *
     * @return 消息条目数
     */
    public int size() {
        return mList.size();
    }

    /**
     * 添加listener.
     *
     * @param listener 消息列表监听
     */
    public void addListener(ConversationListener listener) {
        // A HashSet holds the listeners, so adding an equal listener twice has no effect.
        mListeners.add(listener);
    }

    /**
     * 清除内存数据
     */
    @Override
    public void clear() {
        // Empties memory only, notifies listeners and then clears the base state; database rows
        // stay as they are.
        mList.clear();
        for (ConversationListener listener : mListeners) {
            listener.onListChanged();
        }
        super.clear();
    }

    /**
     * 删除消息列表
     */
    public void removeAll() {
        // Soft delete: every stored row of the conversation gets deleted=1 and hasRead=1, and
        // listeners are told only after the database update.
        latestMessageTime = 0;
        mList.clear();
        super.clear();
        // 更新数据库
        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        values.put("hasRead", 1);
        ContentProviderHelper.updateValue(mContext, MessageContract.CONTENT_URI, mUserId,
                "conversationId=?", new String[]{conversationId}, values);

        for (ConversationListener listener : mListeners) {
            listener.onListChanged();
        }
    }

    /**
     * 删除消息列表中指定的消息
     *
     * @param msg          消息
     * @param deleteFromDb 是否同时在数据库中标记删除
     */
    public IMsg removeMessage(IMsg msg, boolean deleteFromDb) {
        // Only Message instances are removed. Any other IMsg comes back unchanged, and no state is
        // touched.
        if (msg instanceof Message) {
            // The last item before removal is kept so a change of last message can be detected
            // afterwards.
            YWMessage lastMessage = null;
            if (mList.size() > 0) {
                lastMessage = mList.get(mList.size() - 1);
            }
            mList.remove(msg);
            // The message's key and author id are also dropped from the base sets.
            seenKeys.remove(buildKey(((Message) msg).getConversationId(), msg));
            retainedKeys.remove(msg.getAuthorId());
            // computeLatestTime runs over each remaining message in order, with each return value
            // fed into the next call.
            long latest = 0;
            for (YWMessage msgElement : mList) {
                latest = computeLatestTime((Message) msgElement, latest);
            }

            if (deleteFromDb) {
                markDeleted((Message) msg);
                // Messages with a positive at flag also lose their at-message and at-user rows.
                if (msg.getAtFlag() > 0) {//该条消息是@消息，删除记录
                    deleteAtRecords((Message) msg);
                }
            }

            for (ConversationListener listener : mListeners) {
                listener.onListChanged();
            }

            YWMessage curLastMessage = null;
            if (mList.size() > 0) {
                curLastMessage = mList.get(mList.size() - 1);
            }
            // Returns the new last item when removal changed it, which is null once the list is
            // empty; otherwise returns msg. With [a, b], removing b returns a, and removing a
            // returns a.
            if (curLastMessage != lastMessage) return curLastMessage;//返回可能已改变的最后一条消息

        }
        return msg;
    }

    /**
     * 存储系统消息
     *
     * @param msgs 被推送过来的新消息
     */
    public boolean pushSystemMessages(String conversationId, List<SystemMessage> msgs, int trigerId) {
        // True when at least one message came from an author not yet in retainedKeys and was
        // inserted as a new entry.
        boolean insertedToLast = false;
        for (SystemMessage msg : msgs) {
            String key = buildKey(msg.getConversationId(), msg);
            // Cache membership is checked before the key is cached, so only a repeat is seen as
            // contained.
            boolean contained = isCached(key);

            cacheKey(key);
            // Repeats are skipped only when trigerId is positive; with trigerId 0 a cached message
            // is processed again.
            if ((contained && trigerId > 0)) {// 去重
                WxLog.i("MessageList",
                        "onpush message duplicate" + msg.getMsgId()
                                + msg.getContent());
                continue;
            }

            // An author seen for the first time gets its message saved and placed at index 0. A
            // known author's existing entry is instead updated and moved to the top.
            if (retainedKeys.add(msg.getAuthorId())) {
                msg.setConversationId(conversationId);
                saveMessage(msg);
                mList.add(0, msg);
                WxLog.d("MessageList", "onPushSysMessage, add to list");
                insertedToLast = true;
            } else {
                YWMessage checkMsg = null;
                int listSize = mList.size();
                // Only the first entry with the same author is removed.
                for (int i = 0; i < listSize; i++) {
                    checkMsg = mList.get(i);
                    if (msg.getAuthorId().equals(checkMsg.getAuthorId())) {
                        mList.remove(i);
                        break;
                    }
                }
                // If no entry in mList had this author, nothing was removed and nothing is
                // updated or re-added; otherwise the entry is updated and re-added when it is a
                // SystemMessage.
                if (checkMsg instanceof SystemMessage && msg.getAuthorId().equals(checkMsg.getAuthorId())) {
                    ((SystemMessage) checkMsg).setContent(msg.getContent());
                    ((SystemMessage) checkMsg).setTime(msg.getTime());
                    ((SystemMessage) checkMsg).setSubType(msg.getSubType());
                    ((SystemMessage) checkMsg).setAuthorName(msg.getAuthorName());
                    ((SystemMessage) checkMsg).setRecommender(msg.getRecommender());
                    ((SystemMessage) checkMsg).setMimeType(msg.getMimeType());

                    updateMessage((SystemMessage) checkMsg);
                    mList.add(0, checkMsg);
                    WxLog.d("MessageList", "onPushSysMessage, add to list");
                }
            }
        }

        // The expression ORs the listener results while still calling every listener. With no
        // listeners, or when all return false, the list is cleared through clear(), which notifies
        // again and clears the base state.
        boolean result = false;
        for (ConversationListener listener : mListeners) {
            boolean listenerHandled = listener.onListChangedWithResult();
            result = result == false ? listenerHandled : result;
        }
        if (result == false) {
            clear();
        }
        return insertedToLast;
    }

    /**
     * 存储实时推送的消息
     *
     * @param msgs 被推送过来的新消息
     */
    public boolean pushMessages(String conversationId, List<IMsg> msgs) {
        // A batch with nothing to show only gives ReadAwareListeners onReadStateChanged. A batch
        // with something to show uses the same OR-then-clear rule as pushSystemMessages.
        boolean pushMsg = dispatchPushed(conversationId, msgs);
        if (!pushMsg) {
            for (ConversationListener listener : mListeners) {
                // instanceof is already false for null, so the null test adds nothing to the
                // outcome.
                if (listener != null && listener instanceof ReadAwareListener) {
                    ((ReadAwareListener) listener).onReadStateChanged();
                }
            }
        } else {
            boolean result = false;
            for (ConversationListener listener : mListeners) {
                boolean listenerHandled = listener.onListChangedWithResult();
                result = result == false ? listenerHandled : result;
            }
            if (result == false) {
                clear();
            }
        }

        WxLog.d("MessageList", "flag = " + pushMsg);
        return pushMsg;
    }

    /**
     * Delegates to MessageTimeUtil.updateMessageTime with the current server time; callers feed
     * the return into the next call as a running value.
     */
    private long computeLatestTime(Message msg, long initTime) {
        return MessageTimeUtil.updateMessageTime(msg, initTime, account.getServerTime());
    }

    /**
     * Processes a pushed batch one message at a time: filtering, deduplication and conversion come
     * first, then listing and bookkeeping. Database writes for the whole batch happen after the
     * loop. Returns true when any message was listed or produced a last-message change.
     */
    private boolean dispatchPushed(String conversationId, List<IMsg> msgs) {
        // Collects the subtypes the converter returned null for.
        Set<Integer> unKnownMsgType = new HashSet<Integer>();
        List<ChatItem> messageList = new ArrayList<ChatItem>();
        List<ChatItem> atList = new ArrayList<ChatItem>();
        List<ChatItem> atAckList = new ArrayList<ChatItem>();

        // Messages in this set are written with updateMessage and never added to the list.
        Set<Message> needSaveMsgSet = new HashSet<Message>();//只需更新存储、不再展示的消息
        boolean pushMsg = false;
        for (IMsg msg : msgs) {
            WxLog.d("MessageList", "pushMessage: msg = " + msg);
            // 过滤itemsId=消息
            if (msg.getSubType() == 9 && ("itemsId=".equals(msg.getContent()) || "$bizOrder.itemID:".equals(msg.getContent()))) {
                continue;
            }
            // A msgId of 0 only sets lastMessage. The getLastMessage call at the end replaces it
            // again whenever mList is non-empty.
            if (msg.getMsgId() == 0) {
                lastMessage = convertMessage(msg);
                pushMsg = true;
                continue;
            }
            // 模板消息的展示类型在这里处理
            if (msg.getSubType() == 65 && msg instanceof TemplateMsg) {
                parseShowType(msg);
                // Diverted only when the show type is one of the four display types and the chat
                // menu is enabled for the account's lid.
                if (isDisplayType(msg.getShowType()) && CnhHupanChecker.isChatMenuEnabled(account.getLid())) {
                    // Only the three template ids listed are diverted; other templates continue
                    // down the normal path.
                    if (((TemplateMsg) msg).getTmpid() == 20001 || ((TemplateMsg) msg).getTmpid() == 20002 || ((TemplateMsg) msg).getTmpid() == 20014) {
                        String showTypeContent = msg.getContent();
                        // Content is stored under account lid plus conversation id plus a suffix
                        // per show type; lid u1 and conversation c9 give u1c9showTypeDialogTmp. A
                        // later message of the same type overwrites it.
                        SharedPreferences sp = IMPrefsTools.getPreferences(IMChannel.getApplication(), "showTypeContent");
                        if (msg.getShowType().getValue()
                                == YWEnum.MessageShowType.DIALOG.getValue()) {
                            sp.edit().putString(account.getLid() + conversationId + "showTypeDialogTmp", showTypeContent).apply();

                        } else if (msg.getShowType().getValue()
                                == YWEnum.MessageShowType.CHATTOP.getValue()) {
                            sp.edit().putString(account.getLid() + conversationId + "showTypeChatTopTmp", showTypeContent).apply();
                        } else if (msg.getShowType().getValue()
                                == YWEnum.MessageShowType.UNDERINPUT.getValue()) {
                            sp.edit().putString(account.getLid() + conversationId + "showTypeUnderInputTmp", showTypeContent).apply();
                        } else if (msg.getShowType().getValue()
                                == YWEnum.MessageShowType.UPONINPUT.getValue()) {
                            sp.edit().putString(account.getLid() + conversationId + "showTypeUponInputTmp", showTypeContent).apply();
                        }

                        for (InputListener listener : inputObservers) {
                            listener.onTemplateMessage();
                        }
                        // A diverted template is neither listed, cached nor stored, and pushMsg is
                        // not changed.
                        continue;
                    }
                }
            }

            Message message = null;
            String msgCacheKey = buildKey(conversationId, msg);

            LogHelper.i("im@msgrecv", "[MsgRecv-pushMessage]接收到消息, msgId = " + msg.getMsgId() + ", msgTime = " + msg.getTime());
            // Read before cacheKey below, so the first arrival of a key is not seen as cached.
            boolean existInCacheMsg = isCached(msgCacheKey);

            LogHelper.i("im@msgrecv", "[MsgRecv-pushMessage]on push message, key = " + msgCacheKey + ", existInCacheMsg = " + existInCacheMsg + ", msg.getSubtype = " + msg.getSubType());
            // 子类型7的消息不缓存key
            if (msg.getSubType() != 7) {
                cacheKey(msgCacheKey);
			}
            // Subtypes 7 and 65360 skip deduplication, and short-circuiting keeps tryAddKey from
            // being called for them. Any other message is dropped when its key was already among
            // the 50 cached keys or tryAddKey refuses it.
            if ((msg.getSubType() != 7) && (msg.getSubType()!=65360)&&(existInCacheMsg||(!tryAddKey(msgCacheKey, msg)))) {
                LogHelper.d("im@msgrecv","[MsgRecv-pushMessage]" + "onpush message duplicate" + msg.getMsgId() + msg.getContent());
                continue;
            }
            // Subtype 112 is cast to DynamicMsg without a type check, so such a message must be a
            // DynamicMsg. The return value is OR-ed into pushMsg, so an update message here keeps
            // an earlier true in the same batch.
            if (msg.getSubType() == 112 && CnhHupanChecker.isDynamicCardEnabled(mUserId)) {
                pushMsg |= handleDynamicMessage((DynamicMsg) msg, conversationId, messageList);
            }
            else if(msg.getSubType() != 7 && msg.getSubType()!=65360){
                // This branch also takes subtype 112 when dynamic cards are disabled.
                message = convertMessage(msg);
                if (message == null) {
                    unKnownMsgType.add(msg.getSubType());
                    continue;
                }

                message.setConversationId(conversationId);

                WxLog.d("MessageList", "message:" + message.getMsgId());
                // @ acknowledgements go to atAckList and are not inserted into the message table;
                // messages with a positive at flag also go to atList.
                if (message.isAtMsgAck()) {
                    atAckList.add(message);
                } else {
                    messageList.add(message);
                }
                if (message.getAtFlag() > 0) {
                    atList.add(message);
                }

                latestMessageTime = computeLatestTime(message, latestMessageTime);

                if(!message.isAtMsgAck()) {//@消息回复不作为消息列表的子项
                    if (IMChannel.DEBUG) {
                        WxLog.d("MessageList@OriginalPic", "message.getMsgId() = " + message.getMsgId() + "message.getSubType() = " + message.getSubType());
                    }
                    // Listeners are notified once per listed message here, and pushMessages
                    // notifies them again after the batch.
                    mList.add(message);
                    for (ConversationListener listener : mListeners) {
                        listener.onListChanged();
                    }
                } else {
                    // Each listed message whose msgId string equals the acknowledged id is
                    // updated. If the acking user is still unread there, one count moves from
                    // unread to read: 3 unread and 1 read become 2 and 2. Counts stay unchanged
                    // once unread is 0.
                    String atAckId = message.getAtMsgAckUUid();//被回复的@消息id
                    for (YWMessage msgItem : mList) {
                        if (msgItem instanceof Message && String.valueOf(msgItem.getMsgId()).equals(atAckId)){
                            if (hasUnreadAtMembers(msgItem.getConversationId(), atAckId, message.getAuthorId())){
                                int unreadCount = msgItem.getUnreadCount();
                                int readCount = msgItem.getReadCount();
                                if (unreadCount > 0) {
                                    ((Message)msgItem).setUnreadCount(--unreadCount);
                                    ((Message)msgItem).setReadCount(++readCount);
                                }
                            }

                            // An acknowledgement from the current user also marks that @ message
                            // as read by this user.
                            if (message.getAuthorId().equals(mUserId)){
                                ((Message)msgItem).setAtMsgHasRead(true);
                            }

                        }
                    }
                }

                // Acknowledgements also count as something to show.
                pushMsg = true;
            }else if(msg.getSubType() == 7){
                // 只保存不展示
                for (Message mMessage : messageFactory.convertImageContentMsg((IImageContentMsg)msg)) {
                    needSaveMsgSet.add(mMessage);
                }
            }else {
				// Only subtype 65360 reaches this branch. The converter gets the account and
				// searches both mList and this batch's messageList; a non-null result is stored
				// and becomes lastMessage.
				Account account = this.account;
				messageFactory.setAccount(account);
				message = messageFactory.unpackWithdrawMessage(mList,
						messageList, msg);
				if (message != null) {
					needSaveMsgSet.add(message);
					lastMessage = message;
				}
				pushMsg = true;
            }
        }

        // 存入数据库
        if (messageList.size() > 0) {
            // One batch insert for every listed message, done after the loop.
            ContentProviderHelper.insertModels(mContext, MessageContract.CONTENT_URI, mUserId, messageList);
        }

        // 存入数据库
        if (atList.size() > 0) {
            // At-flag messages get at-message rows plus per-member rows from saveAtMembers.
            ContentProviderHelper.insertAtMsgModels(mContext, AtMessagesContract.CONTENT_URI, mUserId, atList);
            saveAtMembers(atList);
        }

        // Values are built only for acknowledgements not authored by the current user, then packed
        // into a dense array. Acks [other, self, other] give [v0, null, v2] and ackCount 2, so
        // atAckValues becomes [v0, v2].
        if(atAckList.size() > 0) {
            ContentValues[] contentValueses = new ContentValues[atAckList.size()];
            int ackCount = 0;
            for (int i = 0; i < atAckList.size(); i++) {//抽出被@成员的回复
                if (!(atAckList.get(i) instanceof Message) || !((Message)atAckList.get(i)).getAuthorId().equals(mUserId)) {
                    ackCount++;
                    // Each entry reaching this cast must implement AtAckItem.
                    contentValueses[i] = ((AtAckItem)atAckList.get(i)).getAtMsgTargetAckValues();
                }
            }
            if (ackCount > 0) {
                int index = 0;
                ContentValues[] atAckValues = new ContentValues[ackCount];
                for (ContentValues value : contentValueses) {
                    if (value != null){
                        atAckValues[index++] = value;
                    }
                }
                ContentProviderHelper.insertValues(mContext, AtUserListContract.CONTENT_URI, mUserId, atAckValues);
            }
            // Every acknowledgement, including the current user's own, adjusts the stored
            // at-message counters.
            updateReadCounts(atAckList);
        }

        // 更新只需要存储不需要展示的消息
        for (Message mmsg : needSaveMsgSet) {
            // Messages with the updateMemberNick subtype are not written back.
            if(mmsg.getSubType() != WXType.WXTribeMsgType.updateMemberNick.getValue()){
                updateMessage(mmsg);
            }
        }

        // Refreshes lastMessage from the list after the batch.
        getLastMessage();

        return pushMsg;
    }

    /**
     * An add message is appended to the list and the save batch and returns true. An update
     * message patches existing entries and returns false. A null or other result only notifies
     * listeners and returns false.
     */
    private boolean handleDynamicMessage(DynamicMsg dynamicMsg, String conversationId, List<ChatItem> saveList) {
        boolean pushMsg = false;
        Message message = messageFactory.convertMsg(dynamicMsg, dynamicMsg.getAuthorName());
        if (message != null) {
            message.setConversationId(conversationId);
        }

        if (message instanceof AddDynamicMessage) {
            handleAddMessage(message, saveList);
            pushMsg = true;
        }
        else if (message instanceof UpdateDynamicMessage) {
            handleUpdateMessage(message);
        }
        else {
            notifyListeners();
        }

        return pushMsg;
    }

    /**
     * Memory and database are each checked against their own recent update time. Each listed
     * AddDynamicMessage whose msgId string equals originMsgId and whose update time is older gets
     * status 1, the new time and a UI refresh flag.
     */
    private void handleUpdateMessage(Message message) {
        UpdateDynamicMessage updateMessage = (UpdateDynamicMessage)message;
        WxLog.i("MessageList", "收到update消息 msgid=" + updateMessage.getMsgId() + ",bizUuid=" + updateMessage.bizUuid + ",bizType=" + updateMessage.bizType +
                "bizAccount,=" + updateMessage.originMsgId);

        for (YWMessage msgItem : mList) {
            if ((""+msgItem.getMsgId()).equals(updateMessage.getOriginMsgId()) && msgItem instanceof AddDynamicMessage) {
                AddDynamicMessage original = (AddDynamicMessage)msgItem;
                if (original.getRecentUpdateTime() < updateMessage.getTime()) {//对于内存的，只和内存中的做对比
                    WxLog.i("MessageList", "内存中找到 msgid=" + updateMessage.getOriginMsgId() + " to update");
                    original.setStatus(1);
                    original.setRecentUpdateTime((updateMessage.getTime()));
                    original.setNeedUpdateUI(true);
                }
            }
        }
        String condition = new String("messageId=? and sendId=? and conversationId=?");
        String userId = account.getLid();
        String[] conditionValues = new String[] { String.valueOf(updateMessage.getOriginMsgId()), message.getAuthorId(), message.getConversationId()};
        // The sort string also carries limit 1, so only the earliest matching row, by time and
        // then _id, is read.
        Cursor cursor = ContentProviderHelper.query(AccountSession.getApplication(), MessageContract.CONTENT_URI, userId, null, condition, conditionValues, "time asc, _id asc  limit 1");
        if (cursor != null && cursor.moveToFirst()) {
            AddDynamicMessage dbItem = new AddDynamicMessage(cursor);
            WxLog.i("MessageList", "数据库中找到 msgid=" + dbItem.getMsgId() + " to update");
            // The stored row is rewritten through updateTemplate only when the update is newer
            // than its recorded time.
            if (dbItem.getRecentUpdateTime() < updateMessage.getTime()) {
                dbItem.setRecentUpdateTime(updateMessage.getTime());
                dbItem.setStatus(1);
                dbItem.updateTemplate(mContext, mUserId);
            }
            else {
                WxLog.i("MessageList", updateMessage.getTime() + " newsest update time is older than last " + dbItem.getRecentUpdateTime());
            }
        } else {
            //内存中没找到，数据库也没找到
            WxLog.i("MessageList", "can not find msgid=" + updateMessage.getOriginMsgId() + " to update");
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * createAddExpand runs before the message joins the save batch, which dispatchPushed inserts
     * after its loop. Listeners are not notified here; pushMessages does that afterwards.
     */
    private void handleAddMessage(Message message, List<ChatItem> addMessageList) {
        AddDynamicMessage dynamicMessage = (AddDynamicMessage)message;
        WxLog.i("MessageList", "收到add消息 msgid=" + dynamicMessage.getMsgId() + ",bizUuid=" + dynamicMessage.bizUuid + ",bizType=" + dynamicMessage.bizType);
        ((AddDynamicMessage)message).createAddExpand();
        addMessageList.add(dynamicMessage);
        mList.add(message);
    }

    /**
     * Only messages with at flag 1, direction 1 and a member list are handled. Each member entry
     * must be a HashMap with uid and displayName keys, and each message gets one insert.
     */
    private void saveAtMembers(List<ChatItem> atMsgList) {
        int size = atMsgList.size();
        for (int i = 0; i < size; i++){
            Message m = (Message)atMsgList.get(i);
            if (m.getAtFlag() == 1 && m.getDirection() == 1 && m.getAtMemberList() != null){//保存到人的关系表里，供查询
                ContentValues[] atMembersValues = new ContentValues[m.getAtMemberList().size()];

                for (int j = 0; j < atMembersValues.length; j++) {
                    ContentValues values = new ContentValues();
                    values.put("atMsgCvsId", m.getConversationId());
                    values.put("atMsgId", m.getMsgId());
                    values.put("uid", (String) ((HashMap) m.getAtMemberList().get(j)).get("uid"));
                    values.put("showName", (String) ((HashMap) m.getAtMemberList().get(j)).get("displayName"));
                    atMembersValues[j] = values;
                }
                ContentProviderHelper.insertValues(mContext, AtUserListContract.CONTENT_URI, mUserId, atMembersValues);
            }
        }
    }

    /**
     * The message row is written first. For at flag 1, readCount is set to 0 and unreadCount to
     * the size of the at user list for AliGroup accounts or of the member list otherwise, and
     * target rows are then inserted.
     */
    private void saveMessage(Message msg) {
        ContentProviderHelper.insertModel(mContext, MessageContract.CONTENT_URI, mUserId, msg);
        if (msg.getAtFlag() == 1) {
            msg.setReadCount(0);
            if (AccountUtils.isAliGroupAccount(mUserId)) {
                msg.setUnreadCount(msg.getAtUserList().size());
            } else {
                msg.setUnreadCount(msg.getAtMemberList().size());
            }
            ContentValues[] atMembersValues = msg.getAtMsgTargetsValues();
            ContentProviderHelper.insertValues(mContext, AtUserListContract.CONTENT_URI, mUserId, atMembersValues);
        }
        // At flag 2 targets every user row whose tribe_id matches maxTime. With 5 rows including
        // the current user, unreadCount is 4 and four target rows are written.
        if (msg.getAtFlag() == 2) {
            Cursor atAll_cursor = null;
            try {
                atAll_cursor = ContentProviderHelper.query(mContext, WwTribeUserColumns.CONTENT_URI, mUserId,
                        new String[] { "user_id" }, "tribe_id=?",
                        new String[] { String.valueOf(maxTime) }, null);
                if (atAll_cursor != null) {

                    if (atAll_cursor.moveToFirst()) {
                        // Sized count - 1 to leave out the current user. When the current user is
                        // not among the rows, storing the last row overflows the array, the catch
                        // logs it, and no member rows are inserted.
                        ContentValues[] atAllMembersValues = new ContentValues[atAll_cursor.getCount() - 1];
                        msg.setReadCount(0);
                        msg.setUnreadCount(atAll_cursor.getCount() - 1);
                        int index = 0;

                        do {

                            String atId = atAll_cursor.getString(atAll_cursor
                                    .getColumnIndex("user_id"));
                            if (!atId.equals(mUserId)) {//自己不用插入
                                ContentValues values = new ContentValues();
                                values.put("atMsgCvsId", msg.getConversationId());
                                values.put("uid", atId);
                                values.put("atMsgId", msg.getMsgId());
                                values.put("readState", 0);
                                atAllMembersValues[index++] = values;

                            }

                        } while (atAll_cursor.moveToNext());

                        ContentProviderHelper.insertValues(mContext, AtUserListContract.CONTENT_URI, mUserId,
                                atAllMembersValues);
                    }

                }
            } catch (Exception e) {
                WxLog.d("MessageList", e.toString());
            } finally {
                if (atAll_cursor != null) {
                    atAll_cursor.close();
                }
            }
        }
        // Any positive at flag replaces the at-message row with the message's current values.
        if (msg.getAtFlag() > 0) {
            ContentValues values = msg.getAtMsgContentValues();
            ContentProviderHelper.replaceValue(mContext, AtMessagesContract.CONTENT_URI, mUserId, values);
        }
    }

    /**
     * The row is found by msgId, sender, conversation and time, and gets the message's full values
     * plus deleted=1 and hasRead=1.
     */
    private void markDeleted(Message msg) {
        ContentValues values = msg.getContentValues();
        values.put("deleted", 1);
        values.put("hasRead", 1);
        ContentProviderHelper.updateValue(mContext, MessageContract.CONTENT_URI, mUserId,
                "messageId = ? and sendId = ? and conversationId = ? and time = ?",
                new String[]{String.valueOf(msg.getMsgId()), msg.getAuthorId(), msg.getConversationId(),
                        String.valueOf(msg.getTime())}, values);
    }

    /**
     * Removes the at-message row and every at-user row of this message.
     */
    private void deleteAtRecords(Message msg) {
        ContentProviderHelper.deleteValue(mContext, AtMessagesContract.CONTENT_URI, mUserId, "msgId=? and conversationId=? and senderId=?",
                new String[]{String.valueOf(msg.getMsgId()), msg.getConversationId(), msg.getAuthorId()});
        ContentProviderHelper.deleteValue(mContext, AtUserListContract.CONTENT_URI, mUserId, "atMsgId=? and atMsgCvsId=?",
                new String[]{String.valueOf(msg.getMsgId()), msg.getConversationId()});
    }

    /**
     * 获取消息列表
     * 
     * @return
     */
    public List<YWMessage> getList() {
        // Returns the live list, so callers see and share every later change.
        return mList;
    }

    /**
     * 重置已收消息的主键列表.
     *
     * @param context          活动界面
     * @param conversationId 会话ID
     */
    public static void resetCache(Context context, String conversationId) {
        // Static: a temporary instance reads up to 50 stored messages, then the shared key cache
        // is emptied and refilled with their keys. This affects every MessageList.
        MessageList list = new MessageList(context, conversationId);
        List<Message> msgList = list.loadOlderMessages(50, true, false);
        clearCache();
        for (Message msg : msgList) {
        	cacheKey(buildMessageKey(msg.getConversationId(), msg, conversationId));
        }
    }

    /**
     * 添加一条消息，内存中添加并写入数据库
     *
     * @param msg    需要添加的消息
     * @param toDb   是否写入数据库
     * @return 是否添加成功。添加的时候会检测消息重复性
     */
    public boolean addMessage(YWMessage msg, boolean toDb) {
        // The key is cached before tryAddKey decides. A refused message returns false and leaves
        // the list, the database and listeners untouched.
        String msgCacheKey = buildKey(msg.getConversationId(), msg);
        cacheKey(msgCacheKey);

        boolean added = tryAddKey(msgCacheKey, msg);
        if (added) {
            LogHelper.d("im@msgsend", "[MsgSend-addMessage]message list addMessage mDistinct add");
            // With insertBeforeLast set, [a, b] becomes [a, msg, b]; an empty list simply receives
            // msg.
            if (insertBeforeLast) {
                if (mList.size() > 0) {
                    mList.add(mList.size() - 1, msg);
                } else {
                    mList.add(msg);
                }
            } else {
                mList.add(msg);
            }
            if (toDb) {
                LogHelper.d("im@msgsend", "[MsgSend-addMessage]message list addMessage insertToDB");
                LogHelper.i("im@msgsend", "[MsgSend-addMessage]消息入库！");
                // msg must be a Message; the same cast is made unconditionally for
                // computeLatestTime below.
                saveMessage((Message)msg);
            }

            latestMessageTime = computeLatestTime((Message)msg, latestMessageTime);

            for (ConversationListener listener : mListeners) {
                listener.onListChanged();
                // onMessageInserted fires only when the message was written to the database.
                if (toDb) listener.onMessageInserted();
            }

            return true;
        }
        return false;
    }

    /**
     * 将发送失败的消息插入到消息显示列表.
     *
     * @param refId  发送失败的消息sid
     * @param toDb   是否保存到数据库
     * @return
     */
    public Message addFailureNotice(long refId, final boolean toDb) {
        // Finds the first item with msgId refId and inserts a subtype -3 notice right after it,
        // with id refId + 1 and the item's conversation, time and author. When nothing matches, a
        // blank Message that is not in the list is returned.
        Message targetItem = new Message();
        for (YWMessage item : mList) {
            if (item.getMsgId() == refId) {
                int failToShow = mList.indexOf(item);
                targetItem.setMsgId(item.getMsgId() + 1);
                targetItem.setConversationId(item.getConversationId());
                targetItem.setTime(item.getTime());
                targetItem.setAuthorId(item.getAuthorId());
                targetItem.setSubType(-3);
                targetItem.setContent("您的消息无法发送给对方，因其中可能包含了恶意网址、违规广告及其他类关键词，请停止发送类似消息。");
                mList.add(failToShow + 1, targetItem);
                if (toDb) {
                    saveMessage(targetItem);
                }

                for (ConversationListener listener : mListeners) {
                    listener.onListChanged();
                }
                break;
            }
        }
        return targetItem;
    }

    /**
     * 将发送失败的消息插入到消息显示列表. msg_id_offset为提示消息id的偏移量
     *
     * @param refId  发送失败的消息sid
     * @param toDb   是否保存到数据库
     * @return
     */
    public Message addSendStatusMessages(long refId, List<String> failedMsg, final boolean toDb, int msg_id_offset) {
        // Marks the referenced item sended when msg_id_offset is 2 and failed otherwise, then
        // writes that state. Each string in failedMsg may then become a subtype -3 notice inserted
        // after the item.
        Message lastFailedMsg = new Message();
        for (YWMessage item : mList) {
            if (item.getMsgId() == refId) {
                if (msg_id_offset == 2) {
                    ((Message) item).setHasSend(YWMessageType.SendState.sended);
                } else {
                    ((Message) item).setHasSend(YWMessageType.SendState.failed);

                }
                updateMessage((Message) item);
                int failToShow = mList.indexOf(item);
                // Notice ids are the item id plus i plus the offset: id 1000 with offset 2 gives
                // 1002 and 1003. Notices go in consecutive slots after the item.
                for (int i = 0; i < failedMsg.size(); i++) {
                    // A notice is inserted when nothing follows, when the next item or its body
                    // content is null, or when the next item is an IImageContentMsg with content
                    // that differs from the string ignoring case. failToShow moves only on
                    // insertion.
                    if (this.mList.size() <= failToShow + 1
                            || (this.mList.size() > failToShow + 1)
                            && (this.mList.get(failToShow + 1) == null || this.mList.get(failToShow + 1).getMessageBody().getContent() == null)
                            || this.mList.size() > failToShow + 1
                            && (this.mList.get(failToShow + 1) != null)
                            && this.mList.get(failToShow + 1) instanceof IImageContentMsg
                            && this.mList.get(failToShow + 1).getContent() != null
                            && !this.mList.get(failToShow + 1).getMessageBody().getContent()
                                    .equalsIgnoreCase(failedMsg.get(i))) {
                        lastFailedMsg = new Message();
                        lastFailedMsg.setMsgId(item.getMsgId() + i + msg_id_offset);
                        lastFailedMsg.setConversationId(item.getConversationId());
                        lastFailedMsg.setTime(item.getTime());
                        lastFailedMsg.setAuthorId(item.getAuthorId());
                        lastFailedMsg.setSubType(-3);
                        lastFailedMsg.setContent(failedMsg.get(i));
                        failToShow++;
                        // A new lastFailedMsg object is made on every pass, so each insert puts
                        // its own instance in the list with its own text.
                        mList.add(failToShow, lastFailedMsg);
                        if (toDb) {
                            saveMessage(lastFailedMsg);
                        }

                    }
                }

                for (ConversationListener listener : mListeners) {
                    listener.onListChanged();
                }
                break;
            }
        }
        return lastFailedMsg;
    }




    /**
     * 获取最后一条消息
     *
     * @return 最后一条消息
     */
    public YWMessage getLastMessage() {
        // Walks back from the end past subtype -3 notices, isNoLastRct messages and
        // updateMemberNick messages: [a, notice] gives a. If every item is skipped, the first item
        // is returned. An empty list returns the previous cached value.
        if (mList.size() > 0) {
            lastMessage = mList.get(mList.size() - 1);
            int i=mList.size()-1;
            while((lastMessage.getSubType() == -3)||(MsgFeatureUtil.isNoLastRct(lastMessage))|| lastMessage.getSubType() == WXType.WXTribeMsgType.updateMemberNick.getValue() ){
                    if(--i>=0){
                        lastMessage=mList.get(i);
                    }else{
                        break;
                    }
            }
        }
        return lastMessage;
    }

    /**
     * 获取列表当中的第一条消息
     *
     * @return
     */
    public YWMessage getFirstMessage() {
        YWMessage message = null;
        if (mList.size() > 0) {
            // Also overwrites the cached lastMessage with the first item.
            lastMessage = mList.get(0);
            message = lastMessage;
        }
        return message;
    }

    /**
     * 更新已读的语音消息.
     */
    public void markAudioRead() {
        // Writes back every audio message (subtype 2) whose body is already read. Those messages
        // must have YWAudioMessageBody bodies and be Message instances.
        for (YWMessage msg : mList) {
            if (msg.getSubType() == 2
                    && ((YWAudioMessageBody)msg.getMessageBody()).getHasRead() == YWMessageType.ReadState.read) {
                updateMessage((Message) msg);
            }
        }
    }

    public void onContactChanged(IContact contact) {
    }

    public void onReset() {

    }

    /**
     * Only reports progress 0; no data is loaded and onSuccess is never called.
     */
    @Override
    public void loadLatest(IWxCallback callback) {
        if (callback != null) {
            callback.onProgress(0);
        }
    }

    /**
     * tryAddKey is called for each message, and the refused ones are removed from the given list
     * in a second pass so the first loop's iterator stays valid. Null or empty input is returned
     * as is.
     */
    private List<YWMessage> filterDuplicates(List<YWMessage> messages) {
        if (messages != null && !messages.isEmpty()) {
            List<YWMessage> duplicates = new ArrayList<YWMessage>();
            for (YWMessage message : messages){
                if (!tryAddKey(buildKey(message.getConversationId(), message), message)) {
                    duplicates.add(message);
                }
            }

            for (YWMessage duplicate : duplicates) {
                messages.remove(duplicate);
            }
        }
        return messages;
    }

    /**
     * Receives sync results and merges them into mList in a way that depends on status. The
     * callback gets the filtered incoming list only for notifying statuses.
     */
    @Override
    public void loadMessages(String cvsId, int status, List<YWMessage> messages, IWxCallback listener) {
        if (IMChannel.DEBUG) {
            WxLog.d("MessageList", "dev.trace onFinishSync:" + status + " " + cvsId);
        }

        // With no list, the callback gets 0 and nothing else happens.
        if (mList == null) {
            if (listener != null) {
                listener.onSuccess(0);
            }
            return;
        }

        messages = filterDuplicates(messages);
        // Checked after duplicate filtering, so a status-1 page made only of known messages also
        // sets noMoreData.
        if ((messages == null || messages.isEmpty()) && status == 1) {
            noMoreData = true;
        } else {
            noMoreData = false;
        }
        // Time of the last incoming message, shadowing the base lastTime; it is the cutoff for
        // removeOlderThan.
        long lastTime = 0;
        if (messages != null && !messages.isEmpty()) {
            lastTime = messages.get(messages.size() - 1).getTime();
        }
        boolean shouldNotify;
        switch (status) {
            // Notify only, with no merge.
            case 0:
            case 21:
                shouldNotify = true;
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 17:
            case 18:
            case 19:
            case 33:
            case 34:
            case 88:
                // Incoming messages matching an existing item by id, time and author are dropped
                // and the rest are put in front. After a status-16 sync, list items older than the
                // cutoff are removed first.
                if (messages != null) {
                    updateLatestTime(messages);
                    if (syncType == 16) {
                        removeOlderThan(lastTime, mList);
                    }
                    removeDuplicates(mList, messages);
                    mList.addAll(0, messages);
                }

                isCloudSynced = true;
                syncType = status;
                shouldNotify = true;
                break;
            // These statuses return silently; the callback is never invoked.
            case 8:
            case 42:
                shouldNotify = false;
                break;
            // Reports error 5 and skips notification.
            case 9:
                shouldNotify = false;
                if (listener != null) {
                    listener.onError(5, "漫游密码错误");
                }
                break;
            case 10:
                shouldNotify = false;
                break;
            // Merges and sorts, but marks the list as not synced with the cloud.
            case 16:
                if (messages != null && !messages.isEmpty()) {
                    updateLatestTime(messages);
                    mergeCloudMessages(messages, mList);
                }
                syncType = status;
                isCloudSynced = false;
                shouldNotify = true;
                break;
            // Items older than the cutoff are dropped before prepending, without any duplicate
            // check. A list with times 100, 200 and 300 and a cutoff of 250 keeps only 300, and
            // then the page goes in front.
            case 26:
            case 28:
                if (messages != null) {
                    updateLatestTime(messages);
                    removeOlderThan(lastTime, mList);
                    mList.addAll(0, messages);
                }
                isCloudSynced = true;
                syncType = status;
                shouldNotify = true;
                break;
            // Prepends and then sorts by time. Recording the conversation in StringSetCache makes
            // later loadFromCloud calls read hasMoreRemote as true.
            case 40:
                if (messages != null) {
                    updateLatestTime(messages);
                    mList.addAll(0, messages);
                    sortByTime(mList);
                }

                StringSetCache.addKey(conversationId);
                isCloudSynced = true;
                hasMoreRemote = true;
                StringSetCache.addKey(conversationId);
                syncType = status;
                shouldNotify = true;
                break;
            // Merges like 16 but leaves syncType and isCloudSynced unchanged.
            case 43:
                if (messages != null && !messages.isEmpty()) {
                    updateLatestTime(messages);
                    mergeCloudMessages(messages, mList);
                }
                shouldNotify = true;
                break;
            default:
                shouldNotify = false;
                break;
        }

        if (shouldNotify) {
        	// The last-message listener is only told when the list is non-empty.
        	if (mList != null && !mList.isEmpty() && lastMsgListener != null) {
        		lastMsgListener.onLastMessageChanged(this.getLastMessage());
        	}
            for (ConversationListener l : mListeners) {
                // Status 43 uses onListChangedWithResult; its result is not used here.
                if (status == 43) {
                    l.onListChangedWithResult();
                } else {
                    l.onListChanged();
                }
            }

            if (listener != null) {
                listener.onSuccess(messages);
            }
        }

    }

    /**
     * Removes from messages, not from list, every incoming item matching an existing one by msgId,
     * time and author. The existing list is not changed.
     */
    private void removeDuplicates(List<YWMessage> list, List<YWMessage> messages) {
        if (messages != null && messages.size() > 0 && list != null && list.size() > 0) {
            List<YWMessage> cloduMsgList = new ArrayList<YWMessage>();
            for (YWMessage m1 : messages) {
                for (YWMessage m2 : list) {

                    if (m1.getMsgId() == m2.getMsgId() && m1.getTime() == m2.getTime()
                            && m1.getAuthorId().equals(m2.getAuthorId())) {
                        cloduMsgList.add(m1);
                        WxLog.d("MessageList", "removeDuplicateById: msgId = " + m1.getMsgId() + " msgTime = " + m1.getTime() + " msg.getAuthorId = " + m1.getAuthorId());
                    }

                }
            }
            messages.removeAll(cloduMsgList);
        }
    }

    /**
     * Runs computeLatestTime over the incoming messages starting from 0, with each return value
     * fed into the next call.
     */
    private void updateLatestTime(List<YWMessage> messages) {
        long latest = 0;
        for (YWMessage msgElement : messages) {
            latest = computeLatestTime((Message) msgElement, latest);
        }
    }

	/**
	 * Removes items strictly older than t; an item with exactly time t stays. Returns the
	 * remaining size, or 0 for an empty list.
	 */
	private int removeOlderThan(long t, List<YWMessage> list) {
        int res = 0;
        if (!list.isEmpty()) {

            List<YWMessage> removeList = new ArrayList<YWMessage>();
            YWMessage m2;
            int size = list.size();
            for (int i = 0; i < size; i++) {
                m2 = list.get(i);
                if (m2.getTime() < t)
                    removeList.add(m2);
            }

            list.removeAll(removeList);
            res = list.size();
        }
        return res;

    }

	/**
	 * Drops cloud messages that match an existing one by msgId and time, with no author check. The
	 * rest go in front and the whole list is re-sorted. Returns the new list size, or 0 when the
	 * cloud list is null or empty.
	 */
	private int mergeCloudMessages(List<YWMessage> cloudServerMessage, List<YWMessage> messages) {
		int res = 0;
		if (cloudServerMessage != null && messages != null && !cloudServerMessage.isEmpty()) {
			List<YWMessage> cloduMsgList = new ArrayList<YWMessage>();
			YWMessage m1;
			YWMessage m2;
			int size1 = cloudServerMessage.size();
			for (int i = 0; i < size1; i++) {
				m1 = cloudServerMessage.get(i);
				for (int j = 0, size2 = messages.size(); j < size2; j++) {
					m2 = messages.get(j);
					if ((m1.getMsgId() == m2.getMsgId()) && (m1.getTime() == m2.getTime())) {
						cloduMsgList.add(m1);
						WxLog.d("MessageList", "dev.trace cloudMsg == " + m1.getMessageBody().getContent());
					}
				}
			}
			cloudServerMessage.removeAll(cloduMsgList);
			messages.addAll(0, cloudServerMessage);
			sortByTime(messages);

			res = messages.size();
		}

		return res;
	}

	/**
	 * Ascending by time, then by msgId: (5, 9) comes before (5, 12), which comes before (6, 1).
	 * Collections.sort is stable, so equal pairs keep their order.
	 */
	private void sortByTime(List<YWMessage> list) {
		if (list != null && !list.isEmpty()) {
			Collections.sort(list, new Comparator<YWMessage>() {

				/*
				 * 会话时间戳相同的时候，会话的msgId越新，显示在队列的后面。
				 */
				@Override
				public int compare(YWMessage lhs, YWMessage rhs) {
					int ret = 1;
					if (lhs.getTime() > rhs.getTime())
						ret = 1;
					else if (lhs.getTime() < rhs.getTime())
						ret = -1;
					else if (lhs.getTime() == rhs.getTime())
						if (lhs.getMsgId() > rhs.getMsgId())
							ret = 1;
						else if (lhs.getMsgId() < rhs.getMsgId())
							ret = -1;
						else
							ret = 0;
					else
						ret = 0;

					return ret;
				}

			});
		}
	}

    /**
     * Releases and drops the shared loader; the next refreshList or loadPrevious builds a new one.
     */
    public void recycle() {
        if (cloudLoader != null) {
            cloudLoader.release();
            cloudLoader = null;
        }
    }

    /**
     * For each acknowledging Message, reads the at-message row of the acknowledged id. readCount
     * goes up by one, unReadCount goes down but not below 0, and readState is set when the ack
     * comes from the current user. Read 2 and unread 0 become 3 and 0. Errors are ignored, and
     * each cursor is closed before the next query.
     */
    private void updateReadCounts(List<ChatItem> atAckList) {
        Cursor cask = null;
        ContentValues vs = null;
        int listSize = atAckList.size();
        for (int i = 0; i < listSize; i++){
            ChatItem item = atAckList.get(i);
            if (item instanceof Message) {
                Message message = (Message) item;
                try {
                    cask = ContentProviderHelper.query(mContext, AtMessagesContract.CONTENT_URI, mUserId, new String[] { "readCount",
                                    "unReadCount", "senderId" }, "msgId=? and conversationId=?",
                            new String[] { String.valueOf(message.getAtMsgAckUUid()), message.getConversationId() }, null);
                    if (cask != null && cask.moveToFirst()) {
                        int readCount = cask.getInt(cask.getColumnIndex("readCount"));
                        int unReadCount = cask.getInt(cask.getColumnIndex("unReadCount"));
                        String userId = cask.getString(cask.getColumnIndex("senderId"));
                        vs = new ContentValues();

                        readCount = readCount + 1;
                        if (unReadCount > 0) {
                            unReadCount = unReadCount - 1;
                        }

                        // Only the current user's own acknowledgement marks the row as read.
                        if (message.getAuthorId().equals(mUserId))
                            vs.put("readState", 1);

                        vs.put("readCount", readCount);
                        vs.put("unReadCount", unReadCount);

                        ContentProviderHelper.updateValue(mContext, AtMessagesContract.CONTENT_URI, mUserId,
                                "msgId=? and conversationId=? and senderId=?",
                                new String[] { message.getAtMsgAckUUid(), message.getConversationId(), userId }, vs);
                    }

                } catch (Exception e) {
                } finally {
                    if (cask != null) {
                        cask.close();
                    }
                }
            }
        }
    }


    /**
     * Returns false when userId already has readState 1 or is not among the target rows, and true
     * otherwise. With rows u1:0 and u2:1, u1 gives true, u2 false and u3 false. No rows or a query
     * error also give true.
     */
    private boolean hasUnreadAtMembers(String cvsId, String atMsgId, String userId) {
        Cursor cursor = null;
        try {
            cursor = ContentProviderHelper.query(mContext, AtUserListContract.CONTENT_URI, mUserId,
                    new String[] {"uid", "readState"}, "atMsgCvsId=? and atMsgId=?",
                    new String[] { cvsId, atMsgId }, null);

            if (cursor != null && cursor.moveToFirst()) {
                int count = cursor.getCount();
                boolean ret = true;
                int notAt = 0;
                do {
                    String uID = cursor.getString(cursor.getColumnIndex("uid"));
                    int stat = cursor.getInt(cursor.getColumnIndex("readState"));
                    if (userId.equals(uID) && stat == 1){
                        ret = false;
                        break;
                    }

                    if (!userId.equals(uID)) {
                        ++notAt;
                    }
                }while (cursor.moveToNext());

                // notAt equals count only when no row belongs to userId.
                if (notAt == count) {
                    ret = false;
                }

                return ret;
            }
        }catch (Exception e){
            return true;
        }finally {
            if (cursor != null){
                cursor.close();
            }
        }
        return true;
    }

    /**
     * Plain onListChanged to every listener. handleDynamicMessage calls it when a dynamic message
     * converts to neither an add nor an update message.
     */
    public void notifyListeners(){
        for (ConversationListener l : mListeners) {
            l.onListChanged();
        }
    }

    /**
     * Told by loadMessages about the last message after a notifying sync.
     */
    public interface LastMessageListener {
    	public void onLastMessageChanged(YWMessage lastMessage);
    }

    /**
     * True for the four show types whose content dispatchPushed stores in preferences; type must
     * be non-null.
     */
    boolean isDisplayType(YWEnum.MessageShowType type) {
        return type.getValue()
                == YWEnum.MessageShowType.DIALOG.getValue() || type.getValue()
                == YWEnum.MessageShowType.CHATTOP.getValue() || type.getValue()
                == YWEnum.MessageShowType.UNDERINPUT.getValue() || type.getValue()
                == YWEnum.MessageShowType.UPONINPUT.getValue();
    }

    /**
     * show_type must be an integer string. A missing entry leaves the show type unchanged, and a
     * parse or lookup failure is printed and leaves it unchanged too.
     */
    void parseShowType(IMsg message) {
        try {
            String type = message.getMsgExInfo().get("show_type");
            if (!TextUtils.isEmpty(type)) {
                message.setShowType(YWEnum.MessageShowType.valueOf(Integer.parseInt(type)));
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * A null key is never treated as cached; get also refreshes the key's recency in the LRU.
     */
    private static boolean isCached(String cacheKey) {
        return cacheKey != null && recentMsgKeys.get(cacheKey) != null;
    }

    /**
     * Public and static, so keys cached here affect duplicate checks in every instance. The key is
     * stored as its own value, and past 50 entries the least recently used key is evicted.
     */
    public static void cacheKey(String cacheKey) {
        if (cacheKey != null) {
            recentMsgKeys.put(cacheKey, cacheKey);
        }
    }

    /**
     * Empties the shared cache for all instances; resetCache refills it afterwards.
     */
    private static void clearCache() {
        recentMsgKeys.evictAll();
    }
}
