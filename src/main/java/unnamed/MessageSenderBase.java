/*
 * Abstract MessageSender that adds nothing of its own.
 */
package unnamed;

public abstract class MessageSenderBase extends MessageSender {


}
