/*
 * One-method callback; it gets no message, so the listener reads the stored template back from
 * preferences itself.
 */
package unnamed;

/**
 * Told when a template message meant for the input area (dialog, chat top, above or under the
 * input) arrived and was stored in preferences instead of the message list.
 */
public interface InputListener {
    void onTemplateMessage();
}
