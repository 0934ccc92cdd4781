/*
 * Chat item that also yields at-message rows for insertAtMsgModels.
 */
package unnamed;

import android.content.ContentValues;

public interface AtMsgModel extends ChatItem {

    public ContentValues getAtMsgContentValues();
}
