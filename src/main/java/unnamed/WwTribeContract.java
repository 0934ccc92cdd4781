/*
 * Describes two provider tables: wwTribe, one row per tribe, and wwTribeUser, one row per tribe
 * member. Each table has a list variant that builds and runs its create statement, and an item
 * variant that switches only isItem and the MIME type. Both create statements are assembled once
 * at class load and use create-if-not-exists.
 */
package unnamed;

import android.net.Uri;

import com.alibaba.mobileim.gingko.model.provider.WXProvider;

/**
 * 群服务项目统一契约
 * 
 */

public class WwTribeContract implements ProviderSchema {
	public static final class WwTribeColumns implements ColumnsContract {
		/**
		 * URI for whole tribe rows, shared by WwTribeTable and WwTribeItemTable.
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(
				WXProvider.AUTHORITY_URI, "wwTribe");

		private WwTribeColumns() {
		}
	}

	public static final class WwTribeUserColumns implements ColumnsContract {
		/**
		 * URI for membership rows, shared by both member table variants.
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(
				WXProvider.AUTHORITY_URI, "wwTribeUser");

		private WwTribeUserColumns() {
		}
	}

	public static class WwTribeTable implements TableSchema {
		private static final String createSql;
		static {
			StringBuilder sb = new StringBuilder(256);
			// tribeid is required and unique, so a tribe occupies at most one row.
			sb.append("create table if not exists ").append("wwTribe")
					.append(" (").append("_id")
					.append(" integer primary key autoincrement,")
					.append("tribeid").append(" long not null unique, ")
					.append("tribeName").append(" text, ")
					.append("tribeBulletin").append(" text, ")
					.append("tribeDesc").append(" text, ")
					.append("tribeIcon").append(" text, ")
					.append("recType").append(" integer, ")
					.append("type").append(" integer, ")
					.append("tribeType").append(" integer, ")
					.append("checkMode").append(" integer, ")
					.append("tribeMemberCount").append(" integer, ")
					.append("master").append(" text,")
					.append("tribeRole").append(" text,")
					.append("fullname").append(" text, ")
					.append("shortname").append(" text, ")
					.append("validatecode").append(" text, ")
					.append("bulletin_last_modified").append(" integer,")
					.append("member_last_modified").append(" integer,")
					.append("info_last_modified").append(" integer,")
					.append("enableAtAll").append(" integer")
					.append(");");
			createSql = sb.toString();
		}

		@Override
		public String getCreateSql() {
			return createSql;
		}

		@Override
		public String getTableName() {
			return "wwTribe";
		}

		@Override
		public Uri getContentUri() {
			return WwTribeColumns.CONTENT_URI;
		}

		@Override
		public boolean isItem() {
			return false;
		}

		@Override
		public String getType() {
			// Concatenates to the same form as the other contracts, giving
			// vnd.android.cursor.dir/wwTribe.
			return "vnd.android.cursor" + ".dir/" + "wwTribe";
		}

		@Override
		public void createTable(Database db) {
			db.execSQL(createSql);
		}
	}

	/**
	 * Inherits createTable, so calling it runs the same create-if-not-exists statement, which does
	 * nothing once the table exists.
	 */
	public static class WwTribeItemTable extends WwTribeTable {
		@Override
		public boolean isItem() {
			return true;
		}

		@Override
		public String getType() {
			return "vnd.android.cursor" + ".item/" + "wwTribe";
		}
	}

	public static class WwTribeUserTable implements TableSchema {
		private static final String createSql;
		static {
			StringBuilder sb = new StringBuilder(128);
			// The named constraint uq makes each (tribe_id, user_id) pair unique: a user holds one
			// membership row per tribe, while either value alone may repeat.
			sb.append("create table if not exists ").append("wwTribeUser")
					.append(" (").append("_id")
					.append(" integer primary key autoincrement,")
					.append("tribe_id").append(" long, ")
					.append("tribe_role").append(" text, ")
					.append("user_tribe_nick").append(" text, ")
					.append("user_id").append(" text, ").append("CONSTRAINT uq UNIQUE (")
					.append("tribe_id").append(",").append("user_id")
					.append(")").append(");");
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
			return "wwTribeUser";
		}

		@Override
		public Uri getContentUri() {
			return WwTribeUserColumns.CONTENT_URI;
		}

		@Override
		public boolean isItem() {
			return false;
		}

		@Override
		public String getType() {
			return "vnd.android.cursor" + ".dir/wwTribeUser";
		}
	}

	/**
	 * Like WwTribeItemTable, this inherits createTable and runs the same create-if-not-exists
	 * statement.
	 */
	public static class WwTribeUserItemTable extends WwTribeUserTable {
		@Override
		public boolean isItem() {
			return true;
		}

		@Override
		public String getType() {
			return "vnd.android.cursor" + ".item/wwTribeUser";
		}
	}
}
