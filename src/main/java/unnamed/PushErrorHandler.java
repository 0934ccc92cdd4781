/*
 * Eagerly created singleton that hands out its PushErrorListener, which may be null.
 */
package unnamed;

public class PushErrorHandler {
	
	private static PushErrorHandler instance = new PushErrorHandler();
	
	private PushErrorListener errorListener;

	public static PushErrorHandler getInstance() {
		return instance;
	}
	
	public PushErrorListener getErrorListener() {
		return errorListener;
	}

}
