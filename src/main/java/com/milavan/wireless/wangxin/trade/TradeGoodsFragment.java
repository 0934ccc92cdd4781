/*
 * Lists a trade's goods and lets the user toggle which ones to send. newInstance packs the list
 * and the refund flag into arguments, onCreate unpacks them, and onViewCreated binds the list to a
 * GoodsInfoAdapter. Each tap in onItemClick flips the item's selected flag and swaps its two check
 * icons. It also keeps mSelectGoods and the Send button's enabled look in step. Send passes
 * mSelectGoods to the host activity, which onAttach requires to implement
 * TradeGoodSelectedCallback. Cancel just finishes the activity.
 */
package com.milavan.wireless.wangxin.trade;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.milavan.wireless.mvp.activities.base.BaseFragment;
import com.milavan.wireless.wangxin.R;
import com.milavan.wireless.wangxin.trade.data.TradeGoodInfo;

import java.util.ArrayList;
import java.util.List;

import unnamed.BasePresenter;
import unnamed.GoodsInfoAdapter;
import unnamed.PageLoadListener;
import unnamed.ClickTracker;

public class TradeGoodsFragment extends BaseFragment implements AdapterView.OnItemClickListener, PageLoadListener {
    private ListView mTradeGoodsListView;

    private List<TradeGoodInfo> mDataSource;
    /**
     * Items the user has chosen, in tap order; this same list object is what Send hands to the
     * listener.
     */
    private ArrayList<TradeGoodInfo> mSelectGoods = new ArrayList<>();
    private GoodsInfoAdapter mAdapter;
    private boolean mAgreeRefund;

    private Button mSendButton;

    /**
     * Returns null for a null or empty list, so callers must check the size first, as
     * TradeGoodsActivity does.
     */
    public static TradeGoodsFragment newInstance(ArrayList<TradeGoodInfo> mDataSource, boolean mAgreeRefund){
        TradeGoodsFragment fragment = null;
        if (mDataSource != null && mDataSource.size() > 0) {
            fragment = new TradeGoodsFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("tradeGoodsInfoList", mDataSource);
            bundle.putBoolean("agreedRefund", mAgreeRefund);
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    public TradeGoodsFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mDataSource = getArguments().getParcelableArrayList("tradeGoodsInfoList");
            mAgreeRefund = getArguments().getBoolean("agreedRefund");
        } else {
            // Without arguments there is nothing to show, so the host activity is closed.
            getActivity().finish();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_wx_trade_goods_list, container, false);

        mTradeGoodsListView = (ListView) view.findViewById(R.id.wx_trade_goods_list_view);
        Button cancelButton = (Button) view.findViewById(R.id.wx_trade_goods_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        mSendButton = (Button) view.findViewById(R.id.wx_trade_goods_send);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ClickTracker.ctrlClick("sendgoods");

                // mListener is set in onAttach and cleared in onDetach.
                mListener.onSelectedCallback(mSelectGoods);

            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAdapter = new GoodsInfoAdapter(getActivity(), this);
        if (mDataSource != null && mDataSource.size() > 0) {
            // A lone item counts as selected from the start, so Send is enabled without a tap.
            // TradeGoodsActivity has already set that item's selected flag, which keeps the first
            // tap's toggle consistent with mSelectGoods.
            if (mDataSource.size() == 1) {
                mSelectGoods.addAll(mDataSource);
                if (mSendButton != null) {
                    mSendButton.setBackgroundResource(R.drawable.wx_trade_good_send_bg);
                    mSendButton.setClickable(true);
                }
            }
            mAdapter.bindData(mDataSource, false);
        }
        mAdapter.setIsEnd(true);
        mTradeGoodsListView.setAdapter(mAdapter);
        mTradeGoodsListView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The icon pair in the tapped row is swapped directly instead of being redrawn through the
        // adapter. The item's selected flag decides which way the toggle goes.
        TradeGoodInfo goodInfo = (TradeGoodInfo) mAdapter.getItem(i);
        if (goodInfo != null && view != null) {
            ImageView selected = (ImageView) view.findViewById(R.id.wx_trade_good_item_selected);
            ImageView unselected = (ImageView) view.findViewById(R.id.wx_trade_good_item_unselected);
            if (goodInfo.selected) {
                selected.setVisibility(View.GONE);
                unselected.setVisibility(View.VISIBLE);
                // TradeGoodInfo does not override equals, so this removes by identity, matching
                // the object added on an earlier tap.
                mSelectGoods.remove(goodInfo);
                goodInfo.selected = false;
            } else {
                selected.setVisibility(View.VISIBLE);
                unselected.setVisibility(View.GONE);
                mSelectGoods.add(goodInfo);
                goodInfo.selected = true;
            }
        }
        // Send is enabled only while at least one item is chosen; for example, selecting two items
        // and then deselecting both brings the size back to 0 and disables it.
        if (mSelectGoods.size() > 0) {
            mSendButton.setBackgroundResource(R.drawable.wx_trade_good_send_bg);
            mSendButton.setClickable(true);
        } else {
            mSendButton.setBackgroundResource(R.drawable.wx_trade_good_send_disabled_bg);
            mSendButton.setClickable(false);
        }

        // utility event tracker
        ClickTracker.ctrlClick("choosegoods");

    }

    public void onLoadNewPage() {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast when the host cannot receive the selection, since Send would otherwise have
        // no listener to call.
        if (context instanceof TradeGoodSelectedCallback) {
            mListener = (TradeGoodSelectedCallback) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement TradeGoodSelectedCallback");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to a detached activity.
        mListener = null;
    }

    /**
     * This fragment has no presenter of its own.
     */
    public BasePresenter getPresenter() {
        return null;
    }

    public interface TradeGoodSelectedCallback {
        void onSelectedCallback(ArrayList<TradeGoodInfo> selectedList);
    }

    private TradeGoodSelectedCallback mListener;
}
