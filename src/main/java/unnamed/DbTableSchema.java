/*
 * A table definition that a provider can create, drop and describe by name, MIME type and
 * single-row flag.
 */
package unnamed;

import android.database.sqlite.SQLiteDatabase;

public interface DbTableSchema {
    void createTable(SQLiteDatabase db);

    void dropTable(SQLiteDatabase db);

    boolean isSingleItem();

    String getTableName();

    String getType();
}
