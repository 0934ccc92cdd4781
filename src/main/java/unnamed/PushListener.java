/*
 * Receives push and xpush status updates, plus delivered push data keyed by message id.
 */
package unnamed;

public interface PushListener {

    public void onStatus(int pushType, String status);

    public void onXpushStatus(int pushType, String status);

    public void onPushData(long msgId, String appKey, String func, String ext, boolean sessionRequired);

}
