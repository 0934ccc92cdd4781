/*
 * Forwards integer commands through a shared singleton to its CommandDispatcher field; while that
 * field is null, dispatch does nothing and invoke returns null.
 */
package unnamed;

public class ChannelRouter  {

    private CommandDispatcher channel;

    private static ChannelRouter instance = new ChannelRouter();

    public ChannelRouter() {

    }

    public static ChannelRouter getInstance() {
        return instance;
    }

    public void dispatch(int command, Object request, Runnable callback) {
        if(channel!=null){
            channel.dispatchAsync(command, request, callback);
        }
    }

    /**
     * Returns the dispatcher's result, so a null return can mean either no dispatcher or a null
     * result.
     */
    public Object invoke(int command, Object ...args) {
        if(channel!=null){
            return channel.dispatch(command, args);
        }
        return null;
    }

}
