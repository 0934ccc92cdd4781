/*
 * One row of a per-seller request setting: seller nick, an enabled flag, a request interval, the
 * last request time and an extra string. It can be read from a cursor and written back as
 * ContentValues under the same column names.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;

public class RecentRequest implements ChatItem{
	private String sellerNick;
	private boolean isEnable;
	private int requestInterval;
	private long lastRequestTime;
	private String extra = "";
	
	/**
	 * The enable column is read as an int and only 1 counts as true. getContentValues writes the
	 * boolean, which SQLite stores as 1 or 0.
	 */
	public RecentRequest(Cursor cursor) {
		sellerNick = cursor
				.getString(cursor
						.getColumnIndex("sellerNick"));
		isEnable = cursor
				.getInt(cursor.getColumnIndex("enable")) == 1;
		requestInterval = cursor
				.getInt(cursor
						.getColumnIndex("requestInterval"));
		lastRequestTime = cursor
				.getLong(cursor
						.getColumnIndex("lastRequestTime"));
		extra = cursor.getString(cursor
				.getColumnIndex("extra"));
	}

	/**
	 * Leaves extra at its empty-string default.
	 */
	public RecentRequest(String sellerNick, boolean isEnable,
			int requestInterval, long lastRequestTime) {
		this.sellerNick = sellerNick;
		this.isEnable = isEnable;
		this.requestInterval = requestInterval;
		this.lastRequestTime = lastRequestTime;
	}

	/**
	 * Leaves lastRequestTime at 0.
	 */
	public RecentRequest(String sellerNick, boolean isEnable,
			int requestInterval, String extra) {
		this.sellerNick = sellerNick;
		this.isEnable = isEnable;
		this.requestInterval = requestInterval;
		this.extra = extra;
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put("sellerNick", sellerNick);
		values.put("enable", isEnable);
		values.put("requestInterval", requestInterval);
		values.put("lastRequestTime", lastRequestTime);
		values.put("extra", extra);
		return values;
	}

	public String getSellerNick() {
		return sellerNick;
	}
	 
}
