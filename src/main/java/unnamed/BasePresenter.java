/*
 * Every presenter registers with the default EventBus as soon as it is built, so its onEvent
 * methods get posted events until onDestroy unregisters it.
 */
package unnamed;

import de.greenrobot.event.EventBus;

/**
 * Presenter that receives results as EventBus events through its onEvent(...) methods, from
 * construction until onDestroy.
 */
public abstract class BasePresenter implements Presenter {
    protected EventBus mEventBus = EventBus.getDefault();

    public BasePresenter() {
        mEventBus.register(this);
    }

    public void onDestroy() {
        mEventBus.unregister(this);
    }
}
