/*
 * Describes the position table for the content provider. A list variant creates the table, and an
 * item variant changes only the single-row flag and MIME type and skips creation.
 */
package unnamed;

import android.net.Uri;

import com.alibaba.mobileim.gingko.model.provider.WXProvider;

/**
 * 位置记录契约类
 * 
 */
public class PositionContract implements ProviderSchema {
	public static final class PositionColumns implements ColumnsContract {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(
				WXProvider.AUTHORITY_URI, "position");
	}

	public static class PositionItemTable extends PositionTable {
		@Override
		public boolean isItem() {
			return true;
		}

		@Override
		public String getType() {
			return "vnd.android.cursor" + ".item/position";
		}

		/**
		 * Empty so creation happens only through PositionTable.
		 */
		@Override
		public void createTable(Database db) {
			// do nothing
		}
	}

	public static class PositionTable implements TableSchema {

		@Override
		public String getCreateSql() {
			// The same statement is repeated literally in createTable, so any column change must
			// be made in both places.
			return "CREATE TABLE IF NOT EXISTS position (_id INTEGER PRIMARY KEY AUTOINCREMENT, path VARCHAR, file_id varchar, position INTEGER, block_order INTEGER, gmt_create date, gmt_modified data)";
		}

		@Override
		public String getTableName() {
			return "position";
		}

		@Override
		public Uri getContentUri() {
			return PositionColumns.CONTENT_URI;
		}

		@Override
		public boolean isItem() {
			return false;
		}

		@Override
		public String getType() {
			return "vnd.android.cursor" + ".dir/position";
		}

		@Override
		public void createTable(Database db) {
			// Executes its own copy of the getCreateSql text rather than calling getCreateSql.
			db.execSQL("CREATE TABLE IF NOT EXISTS position (_id INTEGER PRIMARY KEY AUTOINCREMENT, path VARCHAR, file_id varchar, position INTEGER, block_order INTEGER, gmt_create date, gmt_modified data)");
		}
	}

}
