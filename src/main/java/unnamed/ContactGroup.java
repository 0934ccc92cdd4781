/*
 * Holds one contact group row (id, parent id and name) and an in-memory member list.
 * readFromCursor fills the three fields from a cursor row, and getContentValues writes them back
 * under the same column names.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;

import com.alibaba.mobileim.gingko.presenter.contact.IWxContact;

import java.util.ArrayList;
import java.util.List;

public class ContactGroup extends IndexedBase {
	private long id;
	private long parentId;
	private String name;

	private List<IWxContact> members;

	public ContactGroup() {
		members = new ArrayList<IWxContact>();
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setParentId(long parentId) {
		this.parentId = parentId;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The cursor must already sit on a row that has the groupId, groupName and parentId columns.
	 */
	public void readFromCursor(Cursor cursor) {
		this.id = cursor.getLong(cursor
				.getColumnIndex("groupId"));
		this.name = cursor.getString(cursor
				.getColumnIndex("groupName"));
		this.parentId = cursor.getLong(cursor
				.getColumnIndex("parentId"));
	}

	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put("groupId", this.id);
		values.put("groupName", this.name);
		values.put("parentId", this.parentId);
		return values;
	}
}
