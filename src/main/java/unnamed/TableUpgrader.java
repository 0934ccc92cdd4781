/*
 * Builds and upgrades tables for the schemas WXProvider lists. onCreate runs each schema's
 * createTable. onUpgrade first adds to each non-item table the columns its create SQL defines but
 * the live table lacks, then runs onCreate. Missing columns are found by splitting the create SQL
 * on commas and comparing each definition's first word with the columns of a one-row query.
 */
package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.alibaba.mobileim.gingko.model.provider.WXProvider;

import unnamed.ProviderSchema.TableSchema;

import java.util.ArrayList;
import java.util.List;

/**
 * 建表及数据库升级回调。 <br>
 * onCreate为每张表建表，onUpgrade为每张表补充缺失的字段后再执行建表。 <br>
 * 注意，升级只是增加新字段定义而已。
 */
public class TableUpgrader implements SchemaCallback {
	private List<TableSchema> getTableSpecs() {
		return WXProvider.getTableSchemas();
	}

	@Override
	public void onCreate(Database db) {
		for (TableSchema schema : getTableSpecs()) {
			schema.createTable(db);
		}
	}

	@Override
	public void onUpgrade(Database db, int oldVersion, int newVersion) {
		if (db == null) {
			return;
		}
		for (TableSchema schema : getTableSpecs()) {
			// Item schemas skip the column check but still reach createTable through the onCreate
			// call below.
			if (schema.isItem()) {
				continue;
			}
			List<String> missingColumns = findMissingColumns(db,
					schema.getTableName(), schema.getCreateSql());
			addMissingColumns(db, schema.getTableName(), missingColumns);
		}
		// Runs each schema's createTable again, after all ALTERs are done.
		onCreate(db);
	}

	private void addMissingColumns(Database db, String tableName,
			List<String> missingColumns) {
		if (db == null) {
			return;
		}
		if (TextUtils.isEmpty(tableName)) {
			return;
		}
		if (missingColumns == null || missingColumns.size() <= 0) {
			return;
		}
		for (String column : missingColumns) {
			// Each entry is the full definition text, such as " age INTEGER DEFAULT 0", so the
			// type and default carry over into ADD.
			db.execSQL("ALTER TABLE " + tableName + " ADD " + column);
		}
	}

	private List<String> findMissingColumns(Database db, String tableName,
			String createSql) {
		if (TextUtils.isEmpty(tableName) || TextUtils.isEmpty(createSql)) {
			return null;
		}
		Cursor cursor = null;
		String sql = "select * from " + tableName + " limit 1";
		try {
			// An unknown table makes rawQuery throw SQLiteException; the method then returns null
			// and no columns are added for that table.
			cursor = db.rawQuery(sql, null);
		} catch (SQLiteException e) {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		if (cursor == null) {
			return null;
		}
		String[] actualColumnNames = cursor.getColumnNames();
		// For example, "CREATE TABLE t (id INTEGER, name TEXT)" splits into "CREATE TABLE t (id
		// INTEGER" and " name TEXT)". The first piece loses everything through '(' and the last
		// everything from ')', which leaves "id INTEGER" and " name TEXT".
		String[] defineColumnNames = createSql.split(",");
		String firstColumnDefine = defineColumnNames[0];
		if (!TextUtils.isEmpty(firstColumnDefine)) {
			int firstIndex = firstColumnDefine.indexOf("(");
			if (firstIndex != -1 && (firstIndex + 1) < firstColumnDefine.length()) {
				firstColumnDefine = firstColumnDefine.substring(firstIndex + 1);
				defineColumnNames[0] = firstColumnDefine;
			}
		}
		String lastColumnDefine = defineColumnNames[defineColumnNames.length - 1];
		if (!TextUtils.isEmpty(lastColumnDefine)) {
			int lastIndex = lastColumnDefine.indexOf(")");
			if (lastIndex != -1) {
				lastColumnDefine = lastColumnDefine.substring(0, lastIndex);
				defineColumnNames[defineColumnNames.length - 1] = lastColumnDefine;
			}
		}
		List<String> missingColumns = new ArrayList<String>();
		for (String columnDefine : defineColumnNames) {
			String defineName = columnDefine.trim();
			// The break ends the scan, so no column defined after a CONSTRAINT clause is compared.
			if (columnDefine.contains("CONSTRAINT ")) {
				// 如果包含“CONSTRAINT ”，说明后面的定义是类似 ‘CONSTRAINT move_id UNIQUE (move_id)’，表示唯一性定义
				// 暂不处理此逻辑
				break;
			}

			// Takes the text before the first space as the name and strips single quotes, so
			// "'age' INTEGER" compares as age. A definition with no space is compared whole.
			int spaceIndex = defineName.indexOf(' ');

			if (spaceIndex != -1) {
				defineName = defineName.substring(0, spaceIndex);
				defineName = defineName.replaceAll("'", "");
			}
			boolean isFound = false;
			for (String actualColumnName : actualColumnNames) {
				// Exact, case-sensitive match against the trimmed column names from the cursor.
				if (defineName.equals(actualColumnName.trim())) {
					isFound = true;
					break;
				}
			}
			if (!isFound) {
				// Adds the untrimmed definition rather than the bare name, as the ALTER needs.
				missingColumns.add(columnDefine);
			}
		}
		cursor.close();
		return missingColumns;
	}

}
