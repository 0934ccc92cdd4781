/*
 * Turns a list of trade goods into list rows. Each row shows either a selected or an unselected
 * icon, an image loaded from the goods URL, and the goods name. A row view is inflated once and
 * its child views are looked up once and stored in a ViewHolder kept in the view's tag, so later
 * binds of a recycled view only update contents.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.milavan.wireless.wangxin.R;
import com.milavan.wireless.wangxin.trade.data.TradeGoodInfo;

public class GoodsInfoAdapter extends BaseListAdapter<TradeGoodInfo> {

    public GoodsInfoAdapter(Context context) {
        super(context);
    }

    public GoodsInfoAdapter(Context context, PageLoadListener options) {
        super(context, options);
    }

    @Override
    protected View onBindItemViewHolder(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder holder = null;
        // A recycled view is reused only if its tag is this adapter's ViewHolder; a view from
        // anywhere else is ignored and a fresh row is inflated.
        if (convertView != null &&
                convertView.getTag() instanceof ViewHolder) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.wx_trade_goods_info_item, null);
            holder.selectedIcon = (ImageView) convertView.findViewById(R.id.wx_trade_good_item_selected);
            holder.unselectedIcon = (ImageView) convertView.findViewById(R.id.wx_trade_good_item_unselected);
            holder.picView = (ImageView) convertView.findViewById(R.id.wx_trade_good_item_pic);
            holder.descView = (TextView) convertView.findViewById(R.id.wx_trade_good_item_desc);
            convertView.setTag(holder);
        }
        // The position must be a valid index into mList; nothing here checks the range.
        TradeGoodInfo goodsInfo = mList.get(i);
        //set checkbox state
        if (goodsInfo.selected) {
            holder.selectedIcon.setVisibility(View.VISIBLE);
            holder.unselectedIcon.setVisibility(View.GONE);
        } else {
            holder.selectedIcon.setVisibility(View.GONE);
            holder.unselectedIcon.setVisibility(View.VISIBLE);
        }
        //图片
        ImageLoader.getInstance().loadImage(holder.picView, goodsInfo.goodUrl);
        //商品描述
        holder.descView.setText(goodsInfo.goodName);
        return convertView;
    }

    @Override
    public Object getItem(int i) {
        // Only delegates, so the result is whatever the base adapter returns for that position.
        return super.getItem(i);
    }


    /**
     * Caches the row's child views so binding skips findViewById; the outer adapter can still call
     * the private constructor because this is an inner class.
     */
    class ViewHolder {
        public ImageView selectedIcon;
        public ImageView unselectedIcon;
        public ImageView picView;
        public TextView descView;

        private ViewHolder() {
        }
    }

}
