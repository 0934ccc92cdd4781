/*
 * A concrete panel for the base emoticons of EmoticonManager, shown in 7 columns. It splits them
 * into pages of mMaxPageItemNumber cells, and the last cell of each page is the delete key. Each
 * page holds at most one fewer emoticon than that and is padded with nulls, so every page has
 * exactly the full count and its last entry is null. createItemView draws that last null as the
 * delete image and other nulls as blank cells. Taps go to the listener as either an emoticon or a
 * delete, and blank cells are ignored.
 */
package com.milavan.wireless.wangxin.emoticon.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.milavan.wireless.wangxin.R;

import java.util.ArrayList;

import unnamed.DisplayUtil;
import unnamed.EmoticonItem;
import unnamed.EmoticonManager;

/**
 * <p>
 * 表情面板
 * </p>
 */
public class EmoticonPanel extends AbsEmoticonPanel {

    public interface OnEmoticonClickListener {
        /**
         * 表情的点击事件
         *
         * @param emotionItem
         * @param isDeleteText 是否是删除键
         */
        public void onEmoticonClick(EmoticonItem emotionItem, boolean isDeleteText);

    }

    /**
     * One inner list per page, each the length of a full page, with null padding at the end.
     */
    private ArrayList<ArrayList<EmoticonItem>> emotionsItems;

    /**
     * Static, so every panel shares the cell size, which is converted from dp with the first
     * context that reaches onPreInit.
     */
    private static int sItemWidth = -1;

    private static int sItemHeight = -1;

    /**
     * Each page's cell count, including the delete cell. Values of zero or less make
     * loadPagerItems use 21.
     */
    private int mMaxPageItemNumber = 21;

    private OnEmoticonClickListener emotionListener;

    @Override
    protected View getGridItemView(int pageIndex, int position, int totalCount, View convertView, Object data) {
        return createItemView(pageIndex, position, totalCount, convertView, (EmoticonItem) data);
    }

    public EmoticonPanel(Context context) {
        super(context);
        onPreInit(context, null);
        initView(context);
    }

    /**
     * 构造函数
     *
     * @param context            context
     * @param maxPageItemNumber 每一页最多的item数量，包括1个退格
     */
    public EmoticonPanel(Context context, final int maxPageItemNumber) {
        // The count is stored before onPreInit because loadPagerItems reads it. The pages are
        // built before initView lays out the pager.
        super(context);
        this.mMaxPageItemNumber = maxPageItemNumber;
        onPreInit(context, null);
        initView(context);
    }

    public EmoticonPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        onPreInit(context, attrs);
        initView(context);
    }

    protected void onPreInit(Context context, AttributeSet attrs) {

        if (sItemWidth <= 0) {
            sItemWidth = DisplayUtil.dp2px(context, 32);
        }
        if (sItemHeight <= 0) {
            sItemHeight = DisplayUtil.dp2px(context, 42);
        }

        loadPagerItems();
    }

    private void loadPagerItems() {
        if (emotionsItems != null) {
            emotionsItems.clear();
        } else {
            emotionsItems = new ArrayList<ArrayList<EmoticonItem>>();
        }

        int itemNum = EmoticonManager.getInstance().getBaseEmoticons().size();

        int pageMax = mMaxPageItemNumber > 0 ? mMaxPageItemNumber : 21;

        // Only the inner loop advances i. For example, 45 emoticons with 21 cells per page give
        // pages holding 20, 20 and 5 emoticons, and each page is padded with nulls up to 21. With
        // no emoticons, no page is built.
        for (int i = 0, len = itemNum; i < len; ) {
            ArrayList<EmoticonItem> items = new ArrayList<>();
            EmoticonItem[] tmp = new EmoticonItem[pageMax - 1];
            int size = tmp.length;
            for (int j = 0; j < size && i < len; j++, i++) {
                tmp[j] = EmoticonManager.getInstance().getBaseEmoticons().get(i);
                items.add(tmp[j]);
            }
            while (items.size() < pageMax) {
                items.add(null);
            }

            //保存到一页
            emotionsItems.add(items);
        }
    }

    @Override
    protected int getPageSize() {
        return emotionsItems == null ? 0 : emotionsItems.size();
    }

    @Override
    protected int getGridViewColumnWidth() {
        return sItemWidth;
    }

    public void setOnEmotionItemClickListener(final OnEmoticonClickListener listener) {
        this.emotionListener = listener;
    }

    @Override
    protected int getGridViewColumnHeight() {
        return sItemHeight;
    }

    @Override
    protected ArrayList<EmoticonItem> getEmotionItems(int pageIndex) {
        return emotionsItems != null && emotionsItems.size() > pageIndex ? emotionsItems.get(pageIndex) : null;
    }

    @Override
    protected AdapterView.OnItemClickListener getGridItemClickListener(int pageIndex) {
        return new PageItemClickListener(pageIndex);
    }

    @Override
    protected int getMaxPageItemNumber() {
        return mMaxPageItemNumber;
    }

    protected View createItemView(int pageIndex, int position, int totalCount, View convertView, EmoticonItem data) {
        ImageView child = null;
        if (convertView == null) {
            child = new ImageView(getContext());
        } else {
            child = (ImageView) convertView;
        }
        // The last cell of a page is the delete cell. On a full page of 21 cells that is position
        // 20.
        boolean isMarkBtn = position + 1 == totalCount;
        child.setClickable(false);
        child.setFocusable(false);
        child.setFocusableInTouchMode(false);
        try {
            // A null entry in the last cell shows the delete image, and any other null shows a
            // transparent cell. If setting the image throws, the error is swallowed and a recycled
            // view keeps its old image.
            child.setImageResource(data == null ? (isMarkBtn ? R.drawable.im_emoticon_delete_bg : R.drawable.transparent_shape) : data.getResId());
        } catch (Throwable e) {
        }
        return child;
    }

    @Override
    protected int getGridViewNumColumns() {
        // With the default 21 cells per page, this gives 3 full rows.
        return 7;
    }

    class PageItemClickListener implements AdapterView.OnItemClickListener {

        private int pageIndex;

        public PageItemClickListener(int pos) {
            this.pageIndex = pos;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int i, long position) {
            ArrayList<EmoticonItem> dataList = emotionsItems.get(pageIndex);
            final EmoticonItem item = dataList.get(i);
            // The last cell of a page always holds null, so a tap there is a delete with a null
            // item. Taps on null padding cells elsewhere do nothing, and nothing is sent when no
            // listener is set.
            boolean isMarkBtn = i + 1 == dataList.size();
            if (item != null || isMarkBtn) {
                if (emotionListener != null) {
                    emotionListener.onEmoticonClick(item, isMarkBtn);
                }
            }
        }

    }

}
