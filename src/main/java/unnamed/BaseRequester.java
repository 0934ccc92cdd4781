/*
 * Gives each requester the shared MtopUtil and the default EventBus, and registers the requester
 * on the bus as it is built. Subclasses mark their requests with getRequestType().
 */
package unnamed;

import com.milavan.wireless.mvp.model.impl.mtop.common.MtopUtil;

import de.greenrobot.event.EventBus;

/**
 * Sends mtop requests; each answer comes back as an EventBus event (the response object, or an
 * MtopErrorEvent carrying getRequestType()) to this requester's onEvent(...) methods.
 */
public abstract class BaseRequester {
    protected MtopUtil mMtopUtil = MtopUtil.getInstance();
    protected EventBus mEventBus = EventBus.getDefault();

    public BaseRequester() {
        mEventBus.register(this);
    }

    protected abstract int getRequestType();
}
