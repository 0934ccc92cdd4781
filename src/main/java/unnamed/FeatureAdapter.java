/*
 * A BaseAdapter that shows feature items as an icon and a label. bindData replaces its list and
 * refreshes the view. getView inflates im_feature_item only for new views and keeps their icon and
 * label views in a FeatureViewHolder tag. findItemById looks up an item by the same id that the
 * features pass as their request code.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.milavan.wireless.wangxin.R;

import java.util.ArrayList;
import java.util.List;

public class FeatureAdapter extends BaseAdapter {
    private Context context;
    /**
     * Owned by the adapter. bindData copies into it, so later changes to the caller's list are not
     * seen here.
     */
    private List<FeatureItem> itemList = new ArrayList<>();
    private LayoutInflater layoutInflater;

    public FeatureAdapter(Context context) {
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
    }

    public void bindData(List<FeatureItem> featureItems) {
        itemList.clear();
        itemList.addAll(featureItems);
        notifyDataSetChanged();
    }

    /**
     * Scans the list in order and returns the first match, or null when no item has that id.
     */
    public FeatureItem findItemById(int id) {
        for (FeatureItem item : itemList) {
            if (item.getId() == id) {
                return item;
            }
        }

        return null;
    }

    @Override
    public int getCount() {
        return itemList != null ? itemList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return itemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an item's id changes if bindData reorders the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FeatureViewHolder viewHolder;

        // New views are inflated and tagged with their holder. Recycled views take the holder from
        // their tag, so the findViewById lookups happen only once per view.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.im_feature_item, parent, false);
            viewHolder = new FeatureViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (FeatureViewHolder) convertView.getTag();
        }

        bindView(viewHolder, position);

        return convertView;
    }

    private void bindView(FeatureViewHolder viewHolder, int position) {
        FeatureItem item = itemList.get(position);

        viewHolder.icon.setImageBitmap(item.getIcon());
        viewHolder.label.setText(item.getLabel());
    }

    class FeatureViewHolder {
        public ImageView icon;
        public TextView label;
        public View container;

        public FeatureViewHolder(View view) {
            this.icon = (ImageView) view.findViewById(R.id.feature_item_icon);
            this.label = (TextView) view.findViewById(R.id.feature_item_label);
            this.container = view;
        }
    }
}
