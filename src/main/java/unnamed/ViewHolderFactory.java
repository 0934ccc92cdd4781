/*
 * Binds a holder factory to a display direction. withDirection wraps the factory in a new one that
 * stores that direction, and createViewHolder(View) passes the stored direction to the subclass
 * method.
 */
package unnamed;

import android.view.View;

import com.milavan.wireless.wangxin.message.viewholder.MessageViewHolder;
import com.milavan.wireless.wangxin.message.viewholder.UserViewHolder.ViewDirection;

public abstract class ViewHolderFactory implements ViewHolderCreator {

	private ViewDirection direction;

	@Override
	public MessageViewHolder createViewHolder(View itemView) {
		return createViewHolder(itemView, direction);
	}

	protected abstract MessageViewHolder createViewHolder(View itemView, ViewDirection direction);

	public ViewHolderFactory withDirection(final ViewDirection direction) {
		// The copy forwards to the outer factory and leaves the original without a direction, so
		// one factory can be bound to both sides.
		ViewHolderFactory newFactory = new ViewHolderFactory() {
			@Override
			protected MessageViewHolder createViewHolder(View itemView, ViewDirection direction) {
				return ViewHolderFactory.this.createViewHolder(itemView, direction);
			}
		};
		newFactory.direction = direction;
		return newFactory;
	}
}
