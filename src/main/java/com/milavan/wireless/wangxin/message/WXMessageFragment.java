/*
 * Shows a one-to-one chat with the user named by the "userNick" argument: the newInstance
 * factories pack arguments, onCreate reads them, onCreateView builds the list, send bar, record
 * dialog and countdown, and onActivityCreated wires the loader and sender on top of those views.
 * Setup runs only when an IM account exists; without one the list gets no adapter and every send
 * is skipped because messageSender stays null. ChatMessageLoader calls back into
 * updateLatestWXMessages and updateOriginalWXMessages, which refresh the adapter and scroll. Label
 * buttons and the refund navigator banner are built from inline JSON configs and can send cards or
 * open a route using the refund fields.
 */
package com.milavan.wireless.wangxin.message;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.mobileim.conversation.YWMessage;
import com.milavan.commonlibrary.router.Router;
import com.milavan.wireless.mvp.activities.base.BaseFragment;
import com.milavan.wireless.wangxin.R;
import com.milavan.wireless.wangxin.emoticon.EmoticonFragment;
import com.milavan.wireless.wangxin.feature.FeatureFragment;
import com.milavan.wireless.wangxin.message.config.LabelConfig;
import com.milavan.wireless.wangxin.message.config.NavigatorConfig;
import com.milavan.wireless.wangxin.record.RecordDialog;
import com.milavan.wireless.wangxin.widget.ChatSendBar;
import com.milavan.wireless.wangxin.widget.ClickableRecyclerView;

import java.util.List;

import unnamed.AudioMessagePlayer;
import unnamed.AudioPlayer;
import unnamed.ChatConversation;
import unnamed.ChatMessageLoader;
import unnamed.ChatPresenter;
import unnamed.IMManager;
import unnamed.KeyboardUtils;
import unnamed.MessagePresenter;
import unnamed.MessageSendContract;
import unnamed.MessageUpdateCallbacks;
import unnamed.RecordCountdown;
import unnamed.ClickTracker;
import unnamed.ViewTypeRegistry;

/**
 * 旺信消息页Fragment
 */
public class WXMessageFragment extends BaseFragment implements MessageUpdateCallbacks.MessageUpdateListener {
    private static final String TAG = "IM_MESSAGE_SENDER";

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView wxMsgRecyclerView;
    private LinearLayoutManager mLinearLayoutManager;
    private WXMessageAdapter mAdapter;
    /**
     * Stays null until onActivityCreated finds an account, so the refresh handler and
     * onDestroyView check it before use.
     */
    private ChatMessageLoader mPresenter = null;
    private List<YWMessage> mDataSource;

    /**
     * Assigned only in onActivityCreated; anonymous listeners read this field at click time, so
     * they see the sender even though they are created earlier in onCreateView.
     */
    private MessageSendContract.Presenter messageSender;

    private FeatureFragment featureFragment;
    private EmoticonFragment emoticonFragment;

    private String mTargetUserNick;
    private String mCurrentUserIconUrl;
    private String mTradeId;
    private String mTargetUserId;
    private String mRefundId;
    private String mRefundSource;
    private String mSourceType;
    private String mAutoMessage;

    /**
     * Number of items prepended by the latest older-history load; it is also the scroll target
     * that keeps the previously top message in view.
     */
    private int mItemChangedCount = 0;
    /**
     * Adapter size captured when a pull-to-refresh starts, before older messages are added.
     */
    private int mOriginalSize = 0;
    private int pos;

    private ChatSendBar sendBar;
    private RecordDialog recordDialog;
    private AudioPlayer recorder;

    private AudioMessagePlayer audioManger;

    /**
     * Guards the automatic refund card so initLabelView sends it no more than once while this flag
     * stays true.
     */
    private boolean alreadySendCard;

    /**
     * Returns null instead of a fragment when the nick is empty, so callers must handle null; only
     * "userNick" is set, leaving the id, icon and refund fields null.
     */
    public static WXMessageFragment newInstance(String targetUserNick) {
        if(TextUtils.isEmpty(targetUserNick)){
            return null;
        }
        WXMessageFragment wxMessageFragment = new WXMessageFragment();
        Bundle bundle = new Bundle();
        bundle.putString("userNick", targetUserNick);
        wxMessageFragment.setArguments(bundle);
        return wxMessageFragment;
    }

