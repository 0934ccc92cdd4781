/*
 * Keeps a growing list of items for an Android list view, lets subclasses build each row, and asks
 * for the next page when the last row is drawn. Callers feed pages through bindData, which redraws
 * the list, and call setIsEnd(true) once no pages remain so the requests stop.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter over a paged list: rows are made by onBindItemViewHolder, and when the last row is
 * shown before setIsEnd(true), the PageLoadListener is asked for the next page.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {
    protected Context mContext;
    protected List<T> mList = new ArrayList<T>();
    private PageLoadListener mPageLoadListener;
    /**
     * While false, every draw of the last row calls onLoadNewPage, so each redraw of that row
     * calls it again.
     */
    private boolean mIsEnd;

    public BaseListAdapter(Context context) {
        this(context, null);
    }

    public BaseListAdapter(Context context, PageLoadListener pageLoadListener) {
        mContext = context;
        mPageLoadListener = pageLoadListener;
    }

    /**
     * Appends the items to the list, or replaces the list with them when append is false.
     */
    public void bindData(List<T> list, boolean append) {
        if (!append) {
            mList.clear();
        }
        if (list != null) {
            mList.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void setIsEnd(boolean isEnd) {
        mIsEnd = isEnd;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int i) {
        // An index outside the list gives null rather than an exception, for example -1 or
        // getCount().
        return i >= 0 && i < mList.size() ? mList.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        // On an empty list size() - 1 is -1, which no position matches, so an empty list never
        // asks for a page.
        if (i == mList.size() - 1 && !mIsEnd && mPageLoadListener != null) {
            mPageLoadListener.onLoadNewPage();
        }
        return onBindItemViewHolder(i, convertView, viewGroup);
    }

    protected abstract View onBindItemViewHolder(int i, View convertView, ViewGroup viewGroup);
}
