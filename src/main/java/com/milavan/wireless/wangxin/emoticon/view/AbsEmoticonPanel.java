/*
 * A vertical LinearLayout that pages through grids with a ViewPager and shows a dot indicator in
 * an ImageView. Subclasses supply the page count, each page's items, the cell views, the cell
 * sizes and the click listeners. A subclass constructor must call initView once its data is ready;
 * that call inflates the layout, finds the pager and sets its height. The pager adapter is set
 * lazily the first time showPage runs. Swiping keeps mCurrentPage and the indicator in step, and
 * each page gets its own GridPageAdapter holding a copy of that page's items.
 */
package com.milavan.wireless.wangxin.emoticon.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.milavan.wireless.wangxin.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.DisplayUtil;

/**
 * <p>
 * 表情面板封装
 * </p>
 */
public abstract class AbsEmoticonPanel<T> extends LinearLayout {

    /**
     * Holds a placeholder pixel value until initView replaces it with 132dp converted to pixels.
     * It is the pager height used when the height is fixed, and the fallback height otherwise.
     */
    private int dp180 = 160;
    private int dp10 = 10;
    /**
     * Caches the computed pager height, with -1 meaning not yet computed. It is used only when
     * isFixedHeight is false.
     */
    private int mViewPagerHeight = -1;
    /**
     * While this is true, getEmotionViewPagerHeight returns dp180 without looking at the item
     * counts.
     */
    private boolean isFixedHeight = true;

    private ViewPager mViewPager;

    /**
     * The page to show on the next showCurrentPage. onPageSelected keeps it current, so the panel
     * comes back to the last page viewed.
     */
    private int mCurrentPage = 0;

    private ViewPager.PageTransformer mTransformer = new ViewPager.PageTransformer() {
        @Override
        public void transformPage(View arg0, float arg1) {
            //don't anything
        }
    };

    private ImageView cursorImage;

    public AbsEmoticonPanel(Context context) {
        super(context);
    }

    public AbsEmoticonPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbsEmoticonPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Needs initView to have run, because it uses mViewPager at once. The first call installs the
     * adapter. The jump to the page is not animated, and the indicator is redrawn last, so it
     * shows this page rather than the page 0 that loadViewPagerData draws.
     */
    public void showPage(int position) {

        if (mCurrentPage != position) {
            mCurrentPage = position;
        }

        if (mViewPager.getAdapter() == null) {
            loadViewPagerData();
        }

        if (mViewPager != null) {
            mViewPager.setCurrentItem(position, false);
        }

        showNavigator(position);
    }

