package unnamed;

/**
 * Commands are identified by int action codes.
 */
public interface CommandDispatcher {
	/**
	 * 通过cmd获取需要的数据(有返回值)
	 * @param action
	 * @param paramsMap
	 * @return
	 */
	public Object dispatch(int action, Object ... paramsMap);

	/**
	 * 分发该命令(无返回值)
	 * @param action
	 * @param param
	 * @param runnable
	 */
	public void dispatchAsync(int action, Object param, Runnable runnable);
}
