/*
 * Carries a seller nick, a keyword and the matching items, set once in the constructor.
 */
package unnamed;

import java.util.List;

public  class RequestResult {
	private String sellerNick;
	private String keyword;
	private List<Object> items;

	public RequestResult(String sellerNick, String keyword, List<Object> items) {
		this.sellerNick = sellerNick;
		this.keyword = keyword;
		this.items = items;
	}
}
