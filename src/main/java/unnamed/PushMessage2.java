/*
 * Plain holder for a parsed push message's app key, function and extra.
 */
package unnamed;

public class PushMessage2 {
    public String appkey;
    public String function;
    public String extra;
}
