/*
 * Signals that one asynchronous load step has finished.
 */
package unnamed;

public interface FinishCallback {
    void onFinish();
}