    public static WXMessageFragment newInstance(String shortUserID, String targetUserNick, String iconUrl) {
        if(TextUtils.isEmpty(targetUserNick)){
            return null;
        }

        WXMessageFragment wxMessageFragment = new WXMessageFragment();
        Bundle bundle = new Bundle();
        bundle.putString("userId", shortUserID);
        bundle.putString("targetUserIconUrl", iconUrl);
        bundle.putString("userNick", targetUserNick);
        wxMessageFragment.setArguments(bundle);
        return wxMessageFragment;
    }

    /**
     * Full variant: a sourceType of "refund" lets initLabelView send the refund card
     * automatically, and a non-empty autoMessage is sent as text once chat setup completes.
     */
    public static WXMessageFragment newInstance(String shortUserID, String targetUserNick, String iconUrl, String tradeId, String refundId, String refundSource, String sourceType, String autoMessage) {
        if(TextUtils.isEmpty(targetUserNick)){
            return null;
        }

        WXMessageFragment wxMessageFragment = new WXMessageFragment();
        Bundle bundle = new Bundle();
        bundle.putString("userId", shortUserID);
        bundle.putString("targetUserIconUrl", iconUrl);
        bundle.putString("userNick", targetUserNick);
        bundle.putString("tradeId", tradeId);
        bundle.putString("refundId", refundId);
        bundle.putString("refundSource", refundSource);
        bundle.putString("sourceType", sourceType);
        bundle.putString("autoMessage", autoMessage);
        wxMessageFragment.setArguments(bundle);
        return wxMessageFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mTargetUserId = getArguments().getString("userId");
            mTargetUserNick = getArguments().getString("userNick");
            mCurrentUserIconUrl = getArguments().getString("targetUserIconUrl");
            mTradeId = getArguments().getString("tradeId");
            mRefundId = getArguments().getString("refundId");
            mRefundSource = getArguments().getString("refundSource");
            mSourceType = getArguments().getString("sourceType");
            mAutoMessage = getArguments().getString("autoMessage");
            // The audio player exists only when a nick was passed; otherwise audioManger stays
            // null and ViewTypeRegistry receives null.
            if(!TextUtils.isEmpty(mTargetUserNick)){
                //创建语音播放器
                audioManger = new AudioMessagePlayer(getActivity());
                alreadySendCard = false;
            }
        }
    }

    private boolean checkWxContext() {

        // A non-null account is the only condition checked before building the loader and sender.
        if (IMManager.getInstance().getAccount() != null)
            return true;

        return false;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without an account the whole chat setup is skipped: no loader, no sender, no adapter,
        // and refresh attempts just stop the spinner.
        if (checkWxContext()) {
            mPresenter = new ChatMessageLoader(mTargetUserNick, mCurrentUserIconUrl);
            mPresenter.setListener(this);
            // Paired with unregisterListener in onDestroyView; from here on the loader can call
            // the update methods below.
            mPresenter.registerListener();

            ChatConversation conversation = mPresenter.getConversation();
            // The presenter sends through the conversation's sender and is handed the send bar as
            // its view.
            messageSender = new ChatPresenter(sendBar, conversation.getMessageSender());

            // sendBar, recordDialog and recorder come from onCreateView, which runs before this
            // method, so they are already non-null here.
            sendBar.setup(getActivity(), recordDialog, recorder, messageSender);

            // Needs both mPresenter and messageSender, so it must follow their creation.
            initData();

            // Sent each time this method runs with an account and a non-empty autoMessage.
            initAutoMessage();
        }
        // After messageSender exists, so the refund card can be sent.
        initLabelView((ViewGroup) getView());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup messageRoot =  (ViewGroup)inflater.inflate(R.layout.fragment_wx_msg_list, container, false);
        mSwipeRefreshLayout = (SwipeRefreshLayout) messageRoot.findViewById(R.id.wx_msg_sfl);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh before the loader and adapter exist would have nothing to load, so the
                // spinner is turned off at once.
                if (mAdapter == null || mPresenter == null) {
                    mSwipeRefreshLayout.setRefreshing(false);
                    return;
                }
                // Snapshot used later by updateOriginalWXMessages to work out how many items were
                // prepended.
                mOriginalSize =  mAdapter.getItemCount();
                mPresenter.loadOriginalMessages();
            }
        });
        View list = messageRoot.findViewById(R.id.wx_msg_list);
        // If the layout's view is not a RecyclerView, wxMsgRecyclerView and the layout manager
        // stay null.
        if(list instanceof  RecyclerView) {
            Context context = list.getContext();
            wxMsgRecyclerView = (RecyclerView) list;
            wxMsgRecyclerView.setHasFixedSize(true);
            mLinearLayoutManager = new LinearLayoutManager(context);
            wxMsgRecyclerView.setLayoutManager(mLinearLayoutManager);
        }

        recordDialog = (RecordDialog) messageRoot.findViewById(R.id.record_dialog);
        sendBar = (ChatSendBar) messageRoot.findViewById(R.id.send_bar);

        // Created here so it is ready for sendBar.setup in onActivityCreated; the first argument
        // is 60 * 1000 = 60 000 ms and the second 1000 ms.
        recorder = new RecordCountdown(60 * 1000L, 1000L, 500L);

        sendBar.setOnFeatureBoardShowListener(new ChatSendBar.OnFeatureBoardShowListener() {
            @Override
            public void onShow(View root) {
                // The shown board's own view id is the container that the feature fragment
                // replaces.
                setFeature(root.getId(), messageSender);

                scrollToLatestMessage();
            }
        });

        sendBar.setOnEmoticonShowListener(new ChatSendBar.OnEmoticonShowListener() {
            @Override
            public void onShow(View root) {
                setEmoticon(root.getId(), sendBar.getTextInputEdit());

                scrollToLatestMessage();
            }
        });

        // The tap listener is attached only for ClickableRecyclerView; tapping the list then hides
        // the keyboard if it is open.
        if(wxMsgRecyclerView instanceof ClickableRecyclerView) {
            wxMsgRecyclerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (KeyboardUtils.isKeyBoardShow(v.getContext(), sendBar.getTextInputEdit())) {
                        sendBar.closeInput();
                    }
                }
            });
        }

        // This runs in onCreateView, before onActivityCreated creates messageSender. At this point
        // messageSender is still null on the first creation.
        initNavigateView(messageRoot);

        return messageRoot;
    }

    /**
     * Reuses a single FeatureFragment, refreshes its send presenter on every call so a sender
     * created later is picked up, and replaces the container's content under the tag "FEATURE".
     */
    private void setFeature(int resId, MessageSendContract.Presenter sendPresenter) {
        FragmentManager fragmentManager = getFragmentManager();

        if (featureFragment == null)
            featureFragment = new FeatureFragment();

        featureFragment.setSendPresenter(sendPresenter);

        fragmentManager.beginTransaction().replace(resId, featureFragment, "FEATURE").commit();
    }

    /**
     * Same reuse pattern as setFeature, binding one EmoticonFragment to the send bar's text field
     * under the tag "EMOTICON".
     */
    private void setEmoticon(int resId, EditText inputView) {
        FragmentManager fragmentManager = getFragmentManager();

        if (emoticonFragment == null)
            emoticonFragment = new EmoticonFragment();

        emoticonFragment.setInputView(inputView);

        fragmentManager.beginTransaction().replace(resId, emoticonFragment, "EMOTICON").commit();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

    }

    /**
     * Runs from onActivityCreated whether or not an account exists; when it does not, buttons
     * still appear but clicking them sends nothing.
     */
    private void initLabelView(ViewGroup rootView) {
        LinearLayout linearLayout = (LinearLayout)rootView.findViewById(R.id.wx_msg_label_container);
        if(linearLayout == null) {
            Log.e("WangXin", "No root view detected for labels.");
            return;
        }

        try {
            // The inline JSON holds two labels, "refund" and "exchange", each with a name and at
            // least one action, so both pass the filter below and each adds one button.
            List<LabelConfig> labels = JSON.parseArray("[{labelId:'refund',labelName:'退货',statistic:'returngoods',title:'我想退货',content:'第一步：与卖家协商退货，并达成一致\\n第二步：点击去寄件，联系快递员将宝贝寄出\\n第三步：打开淘宝填写物流运单号',note:'',actions:[{actionId:'applyRefund',button:'申请退货',url:'taobao://go/order_detail', statistic:'returngood_apply'},{actionId:'postOrder',button:'去寄件',url:'guoguo://go/postman_order', statistic:'returngood_send'}]},{labelId:'exchange',labelName:'换货',statistic:'exchangegoods',title:'我想换货',content:'第一步：与卖家协商换货，并达成一致\\n第二步：点击去寄件，联系快递员将宝贝寄出\\n第三步：在菜鸟裹裹关注包裹最新配送进度',note:'务必和卖家达成一致后，再将宝贝寄出',actions:[{actionId:'postOrder',button:'去寄件',url:'guoguo://go/postman_order', statistic:'exchangegoods_send'}]}]", LabelConfig.class);
            if(labels != null && labels.size() > 0) {
                for(final LabelConfig label: labels) {
                    // A label with no name or no actions gets no button and is also never sent
                    // automatically.
                    if(!TextUtils.isEmpty(label.labelName) && label.actions != null && label.actions.size() > 0) {
                        // Inflated with attachToRoot false so the TextView itself is returned and
                        // then added explicitly.
                        TextView mTextView = (TextView)LayoutInflater.from(getActivity()).inflate(R.layout.wx_msg_label_item_text, linearLayout,false);
                        if(mTextView != null) {
                            mTextView.setText(label.labelName);
                            mTextView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if(!TextUtils.isEmpty(label.statistic)) {
                                        ClickTracker.ctrlClick(label.statistic);
                                    }
                                    // Checked at click time, so a button tapped after the sender
                                    // exists still sends.
                                    if (messageSender != null) {
                                        messageSender.sendLabelMessage(label, mRefundId, mTargetUserId, mRefundSource, mTradeId);
                                    }
                                }
                            });
                            linearLayout.addView(mTextView);
                        }

                        // Automatic sending of the refund card requires a non-null messageSender,
                        // which onActivityCreated creates before it calls initLabelView.
                        // alreadySendCard keeps it to at most one send per fragment instance.
                        if(!alreadySendCard
                                && !TextUtils.isEmpty(label.labelId)
                                && label.labelId.equals("refund")
                                && !TextUtils.isEmpty(mSourceType)
                                && mSourceType.equals("refund")
                                && messageSender != null){
                            messageSender.sendLabelMessage(label, mRefundId, mTargetUserId, mRefundSource, mTradeId);
                            alreadySendCard = true;
                        }

                    }
                }
            }
        } catch (Exception e) {
            // On a parse or view error the container keeps its layout-defined visibility, and any
            // buttons already added stay in it.
            Log.e("WangXin", "Exception occurred, skip to render label view.");
            e.printStackTrace();
            return;
        }

        // Counts every child, including any defined in the layout; with the two parsed labels
        // added the count is at least 2, so the container is shown.
        if(linearLayout.getChildCount() > 1) {
            linearLayout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Does nothing when the text is empty or no sender exists, so no text is sent without an
     * account.
     */
    private void initAutoMessage(){
        if(!TextUtils.isEmpty(mAutoMessage) && messageSender != null){
            messageSender.sendTextMessage(mAutoMessage);
        }
    }

    /**
     * Shows a refund banner whose button opens the configured route; it runs from onCreateView and
     * uses only the refund fields read in onCreate.
     */
    private void initNavigateView(View rootView) {
        RelativeLayout relativeLayout = (RelativeLayout)rootView.findViewById(R.id.wx_msg_nav_root);
        if(relativeLayout == null) {
            Log.e("WangXin", "No root view detected for navigator.");
            return;
        }

        try {
            // Parsed from a fixed inline JSON object supplying the description, button text and
            // route URI.
            final NavigatorConfig navConfig = JSON.parseObject("{type:'refund', desc:'订单里有宝贝商家已同意退货', buttonText:'去寄件', navUrl:'guoguo://go/postman_order'}", NavigatorConfig.class);
            if(navConfig != null) {

                // All three refund values are required; if any is empty the method returns and
                // leaves the banner at its layout visibility.
                if(TextUtils.isEmpty(mRefundId) || TextUtils.isEmpty(mTargetUserId) || TextUtils.isEmpty(mRefundSource)){
                    return;
                }

                TextView mTextView = (TextView)relativeLayout.findViewById(R.id.wx_msg_nav_desc);
                mTextView.setText(navConfig.desc);
                Button mButton = (Button)relativeLayout.findViewById(R.id.wx_msg_nav_btn);
                mButton.setText(navConfig.buttonText);
                mButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The target user id is passed under the key "sellerId".
                        Bundle bundle = new Bundle();
                        bundle.putString("refundId", mRefundId);
                        bundle.putString("sellerId", mTargetUserId);
                        bundle.putString("refundSource", mRefundSource);
                        // Opens the configured URI through Router with extras, requesting a result
                        // with code 1.
                        Router.from(WXMessageFragment.this.getContext())
                                .forResult(1)
                                .withExtras(bundle)
                                .toUri(navConfig.navUrl);
                    }
                });
                relativeLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            // A parse or lookup failure hides the banner entirely.
            relativeLayout.setVisibility(View.GONE);
            Log.e("WangXin", "Exception occurred, skip to render navigator view.");
            e.printStackTrace();
        }
    }

    /**
     * Loads history by passing 30 to the loader, then builds the adapter; the registry receives
     * the audio player and sender for use by message rows.
     */
    private void initData() {
        mDataSource = mPresenter.loadHistory(30);
        ViewTypeRegistry viewTypeRegistry = new ViewTypeRegistry(audioManger, messageSender);
        mAdapter = new WXMessageAdapter(mCurrentUserIconUrl, viewTypeRegistry);
        mAdapter.initDataSource(mDataSource);
        wxMsgRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void updateLatestWXMessages() {
        // Callbacks that arrive before initData has built the adapter are ignored.
        if(mAdapter != null) {
            mAdapter.notifyDataSetChanged();
            scrollToLatestMessage();
        }
    }

    @Override
    public void updateOriginalWXMessages(boolean reachBegin) {
        // The spinner is stopped first so it clears even when there is no adapter.
        mSwipeRefreshLayout.setRefreshing(false);
        if(!reachBegin){
            Toast.makeText(getActivity(), "已经是最新记录啦！~", Toast.LENGTH_SHORT).show();
        }
        if(mAdapter != null) {
            // mOriginalSize was taken just before the older-history load, so the difference is the
            // number of items prepended at the top. For example, 30 items before and 50 after
            // gives 20 inserted positions, starting at index 0.
            mItemChangedCount = mAdapter.getItemCount() - mOriginalSize;
            mAdapter.notifyItemRangeInserted(0,mItemChangedCount);
        }
        // Scrolling to the inserted count keeps the former first message in view: with 20
        // prepended, index 20 is the item that was at index 0.
        scrollToOriginalMessage();
    }

    /**
     * The last index is the newest message; for example, 50 items scroll to position 49.
     */
    public void scrollToLatestMessage() {
        if(mAdapter != null && mAdapter.getItemCount() > 0) {
            wxMsgRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
        }
    }

    private void scrollToOriginalMessage() {
        if(mAdapter != null && mAdapter.getItemCount() > 0) {
            wxMsgRecyclerView.scrollToPosition(mItemChangedCount);
        }
    }

    @Override
    public void onDestroyView() {
        // Undoes registerListener from onActivityCreated so the loader stops calling into a
        // fragment without a view.
        if(mPresenter != null) {
            mPresenter.unregisterListener();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Reset so a new creation of this instance can send the refund card again.
        alreadySendCard = false;
        super.onDestroy();
        audioManger.stop();
    }

    /**
     * Returns the loader as a MessagePresenter; null before onActivityCreated or when no account
     * was found.
     */
    public MessagePresenter getPresenter() {
        return mPresenter;
    }

    ///////////////////////////////////
    /////// OUTER API
    ///////////////////////////////////

    public void sendProductMessage(String itemId) {
        // Product messages are silently dropped until a sender exists.
        if (messageSender != null)
            messageSender.sendProductMessage(itemId);
    }
}
