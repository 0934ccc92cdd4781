/*
 * Shows the goods of one trade so the user can pick some and return them to the launching screen.
 * onCreate reads the tradeId, LPCode and mailNo extras, masks the screen and asks the presenter
 * for the goods. The presenter answers through updateDataSource or queryGoodsInfoFailed. A
 * non-empty list goes to a TradeGoodsFragment, whose Send button calls onSelectedCallback, which
 * returns the chosen items as the activity result.
 */
package com.milavan.wireless.wangxin.trade;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.milavan.wireless.mvp.activities.base.BaseFragmentActivity;
import com.milavan.wireless.wangxin.R;
import com.milavan.wireless.wangxin.trade.data.TradeGoodInfo;

import java.util.ArrayList;

import unnamed.BasePresenter;
import unnamed.GoodsInfoPresenter;
import unnamed.TradeGoodsCallbacks;

public class TradeGoodsActivity extends BaseFragmentActivity implements TradeGoodsCallbacks.Callback, TradeGoodsFragment.TradeGoodSelectedCallback{
    private GoodsInfoPresenter mPresenter = new GoodsInfoPresenter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wx_trade_goods);
        setPageName("Page_CNContact");
        // Registers this activity as the receiver of the presenter's results before the query
        // below is issued.
        mPresenter.setCallback(this);
        showProgressMask(true, true, true);

        // A missing tradeId extra reads as 0, which the check below treats as invalid.
        Long tradeId = getIntent().getLongExtra("tradeId", 0);
        String lpCode = getIntent().getStringExtra("LPCode");
        String mailNo = getIntent().getStringExtra("mailNo");

        if (tradeId <= 0) {
            finish();
        }
        mPresenter.queryGoodsInfo(tradeId, lpCode, mailNo);
    }

    public BasePresenter getPresenter() {
        return mPresenter;
    }

    @Override
    public void updateDataSource(ArrayList<TradeGoodInfo> goodsInfo, boolean agreeRefund) {
        showProgressMask(false);
        if (goodsInfo != null && goodsInfo.size() > 0) {
            // A single item is preselected here, matching the fragment, which adds a lone item to
            // its selection and enables Send.
            if (goodsInfo.size() == 1) {
                goodsInfo.get(0).selected = true;
            }
            TradeGoodsFragment tfragment = TradeGoodsFragment.newInstance(goodsInfo, agreeRefund);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.trade_goods, tfragment)
                    .commit();
        } else {
            Toast.makeText(this, "暂无商品数据！", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void queryGoodsInfoFailed() {
        showProgressMask(false);
        Toast.makeText(this, "获取商品数据失败！", Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onBackPressed() {
        showProgressMask(false);
        finish();
    }

    @Override
    public void onSelectedCallback(ArrayList<TradeGoodInfo> selectedList) {
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra("tradeGoodsInfoListSelected", selectedList);
        // The caller finds the chosen items under the tradeGoodsInfoListSelected key with result
        // code 10001.
        setResult(10001, intent);
        finish();
    }
}
