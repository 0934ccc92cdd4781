/*
 * Template for one table's store: subclasses supply toContentValues and fromCursor, and the base
 * wires them to ContentProviderHelper insert, update, delete and query calls that all carry the
 * account key.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Stores records of one table of the IM provider for one account: rows live under uri/key and go
 * through ContentProviderHelper, synchronously. Subclasses turn records into ContentValues and
 * back.
 */
public abstract class BaseContentStore {
    protected Context context;
    protected Uri uri;
    protected String key;

    public BaseContentStore(Context context, Uri uri, String key) {
        this.context = context;
        this.uri = uri;
        this.key = key;
    }

    public abstract ContentValues toContentValues(Object o);

    public abstract Object fromCursor(Cursor cursor);

    /**
     * Write failures are logged by ContentProviderHelper (rethrown in debug builds).
     */
    public boolean save(Object o) {
        ContentProviderHelper.insertValue(context, uri, key, toContentValues(o), true);
        // Returns true in every case, as do update and delete.
        return true;
    }

    public boolean update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The helper receives the uri parameter, not the uri field.
        ContentProviderHelper.updateValue(context, uri, key, selection, selectionArgs, values, true);
        return true;
    }

    public boolean delete(Uri uri, String selection, String[] selectionArgs) {
        ContentProviderHelper.deleteValue(context, uri, key, selection, selectionArgs, true);
        return true;
    }

    /**
     * The first matching row, or null.
     */
    public Object query(String selection, String[] selectionArgs) {
        Cursor cursor = ContentProviderHelper.query(context, uri, key, null, selection, selectionArgs, null);
        try {
            // A null cursor and an empty result both give null; only the first row is read.
            if (cursor != null && cursor.moveToFirst()) {
                return fromCursor(cursor);
            }
            return null;
        } finally {
            // The cursor is closed in finally even if fromCursor throws, so fromCursor must copy
            // values out and not keep the cursor.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