    public void showCurrentPage() {
        // getHandler returns null while the view is not attached to a window, and then the page is
        // shown at once. When attached, the page is shown 10 ms later, and mCurrentPage is read
        // only when the Runnable runs.
        Handler handler = getHandler();
        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showPage(mCurrentPage);
                }
            }, 10);
        } else {
            showPage(mCurrentPage);
        }
    }

    /**
     * The subclass's data must already be loaded, since the pager height can depend on
     * getMaxPageItemNumber and the other abstract sizes.
     */
    protected void initView(Context context) {
        dp180 = DisplayUtil.dp2px(context, 132);
        dp10 = DisplayUtil.dp2px(context, 10);
        setGravity(Gravity.CENTER);
        setOrientation(VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.im_emotion_panel, this);

        mViewPager = (ViewPager) findViewById(R.id.vPager);
        // Keeps one page on each side of the current one alive. Pages further away go through
        // destroyItem.
        mViewPager.setOffscreenPageLimit(1);

        mViewPager.setOnPageChangeListener(mOnPageChangeListener);
        mViewPager.setPageTransformer(true, mTransformer);

        cursorImage = (ImageView) findViewById(R.id.cursor);
        LinearLayout.LayoutParams layoutParams = (LayoutParams) mViewPager.getLayoutParams();
        int h = getEmotionViewPagerHeight();
        // A subclass override that returns zero or less falls back to the default height.
        if (h <= 0) {
            h = dp180;
        }
        // Keeps the params from the inflated layout when there are some, and only sets a new
        // height on them.
        if (layoutParams == null) {
            layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
        layoutParams.height = h;
        mViewPager.setLayoutParams(layoutParams);
    }

    public void loadViewPagerData() {
        final PagerAdapter adapter = new EmotionPagerAdapter();
        mViewPager.setAdapter(adapter);
        showNavigator(0);
    }

    protected int getEmotionViewPagerHeight() {
        if (isFixedHeight) {
            return dp180;
        } else {
            if (mViewPagerHeight > 0) return mViewPagerHeight;

            // Rounds the row count up. For example, 21 items in 7 columns gives 3 rows, while 22
            // items gives 4. The height is then dp10 plus rows times the cell height, and it is
            // cached for later calls.
            final int totalSize = getMaxPageItemNumber();
            final int colUnm = getGridViewNumColumns();
            int rows = totalSize % colUnm;
            int len = totalSize / colUnm;
            rows = (rows == 0) ? len : len + 1;
            mViewPagerHeight = dp10 + rows * getGridViewColumnHeight();
            return mViewPagerHeight;
        }
    }

    protected void showNavigator(int position) {

        if (cursorImage != null) {
            // Builds the indicator bitmap from the current page count and the selected page
            // counted from 1, so page 0 is passed as 1.
            Bitmap indicatorBitmap =
                DisplayUtil.drawNavigator(getContext(), getPageSize(), position + 1, R.drawable.slide_dot_unselected,
                                          R.drawable.slide_dot_selected);
            cursorImage.setImageBitmap(indicatorBitmap);
        }
    }

    /**
     * Builds one page: a grid whose columns stretch to fill the width, a transparent selector, and
     * an adapter and click listener that both carry this page index.
     */
    protected GridView createPagerItemView(final int position) {
        GridView view = createAEmptyGridView();
        view.setGravity(Gravity.CENTER);
        view.setColumnWidth(getGridViewColumnWidth());
        view.setNumColumns(getGridViewNumColumns());
        view.setSelected(false);
        view.setClickable(true);
        view.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        view.setScrollContainer(false);
        view.setSelector(android.R.color.transparent);
        GridPageAdapter gridAdapter =
            new GridPageAdapter(getGridViewColumnWidth(), getGridViewColumnHeight());
        gridAdapter.pageIndex = position;
        gridAdapter.setList(getEmotionItems(position));
        view.setAdapter(gridAdapter);
        view.setNumColumns(getGridViewNumColumns());
        view.setOnItemClickListener(getGridItemClickListener(position));
        return view;
    }

    /**
     * A hook for subclasses that need a custom GridView subclass. Each page gets a new instance.
     */
    protected GridView createAEmptyGridView() {
        return new GridView(getContext());
    }

    protected abstract int getPageSize();

    protected abstract int getGridViewColumnWidth();

    protected abstract int getGridViewColumnHeight();

    protected abstract ArrayList<T> getEmotionItems(int pageIndex);

    protected abstract AdapterView.OnItemClickListener getGridItemClickListener(int pageIndex);

    protected abstract int getMaxPageItemNumber();

    protected abstract View getGridItemView(int pageIndex, int position, int totalCount, View convertView,
                                            T data);

    protected abstract int getGridViewNumColumns();

    /**
     * Only onPageSelected acts. It moves the indicator and records the page for showCurrentPage.
     */
    protected ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int position) {
            showNavigator(position);
            mCurrentPage = position;
        }
    };

    /**
     * Each page object is the GridView itself, which is why isViewFromObject compares identity.
     * The page count comes from getPageSize on each call, and saveState keeps nothing.
     */
    public class EmotionPagerAdapter extends PagerAdapter {
        protected EmotionPagerAdapter() {
            super();
        }

        @Override
        public int getCount() {
            return getPageSize();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg1 instanceof View && arg0 == (View) arg1;
        }

        @Override
        public void finishUpdate(View arg0) {

        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View arg0) {
        }

        /**
         * The view the pager last reported as its primary item. setPrimaryItem updates it each
         * time the pager calls it.
         */
        private View mCurrentView;

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);

            if (object instanceof View) {
                setmCurrentView((View) object);
            }
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Looks up an existing child by a tag such as "page#2", so a page still attached to
            // the pager is reused instead of added a second time.
            final String tag = "page#" + position;
            GridView view = (GridView) container.findViewWithTag(tag);
            if (view == null) {
                view = createPagerItemView(position);
                view.setTag(tag);
                ViewPager pager = (ViewPager) container;
                ViewPager.LayoutParams layoutParams = new ViewPager.LayoutParams();
                layoutParams.gravity = Gravity.CENTER;
                layoutParams.height = ViewPager.LayoutParams.MATCH_PARENT;
                layoutParams.width = ViewPager.LayoutParams.MATCH_PARENT;
                // The page is added at index 0 with full width and height. The tag set above is
                // what the lookup finds on later calls.
                pager.addView(view, 0, layoutParams);
            }
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page from the pager and clears its drawing cache and children. Any
            // Throwable during the cleanup is swallowed, so destroying a page cannot throw here.
            if (object instanceof View) {
                View view = (View) object;
                ((ViewPager) container).removeView(view);
                try {
                    view.destroyDrawingCache();
                    if (view instanceof ViewGroup) {
                        ((ViewGroup) view).removeAllViews();
                    }
                } catch (Throwable e) {
                }
            }
        }

        public View getmCurrentView() {
            return mCurrentView;
        }

        public void setmCurrentView(View mCurrentView) {
            this.mCurrentView = mCurrentView;
        }
    }

    public class GridPageAdapter extends BaseAdapter {
        protected List<T> mList;

        /**
         * The item count is cached on the first getView, with -1 meaning not yet read. It is
         * passed to the subclass so the subclass can tell which cell is the last one.
         */
        private int totalCount = -1;

        private int mItemWidth, mItemHeight;

        private int pageIndex;

        public GridPageAdapter(int itemWidth, int itemHeight) {
            super();
            this.mItemWidth = itemWidth;
            this.mItemHeight = itemHeight;
        }

        @Override
        public int getCount() {
            return mList != null ? mList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mList == null ? null : mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup arg2) {
            if (totalCount <= 0) {
                totalCount = getCount();
            }
            // Every cell is forced to the fixed column width and height given to the constructor,
            // whatever size the subclass view had.
            View targetView = getGridItemView(pageIndex, position, totalCount, view, mList.get(position));
            targetView.setLayoutParams(new AbsListView.LayoutParams(mItemWidth, mItemHeight));

            return targetView;
        }

        public void setList(List<T> list) {
            setCopyList(list);
        }

        /**
         * Copies the entries into this adapter's own list, so the caller's list can change later
         * without affecting the grid. A null list leaves the grid empty. Either way the grid is
         * told to redraw.
         */
        public void setCopyList(List<T> list) {
            if (mList != null) {
                mList.clear();
            } else {
                mList = new ArrayList<T>();
            }
            if (list != null) {
                mList.addAll(list);
            }
            notifyDataSetChanged();
        }
    }
}
