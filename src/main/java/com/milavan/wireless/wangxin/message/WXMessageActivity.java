/*
 * Opens a one-to-one chat screen for the user named in the intent extras, and loads the message
 * list fragment only once the IM login has succeeded. onCreate checks that an IM account exists,
 * reads the extras and builds the title bar. If login is already done, it attaches the chat
 * fragment at once. Otherwise onResume starts a login. Its callback posts a success, retry or
 * failure runnable to a shared Handler, with a 125-second timeout racing it. For trade chats, a
 * title-bar button opens a goods picker, and the items picked come back through onActivityResult
 * to be sent as product messages.
 */
package com.milavan.wireless.wangxin.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.milavan.android.cnweexsdk.nav.Nav;
import com.milavan.wireless.mvp.activities.base.BaseFragmentActivity;
import com.milavan.wireless.uikit.view.component.TitleBarView;
import com.milavan.wireless.utils.RuntimeUtils;
import com.milavan.wireless.utils.ToastUtil;
import com.milavan.wireless.wangxin.R;
import com.milavan.wireless.wangxin.trade.TradeGoodsConfig;
import com.milavan.wireless.wangxin.trade.data.TradeGoodInfo;
import com.milavan.wireless.wangxin.widget.FitsLinearLayout;

import java.util.List;

import unnamed.AppLogger;
import unnamed.ClickTracker;
import unnamed.IMManager;
import unnamed.Presenter;
import unnamed.SendingMessageTracker;
import unnamed.TaobaoItemUrlMatcher;

public class WXMessageActivity extends BaseFragmentActivity {

    /**
     * Chat target and first message, read from intent extras in onCreate and passed unchanged to
     * the fragment by setupChat.
     */
    private String userId;
    private String userNick;
    private String iconUrl;
    private String autoMessage;

    private TitleBarView mTitleBarView;
    private WXMessageFragment wxMessageFragment;

    /**
     * Trade context from the intent. The trade id, logistics code and mail number go to the goods
     * picker, and the trade id also goes to the fragment.
     */
    private String mTradeId;
    private String mLPCode;
    private String mMailNO;
    /**
     * Set only by initActionBar when a trade id is present; onActivityResult returns early while
     * it is still empty.
     */
    private String mMenuItemConfig;
    private String refundId;
    private String refundSource;
    private String sourceType;

    /**
     * Counts login retries after error code 2. It is reset to 0 on success and on the final
     * failure.
     */
    private int retryLoginTimes = 0;

