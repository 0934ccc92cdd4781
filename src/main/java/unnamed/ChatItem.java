/*
 * Any entity that ContentProviderHelper can insert or update via getContentValues.
 */
package unnamed;

import android.content.ContentValues;

/**
 * 可转换为ContentValues的数据库实体
 */
public interface ChatItem {
    public ContentValues getContentValues();
}
