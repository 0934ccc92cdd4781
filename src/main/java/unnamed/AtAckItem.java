package unnamed;

import android.content.ContentValues;

/**
 * 群里被@之后回复数据库实体
 */
public interface AtAckItem extends ChatItem {
    /**
     * 将字段转成ContentValue
     * @return ContentValue
     */
     public ContentValues getAtMsgTargetAckValues();
}
