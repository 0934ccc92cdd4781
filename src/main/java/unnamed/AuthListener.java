/*
 * Callback interface told that an auth check is needed for a tid, a topic and an app key.
 */
package unnamed;

public interface AuthListener {

	public void onNeedAuthCheck(long tid,String topic,String appkey);
}