    /**
     * Every login outcome and the timeout go through this one Handler, so onDestroy can cancel
     * whatever is still pending.
     */
    private Handler handler = new Handler();
    /**
     * Returns early if the activity is already finishing. Otherwise it hides the mask, ignoring
     * any error from that, and clears the sending-message tracker before building the chat
     * fragment.
     */
    private Runnable onLoginSuccess = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing()) {
                try {
                    showProgressMask(false);
                } catch (Throwable e) {

                }
                SendingMessageTracker.getInstance().clear();
                setupChat(userId, userNick, iconUrl, mTradeId, refundId, refundSource,sourceType,autoMessage);
            }
        }
    };

    /**
     * Final login failure: hides the mask, shows a toast and closes the screen.
     */
    private Runnable onLoginError = new Runnable() {
        @Override
        public void run() {
            showProgressMask(false);
            ToastUtil.show(WXMessageActivity.this, "登录失败,请稍后再试");
            finish();
        }
    };

    /**
     * Feeds the timeout into the login callback as error -1. That code never matches the retry
     * condition, so it always leads to onLoginError.
     */
    private Runnable loginTimeOut = new Runnable() {
        @Override
        public void run() {
            onLoginCallback.onError(-1, "登录超时失败");
        }
    };

    private IWxCallback onLoginCallback = new IWxCallback() {
        @Override
        public void onSuccess(Object... result) {
            // The pending timeout is cancelled first, so it cannot also report a failure after
            // this success.
            handler.removeCallbacks(loginTimeOut);
            handler.post(onLoginSuccess);
            retryLoginTimes = 0;
        }

        @Override
        public void onError(int errCode, String description) {
            // Only error code 2 is retried, up to three times: retries happen while the counter is
            // 0, 1 and 2, and a fourth error with the counter at 3 goes to failure. A retry passes
            // the nick name with a null token, unlike the first login in onResume.
            if (errCode == 2 && retryLoginTimes < 3) {
                IMManager.getInstance().login(RuntimeUtils.getInstance().getNickName(),
                    null, onLoginCallback);
                retryLoginTimes ++;
            } else {
                retryLoginTimes = 0;
                // The timeout is cancelled before posting the error, so at most one error runnable
                // comes from this path.
                handler.removeCallbacks(loginTimeOut);
                handler.post(onLoginError);
            }
        }

        @Override
        public void onProgress(int i) {

        }
    };

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the disconnect action is handled; any other action delivered here is ignored.
            if ("com.milavan.wireless.wx.DISCONNECT".equals(intent.getAction())) {
                onDisconnect();
            }
        }
    };

    private boolean checkWxContext() {
        // Whether an account exists is read before setup is attempted, so the result shows the
        // state from before this call. Setup is still tried each time, and a failure is only
        // logged.
        boolean isAlive = (IMManager.getInstance().getAccount() != null);
        try {
            IMManager.getInstance().setup(getApplication(), RuntimeUtils.getInstance().getNickName(), null);
        } catch (Throwable throwable) {
            AppLogger.e("IM_MESSAGE", "try to setup in activity fail", throwable);
        }
        return isAlive;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an existing IM account the screen shows a toast and closes before any layout is
        // set.
        if (!checkWxContext()) {
            ToastUtil.show(this, "登录聊天服务器失败");
            AppLogger.w("IM_MESSAGE", "WXCore is null");
            finish();
            return;
        }
        setPageName("Page_CNContact");
        setContentView(R.layout.activity_wx_msg_list);
        // The item URL matcher is set up here, before the chat fragment is created.
        TaobaoItemUrlMatcher.getInstance().init(getApplication());
        initView();
        userId = getIntent().getStringExtra("userId");
        userNick = getIntent().getStringExtra("userNick");
        iconUrl = getIntent().getStringExtra("targetUserIconUrl");
        // Without an icon extra, the avatar URL is built from userId. A null userId ends up in the
        // URL as the text "null".
        if (TextUtils.isEmpty(iconUrl)) {
            iconUrl = "https://wwc.alicdn.com/avatar/getAvatar.do?userId=" + userId;
        }

        String mDisplayName = getIntent().getStringExtra("displayName");
        mTradeId = getIntent().getStringExtra("tradeId");
        mLPCode = getIntent().getStringExtra("LPCode");
        mMailNO = getIntent().getStringExtra("mailNo");
        refundId = getIntent().getStringExtra("refundId");
        refundSource = getIntent().getStringExtra("refundSource");
        sourceType = getIntent().getStringExtra("sourceType");
        autoMessage = getIntent().getStringExtra("autoMessage");
        // The action bar is built before the nick check below, because it depends only on the
        // trade id.
        initActionBar();
        // A nick name is required; without one the screen closes right after the title bar has
        // been set up.
        if (TextUtils.isEmpty(userNick)) {
            finish();
            return;
        }

        // The text "undefined" is treated like a missing display name, so the nick name becomes
        // the title.
        if (!TextUtils.isEmpty(mDisplayName) && !mDisplayName.equals("undefined")) {
            mTitleBarView.updateTitle(mDisplayName);
        } else {
            mTitleBarView.updateTitle(userNick);
        }

        // The mask stays up until login finishes. If login is already done, the chat is built now
        // and the mask hidden; otherwise the login started in onResume hides it through its
        // runnables.
        showProgressMask(true, "登录聊天服务器中...");
        if (IMManager.getInstance().isLoginSuccess()) {
            setupChat(userId, userNick, iconUrl, mTradeId, refundId, refundSource, sourceType,autoMessage);
            showProgressMask(false);
        }
        ClickTracker.ctrlClick("pagedisplay");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered here and removed in onPause, so a disconnect is only handled
        // while the screen is in the foreground.
        registerReceiver();
        // Each resume while not logged in starts a new login attempt and a new timeout.
        if (!IMManager.getInstance().isLoginSuccess()) {
            IMManager.getInstance().login(
                    RuntimeUtils.getInstance().getNickName(),
                    RuntimeUtils.getInstance().getToken(),
                    onLoginCallback);
            // 1000 * 5 * 25 = 125000 ms, so the timeout fires after 125 seconds unless a login
            // result cancels it first.
            handler.postDelayed(loginTimeOut, 1000 * 5 * 25);
        }
    }

    /**
     * Handles the disconnect broadcast: a toast saying the account logged in elsewhere, then the
     * screen closes.
     */
    private void onDisconnect() {
        ToastUtil.show(this, "您的账号已在其他地方登录");
        finish();
    }

    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.milavan.wireless.wx.DISCONNECT");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
    }

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    private void initView() {
        /**
         * setup title bar.
         */
        mTitleBarView = (TitleBarView) findViewById(R.id.wx_msg_list_titleBarView);
        FitsLinearLayout imRoot = (FitsLinearLayout) findViewById(R.id.im_root);
        imRoot.setSoftKeyBoardListener(new FitsLinearLayout.SoftKeyBoardListener() {
            @Override
            public void onChange(boolean isShowSoftKeyBoard, int keyboardHeight) {
                // When the soft keyboard opens and a chat fragment exists, the list scrolls to the
                // newest message so it stays visible above the keyboard.
                if (isShowSoftKeyBoard && wxMessageFragment != null) {
                    wxMessageFragment.scrollToLatestMessage();
                }
            }
        });
    }

    public void initActionBar() {
        /**
         * check trade info to show action bar menu.
         */
        if (!TextUtils.isEmpty(mTradeId)) {
            // The menu entry is a fixed JSON literal. After parsing, itemDesc becomes the button
            // label and url becomes the navigation target.
            mMenuItemConfig = "{itemId:1, itemName:'goodList',itemDesc:'选择宝贝',url:'guoguo://go/trade_goods'}";

            if (!TextUtils.isEmpty(mMenuItemConfig)) {
                try {
                    final TradeGoodsConfig config = JSON.parseObject(mMenuItemConfig, TradeGoodsConfig.class);
                    if (config != null) {
                        View customView = getLayoutInflater().inflate(R.layout.actionbar_wx_msg_right, null);
                        TextView textView = (TextView) customView.findViewById(R.id.wx_msg_right_txt);
                        textView.setText(config.itemDesc);
                        customView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Bundle bundle = new Bundle();
                                // Long.valueOf requires the trade id to be numeric; the other two
                                // extras are passed through as they are.
                                bundle.putLong("tradeId",Long.valueOf(mTradeId));
                                bundle.putString("LPCode",mLPCode);
                                bundle.putString("mailNo",mMailNO);
                                // Request code 10001 is the one that onActivityResult checks for
                                // when the selection comes back.
                                Nav.from(WXMessageActivity.this).withExtras(bundle).forResult(10001).toUri(config.url);
                            }
                        });
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // Only a 10-pixel right margin separates this button from the title bar
                        // edge.
                        params.setMargins(0, 0, 10, 0);
                        mTitleBarView.addRightView(customView, params);
                    }
                } catch (Exception e) {
                    Log.e("WangXin", "Failed to parse config.");
                }
            }
        }
    }

    private void setupChat(String userId, String userNick, String iconUrl,
                           String tradeId, String refundId, String refundSource,
                           String sourceType, String autoMessage) {
        // Each call creates a new fragment and replaces whatever is in the message container, so a
        // repeated login success rebuilds the chat.
        wxMessageFragment = WXMessageFragment.newInstance(userId, userNick,
                iconUrl, tradeId, refundId, refundSource,sourceType,autoMessage);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.wx_message_list, wxMessageFragment)
                .commitAllowingStateLoss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are ignored unless this is a trade chat whose goods menu was set up.
        if (TextUtils.isEmpty(mTradeId) || TextUtils.isEmpty(mMenuItemConfig)) {
            return;
        }

        if (data == null) {
            return;
        }

        switch (requestCode) {
            case 10001:
                Log.d("WangXin", "callback...");
                Bundle bundle = data.getExtras();
                if (bundle == null) {
                    return;
                }
                // Each item in the picker's list is sent as its own product message, with an item
                // link built from its itemId. An empty or missing list, or a missing fragment,
                // sends nothing.
                List<TradeGoodInfo> tradeGoodsInfoListSelected = bundle.getParcelableArrayList("tradeGoodsInfoListSelected");
                if (tradeGoodsInfoListSelected != null
                        && tradeGoodsInfoListSelected.size() > 0
                        && wxMessageFragment != null) {
                    for (TradeGoodInfo tradeGoodInfo : tradeGoodsInfoListSelected) {
                        wxMessageFragment.sendProductMessage("https://item.taobao.com/item.htm?id=" + tradeGoodInfo.itemId);
                    }
                }
        }
    }

    @Override
    public Presenter getPresenter() {
        return null;
    }

    @Override
    public void onPause() {
        super.onPause();

        unregisterReceiver();
    }

    @Override
    protected void onDestroy() {
        // Pending login runnables are removed so none of them runs against a destroyed activity.
        handler.removeCallbacks(loginTimeOut);
        handler.removeCallbacks(onLoginSuccess);
        handler.removeCallbacks(onLoginError);
        super.onDestroy();
    }
}
