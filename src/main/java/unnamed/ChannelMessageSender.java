/*
 * Sends outgoing chat messages over the socket channel and reports the outcome to the caller.
 * sendMessage sends messages of subtype 65 as a separate site-app request. It sends every other
 * message as a chunked P2P message whose result goes through a SendCallback. sendAutoReply parses
 * the message content as JSON and drops a request while one with identical content is still
 * pending in StateRegistry. SendCallback updates the message's send state and server timestamps,
 * posts the caller's callback to a shared handler, and records monitor and UT metrics keyed by
 * send type and message subtype.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.SocketChannel;
import com.alibaba.mobileim.channel.constant.WXConstant;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.helper.WXMsgSendHandler;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspSendimmessage;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspTribe;
import com.alibaba.mobileim.channel.upload.ChunkPosition;
import com.alibaba.mobileim.channel.util.WXUtil;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageType;
import com.alibaba.mobileim.lib.model.message.Message;
import com.alibaba.wxlib.util.AppMonitorWrapper;
import com.alibaba.wxlib.util.SysUtil;
import com.alibaba.wxlib.util.UIHandler;
import com.alibaba.wxlib.util.ut.UTWrapper;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelMessageSender implements ConversationListeners {
    private static final String TAG = ChannelMessageSender.class.getSimpleName();

    /**
     * All caller callbacks from SendCallback are posted to this one shared static handler, so they
     * run on that handler's thread rather than on the thread that delivered the channel result.
     */
    private static Handler handler = UIHandler.handler;
    /**
     * Created lazily by ensureChunkPosition and then kept for the lifetime of this sender
     * instance.
     */
    private ChunkPosition chunkPosition;

    /**
     * The position is built only when the field is null, so the account ID seen on the first call
     * stays fixed for every later send on this instance, even one made with a different account.
     */
    private void ensureChunkPosition(EgoAccount account) {
        if (null == chunkPosition) {
            Context application = IMChannel.getApplication();
            String id = account.getID();
            chunkPosition = new ChunkPositionImpl(application, id);
        }
    }

    /**
     * Subtype 65 returns early, so those messages never get the sending state, the SendCallback
     * wrapper, progress throttling, handler posting or metrics; the caller's callback goes
     * straight to the socket request.
     */
    @Override
    public void sendMessage(EgoAccount account, String conversationId, YWMessage message, long timeoutInSeconds,
                            IWxCallback callback) {
        if (message.getSubType() == 65) {
            sendCascSiteMessage(account, callback, message);
            return;
        }
        Message realMessage = (Message) message;
        // Marked as sending before the request goes out; SendCallback later moves it to sended on
        // success or back to init on failure.
        realMessage.setHasSend(YWMessageType.SendState.sending);
        // A send type of 1 selects the single-chat labels and the Page_P2PChat events in the
        // metrics SendCallback records.
        SendCallback sendCallback = new SendCallback(realMessage, 1, callback);
        // This must run before the send, because the chunk helper receives the chunkPosition field
        // directly.
        ensureChunkPosition(account);
        WXMsgSendHandler
            .sendP2PChunkMessage(account, chunkPosition, sendCallback, realMessage, conversationId, (int) timeoutInSeconds);
    }

    /**
     * The content is parsed as JSON and hashed, so two messages with identical serialized content
     * share one key and cannot be in flight at the same time.
     */
    @Override
    public void sendAutoReply(EgoAccount account, YWMessage message, long timeoutInSeconds, final IWxCallback callback) {
        Message realMessage = (Message) message;

        try {
            JSONObject json = new JSONObject(realMessage.getContent());
            final String key = WXUtil.getMD5Value(json.toString());
            // A key that is present but neither idle nor done means an identical request is still
            // pending; the call then returns without invoking the callback at all.
            if (StateRegistry.contains(key) && !StateRegistry.isIdle(key) && !StateRegistry.isDone(key)) {
                return;
            }
            // Marking the key pending before the request goes out makes a duplicate call that
            // arrives during the round trip take the early return above.
            StateRegistry.markPending(key);
            // The request fields come from opt accessors, so a missing string key is sent as an
            // empty string and a missing data object as null instead of throwing.
            SocketChannel.getInstance().reqAutoReply(account, new IWxCallback() {
                @Override
                public void onSuccess(Object... result) {
                    WxLog.d(TAG, "reqAutoReply success");
                    // Success and error both mark the key done, which lets the same content be
                    // sent again once this request has finished.
                    StateRegistry.markDone(key);
                    if (null != callback) {
                        callback.onSuccess(result);
                    }
                }

                @Override
                public void onError(int errCode, String info) {
                    WxLog.w(TAG, "reqAutoReply error" + errCode + "  info:" + info);
                    StateRegistry.markDone(key);
                    if (null != callback) {
                        callback.onError(errCode, info);
                    }
                }

                @Override
                public void onProgress(int progress) {

                }
            }, json.optString("serviceType"), json.optJSONObject("data"), json.optString("fromId"), json.optString("toId"), (int) timeoutInSeconds);
        } catch (JSONException e) {
            // Content that is not valid JSON is only printed; no state is recorded and the
            // caller's callback is never invoked.
            e.printStackTrace();
        }
    }

    /**
     * The timeout is fixed at 10 here, whatever the caller passed to sendMessage, and the caller's
     * callback is handed to the channel unwrapped.
     */
    private void sendCascSiteMessage(EgoAccount account, IWxCallback callback, YWMessage message) {
        Message realMessage = (Message) message;
        SocketChannel.getInstance().reqCascSiteApp(account, callback, realMessage.getContent(), realMessage.getMimeType(), 10);
    }

    /**
     * Wraps the caller's callback for one send: it adjusts the message state, forwards results
     * through the handler, and commits success or failure metrics.
     */
    class SendCallback implements IWxCallback {
        private YWMessage message;
        private IWxCallback callback;
        /**
         * Taken from the monotonic elapsed clock when the callback is built, so the cost times
         * reported below do not depend on wall-clock changes.
         */
        private long startTime;
        /**
         * Only the values 1 and 2 produce monitor and UT records; any other value skips the
         * metrics but still updates state and calls back.
         */
        private long sendType;
        /**
         * Starting at -100 lets the first report through; a first progress of 0 gives 0 - (-100) =
         * 100, which is greater than 4.
         */
        protected int lastProgress = -100;

        public SendCallback(YWMessage message, int sendType, IWxCallback callback) {
            this.message = message;
            this.callback = callback;
            this.sendType = sendType;
            this.startTime = SystemClock.elapsedRealtime();
        }

        @Override
        public void onProgress(final int progress) {
            WxLog.v(TAG, "progress" + progress);
            // Only image messages forward progress, and only when the value rises by more than 4
            // since the last forwarded value; with lastProgress 10, a report of 14 is dropped and
            // 15 is passed on.
            if (!(message instanceof ImageMessage) || progress - lastProgress <= 4)
                return;
            lastProgress = progress;
            handler.post(new Runnable() {
                @Override
                public void run() {

                    if (null != callback) {
                        callback.onProgress(progress);
                    }
                }
            });
        }

        @Override
        public void onSuccess(Object... result) {
            // A tribe response with return code 21 counts as a server denial and goes through
            // onError, which resets the state and records a failure.
            if (null != result && result.length > 0 && (result[0] instanceof ImRspTribe)) {
                ImRspTribe imrspTribe = (ImRspTribe) result[0];
                if (imrspTribe.getRetcode() == 21) {
                    onError(imrspTribe.getRetcode(), "msg denied by server");
                    return;
                }
            }

            // When the message is not a Message, nothing happens on success and the caller's
            // callback is never invoked.
            if (this.message instanceof Message) {
                final Message realMessage = (Message) message;
                WxLog.d("tribe", "recieve atFlag = " + realMessage.getAtFlag() + "getDirection = " + realMessage.getDirection());
                // Only a result array of exactly one element counts as success; a null, empty or
                // longer result resets the message to init and reports error 0 with empty info.
                if (null != result && result.length == 1) {
                    realMessage.setHasSend(YWMessageType.SendState.sended);
                    if (result[0] instanceof ImRspSendimmessage) {
                        ImRspSendimmessage rsp = (ImRspSendimmessage) result[0];
                        // sendTime为0时不覆盖本地时间
                        if (rsp.getSendTime() != 0)
                            ((Message) message).setTime(rsp.getSendTime());
                        // The millisecond time follows the same rule: a zero value keeps the local
                        // value.
                        if (rsp.getSendTimeMillis() != 0)
                            ((Message) message).setMillisecondTime(rsp.getSendTimeMillis());
                    } else if (result[0] instanceof ImRspTribe) {
                        ImRspTribe tribeRsp = (ImRspTribe) result[0];
                        // For tribe sends the server times arrive as JSON in rspData under
                        // sendTime and sendTimeMillsecond; an absent key or a zero value keeps the
                        // local time.
                        String rspData = tribeRsp.getRspData();
                        if (!TextUtils.isEmpty(rspData)) {
                            try {
                                JSONObject jsonObject = new JSONObject(rspData);
                                if (jsonObject.has("sendTime") && jsonObject.getLong("sendTime") != 0) {
                                    ((Message) message).setTime(jsonObject.getLong("sendTime"));
                                }
                                if (jsonObject.has("sendTimeMillsecond") && jsonObject.getLong("sendTimeMillsecond") != 0) {
                                    ((Message) message).setMillisecondTime(jsonObject.getLong("sendTimeMillsecond"));
                                }
                            } catch (JSONException e) {
                                // A malformed rspData is only logged; the send is still reported
                                // as successful.
                                WxLog.e(TAG, "tribeRspError", e);
                            }
                        }

                    }

                    // 返回发送成功
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (null != callback) {
                                // The caller receives the message object itself, now carrying the
                                // server times, rather than the raw server response.
                                callback.onSuccess(message);
                            }
                        }
                    });
                    if (sendType == 1) {
                        AppMonitorWrapper.alarmCommitSuccess("Msg", "Send", "单聊");
                    } else if (sendType == 2) {
                        AppMonitorWrapper.alarmCommitSuccess("Msg", "Send", "群聊");
                    }
                    // The cost is in milliseconds since construction; a callback built at 1000 ms
                    // elapsed that succeeds at 1350 ms reports "350".
                    long costTime = SystemClock.elapsedRealtime() - startTime;
                    // Only subtypes 8, 0, 1, 2 and 4 produce a UT event; each uses id 65106 for
                    // P2P or 65107 for tribe, the subtype as a string, false, and "1" for success,
                    // while other subtypes record nothing.
                    if (realMessage.getSubType() == 8) {
                        if (sendType == 1) {
                            UTWrapper.commitCustomUTEvent("Page_P2PChat",
                                65106, false, "8", "1",
                                costTime + "", null);
                        } else if (sendType == 2) {
                            UTWrapper.commitCustomUTEvent("Page_TribeChat",
                                65107, false, "8", "1",
                                costTime + "", null);
                        }
                    } else if (realMessage.getSubType() == 0) {
                        if (sendType == 1) {
                            UTWrapper.commitCustomUTEvent("Page_P2PChat",
                                65106, false, "0", "1",
                                costTime + "", null);
                        } else if (sendType == 2) {
                            UTWrapper.commitCustomUTEvent("Page_TribeChat",
                                65107, false, "0", "1",
                                costTime + "", null);
                        }
                    } else if (realMessage.getSubType() == 1) {
                        if (sendType == 1) {
                            UTWrapper.commitCustomUTEvent("Page_P2PChat",
                                65106, false, "1", "1",
                                costTime + "", null);
                        } else if (sendType == 2) {
                            UTWrapper.commitCustomUTEvent("Page_TribeChat",
                                65107, false, "1", "1",
                                costTime + "", null);
                        }
                    } else if (realMessage.getSubType() == 2) {
                        if (sendType == 1) {
                            UTWrapper.commitCustomUTEvent("Page_P2PChat",
                                65106, false, "2", "1",
                                costTime + "", null);
                        } else if (sendType == 2) {
                            UTWrapper.commitCustomUTEvent("Page_TribeChat",
                                65107, false, "2", "1",
                                costTime + "", null);
                        }
                    } else if (realMessage.getSubType() == 4) {
                        if (sendType == 1) {
                            UTWrapper.commitCustomUTEvent("Page_P2PChat",
                                65106, false, "4", "1",
                                costTime + "", null);
                        } else if (sendType == 2) {
                            UTWrapper.commitCustomUTEvent("Page_TribeChat",
                                65107, false, "4", "1",
                                costTime + "", null);
                        }
                    }

                } else {
                    // Putting the state back to init leaves the message unsent rather than stuck
                    // in sending.
                    realMessage.setHasSend(YWMessageType.SendState.init);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (null != callback) {
                                callback.onError(0, "");
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onError(final int code, final String info) {
            if (message instanceof Message) {
                Message realMessage = (Message) message;
                realMessage.setHasSend(YWMessageType.SendState.init);
                // With no network the code is replaced by NET_FAIL only for the monitor record;
                // the caller still receives the original code and info.
                int errorCode = SysUtil.isNetworkAvailable() ? code
                    : WXConstant.SERVER_ACTION_CODE.NET_FAIL.code;
                if (sendType == 1) {
                    AppMonitorWrapper.alarmCommitFail("Msg", "Send", "单聊", String.valueOf(errorCode),
                        WXConstant.SERVER_ACTION_CODE.valueOf(errorCode).info);
                } else if (sendType == 2) {
                    AppMonitorWrapper.alarmCommitFail("Msg", "Send", "群聊", String.valueOf(errorCode),
                        WXConstant.SERVER_ACTION_CODE.valueOf(errorCode).info);
                }

                // The failure UT events mirror the success ones for the same subtypes, but pass
                // true and "0".
                long elapseTime = SystemClock.elapsedRealtime() - startTime;
                if (realMessage.getSubType() == 8) {
                    if (sendType == 1) {
                        UTWrapper.commitCustomUTEvent("Page_P2PChat",
                            65106, true, "8", "0",
                            elapseTime + "", null);
                    } else if (sendType == 2) {
                        UTWrapper.commitCustomUTEvent("Page_TribeChat",
                            65107, true, "8", "0",
                            elapseTime + "", null);
                    }
                } else if (realMessage.getSubType() == 0) {
                    if (sendType == 1) {
                        UTWrapper.commitCustomUTEvent("Page_P2PChat",
                            65106, true, "0", "0",
                            elapseTime + "", null);
                    } else if (sendType == 2) {
                        UTWrapper.commitCustomUTEvent("Page_TribeChat",
                            65107, true, "0", "0",
                            elapseTime + "", null);
                    }
                } else if (realMessage.getSubType() == 1) {
                    if (sendType == 1) {
                        UTWrapper.commitCustomUTEvent("Page_P2PChat",
                            65106, true, "1", "0",
                            elapseTime + "", null);
                    } else if (sendType == 2) {
                        UTWrapper.commitCustomUTEvent("Page_TribeChat",
                            65107, true, "1", "0",
                            elapseTime + "", null);
                    }
                } else if (realMessage.getSubType() == 2) {
                    if (sendType == 1) {
                        UTWrapper.commitCustomUTEvent("Page_P2PChat",
                            65106, true, "2", "0",
                            elapseTime + "", null);
                    } else if (sendType == 2) {
                        UTWrapper.commitCustomUTEvent("Page_TribeChat",
                            65107, true, "2", "0",
                            elapseTime + "", null);
                    }
                } else if (realMessage.getSubType() == 4) {
                    if (sendType == 1) {
                        UTWrapper.commitCustomUTEvent("Page_P2PChat",
                            65106, true, "4", "0",
                            elapseTime + "", null);
                    } else if (sendType == 2) {
                        UTWrapper.commitCustomUTEvent("Page_TribeChat",
                            65107, true, "4", "0",
                            elapseTime + "", null);
                    }
                }

            }

            // Unlike onSuccess, the caller is notified here even when the message is not a
            // Message.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (null != callback) {
                        callback.onError(code, info);
                    }
                }
            });

        }
    }
}
