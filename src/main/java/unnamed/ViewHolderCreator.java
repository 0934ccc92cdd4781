/*
 * Builds the message view holder for an inflated item view.
 */
package unnamed;

import android.view.View;

import com.milavan.wireless.wangxin.message.viewholder.MessageViewHolder;

public interface ViewHolderCreator {
    MessageViewHolder createViewHolder(View itemView);
}
