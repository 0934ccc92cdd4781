/*
 * Declares what each provider table supplies: create SQL and creation, table name, content URI,
 * single-row flag and MIME type. Column contracts inherit BaseColumns.
 */
package unnamed;

import android.net.Uri;
import android.provider.BaseColumns;

public interface ProviderSchema {
	public interface TableSchema {
		/**
		 * 获取创建表的sql字符串
		 */
		public String getCreateSql();

		/**
		 * 创建表
		 */
		public void createTable(Database db);

		/**
		 * 获取表名
		 */
		public String getTableName();

		/**
		 * 获取契约联系uri的地址
		 */
		public Uri getContentUri();

		/**
		 * 是否是完整的item联系uri
		 */
		public boolean isItem();

		/**
		 * 获取数据类型
		 */
		public String getType();
	}

	public interface ColumnsContract extends BaseColumns {
	}
}
