/*
 * Describes the selfHelpMenu table, which holds per shop conversation a menu JSON, a background
 * JSON and an update time. Also gives its content URI and its list and item MIME types.
 */
package unnamed;

import android.net.Uri;

import com.alibaba.mobileim.gingko.model.provider.WXProvider;

public class SelfHelpMenuContract implements ProviderSchema {
	/**
	 * 商家自定义菜单内容
	 */
	public static class SelfHelpMenuTable implements TableSchema {
		private static final String createSql;
		static {
			StringBuilder sb = new StringBuilder();
			// shopConversationId is required and unique, so each shop conversation can own at most
			// one row.
			sb.append("create table if not exists ").append("selfHelpMenu")
					.append("(").append("_id")
					.append(" integer primary key autoincrement,")
					.append("shopConversationId")
					.append(" text not null unique,").append("selfMenuJson")
					.append(" text,").append("chatBgJson")
					.append(" text,").append("lastUpdateTime")
					.append(" long").append(");");
			createSql = sb.toString();
		}

		@Override
		public void createTable(Database db) {
			db.execSQL(createSql);
		}

		@Override
		public String getCreateSql() {
			return createSql;
		}

		@Override
		public String getTableName() {
			return "selfHelpMenu";
		}

		@Override
		public Uri getContentUri() {
			return SelfHelpMenuColumns.CONTENT_URI;
		}

		@Override
		public boolean isItem() {
			return false;
		}

		@Override
		public String getType() {
			return "vnd.android.cursor" + ".dir/selfHelpMenu";
		}
	}

	public static final class SelfHelpMenuColumns implements ColumnsContract {
		/**
		 * Used by both table variants, so list and single-row access share one path.
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(
				WXProvider.AUTHORITY_URI, "selfHelpMenu");

		private SelfHelpMenuColumns() {
		}
	}

	public static class SelfHelpMenuItemTable extends SelfHelpMenuTable {
		@Override
		public boolean isItem() {
			return true;
		}

		@Override
		public String getType() {
			return "vnd.android.cursor" + ".item/selfHelpMenu";
		}

		/**
		 * Empty so the table is only created through SelfHelpMenuTable.
		 */
		@Override
		public void createTable(Database db) {
			// do nothing
		}
	}
}
