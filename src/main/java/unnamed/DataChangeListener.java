package unnamed;

/**
 * 自定义数据变化接口
 *
 */
public interface DataChangeListener {

	/**
	 * 当数据变化时需要刷新界面时执行
	 */
	public void notifyDataSetChanged();

}
