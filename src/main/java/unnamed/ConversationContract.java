/*
 * Describes the conversation table for the content provider: its create statement, table name,
 * content URI and list or single-row MIME type. ConversationTable owns the schema and runs the
 * create statement. ConversationItemTable reuses the same name, SQL and URI, but it reports itself
 * as the single-row variant and creates nothing. The URI is the provider authority with
 * "conversation" appended.
 */
package unnamed;

import android.net.Uri;

import com.alibaba.mobileim.gingko.model.provider.WXProvider;

/**
 * 会话描述契约类
 * 
 */

public class ConversationContract implements ProviderSchema {

	public static final class ConversationColumns implements ColumnsContract {
		/**
		 * Shared by both table variants, so list and single-row requests resolve to the same path.
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(
				WXProvider.AUTHORITY_URI, "conversation");

		private ConversationColumns() {
		}
	}
	
	public static class ConversationItemTable extends ConversationTable {
		@Override
		public boolean isItem() {
			return true;
		}
		@Override
		public String getType() {
			return "vnd.android.cursor" + ".item/conversation";
		}
		/**
		 * Left empty so the table is only created through ConversationTable.
		 */
		@Override
		public void createTable(Database db) {
			// do nothing
		}
	}

	public static class ConversationTable implements TableSchema {
		private static final String createSql;
		static {
			StringBuilder sb = new StringBuilder(256);
			// Built once at class load. conversationId is unique and unReadCount may not be null,
			// so every insert must supply both. top defaults to 0 when it is omitted.
			sb.append("create table if not exists ").append("conversation").append(" (")
					.append("_id").append(" integer primary key autoincrement,")
					.append("conversationId").append(" text not null unique,")
					.append("convName").append(" text,")
					.append("content").append(" text,")
					.append("latestAuthorId").append(" text,")
					.append("userIds").append(" text,")
					.append("messageTime").append(" long,")
					.append("extendData").append(" text,")
					.append("readTimestamp").append(" long,")
					.append("unReadCount").append(" integer not null,")
					.append("extendInt1").append(" integer,")
					.append("type").append(" integer,")
					.append("top").append(" long default 0,")
					.append("draft").append(" text,")
					.append("draft_time").append(" long,")
					.append("subType").append(" integer,")
					.append("extraData1").append(" text,")
					.append("extraData2").append(" text,")
					.append("msgReceiveFlag").append(" integer")
					.append(");");
			createSql = sb.toString();
		}

		@Override
		public String getCreateSql() {
			return createSql;
		}

		@Override
		public String getTableName() {
			return "conversation";
		}

		@Override
		public Uri getContentUri() {
			return ConversationColumns.CONTENT_URI;
		}

		@Override
		public boolean isItem() {
			return false;
		}

		@Override
		public String getType() {
			return "vnd.android.cursor" + ".dir/conversation";
		}

		@Override
		public void createTable(Database db) {
			db.execSQL(createSql);
		}
	}
}
