/*
 * Maps one selfHelpMenu row to and from Android database types. It reads a Cursor and writes
 * ContentValues under the same four column names.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;

public class SelfHelpMenuRecord implements ChatItem {

	public SelfHelpMenuRecord() {

	}

	/**
	 * The cursor must already sit on a row that contains all four columns.
	 */
	public SelfHelpMenuRecord(Cursor cursor) {
		shopId = cursor.getString(cursor
				.getColumnIndex("shopConversationId"));
		selfMenuJson = cursor.getString(cursor
				.getColumnIndex("selfMenuJson"));
		lastUpdateTime = cursor.getLong(cursor
				.getColumnIndex("lastUpdateTime"));
		chatBgJson = cursor
				.getString(cursor
						.getColumnIndex("chatBgJson"));
	}

	/**
	 * _id is left out, so the database assigns it on insert.
	 */
	@Override
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put("shopConversationId",
				shopId);
		values.put("selfMenuJson",
				selfMenuJson);
		values.put("lastUpdateTime",
				lastUpdateTime);
		values.put("chatBgJson",
				chatBgJson);

		return values;
	}

	private String shopId;
	private String selfMenuJson;
	private long lastUpdateTime;
	private String chatBgJson;

	public String getShopId() {
		return shopId;
	}

	public String getSelfMenuJson() {
		return selfMenuJson;
	}

}
