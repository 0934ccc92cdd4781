/*
 * Callback pair that a connection calls when it opens and when it closes.
 */
package unnamed;

public interface ConnListener {
    public void onOpen();
    public void onClose();
}
